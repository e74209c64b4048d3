/*
 * Rolls back a batch transfer bill by sorting its entry rows into two groups. Rows with
 * transferstatus "2" and transfereffectstatus "2" are rollback candidates. Other rows whose effect
 * status is "0" or "3" are set to transferstatus "3" and handed to the application service's
 * discardAffRecord. The rollback operation is then invoked locally on the entity chosen by the
 * hdm_transferapply function version. A failed result is narrowed to the candidate rows, and its
 * messages show employee numbers instead of bill numbers. That result is serialized into this
 * operation's custom data, and the batch bill becomes status "F" only if this operation's own
 * result is still successful.
 */
package kd.hr.hdm.opplugin.transfer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hdm.business.application.transfer.service.ITransferBillApplicationService;
import kd.hr.hdm.common.transfer.util.TransferPageHelperUtil;
import kd.hr.hdm.opplugin.transfer.validator.BatchTransferRollbackValidator;
import kd.hr.hpfs.business.application.service.config.IFunctionVersionApplicationService;

/**
 * 划转批量回退操作插件
 */
public final class BatchTransferRollbackOp extends HRDataBaseOp {


    private static final Log LOG = LogFactory.getLog(BatchTransferRollbackOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        // Appends the helper's batch field list to the properties loaded for the bill. The
        // transaction step reads every entry field it uses from this loaded data.
        fieldKeys.addAll(TransferPageHelperUtil.getInstance().getBatchAllFieldsList());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The batch rollback validator is added after the base class has registered its own
        // validators.
        e.addValidator(new BatchTransferRollbackValidator());
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Only a single batch bill is handled. With zero or several bills the method logs the
        // count and returns, leaving entry statuses, bill status and the result untouched.
        if (dataEntities.length != 1) {
            LOG.warn("BatchTransferRollbackOp.beginOperationTransaction,data.length：{}",dataEntities.length);
            return;
        }
        OperateOption option = getOption();
        DynamicObject batchBillDy = dataEntities[0];
        DynamicObjectCollection entryDyCollection = batchBillDy.getDynamicObjectCollection("entryentity");
        // Collects every entry id, not only candidates. The rollback call below receives this full
        // list, and the non-candidate ids are later added to the success ids.
        List<Long> billIds = entryDyCollection.stream().map(transferBill ->
                transferBill.getLong("id")).collect(Collectors.toList());
        // 1 获取可以回退的划转申请单
        List<Long> canRollbackBillIds = entryDyCollection.stream().filter(transferBill -> transferBill.getString("transferstatus").equals("2")
                        && transferBill.getString("transfereffectstatus").equals("2"))
                .map(bill -> bill.getLong("id")).collect(Collectors.toList());
        // 处理不能回退的数据
        List<Long> terminateTransferBills = new ArrayList<>();
        for(DynamicObject transferBill : entryDyCollection ){
            long transferBillId = transferBill.getLong("id");
            // Example: an entry with transferstatus "1" and effect status "0" is terminated. An
            // entry with "2"/"2" is a candidate and is skipped. An entry with effect status "2"
            // but transferstatus "1" matches neither group and is left unchanged.
            if(!canRollbackBillIds.contains(transferBillId) && (transferBill.getString("transfereffectstatus").equals("0")
                    || transferBill.getString("transfereffectstatus").equals("3"))){
                transferBill.set("transferstatus", "3");
                terminateTransferBills.add(transferBillId);
            }
        }
        // 把这些单据的批次Id去掉
        if(!terminateTransferBills.isEmpty()){
            discardAffRecord(terminateTransferBills);
        }
        if(canRollbackBillIds.isEmpty()){
            // With no candidates the method returns before the rollback call, so billstatus is
            // never set to "F" here, even when rows were terminated above.
            return;
        }
        // 2 调用操作【回退】
        OperateOption operateOption = OperateOption.create();
        // A new option carries only the termination reason and rollback reason ids copied from
        // this operation's option, plus ishasright as the string "true".
        operateOption.setVariableValue("termreason", option.getVariableValue("termreason"));
        operateOption.setVariableValue("rollBackReasonIdStr", option.getVariableValue("rollBackReasonIdStr"));
        operateOption.setVariableValue("ishasright", "true");
        String currentEffectVersion = IFunctionVersionApplicationService.getInstance().getCurrentEffectVersion("hdm_transferapply");
        OperationResult result;
        // A version of "0" selects hdm_transferbatchentry. Any other value, including null,
        // selects hdm_transferapply.
        if("0".equals(currentEffectVersion)){
            result = new OperationServiceImpl().localInvokeOperation("rollback",
                    "hdm_transferbatchentry", billIds.toArray(), operateOption);
        } else {
            result = new OperationServiceImpl().localInvokeOperation("rollback",
                    "hdm_transferapply", billIds.toArray(), operateOption);
        }

        LOG.info("BatchTransferRollbackOp.invoke.result={}", result);
        if (!result.isSuccess()) {
            // 单据Id与单据的映射关系，用于替换错误信息中的单据编号
            Map<Long, DynamicObject> transferBillMap = entryDyCollection.stream().collect(
                    Collectors.toMap(transferBill -> transferBill.getLong("id"), Function.identity(), (first, duplicate) -> first));
            // removeIf runs on the list returned by getAllErrorInfo and on each validator's error
            // list. It keeps only entries whose primary key is a rollback candidate, so errors for
            // terminated or untouched rows are dropped.
            List<OperateErrorInfo> allErrorInfo = result.getAllErrorInfo();
            allErrorInfo.removeIf(operateInfo -> !canRollbackBillIds.contains((Long) operateInfo.getPkValue()));
            for (ValidateResult validateError : result.getValidateResult().getValidateErrors()) {
                validateError.getAllErrorInfo().removeIf(operateInfo -> !canRollbackBillIds.contains((Long) operateInfo.getPkValue()));
            }
            // After the candidates are removed, billIds holds only non-candidates, and these are
            // reported as successes. Example: for entries 1, 2 and 3 with only 2 a candidate, 1
            // and 3 are appended to the success ids.
            billIds.removeAll(canRollbackBillIds);
            result.getSuccessPkIds().addAll(billIds);
            // Each remaining message has its first occurrence of the entry's bill number replaced
            // with the employee number. replaceFirst reads the bill number as a regular
            // expression.
            allErrorInfo.forEach(info -> {
                DynamicObject transferBill = transferBillMap.get((Long) info.getPkValue());
                String empNumber = transferBill.getString("bb_em_tid.empnumber");
                info.setMessage(info.getMessage().replaceFirst(transferBill.getString("ebillno"), empNumber));
            });
            // A second pass applies the same replacement to the combined error and validation
            // info, casting each item to OperateInfo to set its message.
            for (IOperateInfo operateInfo : result.getAllErrorOrValidateInfo()) {
                DynamicObject transferBill = transferBillMap.get((Long) operateInfo.getPkValue());
                String empNumber = transferBill.getString("bb_em_tid.empnumber");
                ((OperateInfo) operateInfo).setMessage(operateInfo.getMessage().replaceFirst(transferBill.getString("ebillno"), empNumber));
            }
            // 将错误信息写入操作结果
            result.setSuccess(result.getAllErrorOrValidateInfo().size() == 0);
            // Success is based only on the info left after filtering. A failed rollback whose
            // errors all belonged to non-candidate rows therefore counts as a success here.
            getOperationResult().setSuccess(result.getAllErrorOrValidateInfo().size() == 0);
            Map<String, String> customData = getOperationResult().getCustomData();
            // Custom data may be absent, so a new map is created and set back on the result below.
            if (customData == null) {
                customData = new HashMap<>(16);
            }
            // The whole filtered rollback result is stored as JSON under invoke_result for the
            // caller to read.
            customData.put("invoke_result", SerializationUtils.toJsonString(result));
            getOperationResult().setCustomData(customData);
        }
        // 更新单据状态
        if (getOperationResult().isSuccess()) {
            // This checks this operation's own result, which only the failure branch above sets.
            // When the rollback succeeded outright, the outcome depends on the result's existing
            // state.
            batchBillDy.set("billstatus", "F");
        }
    }

    private void discardAffRecord(List<Long>  discardList){
        // An empty or null list skips the service call.
        if(CollectionUtils.isEmpty(discardList)){
            return ;
        }
        ITransferBillApplicationService service = ITransferBillApplicationService.getInstance();
        service.discardAffRecord(discardList);
    }

}
