/*
 * Deprecated effect operation that gives the ids of all selected bills to the transfer operation
 * service's effect call and copies that call's messages into this operation's result.
 */
package kd.hr.hdm.opplugin.transfer.mytransfer;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.hr.hdm.business.domain.transfer.service.ITransferOperationService;
import kd.hr.hdm.business.domain.utils.OperationServiceUtil;

/**
 * 生效
 */
@Deprecated
public final class MyTransferPassOp extends MyTransferWfBaseOp {

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs arg) {

		DynamicObject[] dataEntities = arg.getDataEntities();
		// An empty selection returns before the service is called.
		if(dataEntities.length ==0) return;

		List<Long> ids = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getLong("id")).collect(Collectors.toList());
		OperationResult result = ITransferOperationService.getInstance().effect(ids);

		OperationServiceUtil.invokeOperationResultHandle(result, this.getOperationResult());
		// When the service succeeds the platform operation is cancelled, so its own execution does
		// not follow; on failure it is left to continue.
		if(result.isSuccess()){
			arg.setCancel(true);
		}
	}
}
