// Stand-in for the host platform's OperateErrorInfo: a message with its level and error code.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo extends OperateInfo {

    private String errorCode;
    private ErrorLevel level;

    public OperateErrorInfo(String errorCode, ErrorLevel level, Object pkValue) {
        this.errorCode = errorCode;
        this.level = level;
        setPkValue(pkValue);
    }

    public String getErrorCode() {
        return errorCode;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    @Override
    public String toString() {
        return level + " pk=" + getPkValue() + ": " + getMessage();
    }
}
