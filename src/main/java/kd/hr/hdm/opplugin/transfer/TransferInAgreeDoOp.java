/*
 * Records that the transfer-in side agreed. Inside the transaction, every bill is moved to
 * workflow flag WAIT and stage TWO. Its out status is set to initial and its in status to
 * approved. billstatus takes the transfer-in initial value from TransferInStatusEnum. The values
 * are only set on the entities passed in, and no save call is made here.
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
 * @Description 调入人员同意，更新状态
 */
public final class TransferInAgreeDoOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.addAll(TransferPageHelperUtil.getInstance().getSingleAllFieldsList());
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs args) {
        // super runs before any fields are set, so the parent's transaction step sees the bills
        // unchanged.
        super.beginOperationTransaction(args);
        final DynamicObject[] dataEntities = args.getDataEntities();

        // Every bill gets the same five values whatever its current status, since no condition is
        // checked.
        for (DynamicObject dataEntity : dataEntities) {
            // 工作流状态：待审批
            dataEntity.set("workflowflag", WorkFlowFlagEnum.WAIT.getFlag());
            // 预调出
            dataEntity.set("transferoutstatus",
                TransferOutStatusEnum.transferOutInit.getApproveStatus());
            // 预调入
            dataEntity.set("transferinstatus",
                TransferInStatusEnum.transferInApproved.getApproveStatus());
            // 流程阶段：第二阶段
            dataEntity.set("transferstage", TransferStageEnum.TWO.getName());
            // 单据状态
            dataEntity.set("billstatus", TransferInStatusEnum.transferInInit.getApproveStatus());
        }
    }

}
