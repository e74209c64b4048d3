package kd.hr.hdm.business.infrastructure.client.haos;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.org.staff.StaffQueryOutParam;
import kd.hr.hbp.common.model.org.staff.StaffQueryOutParamMap;
import kd.hr.hbp.common.model.org.staff.StaffResponse;
import kd.hr.hdm.business.application.transfer.dto.TransferStaffVO;

/**
 * Client of the headcount (编制) service of the organisation module for transfer bills.
 * Headcount plans are haos_orgstaff rows (adminorg: admin org id, staffnum: headcount, usednum:
 * headcount already used by the staff in post). A bill that will move someone into an admin org
 * pre-occupies one headcount there: a haos_staffoccupy record (bill, employee, adminorg, position,
 * job, effectdate, status "1" occupied / "0" released). An org without a plan is not controlled.
 */
public final class TransferStaffService {

    private static final String STAFF_PLAN = "haos_orgstaff";

    private static final String STAFF_OCCUPY = "haos_staffoccupy";

    private static final String OCCUPIED = "1";

    private static final String RELEASED = "0";

    private static final TransferStaffService INSTANCE = new TransferStaffService();

    private TransferStaffService() {
    }

    public static TransferStaffService getInstance() {
        return INSTANCE;
    }

    /**
     * The transfer bill fields the headcount service works on.
     */
    public String getSelectProperties() {
        return "id,billstatus,bb_em_tid,ba_po_adminorg,ba_po_position,ba_po_job,b_effectivedate";
    }

    /**
     * Occupies one headcount for each bill on its target admin org, position and job at its
     * effective date; a bill's earlier occupation is replaced. The second argument carries no
     * settings (callers pass null).
     */
    public void staffPreOccupy(List<DynamicObject> bills, Object occupyParam) {
        if (bills.isEmpty()) {
            return;
        }
        Map<Long, DynamicObject> occupations = loadOccupations(bills);
        List<DynamicObject> toSave = new ArrayList<>(bills.size());
        for (DynamicObject bill : bills) {
            long billId = bill.getLong("id");
            DynamicObject occupation = occupations.get(billId);
            if (occupation == null) {
                occupation = new DynamicObject(STAFF_OCCUPY);
                occupation.set("bill", billId);
                occupations.put(billId, occupation);
            }
            occupation.set("employee", bill.getLong("bb_em_tid.id"));
            occupation.set("adminorg", bill.getLong("ba_po_adminorg.id"));
            occupation.set("position", bill.getLong("ba_po_position.id"));
            occupation.set("job", bill.getLong("ba_po_job.id"));
            occupation.set("effectdate", bill.getDate("b_effectivedate"));
            occupation.set("status", OCCUPIED);
            toSave.add(occupation);
        }
        ORM.create().save(toSave.toArray(new DynamicObject[0]));
    }

    /**
     * Releases the headcount the bills occupy.
     */
    public void staffAbortOccupy(List<DynamicObject> bills) {
        if (bills.isEmpty()) {
            return;
        }
        List<DynamicObject> released = new ArrayList<>(bills.size());
        for (DynamicObject occupation : loadOccupations(bills).values()) {
            if (OCCUPIED.equals(occupation.getString("status"))) {
                occupation.set("status", RELEASED);
                released.add(occupation);
            }
        }
        ORM.create().save(released.toArray(new DynamicObject[0]));
    }

    /**
     * Whether each bill may occupy one headcount on its target admin org: allowed when the org has
     * no headcount plan, or when the headcount used in post, the occupations of other bills and
     * those of the bills asked before it in the same call leave one free. NEW asks for a new
     * occupation, UPDATE for a change of the bill's own one; in both the bill's own occupation does
     * not count. Answers are keyed by TransferStaffVO.getQueryStaffKey.
     */
    public StaffResponse<StaffQueryOutParamMap> getStaffUseInfoDetail(String condition, List<DynamicObject> bills) {
        StaffQueryOutParamMap answers = new StaffQueryOutParamMap();
        if (bills.isEmpty()) {
            return new StaffResponse<>(answers);
        }
        Set<Long> orgIds = bills.stream().map(bill -> bill.getLong("ba_po_adminorg.id")).collect(Collectors.toSet());
        Map<Long, DynamicObject> plans = ORM.create()
                .query(STAFF_PLAN, "adminorg,staffnum,usednum", new QFilter[]{new QFilter("adminorg", "in", orgIds)})
                .stream().collect(Collectors.toMap(plan -> plan.getLong("adminorg"), plan -> plan, (first, other) -> first));
        List<DynamicObject> occupations = ORM.create().query(STAFF_OCCUPY, "bill,adminorg",
                new QFilter[]{new QFilter("adminorg", "in", orgIds), new QFilter("status", "=", OCCUPIED)});
        Map<Long, Long> askedByOrg = new HashMap<>(orgIds.size());
        for (DynamicObject bill : bills) {
            long billId = bill.getLong("id");
            long orgId = bill.getLong("ba_po_adminorg.id");
            DynamicObject plan = plans.get(orgId);
            StaffQueryOutParam answer;
            if (plan == null) {
                answer = new StaffQueryOutParam(true, Collections.emptyList());
            } else {
                long occupiedByOthers = occupations.stream()
                        .filter(occupation -> occupation.getLong("adminorg") == orgId && occupation.getLong("bill") != billId)
                        .count();
                long asked = askedByOrg.getOrDefault(orgId, 0L);
                long used = plan.getLong("usednum") + occupiedByOthers + asked;
                long staffNum = plan.getLong("staffnum");
                if (used < staffNum) {
                    answer = new StaffQueryOutParam(true, Collections.emptyList());
                    askedByOrg.put(orgId, asked + 1);
                } else {
                    String reason = ResManager.loadKDString("“%1$s”的编制已用完：编制数%2$s，已使用%3$s。",
                            "TransferStaffService_0", "hr-hdm-business", bill.getString("ba_po_adminorg.name"),
                            staffNum, used);
                    answer = new StaffQueryOutParam(false, Collections.singletonList(reason));
                }
            }
            answers.put(TransferStaffVO.getQueryStaffKey(bill), answer);
        }
        return new StaffResponse<>(answers);
    }

    /**
     * The occupation records of these bills, keyed by bill id.
     */
    private Map<Long, DynamicObject> loadOccupations(List<DynamicObject> bills) {
        List<Long> billIds = bills.stream().map(bill -> bill.getLong("id")).collect(Collectors.toList());
        DynamicObject[] occupations = ORM.create().load(STAFF_OCCUPY, new QFilter[]{new QFilter("bill", "in", billIds)});
        Map<Long, DynamicObject> byBill = new HashMap<>(occupations.length);
        for (DynamicObject occupation : occupations) {
            byBill.put(occupation.getLong("bill"), occupation);
        }
        return byBill;
    }
}
