/*
 * On approval of an application, reserves staffing for every selected bill inside the operation
 * transaction, passing the whole selection to the staff service in one call with null as the
 * second argument.
 */
package kd.hr.hdm.opplugin.transfer.mytransfer;

import com.google.common.collect.Lists;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hdm.business.infrastructure.client.haos.TransferStaffService;

/**
 * 同意申请（申请侧 单据同意时操作）
 *
 */
public final class MyTransferAgreeOp extends MyTransferWfBaseOp {

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {

		DynamicObject[] dataEntities = e.getDataEntities();

		//人员预占
		TransferStaffService.getInstance().staffPreOccupy(Lists.newArrayList(dataEntities),null);
	}
}
