/*
 * On rejection of an application, passes only the first selected bill to the transfer bill
 * service's update before the operation transaction; any further bills in the selection are not
 * handed on.
 */
package kd.hr.hdm.opplugin.transfer.mytransfer;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.hr.hdm.business.domain.transfer.service.ITransferBillService;

/**
 * 驳回（申请侧 单据驳回时操作）
 *
 */
public final class MyTransferRejectOp extends MyTransferWfBaseOp {

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs arg) {
		
		DynamicObject[] dataEntities = arg.getDataEntities();
		DynamicObject transferbill = dataEntities[0];
		ITransferBillService.getInstance().update(Collections.singletonList(transferbill));
	}
}
