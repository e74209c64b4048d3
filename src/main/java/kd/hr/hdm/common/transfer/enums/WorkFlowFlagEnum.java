/*
 * getFlag gives the code string written to or compared with workflowflag. The enum offers no
 * lookup from a code back to its constant.
 */
package kd.hr.hdm.common.transfer.enums;

/**
 * 工作流标识（workflowflag）
 */
public enum WorkFlowFlagEnum {

    /** 初始：首次提交 */
    INIT("0"),
    /** 等待另一方提交 */
    WAIT("1"),
    /** 二次提交 */
    SECONDSUBMIT("2");

    private final String flag;

    WorkFlowFlagEnum(String flag) {
        this.flag = flag;
    }

    public String getFlag() {
        return flag;
    }
}
