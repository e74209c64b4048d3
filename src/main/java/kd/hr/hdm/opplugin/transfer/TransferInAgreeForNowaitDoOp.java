/*
 * Records that the transfer-in side agreed when the flow is not waiting for approval. Each bill in
 * the transaction is moved to workflow flag SECONDSUBMIT and stage TWO. Its out status is set to
 * approving and its in status to approved. Unlike TransferInAgreeDoOp, billstatus is left
 * unchanged, and the out side goes to approving instead of initial.
 */
package kd.hr.hdm.opplugin.transfer;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hdm.common.transfer.enums.TransferInStatusEnum;
import kd.hr.hdm.common.transfer.enums.TransferOutStatusEnum;
import kd.hr.hdm.common.transfer.enums.TransferStageEnum;
import kd.hr.hdm.common.transfer.enums.WorkFlowFlagEnum;
import kd.hr.hdm.common.transfer.util.TransferPageHelperUtil;

/**
 * @Description 调入人员同意，同时流程为非等待审批，更新状态
 */
public final class TransferInAgreeForNowaitDoOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.addAll(TransferPageHelperUtil.getInstance().getSingleAllFieldsList());
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        final DynamicObject[] dataEntities = args.getDataEntities();

        // Values are only set on the entities passed in, and this class makes no save call of its
        // own.
        for (DynamicObject dataEntity : dataEntities) {
            // 工作流状态：二次提交
            dataEntity.set("workflowflag", WorkFlowFlagEnum.SECONDSUBMIT.getFlag());
            // 预调出
            dataEntity.set("transferoutstatus",
                TransferOutStatusEnum.transferOutApproving.getApproveStatus());
            // 预调入
            dataEntity.set("transferinstatus",
                TransferInStatusEnum.transferInApproved.getApproveStatus());
            // 流程阶段：第二阶段
            dataEntity.set("transferstage", TransferStageEnum.TWO.getName());
        }
    }

}
