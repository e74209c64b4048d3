/*
 * Terminates the transfer flow inside the transaction. For each bill in bill status B, D or G, the
 * out or in status is set to discarded, its transferstatus to terminated and its billstatus to "F".
 * Those bills are then updated through the repository, and their staff pre-occupation is aborted.
 * Bills in any other status are not changed.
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
 * @Description 调动流程终止操作，开启事务
 */
public final class TransferFlowTerminalOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.addAll(TransferPageHelperUtil.getInstance().getSingleAllFieldsList());
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        final DynamicObject[] dataEntities = args.getDataEntities();

        // 单据状态为 B、D 或 G 时，更新为流程终止状态
        if (dataEntities.length == 0) {
            return;
        }
        List<DynamicObject> terminalBills = Lists.newArrayListWithCapacity(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            // Each bill's own status decides whether that bill is terminated.
            String billStatus = dataEntity.getString("billstatus");
            if (!billStatus.equals("B") && !billStatus.equals("D")
                && !"G".equals(billStatus)) {
                continue;
            }
            terminalBills.add(dataEntity);
            // The predicate chooses which side of the transfer is discarded. Because of the
            // if/else, a bill gets either the out status or the in status, never both.
            if (TransferJudgementUtil.whetherUpdateOutStatus.test(dataEntity)) {
                // 预调出
                dataEntity.set("transferoutstatus",
                    TransferOutStatusEnum.transferOutDiscard.getApproveStatus());
            } else {
                // 预调入
                dataEntity.set("transferinstatus",
                    TransferInStatusEnum.transferInDiscard.getApproveStatus());
            }
            // 调动状态：流程终止
            dataEntity.set("transferstatus", TransferStatusEnum.TRANSFER_TERM.getStatus());
            // 单据状态：流程终止
            dataEntity.set("billstatus", "F");
        }

        // The repository update runs before the staff abort, and both happen in the same
        // transaction.
        TransferBillRepository.getInstance().batchUpdate(terminalBills);

        TransferStaffService.getInstance().staffAbortOccupy(terminalBills);
    }

}
