/*
 * Sends transfer bills back to the submit step inside the operation transaction. All single-bill
 * fields are loaded, and each bill's statuses are reset. The whole batch is then saved through the
 * bill service, and staff pre-occupation for the same bills is aborted, with the save running
 * before the abort in the same transaction.
 */
package kd.hr.hdm.opplugin.transfer;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hdm.business.domain.transfer.service.ITransferBillService;
import kd.hr.hdm.business.infrastructure.client.haos.TransferStaffService;
import kd.hr.hdm.common.transfer.enums.TransferStageEnum;
import kd.hr.hdm.common.transfer.enums.WorkFlowFlagEnum;
import kd.hr.hdm.common.transfer.util.TransferPageHelperUtil;

/**
 * 调动申请，退回至提交操作插件
 */
public final class TransferApplyRejectToSubmitOp extends HRDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.addAll(TransferPageHelperUtil.getInstance().getSingleAllFieldsList());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        OperateOption option = this.getOption();
        // 是否是批量操作
        String menuFlag = option.getVariableValue("menuflag", "");
        DynamicObject[] billDys = args.getDataEntities();
        Arrays.stream(billDys).forEach(billDy -> {
            if (!"batch".equals(menuFlag)) {
                //工作流状态：初始
                billDy.set("workflowflag", WorkFlowFlagEnum.INIT.getFlag());
                //流程阶段：初始
                billDy.set("transferstage", TransferStageEnum.INIT.getName());
            }
            // 调动状态
            billDy.set("transferstatus", "1");
            //单据状态
            billDy.set("billstatus", "G");
        });
        // Every bill is updated, batch or not. The same list then goes to staffAbortOccupy.
        ITransferBillService.getInstance().update(Arrays.asList(billDys));

        // 中止预占用
        TransferStaffService.getInstance().staffAbortOccupy(Arrays.asList(billDys));
    }

}
