/*
 * Terminates an application: the first selected bill is marked terminated with bill status E and
 * updated, its staffing reservation is released, and the change record generated for it is
 * discarded by its id.
 */
package kd.hr.hdm.opplugin.transfer.mytransfer;

import com.google.common.collect.Lists;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.hr.hdm.business.application.transfer.service.ITransferBillApplicationService;
import kd.hr.hdm.business.domain.transfer.service.ITransferBillService;
import kd.hr.hdm.business.infrastructure.client.haos.TransferStaffService;
import kd.hr.hdm.common.transfer.enums.TransferStatusEnum;

/**
 * 终止
 */
public final class MyTransferTerminalOp extends MyTransferWfBaseOp {

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs arg) {

		DynamicObject[] dataEntities = arg.getDataEntities();

		DynamicObject  transferBill = dataEntities[0];
		//设置申请单调动单据异动状态
		transferBill.set("transferstatus", TransferStatusEnum.TRANSFER_TERM.getStatus());
		// The status fields are set before the update so the stored bill carries the terminated
		// state before the release and discard steps run.
		transferBill.set("billstatus", "E");
		ITransferBillService.getInstance().update(Collections.singletonList(transferBill));
		//释放人员预占
		TransferStaffService.getInstance().staffAbortOccupy(Collections.singletonList(transferBill));

		//废弃生成的调动档案
		ITransferBillApplicationService service = ITransferBillApplicationService.getInstance();
		// Only this one bill's id is discarded, matching the single bill that was updated.
		long id = transferBill.getLong("id");
		service.discardAffRecord(Lists.newArrayList(id));
	}
}
