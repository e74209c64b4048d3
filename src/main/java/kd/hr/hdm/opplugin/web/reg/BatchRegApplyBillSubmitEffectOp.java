/*
 * Submits the registration entries of a batch bill and brings them into effect, in two phases.
 * Before the transaction, unless the option ignorewarn is "true", the entry ids are run through
 * the hdm_regbasebill submiteffect operation as a check, its outcome is merged into this
 * operation's result, and any failure cancels. Inside the transaction every entry is stamped as a
 * quick-single bill with the current submit time and status C. Submiteffect is then invoked for
 * real only on entries whose regcomment id is 1010, and error-level messages are raised as an
 * exception.
 */
package kd.hr.hdm.opplugin.web.reg;

import java.util.Arrays;
import java.util.Date;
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
import kd.sdk.hr.hdm.common.enums.reg.RegBillTypeEnum;
import kd.sdk.hr.hdm.common.enums.reg.RegCommentEnum;

/**
 * 批量登记申请单提交生效
 *
 *
 */
public final class BatchRegApplyBillSubmitEffectOp extends BatchRegBillBaseOp {

    private static final Log LOGGER = LogFactory.getLog(BatchRegApplyBillSubmitEffectOp.class);

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        super.beforeExecuteOperationTransaction(args);
        // A caller passing ignorewarn "true" skips this whole pre-check, and the transaction phase
        // then runs unchecked.
        String ignoreWarn = getOption().getVariableValue("ignorewarn", "false");
        if (HRStringUtils.equals(ignoreWarn, "true")) {
            return;
        }
        DynamicObject[] dataEntities = args.getDataEntities();
        DynamicObject batchRegBill = dataEntities[0];

        DynamicObjectCollection entryentity = batchRegBill.getDynamicObjectCollection("entryentity");

        Long[] billIds = entryentity.stream().map(dy -> dy.getLong("id")).toArray(Long[]::new);
        // 校验子登记单能否提交生效
        OperationResult operationResult = OperationServiceUtil.localInvokeOperation(
                billIds, "hdm_regbasebill", "submiteffect", true);
        LOGGER.info("BatchRegApplyBillSubmitOp.invoke.hdm_regbasebill.submiteffect.validate.result={}", operationResult);
        // Merges the entries' outcome into this operation's own result, keyed by the batch bill's
        // primary key.
        OperationServiceUtil.batchInvokeEntryOperationResultHandle(
                getOperationResult(), operationResult,
                batchRegBill.getPkValue());
        // Cancelling stops beginOperationTransaction from running, so no entry is stamped or
        // submitted when any single entry fails the check.
        if (!operationResult.isSuccess()) {
            args.setCancel(true);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        DynamicObjectCollection entryentity = dataEntities[0].getDynamicObjectCollection("entryentity");
        // 将entryentity转换成DynamicObject[]
        DynamicObject[] regBills = new DynamicObject[entryentity.size()];
        entryentity.toArray(regBills);
        executeSubmitAndEffect(regBills, dataEntities[0]);
    }

    /**
     * 执行提交和生效
     *
     * @param regBills
     * @param batchRegBill
     */
    private void executeSubmitAndEffect(DynamicObject[] regBills, DynamicObject batchRegBill) {
        // Every entry is stamped, but only matching ones are submitted: of three entries with
        // regcomment ids 1010, 1020 and 1010, two keys are sent.
        setRegBillValue(regBills);
        // 找到regcomment == 1010的子登记单的id
        Object[] pkIds = Arrays.stream(regBills)
                .filter(regBill -> regBill.getLong("regcomment.id") == RegCommentEnum.AGREE.getId())
                .map(regEntryBill -> regEntryBill.getPkValue())
                .collect(Collectors.toList()).toArray();

        // With no entry matching, submiteffect is never invoked and only the stamped values
        // remain.
        if (pkIds.length == 0) {
            return;
        }
        OperateOption operateOption = OperateOption.create();
        // ignorewarn is forced to "true" so warnings raised inside submiteffect do not block it;
        // only errors are acted on below.
        operateOption.setVariableValue("ignorewarn", "true");
        OperationResult operationResult = new OperationServiceImpl().localInvokeOperation("submiteffect", "hdm_regbasebill", pkIds, operateOption);
        LOGGER.info("BatchRegApplyBillSubmitEffectOp.invoke.hdm_regbasebill.submiteffect.result={}", operationResult);
        if (!operationResult.isSuccess()) {
            // Keeps only OperateErrorInfo items at Error or FatalError level, joined one message
            // per line.
            String allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo().stream()
                    .filter(info -> info instanceof OperateErrorInfo
                            && (((OperateErrorInfo) info).getLevel() == ErrorLevel.Error
                            || ((OperateErrorInfo) info).getLevel() == ErrorLevel.FatalError))
                    .map(info -> info.getMessage())
                    .collect(Collectors.joining("\n"));
            // A failed result holding only warnings joins to an empty string, so nothing is thrown
            // and the transaction carries on.
            if (HRStringUtils.isNotEmpty(allErrorOrValidateInfo)) {
                throw new KDBizException(allErrorOrValidateInfo);
            }
        }
    }


    // 设置子登记单的登记类型、提交时间和状态
    private void setRegBillValue(DynamicObject[] regBills) {
        // Each row takes its own new Date, so submit times may differ slightly between entries.
        for (DynamicObject regBill : regBills) {
            regBill.set("regbilltype", RegBillTypeEnum.QUICKSINGLE.getStatus());
            regBill.set("submittime", new Date());
            regBill.set("entrybillstatus", RegBillStatusEnum.APPROVEPASSED.getCode());
        }

    }

}
