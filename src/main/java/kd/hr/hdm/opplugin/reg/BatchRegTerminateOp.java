/*
 * Terminates batch registration bills by terminating the registration bills listed in their
 * entries. For each batch bill, entry ids are collected and may be filtered by status. The
 * donothing_terminate operation is then run on hdm_regbasebill with batch flags set on the shared
 * operate option. Any error message from it raises a KDBizException. When it succeeds, the batch
 * bill may have its status and workflow ended, and its termination user, date and reason are
 * recorded and saved. BatchRegTerminateValidator is added as the operation's validator.
 */
package kd.hr.hdm.opplugin.reg;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hdm.business.domain.reg.service.bill.IBatchRegBillService;
import kd.hr.hdm.business.domain.reg.service.bill.IRegBillService;
import kd.hr.hdm.opplugin.reg.validator.BatchRegTerminateValidator;
import kd.sdk.hr.hdm.common.enums.reg.RegBusinessStatusEnum;

/**
 * 对应批量登记单的“终止”操作
 */

public final class BatchRegTerminateOp extends HRDataBaseOp{

    private static final Log LOGGER = LogFactory.getLog(BatchRegTerminateOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Every field read or written in beginOperationTransaction is loaded here, including the
        // entry collection whose rows supply regstatus, syncstatus and id.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("termuser");
        fieldKeys.add("termdate");
        fieldKeys.add("termreason");
        fieldKeys.add("billstatus");
        fieldKeys.add("regstatus");
        fieldKeys.add("syncstatus");
        fieldKeys.add("entryentity");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new BatchRegTerminateValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        OperateOption option = this.getOption();
        // One timestamp is taken before the loop, so every batch bill terminated in this call gets
        // the same termdate.
        Date date = new Date();
        for (DynamicObject batchBillDy : dataEntities){
            DynamicObjectCollection entryDyCollection = batchBillDy.getDynamicObjectCollection("entryentity");
            // 批量登记单状态
            String billstatus = batchBillDy.getString("billstatus");
            Object[] canTerminatedRegBillIds;
            // Entries are filtered only when the batch bill status is C; for any other status
            // every entry id is passed on unfiltered.
            if ("C".equals(billstatus)) {
                canTerminatedRegBillIds = entryDyCollection.stream().filter(item -> {
                    String regStatus = item.getString("regstatus");
                    // An entry qualifies if it is waiting for registration or registering, or if
                    // it is pending effect with a syncstatus other than -1; for example, pending
                    // effect with syncstatus 0 is kept, while pending effect with -1 is dropped.
                    return RegBusinessStatusEnum.WAIT_REG.getCode().equals(regStatus)
                            // 【登记业务状态】为待登记、登记中时可终止
                            || RegBusinessStatusEnum.REGING.getCode().equals(regStatus)
                            // 待生效时，同步状态为-1的不能终止
                            || (RegBusinessStatusEnum.REG_PENDINGTOBEVALID.getCode().equals(regStatus) && !"-1".equals(item.getString("syncstatus")));
                }).map(regBill -> {
                    return regBill.getLong("id");
                }).toArray();
            } else {
                canTerminatedRegBillIds = entryDyCollection.stream().map(regBill -> {
                    return regBill.getLong("id");
                }).toArray();
            }
            // 没有可终止的人员异动登记单时跳过该单据
            if (HRArrayUtils.isEmpty(canTerminatedRegBillIds)){
                LOGGER.warn("BatchRegTerminateOp.canTerminatedRegBillIds.empty");
                continue;
            }
            // The same option object is reused for every batch bill and handed to the
            // sub-operation, so these flags and the termreason variable read below travel
            // together.
            option.setVariableValue("isFromBatch","true");
            option.setVariableValue("ishasright","true");
            OperationResult operationResult =
                    new OperationServiceImpl().localInvokeOperation("donothing_terminate",
                            "hdm_regbasebill", canTerminatedRegBillIds, option);
            LOGGER.info("BatchRegTerminateOp.invoke.donothing_terminate.result={}",operationResult);
            if (!operationResult.isSuccess()){
                // Only OperateErrorInfo entries are kept, one message per line; throwing stops the
                // loop, so no later batch bill in this call is processed.
                String allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo().stream()
                        .filter(info -> info instanceof OperateErrorInfo)
                        .map(IOperateInfo::getMessage)
                        .collect(Collectors.joining("\n"));
                throw new KDBizException(allErrorOrValidateInfo);
            } else {
                // The status moves to F and the workflow is terminated only for batch statuses B,
                // D or G; other statuses keep their billstatus but still get the termination
                // record.
                if ("B".equals(billstatus) || "D".equals(billstatus) || "G".equals(billstatus)){
                    batchBillDy.set("billstatus","F");
                    IRegBillService.getInstance().terminateWorkFlow(batchBillDy);
                }
                // 设置主表的批量登记单终止记录字段
                batchBillDy.set("termuser", RequestContext.get().getCurrUserId());
                batchBillDy.set("termdate", date);
                // The reason comes from the operate option variables supplied by the caller, not
                // from a field on the bill.
                batchBillDy.set("termreason", option.getVariableValue("termreason"));
                // Each batch bill is saved through the batch bill service right after its own
                // sub-operation succeeds.
                IBatchRegBillService.getInstance().update(new DynamicObject[]{batchBillDy});
            }
        }

    }

}
