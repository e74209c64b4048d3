/*
 * Submits part-time apply bills using the common field set of PartBaseOp, plus a license check
 * validator that gets the largest sequence value and is added without calling super.
 */
package kd.hr.hdm.opplugin.parttime;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hdm.opplugin.parttime.validator.layering.single.LicenseCheckValidator;

/**
 * hdm_parttimeapplybill
 * 兼职申请单-后台提交操作
 * */
public final class PartBillSubmitOp extends PartBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        LicenseCheckValidator licenseCheckValidator = new LicenseCheckValidator();
        licenseCheckValidator.setSeq(Integer.MAX_VALUE);
        args.getValidators().add(licenseCheckValidator);
    }
}
