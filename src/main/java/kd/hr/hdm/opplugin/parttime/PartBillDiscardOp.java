/*
 * Discards part-time apply bills. Inside the transaction, each bill whose status is B, G or D has
 * its running workflow instance abandoned. The bill is then marked invalid and stamped with the
 * current user, the current time and the termreason option, and all bills are saved together.
 * After the transaction, the pending records of the same bill ids are discarded through the bill
 * service.
 */
package kd.hr.hdm.opplugin.parttime;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hdm.business.application.parttime.service.IParttimeBillService;
import kd.hr.hdm.business.domain.parttime.repository.ParttimeApplyRepository;

/**
 * hdm_parttimeapplybill
 * 兼职申请单-作废
 *
 */
public final class PartBillDiscardOp extends PartBaseOp {

    private static final Log LOGGER = LogFactory.getLog(PartBillDiscardOp.class);

    /**
     * Statuses for which a workflow instance may still be running; bills with any other status
     * skip the workflow lookup.
     */
    private static final Set<String> INPROCESS_BILLSTATUS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("B", "G", "D")));

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs event) {
        super.afterExecuteOperationTransaction(event);

        DynamicObject[] bills = event.getDataEntities();
        // This runs after the save in beginOperationTransaction and uses the same data entity ids.
        List<Long> billIds = Arrays.stream(bills).map(bill -> bill.getLong("id")).collect(Collectors.toList());
        // 作废待生效记录
        IParttimeBillService.getInstance().discardAffRecord(billIds);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs event) {
        super.beginOperationTransaction(event);
        // User and time are taken once, so every bill in the operation gets identical termination
        // values.
        long termUserId = RequestContext.get().getCurrUserId();
        Date termDate = new Date();

        // 获取终止原因
        OperateOption option = getOption();
        // Defaults to an empty reason when the caller sets no termreason option.
        String termReason = option.getVariableValue("termreason", "");

        DynamicObject[] bills = event.getDataEntities();
        for (DynamicObject bill : bills) {
            // 终止流程实例
            discardWorkFlow(bill);
            // A bill with status C keeps that status and any other becomes F, while every bill
            // becomes invalid.
            if (!HRStringUtils.equals(bill.getString("billstatus"), "C")) {
                bill.set("billstatus", "F");
            }
            bill.set("parttimestatus", "-1");//失效
            bill.set("termreason", termReason);
            bill.set("termdate", termDate);
            bill.set("termuser", termUserId);
        }
        // All changed bills are saved in one call after the loop.
        ParttimeApplyRepository.getInstance().update(bills);
    }


    private void discardWorkFlow(DynamicObject partTimeBill) {
        String billStatus = partTimeBill.getString("billstatus");
        if (INPROCESS_BILLSTATUS.contains(billStatus)) {
            String billId = partTimeBill.get("id").toString();
            // A bill with an in-process status but no running process is only logged.
            boolean inProcess = WorkflowServiceHelper.inProcess(billId);
            if (!inProcess) {
                LOGGER.info("PartBill terminate work flow, bill is not in the process , billId : [{}]", billId);
                return;
            }
            Long instanceId = WorkflowServiceHelper.getProcessInstanceIdByBusinessKey(billId);
            // A null or zero instance id means no instance was found, so nothing is abandoned.
            if (!Objects.isNull(instanceId) && !instanceId.equals(0L)) {
                // The abandon call runs under a not-supported transaction handle, so it is kept
                // apart from the operation's transaction.
                TXHandle txHandle = TX.notSupported();
                try {
                    LOGGER.info("PartBill terminate work flow , instanceid : [{}]", instanceId);
                    WorkflowServiceHelper.abandon(instanceId);
                } catch (Exception e) {
                    LOGGER.error(e);
                    // A failure marks the handle for rollback and is rethrown as a business
                    // exception, which stops the whole discard; the finally block always closes
                    // the handle.
                    txHandle.markRollback();
                    throw new KDBizException(ResManager.loadKDString("\u6d41\u7a0b\u5b9e\u4f8b\u7ec8\u6b62\u5f02\u5e38\uff0c\u8bf7\u8054\u7cfb\u6280\u672f\u4eba\u5458\u67e5\u770b\u65e5\u5fd7\u3002", "TransferBillDomainServiceImpl_0", "hr-hdm-opplugin"));
                } finally {
                    txHandle.close();
                }
            }
        }
    }
}
