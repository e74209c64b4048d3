/*
 * Marks each selected regularization bill as terminated once the operation transaction ends, then
 * saves and propagates the change. onPreparePropertys loads the fields that
 * endOperationTransaction later writes. endOperationTransaction stamps every bill with the same
 * timestamp and the current user. It then hands the whole array to IRegBillService for the update,
 * the trace entry and the process record sync.
 */
package kd.hr.hdm.opplugin.web.reg.apply;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hdm.business.domain.reg.service.bill.IRegBillService;
import kd.sdk.hr.hdm.common.enums.reg.RegBillStatusEnum;
import kd.sdk.hr.hdm.common.enums.reg.RegBusinessStatusEnum;

/**
 * 转正申请退回操作
 */
public final class RegRollbackOp extends AbstractOperationServicePlugIn {
    /**
     * 准备要参与操作的属性
     *
     * @param e 准备属性事件参数
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These fields are loaded onto the bills, and every field written in
        // endOperationTransaction is among them.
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
        fieldKeys.add("syncstatus");
        fieldKeys.add("perchgstatus");
    }

    /**
     * 结束操作事务
     *
     * @param e 结束操作事务事件参数
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        OperateOption option = this.getOption();
        DynamicObject[] dataEntities = e.getDataEntities();
        // A single Date is shared by the whole batch, so termdate and modifytime are identical on
        // every bill and match each other within a bill.
        Date date = new Date();
        for (DynamicObject regBill : dataEntities) {
            // The reason is not read from the bill; it comes from the "termreason" variable the
            // caller put into the operation option.
            regBill.set("termreason", option.getVariableValue("termreason"));
            regBill.set("termdate", date);
            regBill.set("termuser", RequestContext.get().getCurrUserId());
            regBill.set("modifytime", date);
            regBill.set("billstatus", RegBillStatusEnum.ABANDONED.getCode());
            regBill.set("regstatus", RegBusinessStatusEnum.TERMINATE_REG.getCode());
            // 业务状态交互字段
            regBill.set("syncstatus", "-2");
            regBill.set("perchgstatus", "10");
        }
        // The same array, already carrying the new values, goes to all three service calls in
        // turn: it is persisted, recorded as trace code "1080", and pushed to the process record
        // with the TERMINATE_REG code.
        IRegBillService.getInstance().update(dataEntities);
        // 记录操作轨迹
        IRegBillService.getInstance().syncRegTrace(dataEntities, "1080");
        // 更新转正记录表
        IRegBillService.getInstance().syncRegProcess(dataEntities, RegBusinessStatusEnum.TERMINATE_REG.getCode());
    }
}
