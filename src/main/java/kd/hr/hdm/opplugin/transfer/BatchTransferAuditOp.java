/*
 * Audits batch transfer bills. After the base transaction step, each parent bill is set to status
 * "C". Its qualifying entry transfer bills are then made effective through
 * ITransferOperationService, and the result is passed to OperationServiceUtil before the next
 * parent is handled.
 */
package kd.hr.hdm.opplugin.transfer;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hdm.business.domain.transfer.service.ITransferOperationService;
import kd.hr.hdm.business.domain.utils.OperationServiceUtil;
import kd.hr.hdm.common.transfer.util.TransferPageHelperUtil;

public final class BatchTransferAuditOp extends HRDataBaseOp {

    /**
     * @param args 操作属性字段参数
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.addAll(TransferPageHelperUtil.getInstance().getBatchAllFieldsList());
    }

    /**
     * 操作事务开始事件
     *
     * @param args 操作事务事件参数
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        // 1. 修改父单据的单据状态为C
        // 2. 筛选调动状态不为3且单据状态不为F的调动单，并生效
        for (DynamicObject dataEntity: dataEntities) {
            dataEntity.set("billstatus", "C");
            DynamicObjectCollection entryDyCollection = dataEntity.getDynamicObjectCollection("entryentity");
            // A row is skipped when transferstatus equals "3" or entrybillstatus equals "F". Because
            // "F".equals is used, a null entrybillstatus counts as not F and that row is kept. The list
            // may be empty and is still passed to effect.
            List<Long> effectBillIds = entryDyCollection.stream()
                    .filter(bill -> !HRStringUtils.equals(bill.getString("transferstatus"), "3") && !"F".equals(bill.getString("entrybillstatus")))
                    .map(bill -> bill.getLong("id"))
                    .collect(Collectors.toList());
            OperationResult operationResult = ITransferOperationService.getInstance().effect(effectBillIds);
            // The check runs once per parent, so one bill's effect outcome is handled before the
            // next bill's status is set.
            OperationServiceUtil.operationResultThrowException(operationResult);
        }
    }
}
