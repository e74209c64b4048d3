/*
 * Returns an opinion detail to draft. It runs the retractask operation on hdm_regaskdetails for
 * the single row chosen by the caller. It then copies that operation's success flag and validation
 * result into this operation's result, so the caller sees retractask's outcome.
 */
package kd.hr.hdm.opplugin.reg;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hdm.business.domain.reg.repository.RegAskDetailsRepository;

/**
 * 人事异动-处理意见详情-退回草稿
 */
public final class RegAskUnSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        OperateOption option = this.getOption();
        // CURRENT_SELECT_ROW_ID must hold a numeric id string; Long.parseLong throws if it is
        // absent or not a number.
        String id = option.getVariableValue("CURRENT_SELECT_ROW_ID");
        // 寻找退回草稿时的选择明细记录（选择一条记录进行操作）
        DynamicObject regAskDetail =
                RegAskDetailsRepository.getRepository().queryById(Long.parseLong(id), null);
        // A fresh option is used, so this operation's variables are not passed on to retractask.
        OperateOption operateOption = OperateOption.create();
        OperationResult operationResult =
            OperationServiceHelper.executeOperate("retractask", "hdm_regaskdetails",
            new DynamicObject[] { regAskDetail }, operateOption);
        // 同步结果
        this.getOperationResult().setSuccess(operationResult.isSuccess());
        this.getOperationResult().setValidateResult(operationResult.getValidateResult());
    }


}
