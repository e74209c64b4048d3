/*
 * Terminates registration bills when the labor relation changes. The new labor relation status and
 * the contract end date come from operation variables.
 */
package kd.hr.hdm.opplugin.web.reg;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hdm.business.domain.reg.service.bill.IRegBillService;
import kd.sdk.hr.hdm.common.enums.reg.RegBillStatusEnum;
import kd.sdk.hr.hdm.common.enums.reg.RegBusinessStatusEnum;

/**
 * @description 劳动关系变动时，更新登记单的劳动关系状态并终止登记
 */
public final class RegRpcDonothingOp extends AbstractOperationServicePlugIn {

    private static final Log LOGGER = LogFactory.getLog(RegRpcDonothingOp.class);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] regBillObjs = e.getDataEntities();
        // Each bill is handled independently, and the first matching rule decides its path.
        for(DynamicObject regBill: regBillObjs) {
            String billStatus = regBill.getString("billstatus");
            String regStatus = regBill.getString("regstatus");

            //已登记、驳回登记，排除
            if(RegBusinessStatusEnum.ALREADY_REGED.getCode().equals(regStatus) || RegBusinessStatusEnum.REJECT_REG.getCode().equals(regStatus)) {
                continue;
            }

            //审批驳回、已作废 直接同步单据状态
            if(RegBillStatusEnum.APPROVEREJECTED.getCode().equals(billStatus) || RegBillStatusEnum.ABANDONED.getCode().equals(billStatus)) {
                IRegBillService.getInstance().syncRegProcess(regBill, RegBusinessStatusEnum.TERMINATE_REG.getCode());
                continue;
            }

            //更新劳动关系状态，直接触发登记终止
            regBill.set("ba_e_laborrelstatus", Long.valueOf(getOption().getVariableValue("ba_e_laborrelstatus")));

            //审批中的登记单关闭流程
            if(RegBillStatusEnum.ALREADYSUBMIT.getCode().equals(billStatus) || RegBillStatusEnum.WAITRESUBMIT.getCode().equals(billStatus)
                || RegBillStatusEnum.APPROVING.getCode().equals(billStatus)){
                // Only bills that are submitted, waiting for resubmission, or in approval have a
                // running workflow to terminate.
                IRegBillService.getInstance().terminateWorkFlow(regBill);
            }

            // The bill becomes abandoned with a terminated registration, and termuser is set to
            // the fixed id 1L.
            regBill.set("billstatus", RegBillStatusEnum.ABANDONED.getCode());
            regBill.set("regstatus", RegBusinessStatusEnum.TERMINATE_REG.getCode());
            regBill.set("termuser", 1L);
            // Terminate details are filled from the contractEndDate variable before the process
            // and trace syncs read the bill.
            IRegBillService.getInstance().fillTerminateInfo(regBill, getOption().getVariableValue("contractEndDate"));
            IRegBillService.getInstance().syncRegProcess(regBill, RegBusinessStatusEnum.TERMINATE_REG.getCode());
            IRegBillService.getInstance().syncRegTrace(Collections.singletonList(regBill), "1080", 1L);
            // Saves the bill after all the syncs, so the stored bill matches what was synced.
            IRegBillService.getInstance().update(regBill);
        }
    }
}
