/*
 * Carries no data; callers tell the update sources apart by the constant alone.
 */
package kd.hr.hdm.common.reg.enums;

/**
 * 延期询问结果的更新来源：HR 保存/提交/提交并生效，员工保存/提交
 */
public enum PostponeAskResultUpdateSourceEnum {

    HR_SAVE_BILL,
    HR_SUBMIT_BILL,
    HR_SUBMIT_AND_EFFECT_BILL,
    PERSONNEL_SAVE_BILL,
    PERSONNEL_SUBMIT_BILL
}
