// Stand-in for the host platform's AbstractValidator: checks the bills of an operation and records
// messages per bill (Warning, Error, FatalError), prefixed with the bill number when asked.
package kd.bos.entity.validate;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;
    private OperateOption option;
    private ValidateContext validateContext;
    private ValidateResult validateResult = new ValidateResult();
    private final Map<Integer, ErrorLevel> levels = new TreeMap<>();
    private boolean addBillNoForContent = true;
    private int seq;

    public abstract void validate();

    public void initialize() {
    }

    public Set<String> preparePropertys() {
        return new HashSet<>();
    }

    /** Called by the host before initialize() and validate(). */
    public void setContext(ValidateContext context, ExtendedDataEntity[] dataEntities, OperateOption option) {
        this.validateContext = context;
        this.dataEntities = dataEntities;
        this.option = option;
        this.validateResult = new ValidateResult();
        this.levels.clear();
    }

    /** The highest level of the messages given to each bill, by its index. */
    public Map<Integer, ErrorLevel> getLevels() {
        return levels;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public OperateOption getOption() {
        return option;
    }

    public ValidateContext getValidateContext() {
        return validateContext;
    }

    public String getOperationName() {
        return validateContext.getOperateName();
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public boolean isAddBillNoForContent() {
        return addBillNoForContent;
    }

    public void setAddBillNoForContent(boolean addBillNoForContent) {
        this.addBillNoForContent = addBillNoForContent;
    }

    public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Warning);
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.FatalError);
    }

    private void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        OperateErrorInfo info = new OperateErrorInfo(getClass().getSimpleName(), level, dataEntity.getBillPkId());
        String billNo = dataEntity.getBillNo();
        info.setMessage(isAddBillNoForContent() && billNo != null && !billNo.isEmpty() ? billNo + "：" + message : message);
        validateResult.getAllErrorInfo().add(info);
        levels.merge(dataEntity.getDataEntityIndex(), level, (a, b) -> a.compareTo(b) >= 0 ? a : b);
    }
}
