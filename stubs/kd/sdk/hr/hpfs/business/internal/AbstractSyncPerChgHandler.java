// Stand-in for the HR SDK's AbstractSyncPerChgHandler: one step of the person-change sync of bills.
// sync runs the subclass's business step on the bills; when that step throws, the step is marked
// failed on every bill with the error text (the bills stay for a later retry); otherwise, when
// isSetSuccessStatus() is true, the step's status is marked reached on every bill.
package kd.sdk.hr.hpfs.business.internal;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.hr.hpfs.common.enums.PerChgStatusEnum;
import kd.sdk.hr.hpfs.utils.PerChgStatusUtils;

public abstract class AbstractSyncPerChgHandler {

    private static final Log LOGGER = LogFactory.getLog(AbstractSyncPerChgHandler.class);

    /** The sync step this handler performs. */
    public abstract PerChgStatusEnum getPerChgStatusEnum();

    /** Whether sync marks the step reached on all bills after a successful customBizSync. */
    public boolean isSetSuccessStatus() {
        return true;
    }

    public abstract void customBizSync(List<DynamicObject> dataEntities, Object... objects);

    public void sync(List<DynamicObject> dataEntities, Object... objects) {
        if (dataEntities == null || dataEntities.isEmpty()) {
            return;
        }
        PerChgStatusEnum status = getPerChgStatusEnum();
        try {
            customBizSync(dataEntities, objects);
        } catch (RuntimeException e) {
            LOGGER.error("sync " + status + " failed", e);
            String msg = status.getName() + ": " + e.getMessage();
            dataEntities.forEach(bill -> PerChgStatusUtils.setStatusAndMsg(bill, status, false, msg));
            return;
        }
        if (isSetSuccessStatus()) {
            dataEntities.forEach(bill -> PerChgStatusUtils.setStatusAndMsgByEnum(bill, status, true));
        }
    }
}
