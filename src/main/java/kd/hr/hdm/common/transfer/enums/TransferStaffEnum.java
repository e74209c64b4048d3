/*
 * Carries no value; callers branch on NEW or UPDATE alone.
 */
package kd.hr.hdm.common.transfer.enums;

/**
 * 编制查询条件：新增占编 / 变更占编
 */
public enum TransferStaffEnum {
    NEW,
    UPDATE
}
