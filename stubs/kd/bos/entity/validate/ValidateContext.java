// Stand-in for the host platform's validate context: the entity and operation a validator runs in.
package kd.bos.entity.validate;

public class ValidateContext {

    private final String entityNumber;
    private final String operateKey;
    private final String operateName;

    public ValidateContext(String entityNumber, String operateKey, String operateName) {
        this.entityNumber = entityNumber;
        this.operateKey = operateKey;
        this.operateName = operateName;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getOperateName() {
        return operateName;
    }
}
