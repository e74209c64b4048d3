/*
 * Holds only a static helper that builds a string key joining a transfer bill's employee id and
 * the bill's own id.
 */
package kd.hr.hdm.business.application.transfer.dto;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 调动单编制查询
 */
public class TransferStaffVO {

    private TransferStaffVO() {
    }

    /**
     * 单据在编制查询结果中的键：员工 id 与单据 id，如 "1001_20"
     */
    public static String getQueryStaffKey(DynamicObject transferBill) {
        return transferBill.getLong("bb_em_tid.id") + "_" + transferBill.getLong("id");
    }
}
