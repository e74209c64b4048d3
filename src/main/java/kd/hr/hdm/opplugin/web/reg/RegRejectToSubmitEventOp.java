/*
 * Handles the workflow reject actions for registration bills. It uses the operation key to choose
 * between returning the bill to the submit step or to the edit step. It inherits its field list
 * from the event base operation.
 */
package kd.hr.hdm.opplugin.web.reg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hdm.business.domain.reg.service.bill.IRegBillService;

/**
 * @description 登记流程-驳回至提报、驳回至编辑操作
 */
public final class RegRejectToSubmitEventOp extends RegEventBaseOp {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] regBillObjs = e.getDataEntities();
        String operationKey = e.getOperationKey();
        // Only wfrejecttosubmit and wfrejecttoedit change the bills. Any other key leaves them
        // untouched.
        switch (operationKey) {
            case "wfrejecttosubmit":
                IRegBillService.getInstance().executeAuditToSubmit(regBillObjs);
                break;
            case "wfrejecttoedit":
                IRegBillService.getInstance().executeAuditToEdit(regBillObjs);
                break;
            default:
                break;
        }
    }
}
