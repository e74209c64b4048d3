/*
 * Submits a batch registration bill by submitting each of its entries as a hdm_regbasebill bill.
 * Before the transaction, unless ignorewarn is "true", the entry ids go through that entity's
 * submit operation as a check; its outcome is merged into this operation's result and cancels the
 * operation on failure. Inside the transaction the batch bill is flagged issubmit "1" and every
 * entry is set to status B. Submit is then invoked on all entry keys with the WF and ignorewarn
 * options, and error-level messages are raised as an exception.
 */
package kd.hr.hdm.opplugin.web.reg;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hdm.business.domain.utils.OperationServiceUtil;
import kd.sdk.hr.hdm.common.enums.reg.RegBillStatusEnum;

/**
 * 批量登记申请单提交
 *
 *
 */
public final class BatchRegApplyBillSubmitOp extends BatchRegBillBaseOp {

    private static final Log LOGGER = LogFactory.getLog(BatchRegApplyBillSubmitOp.class);

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        super.beforeExecuteOperationTransaction(args);
        String ignoreWarn = getOption().getVariableValue("ignorewarn", "false");
        if (HRStringUtils.equals(ignoreWarn, "true")) {
            // A caller passing ignorewarn "true" skips the per-entry check entirely.
            return;
        }
        DynamicObject[] dataEntities = args.getDataEntities();
        DynamicObject batchRegBill = dataEntities[0];
        DynamicObjectCollection entryentity = batchRegBill.getDynamicObjectCollection("entryentity");
        Long[] billIds = entryentity.stream().map(dy -> dy.getLong("id")).toArray(Long[]::new);
        // 校验子登记单能否提交
        OperationResult operationResult = OperationServiceUtil.localInvokeOperation(
                billIds, "hdm_regbasebill", "submit", true);
        LOGGER.info("BatchRegApplyBillSubmitOp.invoke.hdm_regbasebill.submit.validate.result={}", operationResult);
        // Per-entry errors are copied into this result under the batch bill's primary key.
        OperationServiceUtil.batchInvokeEntryOperationResultHandle(
                getOperationResult(), operationResult,
                batchRegBill.getPkValue());
        // Cancelling keeps beginOperationTransaction from running, so neither issubmit nor entry
        // statuses change.
        if (!operationResult.isSuccess()) {
            args.setCancel(true);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        DynamicObject batchRegBill = dataEntities[0];
        DynamicObjectCollection entryentity = batchRegBill.getDynamicObjectCollection("entryentity");
        // issubmit is among the fields loaded by BatchRegBillBaseOp, so it can be written here.
        batchRegBill.set("issubmit","1");
        // 将entryentity转换成DynamicObject[]
        DynamicObject[] regBills = new DynamicObject[entryentity.size()];
        entryentity.toArray(regBills);
        // Status B is set before submit is invoked, and unlike submit-and-effect every entry is
        // submitted, not a filtered subset.
        setBillStatus(regBills);
        // 遍历batchRegBill中的entryentity，调用提交方法
        Object[] pkIds = Arrays.stream(regBills)
                .map(regEntryBill -> regEntryBill.getPkValue())
                .collect(Collectors.toList()).toArray();
        OperateOption operateOption = OperateOption.create();
        // WF is set to "true" only on this path; the submit-and-effect call does not pass it.
        operateOption.setVariableValue("WF", Boolean.TRUE.toString());
        operateOption.setVariableValue("ignorewarn", "true");
        OperationResult operationResult = new OperationServiceImpl().localInvokeOperation("submit", "hdm_regbasebill", pkIds, operateOption);
        LOGGER.info("BatchRegApplyBillSubmitOp.invoke.hdm_regbasebill.submit.result={}", operationResult);
        // Only Error and FatalError OperateErrorInfo messages are joined; a failure carrying only
        // warnings joins to empty text and throws nothing.
        if (!operationResult.isSuccess()) {
            String allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo().stream()
                    .filter(info -> info instanceof OperateErrorInfo
                            && (((OperateErrorInfo) info).getLevel() == ErrorLevel.Error
                            || ((OperateErrorInfo) info).getLevel() == ErrorLevel.FatalError))
                    .map(info -> info.getMessage())
                    .collect(Collectors.joining("\n"));
            if (HRStringUtils.isNotEmpty(allErrorOrValidateInfo)) {
                throw new KDBizException(allErrorOrValidateInfo);
            }
        }
    }

    // 设置子登记单的状态
    private void setBillStatus(DynamicObject[] regBills) {
        for (DynamicObject regBill : regBills) {
            regBill.set("entrybillstatus", RegBillStatusEnum.ALREADYSUBMIT.getCode());
        }
    }

}
