/*
 * Unlike the postpone-ask sources, it has no employee submit source.
 */
package kd.hr.hdm.common.reg.enums;

/**
 * 试用期备注的更新来源：HR 保存/提交/提交并生效，员工保存
 */
public enum ProbationRemarkUpdateSourceEnum {

    HR_SAVE_BILL,
    HR_SUBMIT_BILL,
    HR_SUBMIT_AND_EFFECT_BILL,
    PERSONNEL_SAVE_BILL
}
