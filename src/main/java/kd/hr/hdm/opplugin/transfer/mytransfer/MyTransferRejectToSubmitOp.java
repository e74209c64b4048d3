/*
 * Returns a rejected application to a resubmittable state: the first selected bill gets new
 * transfer status, bill status and stage values and is updated through the bill service, then the
 * change record generated for it is discarded by id and the staffing reservation for every
 * selected bill is released.
 */
package kd.hr.hdm.opplugin.transfer.mytransfer;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.hr.hdm.business.application.transfer.service.ITransferBillApplicationService;
import kd.hr.hdm.business.domain.transfer.service.ITransferBillService;
import kd.hr.hdm.business.infrastructure.client.haos.TransferStaffService;
import kd.hr.hdm.common.transfer.enums.TransferInStatusEnum;
import kd.hr.hdm.common.transfer.enums.TransferStageEnum;

public final class MyTransferRejectToSubmitOp extends MyTransferWfBaseOp {

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs arg) {

		DynamicObject[] dataEntities = arg.getDataEntities();
		DynamicObject dataEntity = dataEntities[0];

		//设置申请单调动单据异动状态
		dataEntity.set("transferstatus","0");
		dataEntity.set("transferstatus","1");
		// Bill status comes from the re-submit entry of the transfer-in status enum, and the stage
		// is reset to INIT so the bill restarts its flow.
		dataEntity.set("billstatus",TransferInStatusEnum.transferInReSubmit.getApproveStatus());
		dataEntity.set("transferstage",TransferStageEnum.INIT.getName());

		ITransferBillService.getInstance().update(Collections.singletonList(dataEntity));
		//废弃生成的调动档案
		ITransferBillApplicationService service = ITransferBillApplicationService.getInstance();
		service.discardAffRecord(Lists.newArrayList(dataEntity.getLong("id")));
		//释放人员预占
		TransferStaffService.getInstance().staffAbortOccupy(Arrays.asList(dataEntities));
	}
}
