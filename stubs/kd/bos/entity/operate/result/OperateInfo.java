// Stand-in for the host platform's OperateInfo: a message about one bill.
package kd.bos.entity.operate.result;

public class OperateInfo implements IOperateInfo {

    private String message;
    private Object pkValue;

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }
}
