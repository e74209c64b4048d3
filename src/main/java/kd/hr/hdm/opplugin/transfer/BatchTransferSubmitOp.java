/*
 * Submits a batch transfer bill by submitting every entry as its own transfer bill. Before the
 * transaction, all entry ids run through submit in validate-only mode on the entity chosen by the
 * hdm_transferapply function version. On failure the result is merged, failing entries are flagged
 * "B" and saved, and the operation is cancelled. When the transaction begins, submit runs again
 * with WF set, its result is merged, and the batch bill gets status "B" and issubmit "1".
 */
package kd.hr.hdm.opplugin.transfer;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hdm.business.domain.transfer.repository.TransferBatchRepository;
import kd.hr.hdm.business.domain.utils.OperationServiceUtil;
import kd.hr.hdm.common.transfer.util.TransferPageHelperUtil;
import kd.hr.hpfs.business.application.service.config.IFunctionVersionApplicationService;

/**
 * 批量划转单-提交
 */
public final class BatchTransferSubmitOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.addAll(TransferPageHelperUtil.getInstance().getBatchAllFieldsList());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        super.beforeExecuteOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        if (dataEntities.length == 0) {
            return;
        }
        DynamicObject batchTransferBill = dataEntities[0];
        DynamicObjectCollection transferBillCollection = batchTransferBill.getDynamicObjectCollection("entryentity");
        // All entry ids are validated, whatever their entry status.
        List<Long> transferBillIds = transferBillCollection.stream().map(bill -> bill.getLong("id")).collect(Collectors.toList());
        OperateOption operateOption = getOption();
        // 校验选中的单据
        operateOption.setVariableValue("onlyvalidate", "true");
        operateOption.setVariableValue("menuflag", "batch");
        OperationResult operationResult;
        String currentEffectVersion = IFunctionVersionApplicationService.getInstance().getCurrentEffectVersion("hdm_transferapply");
        if("0".equals(currentEffectVersion)){
            operationResult = OperationServiceUtil.localInvokeOperation(transferBillIds.toArray(new Long[0]),
                    "hdm_transferbatchentry", "submit", operateOption);
        } else {
            operationResult = OperationServiceUtil.localInvokeOperation(transferBillIds.toArray(new Long[0]),
                    "hdm_transferapply", "submit", operateOption);
        }
        OperationServiceUtil.batchInvokeEntryOperationResultHandle(getOperationResult(), operationResult, batchTransferBill.getPkValue());
        // A failing entry makes the whole batch submit cancel, so the transaction step does not
        // run.
        if(!operationResult.isSuccess()) {
            // 把没有通过校验的子单打上标志
            updateBatchBillValiResult(batchTransferBill, transferBillCollection, operationResult);
            args.setCancel(true);
        }
    }


    /**
     * Any entry whose id is absent from the success ids gets entryvalidateresult "B". Entries that
     * passed keep their existing value, and the batch bill is saved directly since the operation
     * is cancelled afterwards.
     */
    private void updateBatchBillValiResult(DynamicObject batchTransferBill, DynamicObjectCollection transferBillCollection, OperationResult operationResult) {
        // 标记没有通过校验的子单
        for(DynamicObject dy : transferBillCollection) {
            Object billId = dy.get("id");
            List<Object> idList = operationResult.getSuccessPkIds();
            if(!idList.contains(billId)) {
                dy.set("entryvalidateresult", "B");
            }
        }
        TransferBatchRepository.getInstance().update(batchTransferBill);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        if (dataEntities.length == 0) {
            return;
        }
        DynamicObject batchTransferBill = dataEntities[0];
        DynamicObjectCollection transferBillCollection = batchTransferBill.getDynamicObjectCollection("entryentity");
        List<Long> transferBillIds = transferBillCollection.stream().map(bill -> bill.getLong("id")).collect(Collectors.toList());
        // A new option is built here, so the onlyvalidate value set during validation is not part
        // of it. It carries only WF "true" and batch mode.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("WF", "true");
        operateOption.setVariableValue("menuflag", "batch");
        OperationResult operationResult;
        String currentEffectVersion = IFunctionVersionApplicationService.getInstance().getCurrentEffectVersion("hdm_transferapply");
        if("0".equals(currentEffectVersion)){
            operationResult = OperationServiceUtil.localInvokeOperation(transferBillIds.toArray(new Long[0]),
                    "hdm_transferbatchentry", "submit", operateOption);
        } else {
            operationResult = OperationServiceUtil.localInvokeOperation(transferBillIds.toArray(new Long[0]),
                    "hdm_transferapply", "submit", operateOption);
        }
        // The entry submit result is merged but not checked, so the status and flag below are set
        // even when some entries fail.
        OperationServiceUtil.batchInvokeEntryOperationResultHandle(getOperationResult(), operationResult, batchTransferBill.getPkValue());
        // 更新主单状态
        batchTransferBill.set("billstatus", "B");
        // 打标签
        batchTransferBill.set("issubmit", "1");
    }
}
