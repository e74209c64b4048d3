/*
 * Registers the cross-template personnel-change validator so that approval of an application is
 * checked first; field loading is inherited from the shared workflow base operation.
 */
package kd.hr.hdm.opplugin.transfer.mytransfer;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hpfs.opplugin.validators.PerChgTplCrossValidator;

/**
 * 同意申请（申请侧 单据同意时操作）
 *
 */
public final class MyTransferAgreeValidateOp extends MyTransferWfBaseOp {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {

		e.addValidator(new PerChgTplCrossValidator());
	}
}
