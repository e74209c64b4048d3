/*
 * Marks transfer bills as audited: the transferstatus field is loaded first, and after the
 * transaction every bill in the batch gets status "1" and is written back in one service update.
 */
package kd.hr.hdm.opplugin.transfer;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hdm.business.domain.transfer.service.ITransferBillService;

/**
 * 调动申请，审核操作插件
 */
public final class TransferApplyAuditingOp extends HRDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        // transferstatus is added to the loaded keys because afterExecuteOperationTransaction
        // writes it on every bill.
        fieldKeys.add("transferstatus");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs evt) {

        DynamicObject[] dataEntities = evt.getDataEntities();

        for (DynamicObject dataEntity : dataEntities) {
            // 调动状态
            dataEntity.set("transferstatus", "1");
        }

        ITransferBillService.getInstance().update(Arrays.asList(dataEntities));

    }

}
