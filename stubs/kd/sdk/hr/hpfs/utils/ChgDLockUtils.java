// Stand-in for the HR SDK's ChgDLockUtils: one host DLock per person-change bill (key: entity and id),
// so that two syncs of the same bill do not run at once.
package kd.sdk.hr.hpfs.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;

public final class ChgDLockUtils {

    private ChgDLockUtils() {
    }

    /**
     * Locks each bill by its id; a bill whose lock is held elsewhere is left out of the map.
     */
    public static Map<Long, DLock> lock(List<DynamicObject> bills) {
        Map<Long, DLock> locks = new HashMap<>(bills.size());
        for (DynamicObject bill : bills) {
            long id = bill.getLong("id");
            DLock lock = DLock.create("perchg/" + bill.getDataEntityType().getName() + "/" + id);
            if (lock.tryLock()) {
                locks.put(id, lock);
            }
        }
        return locks;
    }

    public static List<DynamicObject> getLockedBills(List<DynamicObject> bills, Set<Long> lockIds) {
        return bills.stream().filter(bill -> lockIds.contains(bill.getLong("id"))).collect(Collectors.toList());
    }

    public static void unlock(Map<Long, DLock> locks) {
        locks.values().forEach(DLock::unlock);
    }
}
