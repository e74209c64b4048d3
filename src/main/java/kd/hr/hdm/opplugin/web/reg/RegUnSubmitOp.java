/*
 * Withdraws the submission of regularization bills. Inside the transaction each bill's reg status
 * is set to WAIT_REG. After the transaction commits, the bills are reloaded from storage by
 * primary key, their process is synced with code 1010 and a trace with code 1040 is recorded.
 */
package kd.hr.hdm.opplugin.web.reg;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hdm.business.domain.reg.repository.RegBaseBillRepository;
import kd.hr.hdm.business.domain.reg.service.bill.IRegBillService;
import kd.sdk.hr.hdm.common.enums.reg.RegBusinessStatusEnum;

/**
 * 转正单撤销提交插件
 */
public final class RegUnSubmitOp extends RegEventBaseOp {
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] regBillObjs = e.getDataEntities();
        // Every bill in the batch is changed here, not just the first.
        Arrays.stream(regBillObjs).forEach(regBill ->
                regBill.set("regstatus", RegBusinessStatusEnum.WAIT_REG.getCode()));

    }


    /**
     * This runs after the transaction, so the reload below reads the committed values, including
     * the WAIT_REG status.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // 按主键重新加载单据
        DynamicObject[] originBills = e.getDataEntities();
        // Only primary keys are taken from the operation's entities; the process and trace syncs
        // work on the fresh copies loaded below.
        List<Object> pkList = Arrays.stream(originBills).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        // The field list sets which properties the reloaded objects carry, so any field that
        // syncRegProcess or syncRegTrace reads must appear in it.
        DynamicObject[] objects = RegBaseBillRepository.getInstance().query(
                "bb_em_tid,billno,b_effectivedate,affaction,preactualdate,ba_e_laborrelstatus,ba_e_laborreltype,trialstartdate,regbilltype,regcategory,regcomment,org,postponedate,probation,probationex,probationunit,termreason,termdate,termuser,preactualdate,regstatus,syncstatus,isexistsworkflow,modifytime,billstatus,errmsg_tag,affrecord,perchgstatus,perchgbizinfo_tag",
                new QFilter[]{new QFilter("id", "in", pkList)}
        );
        // 更新流程状态
        IRegBillService.getInstance().syncRegProcess(objects, RegBusinessStatusEnum.WAIT_REG.getCode());
        // 同步跟踪记录
        IRegBillService.getInstance().syncRegTrace(objects, "1040");
    }
}
