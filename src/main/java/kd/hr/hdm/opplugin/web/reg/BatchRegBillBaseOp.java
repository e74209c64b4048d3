/*
 * Shared base for the batch registration bill operations. It lists the batch bill and entry fields
 * that the subclasses read and write, so they are loaded with the data entities. It also registers
 * BatchRegLicenseValidator on every operation that extends it.
 */
package kd.hr.hdm.opplugin.web.reg;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hdm.opplugin.reg.validator.BatchRegLicenseValidator;

/**
 * 批量登记单据操作基类
 *
 **/
public class BatchRegBillBaseOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("entryentity.entrybillstatus");
        fieldKeys.add("entryentity.submittime");
        fieldKeys.add("entryentity.regstatus");
        fieldKeys.add("entryentity.bb_em_tid");
        fieldKeys.add("entryentity.bb_a_tid");
        fieldKeys.add("entryentity.bb_e_laborrelstatus");
        fieldKeys.add("entryentity.ba_e_laborrelstatus");
        fieldKeys.add("entryentity.ba_e_chgtype");
        fieldKeys.add("entryentity.regbilltype");
        fieldKeys.add("entryentity.preactualdate");
        fieldKeys.add("entryentity.regcomment");
        fieldKeys.add("entryentity.regcategory");
        fieldKeys.add("entryentity.b_effectivedate");
        fieldKeys.add("entryentity.trialstartdate");
        fieldKeys.add("entryentity.ba_e_laborrelstatus");
        fieldKeys.add("entryentity.syncstatus");
        //关联主体
        fieldKeys.add("entryentity.entryorg");
        //单据号
        fieldKeys.add("entryentity.ebillno");

        // The entry collection key itself is listed alongside its field paths.
        fieldKeys.add("entryentity");
        //创建组织
        fieldKeys.add("org");
        //关联组织
        fieldKeys.add("affiliationord");
        // issubmit is written by the batch submit operation.
        fieldKeys.add("issubmit");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        final BatchRegLicenseValidator batchRegLicenseValidator = new BatchRegLicenseValidator();
        // Sequence is set to Integer.MAX_VALUE, so no other validator can be given a higher one.
        batchRegLicenseValidator.setSeq(Integer.MAX_VALUE);
        e.addValidator(batchRegLicenseValidator);

    }
}
