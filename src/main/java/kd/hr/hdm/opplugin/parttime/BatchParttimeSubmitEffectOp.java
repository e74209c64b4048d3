/*
 * Forwards the batch part-time bill's submit-and-effect operation to each part-time apply bill
 * listed in the batch's entry rows. Before the transaction, the child bills' submiteffect
 * operation is invoked with its last flag true, and its result is merged into this operation's
 * result. Inside the transaction the batch is set to status C with no workflow, and submiteffect
 * is invoked again with the flag false. Both hooks read only the first data entity as the batch
 * bill.
 */
package kd.hr.hdm.opplugin.parttime;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hdm.business.domain.utils.OperationServiceUtil;

/**
 * hdm_batchparttimeapply
 * 批量兼职申请单-提交并生效
 *
 */
public final class BatchParttimeSubmitEffectOp extends BatchPartBaseOp {

    /**
     * 批量兼职生效回调逻辑
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        super.beforeExecuteOperationTransaction(args);

        // 校验批量数据
        DynamicObject[] dataEntities = args.getDataEntities();
        // With no data entities there is no batch bill to read, so nothing is forwarded and the
        // operation is not cancelled.
        if (dataEntities.length == 0) {
            return;
        }
        // 批量兼职申请单
        DynamicObject batchPartTimeBill = dataEntities[0];
        // 批量兼职申请单明细（兼职申请单）
        DynamicObjectCollection batchPartTimeBillCollection = batchPartTimeBill.getDynamicObjectCollection("entryentity");

        // Each entry row's id is used as a child bill id, so an empty entry collection passes an
        // empty array to the child operation.
        List<Long> effectBillIds = batchPartTimeBillCollection.stream().map(bill -> bill.getLong("id")).collect(Collectors.toList());
        OperationResult operationResult = OperationServiceUtil.localInvokeOperation(effectBillIds.toArray(new Long[0]), "hdm_parttimeapplybill", "submiteffect", true);

        // 处理结果
        OperationServiceUtil.batchInvokeEntryOperationResultHandle(getOperationResult(), operationResult, batchPartTimeBill.getPkValue());
        // Child results are first copied into this operation's result against the batch primary
        // key; cancelling here keeps the transaction phase from running.
        if (!operationResult.isSuccess()) {
            args.setCancel(true);
        }

    }

    /**
     * 批量兼职生效回调逻辑
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);

        // 校验批量数据
        DynamicObject[] dataEntities = args.getDataEntities();
        if (dataEntities.length == 0) {
            return;
        }
        // 批量兼职申请单
        DynamicObject batchPartTimeBill = dataEntities[0];
        // 批量兼职申请单明细（兼职申请单）
        DynamicObjectCollection batchPartTimeBillCollection = batchPartTimeBill.getDynamicObjectCollection("entryentity");
        // 状态变更
        batchPartTimeBill.set("billstatus", "C");
        // These values are set before the child call, so they are in place whatever the child
        // result turns out to be.
        batchPartTimeBill.set("isexistsworkflow", Boolean.FALSE);
        // 批量调用生效
        List<Long> effectBillIds = batchPartTimeBillCollection.stream().map(bill -> bill.getLong("id")).collect(Collectors.toList());
        // Unlike the pre-transaction pass, a failure here does not cancel the operation; it is
        // only recorded in this operation's result by the handler below.
        OperationResult operationResult =  OperationServiceUtil.localInvokeOperation(effectBillIds.toArray(new Long[0]), "hdm_parttimeapplybill", "submiteffect", false);

        // 处理结果
        OperationServiceUtil.batchInvokeEntryOperationResultHandle(getOperationResult(), operationResult, batchPartTimeBill.getPkValue());
    }
}
