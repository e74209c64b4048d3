/*
 * Terminates the registration bills that are submitted, approving or waiting for resubmission.
 * The registration service's batch terminate process runs, then the hdm_regbasebill terminate
 * operation on those bills, and any OperateErrorInfo message aborts with an exception.
 * Unlike RegAppBillTerminateOp, it neither stamps termination fields nor ends workflows.
 */
package kd.hr.hdm.opplugin.web.reg;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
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
 * 登记单终止操作
 */
public final class RegBillTerminateDoOp extends AbstractOperationServicePlugIn{

    private static final Log LOGGER = LogFactory.getLog(RegBillTerminateDoOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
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
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // An empty call does nothing, which also guards the dataEntities[0] read below.
        if (dataEntities.length == 0) {
            return;
        }
        // Each bill's own status decides whether that bill is processed.
        // 只有已提交，审批中，被驳回的登记单才能进行终止操作
        dataEntities = Arrays.stream(dataEntities).filter(regBill -> {
            String billStatus = regBill.getString("billstatus");
            return billStatus.equals(RegBillStatusEnum.ALREADYSUBMIT.getCode()) ||
                    billStatus.equals(RegBillStatusEnum.APPROVING.getCode()) ||
                    billStatus.equals(RegBillStatusEnum.WAITRESUBMIT.getCode());
        }).toArray(DynamicObject[]::new);
        if (dataEntities.length == 0) {
            // Other statuses are passed over without error; with none left the operation
            // completes having terminated nothing.
            return ;
        }

        // The service process runs before the terminate operation, on the same array.
        IRegBillService.getInstance().doBatchTerminateProcess(dataEntities);
        OperateOption optionCreate = OperateOption.create();
        OperationResult operationResult = new OperationServiceImpl().localInvokeOperation("terminate", "hdm_regbasebill",
                Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).toArray(), optionCreate);
        LOGGER.info("RegAppBillTerminateOp.invoke.discard.result={}", operationResult);
        // Messages of every level are joined, and the exception is thrown even if the joined text
        // is empty.
        if(!operationResult.isSuccess()) {
            String allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo().
                    stream().filter(info -> info instanceof OperateErrorInfo).map(IOperateInfo::getMessage)
                    .collect(Collectors.joining("\n"));
            throw new KDBizException(allErrorOrValidateInfo);
        }
    }
}
