/*
 * Cancels a submission and returns transfer bills to their starting state.
 * TransferUnSubmitValidator is added to the operation's validators. Inside the transaction, each
 * bill's workflow flag and stage go back to INIT, transferstatus to "0" and billstatus to "A". The
 * approval status of the originating side, or of both sides, is reset to its initial value. The
 * bills are then saved through ITransferBillService.update, and the staff occupancy taken at
 * submission is released.
 */
package kd.hr.hdm.opplugin.transfer;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hdm.business.domain.transfer.service.ITransferBillService;
import kd.hr.hdm.business.infrastructure.client.haos.TransferStaffService;
import kd.hr.hdm.common.transfer.enums.TransferInStatusEnum;
import kd.hr.hdm.common.transfer.enums.TransferOutStatusEnum;
import kd.hr.hdm.common.transfer.enums.TransferStageEnum;
import kd.hr.hdm.common.transfer.enums.WorkFlowFlagEnum;
import kd.hr.hdm.common.transfer.util.TransferPageHelperUtil;
import kd.hr.hdm.opplugin.transfer.validator.TransferUnSubmitValidator;
import kd.sdk.hr.hdm.common.enums.transfer.TransferOriginatorEnum;

/**
 * 取消提交插件
 */
public class TransferUnSubmitOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.addAll(TransferPageHelperUtil.getInstance().getSingleAllFieldsList());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The validator is added after whatever super registers.
        e.addValidator(new TransferUnSubmitValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        // An empty batch skips both the save and the occupancy release.
        if (dataEntities.length == 0) {
            return;
        }

        /**
         * 取消提交：状态复位，并释放员工基本信息的占用。
         */
        Arrays.stream(dataEntities).forEach(dataEntity -> {
            // 工作流标识
            dataEntity.set("workflowflag", WorkFlowFlagEnum.INIT.getFlag());
            // 迁移阶段
            dataEntity.set("transferstage", TransferStageEnum.INIT.getName());
            // 迁移方案状态
            dataEntity.set("transferstatus","0");
            // All resets are made in memory first; the save and the release below then each handle
            // the whole batch in one call.
            dataEntity.set("billstatus","A");
            //组织间的单据状态的置为最初的
            String originator = dataEntity.getString("originator");
           // OUT resets only transferoutstatus and IN only transferinstatus. Any other originator,
           // including MY or a missing value, resets both sides.
           if (HRStringUtils.equals(originator,TransferOriginatorEnum.OUT.getOriginator())) {
               dataEntity.set("transferoutstatus",TransferOutStatusEnum.transferOutInit.getApproveStatus());
           } else if (HRStringUtils.equals(originator,TransferOriginatorEnum.IN.getOriginator())){
               dataEntity.set("transferinstatus",TransferInStatusEnum.transferInInit.getApproveStatus());
           } else {
               dataEntity.set("transferinstatus",TransferInStatusEnum.transferInInit.getApproveStatus());
               dataEntity.set("transferoutstatus",TransferOutStatusEnum.transferOutInit.getApproveStatus());
           }
        });

        // 保存单据
        ITransferBillService.getInstance().update(Lists.newArrayList(dataEntities));

        // 解除员工基本信息的占用
        TransferStaffService.getInstance().staffAbortOccupy(Lists.newArrayList(dataEntities));

    }
}
