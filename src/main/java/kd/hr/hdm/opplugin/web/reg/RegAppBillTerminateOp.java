/*
 * Terminates registration bills. Each bill gets the termination reason from the operation option,
 * the current user and one shared timestamp. The registration service's batch terminate process
 * then runs, and the hdm_regbasebill terminate operation is invoked on every bill; any error
 * aborts with an exception. Afterwards, workflow termination runs only for bills not in the
 * approved status, and only when the option isFromBatch is "false".
 */
package kd.hr.hdm.opplugin.web.reg;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hdm.business.domain.reg.service.bill.IRegBillService;
import kd.sdk.hr.hdm.common.enums.reg.RegBillStatusEnum;

/**
 * 登记单终止
 *
 *
 */
public final class RegAppBillTerminateOp extends AbstractOperationServicePlugIn{

    private static final Log LOGGER = LogFactory.getLog(RegAppBillTerminateOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billstatus");
        fieldKeys.add("regstatus");
        fieldKeys.add("termreason");
        fieldKeys.add("termdate");
        fieldKeys.add("termuser");
        fieldKeys.add("modifytime");
        fieldKeys.add("regbilltype");
        fieldKeys.add("preactualdate");
        fieldKeys.add("bb_em_tid");
        fieldKeys.add("bb_a_tid");
        fieldKeys.add("bb_em_tid.id");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        OperateOption option = this.getOption();
        DynamicObject[] dataEntities = e.getDataEntities();
        // One Date serves as both termdate and modifytime for every bill.
        Date date = new Date();
        //所有非审批通过的登记单
        List<DynamicObject> needTerminateRegBills = Lists.newArrayListWithExpectedSize(dataEntities.length);
        for (DynamicObject regBill : dataEntities) {
            regBill.set("termreason", option.getVariableValue("termreason"));
            regBill.set("termdate", date);
            regBill.set("termuser", RequestContext.get().getCurrUserId());
            regBill.set("modifytime", date);

            // An approved bill is still stamped and terminated below; it is only left out of the
            // workflow step.
            if (!RegBillStatusEnum.APPROVEPASSED.getCode().equals(regBill.getString("billstatus"))) {
                String isFromBatch = option.getVariableValue("isFromBatch", "false");
                //兼容批量的情况
                if ("false".equals(isFromBatch)) {
                    needTerminateRegBills.add(regBill);
                }
            }
        }
        // Runs for all bills, approved ones included, before the terminate operation.
        IRegBillService.getInstance().doBatchTerminateProcess(dataEntities);
        OperateOption optionCreate = OperateOption.create();
        OperationResult operationResult = new OperationServiceImpl().localInvokeOperation("terminate", "hdm_regbasebill",
                Arrays.stream(dataEntities).map(dy -> dy.getPkValue()).toArray(), optionCreate);
        LOGGER.info("RegAppBillTerminateOp.invoke.discard.result={}", operationResult);
        if(!operationResult.isSuccess()) {
            // Every OperateErrorInfo message is joined whatever its level, and the exception is
            // thrown even when the joined text is empty.
            String allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo().
                    stream().filter(info -> info instanceof OperateErrorInfo).map(info -> info.getMessage())
                    .collect(Collectors.joining("\n"));
            throw new KDBizException(allErrorOrValidateInfo);
        }
        // Reached only when the terminate operation succeeded, since any failure throws above.
        for (DynamicObject regBill : needTerminateRegBills) {
            IRegBillService.getInstance().terminateWorkFlow(regBill);
        }
    }
}
