/*
 * Inside the operation transaction, hands every bill to the shared audit-not-passed handling after
 * the base class's hook has run.
 */
package kd.hr.hdm.opplugin.web.reg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hdm.business.domain.reg.service.bill.IRegBillService;

/**
 * 转正单审批不通过插件
 */
public final class RegWfAuditNotPassOp extends RegEventBaseOp {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // The whole array is passed unchanged; this plugin sets no fields of its own.
        DynamicObject[] regBillObjs = e.getDataEntities();
        // 执行审批不通过处理
        IRegBillService.getInstance().executeAuditNotPassed(regBillObjs);
    }

}
