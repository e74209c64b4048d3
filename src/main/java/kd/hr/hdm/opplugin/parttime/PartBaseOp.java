/*
 * Base operation plugin for part-time apply bills that makes sure a common set of bill fields is
 * loaded before an operation runs. onPreparePropertys hands the event's field key list to
 * addCommonFields, and subclasses extend it by calling super and then adding their own keys.
 */
package kd.hr.hdm.opplugin.parttime;

import java.util.List;

import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * hdm_parttimeapplybill
 * 兼职申请单-后台操作基类
 *
 */
public class PartBaseOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs event) {
        // The keys are appended to the event's own list, so they add to whatever is already
        // requested rather than replacing it.
        List<String> fieldKeys = event.getFieldKeys();
        addCommonFields(fieldKeys);
    }

    /**
     * Static and protected so subclasses can add the same keys to any list; duplicates are not
     * checked, so a key that is already present is added again.
     */
    protected static void addCommonFields(List<String> fieldKeys) {
        fieldKeys.add("billstatus");
        fieldKeys.add("person");
        fieldKeys.add("bb_em_tid");

        fieldKeys.add("ba_po_adminorg");
        fieldKeys.add("ba_po_adminorg.firstbsed");
        fieldKeys.add("ba_po_position");
        fieldKeys.add("ba_po_workplace");
        fieldKeys.add("ba_po_job");
        fieldKeys.add("bjobscm");
        fieldKeys.add("acompany");
        fieldKeys.add("ba_a_manageadminorg");
        fieldKeys.add("primaryemployee");
        fieldKeys.add("acmpemp");
        fieldKeys.add("company");
        fieldKeys.add("bb_po_adminorg");
        fieldKeys.add("bb_po_position");
        fieldKeys.add("bb_po_job");
        fieldKeys.add("bb_po_workplace");
        fieldKeys.add("blaborreltype");
        fieldKeys.add("blaborrelstatus");
        fieldKeys.add("roletype");
        fieldKeys.add("mainpeoincharge");
        fieldKeys.add("b_effectivedate");
        fieldKeys.add("ba_a_empgroup");
        fieldKeys.add("dependency");
        fieldKeys.add("dependencytype");
        fieldKeys.add("ba_a_org");

        // These include status and source fields that subclasses write, such as parttimestatus in
        // the discard operation and synresult in submit-and-effect.
        fieldKeys.add("parttimestatus");
        fieldKeys.add("affrecord");
        fieldKeys.add("eventeffectdate");
        fieldKeys.add("affaction");
        fieldKeys.add("applysource");
        fieldKeys.add("ba_po_tid");
        fieldKeys.add("synresult");

        // Termination fields that PartBillDiscardOp fills in when it discards a bill.
        fieldKeys.add("termreason");
        fieldKeys.add("termdate");
        fieldKeys.add("termuser");
    }

}
