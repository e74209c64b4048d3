/*
 * Adds the properties that the batch part-time transfer operations read to the load list, both on
 * the batch bill header and on the part-time application rows under entryentity. Subclasses that
 * inherit this get these fields loaded on their data entities before their transaction code runs.
 */
package kd.hr.hdm.opplugin.parttime;

import java.util.List;

import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * 批量兼职转任调动基础操作
 */
public class BatchPartBaseOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The list is changed in place. A field that a subclass reads but that is not added here
        // or by the subclass will not be loaded.
        List<String> fieldKeys = e.getFieldKeys();

        // 批量兼职转任调动基础属性
        fieldKeys.add("affaction");
        fieldKeys.add("person");

        // 兼职申请单属性
        fieldKeys.add("primaryemployee");
        fieldKeys.add("entryentity.primarydepemp");
        fieldKeys.add("entryentity.primarycmpemp");
        fieldKeys.add("entryentity.primaryemployee");
        fieldKeys.add("entryentity.person");
        fieldKeys.add("entryentity.affaction");
        fieldKeys.add("entryentity.ebillno");
        fieldKeys.add("entryentity.b_effectivedate");
        fieldKeys.add("issubmit");
        fieldKeys.add("isexistsworkflow");
        fieldKeys.add("entryentity.entrybillstatus");
        fieldKeys.add("entryentity.parttimestatus");
        fieldKeys.add("entryentity.ba_po_job");
        fieldKeys.add("entryentity.ba_po_position");
        fieldKeys.add("entryentity.astdposition");
        fieldKeys.add("entryentity.synresult");
        fieldKeys.add("entryentity.bb_po_adminorg");
    }


}
