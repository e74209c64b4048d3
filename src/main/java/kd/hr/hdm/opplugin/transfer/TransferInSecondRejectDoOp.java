/*
 * Handles a second rejection by the transfer-in side. Within the transaction, each bill's out
 * status becomes resubmit, its workflow flag "1" and its bill status "A". The values are only set
 * on the entities passed in, with no save call here.
 */
package kd.hr.hdm.opplugin.transfer;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hdm.common.transfer.enums.TransferOutStatusEnum;
import kd.hr.hdm.common.transfer.util.TransferPageHelperUtil;

/**
 * @Description 调入人二次退回，更新状态
 */
public final class TransferInSecondRejectDoOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.addAll(TransferPageHelperUtil.getInstance().getSingleAllFieldsList());
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        final DynamicObject[] dataEntities = args.getDataEntities();

        // The transfer-in status and the stage are not touched, so each bill keeps whatever values
        // it held before.
        for (DynamicObject dataEntity : dataEntities) {
            // 预调出状态：重新提交
            dataEntity.set("transferoutstatus",
                TransferOutStatusEnum.transferOutReSubmit.getApproveStatus());
            // 工作流状态
            dataEntity.set("workflowflag", "1");
            // 单据状态
            dataEntity.set("billstatus", "A");
        }
    }

}
