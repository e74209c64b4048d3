/*
 * Self-service registration operation plugin. Inside the transaction, it refreshes the first bill
 * with the employee's current org, admin org, position, and job, then runs a process check. For a
 * single-bill operation, the bill is kept in a thread-local. When the operation returns, a lock is
 * released for that bill and the thread-local is cleared, so the set and release calls are paired
 * per thread.
 */
package kd.hr.hdm.opplugin.web.reg;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ThreadLocals;
import kd.hr.hdm.business.domain.reg.service.bill.IPersonAboutService;
import kd.hr.hdm.business.domain.reg.service.bill.IRegBillService;

/**
 * 登记自助入转操作插件
 */
public class RegSelfAppBaseOp extends AbstractOperationServicePlugIn {
    private static final Log LOGGER = LogFactory.getLog(RegSelfAppBaseOp.class);
    /**
     * Holds the bill only between validateProcessIn and onReturnOperation on the same thread. It
     * stays empty for batches of more than one bill.
     */
    private static final ThreadLocal<DynamicObject> LOCAL_CACHE = ThreadLocals.create();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        //预加载登记单所需字段
        List<String> fieldKeys = e.getFieldKeys();
        // Loads the employee id used by setEmployeeLatestInfo, plus the date, status, and remark
        // fields.
        fieldKeys.add("bb_em_tid.id");
        fieldKeys.add("regbilltype");
        fieldKeys.add("b_effectivedate");
        fieldKeys.add("preactualdate");
        fieldKeys.add("org");
        fieldKeys.add("modifytime");
        fieldKeys.add("syncstatus");
        fieldKeys.add("billstatus");
        fieldKeys.add("probationremark");
        fieldKeys.add("postponeaskresult");
    }

    private void setEmployeeLatestInfo(DynamicObject bill) {
        long employeeId = bill.getLong("bb_em_tid" + ".id");
        // When the service returns null, the bill keeps its current org and assignment values.
        Map<String, Object> cardFields = IPersonAboutService.getInstance().getCardFields(employeeId);
        if (cardFields != null) {
            // The four card fields org_id, adminorg_id, position_id, and job_id are written to the
            // matching fields on the bill.
            bill.set("org" + "_id", cardFields.get("org_id"));
            bill.set("bb_po_adminorg" + "_id", cardFields.get("adminorg_id"));
            bill.set("bb_po_position" + "_id", cardFields.get("position_id"));
            bill.set("bb_po_job" + "_id", cardFields.get("job_id"));
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] regBillObjects = e.getDataEntities();
        // Only the first bill is refreshed with the latest employee info.
        DynamicObject bill = regBillObjects[0];
        //组装员工最新职务信息
        setEmployeeLatestInfo(bill);
        //提交流程检验
        validateProcessIn(regBillObjects);
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        super.onReturnOperation(e);
        // Nothing is cached when the operation had more than one bill, so the release step is
        // skipped.
        DynamicObject regBill = LOCAL_CACHE.get();
        if (regBill == null) {
            return;
        }
        // Releases the lock for the cached bill and then clears the thread-local. This keeps a
        // stale bill from carrying over to the next operation on the thread.
        IRegBillService.getInstance().releaseDLock(regBill);
        LOCAL_CACHE.remove();
    }

    private void validateProcessIn(DynamicObject[] bills) {
        // Batches of more than one bill skip both the cache and the process check.
        if (bills.length > 1) {
            return;
        }
        // The bill is cached before the check, so onReturnOperation can still release it even if
        // the check fails.
        LOCAL_CACHE.set(bills[0]);
        IRegBillService.getInstance().beforeBeginTransactionValidateProcessIn(bills[0]);
    }
}
