/*
 * Shared parent for the workflow-side transfer operations; it makes the platform load every field
 * in the single-bill field list, so subclasses that override only later hooks can read any bill
 * field.
 */
package kd.hr.hdm.opplugin.transfer.mytransfer;

import java.util.List;

import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hdm.common.transfer.util.TransferPageHelperUtil;

public class   MyTransferWfBaseOp  extends HRDataBaseOp {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs args) {

		List<String> fieldKeys = args.getFieldKeys();
		fieldKeys.addAll(TransferPageHelperUtil.getInstance().getSingleAllFieldsList());
	}

}
