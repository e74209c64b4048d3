/*
 * Forwards a batch part-time bill's submit to the part-time apply bills in its entry rows. Before
 * the transaction, the child submit is invoked with its last flag true, its result is merged into
 * this operation's result, and a failure cancels the operation. Inside the transaction the batch
 * is marked issubmit 1 and the child submit runs again with a WF option set to true. Both hooks
 * treat the first data entity as the batch bill.
 */
package kd.hr.hdm.opplugin.parttime;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hdm.business.domain.utils.OperationServiceUtil;

/**
 * hdm_batchparttimeapply
 * 批量兼职申请单-提交逻辑回调
 *
 */
public final class BatchParttimeSubmitOp extends BatchPartBaseOp {

    /**
     * 批量兼职提交回调逻辑
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        super.beforeExecuteOperationTransaction(args);

        // 校验批量数据
        DynamicObject[] dataEntities = args.getDataEntities();
        // An empty call has no batch bill, so nothing is submitted and nothing is cancelled.
        if (dataEntities.length == 0) {
            return;
        }
        // 批量兼职申请单
        DynamicObject dataEntity = dataEntities[0];
        // 兼职申请单（兼职申请单明细）
        DynamicObjectCollection entryEntities = dataEntity.getDynamicObjectCollection("entryentity");

        // 单据提交
        Long[] entryBillIds = entryEntities.stream().map(dy -> dy.getLong("id")).toArray(Long[]::new);
        OperationResult operationResult = OperationServiceUtil.localInvokeOperation(entryBillIds, "hdm_parttimeapplybill", "submit", true);

        // 处理结果
        OperationServiceUtil.batchInvokeEntryOperationResultHandle(getOperationResult(), operationResult, dataEntity.getPkValue());

        // The result handler runs before this check, so child messages reach this operation's
        // result even when it is cancelled.
        if (!operationResult.isSuccess()) {
            args.setCancel(true);
        }
    }

    /**
     * 批量兼职提交回调逻辑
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
        DynamicObject dataEntity = dataEntities[0];
        // The flag is set on the batch bill before the child bills are submitted.
        dataEntity.set("issubmit", "1");
        // 兼职申请单（兼职申请单明细）
        DynamicObjectCollection entryEntities = dataEntity.getDynamicObjectCollection("entryentity");

        // 单据提交（提交时流程）
        Long[] entryBillIds = entryEntities.stream().map(dy -> dy.getLong("id")).toArray(Long[]::new);
        OperateOption operateOption = OperateOption.create();
        // Passing the WF variable through the option is what separates this submit from the
        // pre-transaction one, which sends only the true flag.
        operateOption.setVariableValue("WF", "true");
        OperationResult operationResult = OperationServiceUtil.localInvokeOperation(entryBillIds, "hdm_parttimeapplybill", "submit", operateOption);

        // 处理结果
        OperationServiceUtil.batchInvokeEntryOperationResultHandle(getOperationResult(), operationResult, dataEntity.getPkValue());

    }
}
