/*
 * Sets up deletion of transfer applications. All single-bill fields are loaded so the validator
 * can inspect them. TransferDeleteValidator is added after any validators the parent class
 * registers.
 */
package kd.hr.hdm.opplugin.transfer;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hdm.common.transfer.util.TransferPageHelperUtil;
import kd.hr.hdm.opplugin.transfer.validator.TransferDeleteValidator;

/**
 * 调动申请删除操作插件
 */
public final class TransferDeleteOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.addAll(TransferPageHelperUtil.getInstance().getSingleAllFieldsList());
    }

    @Override public void onAddValidators(AddValidatorsEventArgs e) {
        // Calling super first keeps the inherited validators ahead of the transfer-specific one.
        super.onAddValidators(e);
        e.addValidator(new TransferDeleteValidator());
    }
}
