/*
 * Submits and makes effective a batch transfer bill in two passes over its entry bills. Before the
 * transaction, entries with entrybillstatus "A" run through submiteffect in validate-only mode on
 * the entity chosen by the function version. On failure the result is merged, failing entries are
 * marked with entryvalidateresult "B", the batch bill is saved, and the operation is cancelled.
 * The transaction step sets the batch status to "C". After the transaction, submiteffect runs for
 * real on the same "A" entries and its result is merged again.
 */
package kd.hr.hdm.opplugin.transfer;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hdm.business.domain.transfer.repository.TransferBatchRepository;
import kd.hr.hdm.business.domain.utils.OperationServiceUtil;
import kd.hr.hdm.common.transfer.util.TransferPageHelperUtil;
import kd.hr.hpfs.business.application.service.config.IFunctionVersionApplicationService;

/**
 * 批量划转单- 生效
 */
public final class BatchTransferSubmitEffectOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.addAll(TransferPageHelperUtil.getInstance().getBatchAllFieldsList());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        if (dataEntities.length == 0) {
            return;
        }
        DynamicObject batchTransferBill = dataEntities[0];
        DynamicObjectCollection transferBillCollection = batchTransferBill.getDynamicObjectCollection("entryentity");
        // Only entries whose entrybillstatus is "A" are validated, and the after-transaction pass
        // runs on the same entries.
        List<Long> effectBillIds = transferBillCollection.stream().filter(bill -> "A".equals(bill.getString("entrybillstatus")))
                .map(bill -> bill.getLong("id")).collect(Collectors.toList());
        // The same option object is used by both passes. The after-transaction step sets
        // onlyvalidate back to "false" explicitly.
        OperateOption operateOption = getOption();
        // 校验
        operateOption.setVariableValue("onlyvalidate", "true");
        operateOption.setVariableValue("menuflag", "batch");
        OperationResult operationResult;
        String currentEffectVersion = IFunctionVersionApplicationService.getInstance().getCurrentEffectVersion("hdm_transferapply");
        if("0".equals(currentEffectVersion)){
            operationResult = OperationServiceUtil.localInvokeOperation(effectBillIds.toArray(new Long[0]),
                    "hdm_transferbatchentry", "submiteffect", operateOption);
        } else {
            operationResult = OperationServiceUtil.localInvokeOperation(effectBillIds.toArray(new Long[0]),
                    "hdm_transferapply", "submiteffect", operateOption);
        }
        // Entry results are merged into this operation's result against the batch bill's primary
        // key.
        OperationServiceUtil.batchInvokeEntryOperationResultHandle(getOperationResult(), operationResult, batchTransferBill.getPkValue());
        if(!operationResult.isSuccess()) {
            // Failing entries are flagged and saved through the repository right before the
            // cancel. This way the flags are stored even though the operation does not proceed.
            updateBatchBillValiResult(batchTransferBill, transferBillCollection, operationResult);
            args.setCancel(true);
        }
    }

    /**
     * Marks every entry whose id is missing from the validation success ids with "B" and then
     * saves the batch bill. Entries that were not "A" were never validated, so they are missing
     * too and are also marked "B". Entries that passed keep their previous value.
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
        // 更新主单状态
        batchTransferBill.set("billstatus", "C");
    }


    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        super.afterExecuteOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        if (dataEntities.length == 0) {
            return;
        }
        DynamicObject batchTransferBill = dataEntities[0];
        DynamicObjectCollection transferBillCollection = batchTransferBill.getDynamicObjectCollection("entryentity");
        // Only the entries validated before the transaction, those with entrybillstatus "A", are passed.
        List<Long> effectBillIds = transferBillCollection.stream().filter(bill -> "A".equals(bill.getString("entrybillstatus")))
                .map(bill -> bill.getLong("id")).collect(Collectors.toList());
        OperateOption operateOption = getOption();
        // 生效
        operateOption.setVariableValue("onlyvalidate", "false");
        operateOption.setVariableValue("menuflag", "batch");
        OperationResult operationResult;
        String currentEffectVersion = IFunctionVersionApplicationService.getInstance().getCurrentEffectVersion("hdm_transferapply");
        if("0".equals(currentEffectVersion)){
            operationResult = OperationServiceUtil.localInvokeOperation(effectBillIds.toArray(new Long[0]),
                    "hdm_transferbatchentry", "submiteffect", operateOption);
        } else {
            operationResult = OperationServiceUtil.localInvokeOperation(effectBillIds.toArray(new Long[0]),
                    "hdm_transferapply", "submiteffect", operateOption);
        }
        // The real submiteffect result is merged but not checked here, so status "C" stays even if
        // entries fail.
        OperationServiceUtil.batchInvokeEntryOperationResultHandle(getOperationResult(), operationResult, batchTransferBill.getPkValue());
    }
}
