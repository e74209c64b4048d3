// Stand-in for the HR SDK's PerChgBillTplLoadUtils: fills a person-change bill ("bb_" before-side,
// "ba_" after-side fields) from the employee's records in the store: primary assignment
// (hrpi_assignment: employee, isprimary, isdeleted), primary post (hrpi_empposorgrel: employee,
// isprimary, enddate, adminorg, position, job, workplace, superior), current entry relation
// (hrpi_empentrel: employee, iscurrentdata, entrydate), and the business-object records of admin orgs
// (haos_adminorghr) and positions (hbpm_positionhr). The model argument is the card's data model,
// null outside a form; the values are always set on the bill itself.
package kd.sdk.hr.hpfs.utils;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public final class PerChgBillTplLoadUtils {

    private static final String[] POST_FIELDS = {"adminorg", "position", "job", "workplace"};

    private PerChgBillTplLoadUtils() {
    }

    /**
     * The bill now names {@code employee}: its before-side becomes that employee's primary assignment,
     * primary post (org, position, job, workplace) and entry date, and the after-side post starts
     * equal to the before-side.
     */
    public static void changeEmployee(DynamicObject bill, Object model, DynamicObject employee) {
        long employeeId = employee.getLong("id");
        ORM orm = ORM.create();
        DynamicObject assignment = Arrays.stream(orm.load("hrpi_assignment", primaryOf(employeeId)))
                .filter(dy -> !dy.getBoolean("isdeleted")).findFirst().orElse(null);
        bill.set("bb_a_tid", assignment);
        Date now = new Date();
        DynamicObject post = Arrays.stream(orm.load("hrpi_empposorgrel", primaryOf(employeeId)))
                .filter(dy -> dy.getDate("enddate") == null || !dy.getDate("enddate").before(now))
                .findFirst().orElse(null);
        bill.set("bb_po_tid", post);
        for (String field : POST_FIELDS) {
            Object value = post == null ? null : post.get(field);
            bill.set("bb_po_" + field, value);
            bill.set("ba_po_" + field, value);
        }
        DynamicObject[] entRels = orm.load("hrpi_empentrel", new QFilter[]{new QFilter("employee", "=", employeeId),
            new QFilter("iscurrentdata", "=", "1")});
        bill.set("bb_e_entrydate", entRels.length == 0 ? null : entRels[0].getDate("entrydate"));
    }

    /**
     * The default superior (ba_su_defsuperior) is the superior of the bill's before-side post; the
     * superior (ba_su_superior) is the one the request gave when {@code keepGiven} and it gave one,
     * else the default.
     */
    public static void setBillSuperiorFromOpenApi(DynamicObject bill, Object model, boolean keepGiven) {
        DynamicObject post = ORM.create().loadSingle(bill.getLong("bb_po_tid.id"), "hrpi_empposorgrel");
        DynamicObject superior = post == null ? null : post.getDynamicObject("superior");
        bill.set("ba_su_defsuperior", superior);
        if (!keepGiven || bill.getDynamicObject("ba_su_superior") == null) {
            bill.set("ba_su_superior", superior);
        }
    }

    /**
     * Sets ba_po_adminorgbo and ba_po_positionbo to the business-object records (id = boid) of the
     * bills' after-side org and position.
     */
    public static void setAdminorgAndPosBoid(DynamicObject[] bills) {
        Map<Long, DynamicObject> orgs = loadByIds("haos_adminorghr", bills, "ba_po_adminorg.boid");
        Map<Long, DynamicObject> positions = loadByIds("hbpm_positionhr", bills, "ba_po_position.boid");
        for (DynamicObject bill : bills) {
            bill.set("ba_po_adminorgbo", orgs.get(bill.getLong("ba_po_adminorg.boid")));
            bill.set("ba_po_positionbo", positions.get(bill.getLong("ba_po_position.boid")));
        }
    }

    /**
     * Fills the before-side post fields of an hdm bill row that are still empty from its post record
     * (bb_po_tid).
     */
    public static void handleEmpposorOfHdm(DynamicObject bill, Object model) {
        DynamicObject post = ORM.create().loadSingle(bill.getLong("bb_po_tid.id"), "hrpi_empposorgrel");
        if (post == null) {
            return;
        }
        for (String field : POST_FIELDS) {
            if (bill.get("bb_po_" + field) == null) {
                bill.set("bb_po_" + field, post.get(field));
            }
        }
    }

    private static QFilter[] primaryOf(long employeeId) {
        return new QFilter[]{new QFilter("employee", "=", employeeId), new QFilter("isprimary", "=", "1")};
    }

    private static Map<Long, DynamicObject> loadByIds(String entity, DynamicObject[] bills, String boidPath) {
        Set<Long> ids = Arrays.stream(bills).map(bill -> bill.getLong(boidPath)).collect(Collectors.toSet());
        return Arrays.stream(ORM.create().load(entity, new QFilter[]{new QFilter("id", "in", ids)}))
                .collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity()));
    }
}
