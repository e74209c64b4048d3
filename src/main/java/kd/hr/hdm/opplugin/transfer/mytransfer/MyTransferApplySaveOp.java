/*
 * Save operation for a transfer application: it adds two validators, one on the saved content and
 * one on bill status, and has the platform load every single-bill field so both can read them.
 */
package kd.hr.hdm.opplugin.transfer.mytransfer;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hdm.common.transfer.util.TransferPageHelperUtil;
import kd.hr.hdm.opplugin.transfer.validator.MyTransferSaveBillStatusValidator;
import kd.hr.hdm.opplugin.transfer.validator.MyTransferSaveValidator;

public final class MyTransferApplySaveOp extends HRDataBaseOp {

	/**
	 * Overridden with an empty body and no super call, so no parent logic runs at this point of
	 * the save.
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs args) {
		
	}


	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {

		e.addValidator(new MyTransferSaveValidator());
		e.addValidator(new MyTransferSaveBillStatusValidator());
	}
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs args) {
		List<String> fieldKeys = args.getFieldKeys();
		// The full single-bill field list is appended to whatever keys are already requested, not
		// substituted for them.
		fieldKeys.addAll(TransferPageHelperUtil.getInstance().getSingleAllFieldsList());
	}
}
