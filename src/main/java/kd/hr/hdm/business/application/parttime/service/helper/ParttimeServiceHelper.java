/*
 * Builds an unsaved part-time end bill in memory from a part-time employment record. It copies the
 * employee, org, position, job and start date from the record, sets the end date and last work
 * date to the given end date and the effective date to one day later, and starts the bill in
 * status "A" with isend false. No id or bill number is set.
 */
package kd.hr.hdm.business.application.parttime.service.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 兼职业务服务帮助类
 */
public final class ParttimeServiceHelper {

    private ParttimeServiceHelper() {
    }

    /**
     * 由兼职任职经历生成兼职结束申请单（不含主键和单据编号，由调用方生成）。
     * 生效日期为兼职结束日期的下一天，最后工作日期为兼职结束日期
     *
     * @param empPosOrgRel 兼职任职经历（hrpi_empposorgrel）
     * @param affAction    结束兼职的变动操作，可为空
     * @param partEndDate  兼职结束日期
     */
    public static DynamicObject genPartTimeEndBillNoId(DynamicObject empPosOrgRel, DynamicObject affAction, Date partEndDate) {
        DynamicObject endBill = new DynamicObject("hdm_parttimeendbill");
        endBill.set("billstatus", "A");
        endBill.set("bb_po_tid", empPosOrgRel);
        // empPosOrgRel must not be null, because its fields are read from here on; affAction may
        // be null and is stored as is.
        endBill.set("bb_em_tid", empPosOrgRel.getDynamicObject("employee"));
        endBill.set("bb_po_adminorg", empPosOrgRel.getDynamicObject("adminorg"));
        endBill.set("bb_po_position", empPosOrgRel.getDynamicObject("position"));
        endBill.set("bb_po_job", empPosOrgRel.getDynamicObject("job"));
        endBill.set("bb_po_startdate", empPosOrgRel.getDate("startdate"));
        endBill.set("bb_po_enddate", partEndDate);
        // An end date D gives an effective date of D plus one day, while lastworkdate stays D.
        endBill.set("b_effectivedate", HRDateTimeUtils.addDay(partEndDate, 1L));
        endBill.set("lastworkdate", partEndDate);
        endBill.set("affaction", affAction);
        endBill.set("isend", Boolean.FALSE);
        return endBill;
    }
}
