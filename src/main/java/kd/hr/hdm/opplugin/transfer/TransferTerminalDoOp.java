/*
 * Aborts transfer bills inside the operation transaction. Each bill has one side's approval marked
 * unpassed, its scheme status set to the terminated value and its bill status set to "E". The
 * whole batch is then saved in one repository call, and the staff occupancy held for those bills
 * is released. The helper's full field list is loaded first so that these columns exist on the
 * entities.
 */
package kd.hr.hdm.opplugin.transfer;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hdm.business.domain.transfer.repository.TransferBillRepository;
import kd.hr.hdm.business.infrastructure.client.haos.TransferStaffService;
import kd.hr.hdm.common.transfer.enums.TransferInStatusEnum;
import kd.hr.hdm.common.transfer.enums.TransferOutStatusEnum;
import kd.hr.hdm.common.transfer.enums.TransferStatusEnum;
import kd.hr.hdm.common.transfer.util.TransferJudgementUtil;
import kd.hr.hdm.common.transfer.util.TransferPageHelperUtil;

/**
 * @Description 迁移单中止操作
 */
public final class TransferTerminalDoOp extends HRDataBaseOp {

    /**
     * 加载单据所需字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        // Appends to the framework's key list rather than replacing it.
        fieldKeys.addAll(TransferPageHelperUtil.getInstance().getSingleAllFieldsList());
    }

    /**
     * 员工迁移单中止
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        if (dataEntities.length == 0) {
            return;
        }

        // TransferJudgementUtil.whetherUpdateOutStatus chooses one side per bill, so exactly one
        // of transferoutstatus or transferinstatus changes and the other keeps its value. All
        // bills are changed in memory first, so batchUpdate and staffAbortOccupy each run once
        // over the whole batch afterwards.
        for (DynamicObject dataEntity : dataEntities) {
            // 是否更新调出状态
            if (TransferJudgementUtil.whetherUpdateOutStatus.test(dataEntity)) {
                dataEntity.set("transferoutstatus", TransferOutStatusEnum.transferOutApproveUnPass.getApproveStatus());
            } else {
                dataEntity.set("transferinstatus", TransferInStatusEnum.transferInApproveUnPass.getApproveStatus());
            }

            // 迁移方案状态 设置为中止
            dataEntity.set("transferstatus", TransferStatusEnum.TRANSFER_TERM.getStatus());

            // 设置迁移单单据状态
            dataEntity.set("billstatus","E");
        }

        // 批量更新
        TransferBillRepository.getInstance().batchUpdate(Lists.newArrayList(dataEntities));

        // 解除员工基本信息中的占用
        TransferStaffService.getInstance().staffAbortOccupy(Lists.newArrayList(dataEntities));

    }


}
