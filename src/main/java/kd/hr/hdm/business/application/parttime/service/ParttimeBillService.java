/*
 * Carries out part-time bill services over the ORM: discarding the change records linked to bills,
 * approving bills, and rewriting three versioned reference fields between version rows and
 * business-object rows. The only shared state is the constant VERSION_FIELDS map, whose insertion
 * order fixes the order in which fields are processed. Each swap method loads the referenced rows
 * in batches per field through loadByIds and edits the bills in memory without saving them.
 */
package kd.hr.hdm.business.application.parttime.service;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hdm.business.domain.parttime.repository.ParttimeApplyRepository;
import kd.hr.hdm.business.domain.utils.OperationServiceUtil;

/**
 * IParttimeBillService 的实现，由 IParttimeBillService.getInstance() 提供
 */
final class ParttimeBillService implements IParttimeBillService {

    static final ParttimeBillService INSTANCE = new ParttimeBillService();

    /**
     * 有版本的引用字段及其基础资料实体
     */
    private static final Map<String, String> VERSION_FIELDS = new LinkedHashMap<>();

    static {
        // The LinkedHashMap keeps this order (adminorg, position, job), so swaps run field by
        // field in that order.
        VERSION_FIELDS.put("ba_po_adminorg", "haos_adminorghr");
        VERSION_FIELDS.put("ba_po_position", "hbpm_positionhr");
        VERSION_FIELDS.put("ba_po_job", "hbjm_jobhr");
    }

    private ParttimeBillService() {
    }

    @Override
    public void discardAffRecord(List<Long> partBillIds) {
        if (partBillIds == null || partBillIds.isEmpty()) {
            return;
        }
        // Only the "affrecord" field is read for the given ids; ids with no matching bill add
        // nothing.
        DynamicObject[] partBills = ParttimeApplyRepository.getInstance().query("affrecord",
                new QFilter[]{new QFilter("id", "in", partBillIds)}, null);
        // 没有生成变动记录的单据无需作废
        Long[] affRecordIds = Arrays.stream(partBills).map(bill -> bill.getLong("affrecord"))
                .filter(id -> id != 0L).distinct().toArray(Long[]::new);
        // Returning here means the discard operation is never invoked with an empty id array.
        if (affRecordIds.length == 0) {
            return;
        }
        // Discard runs once for all distinct record ids. For example, two bills that share record
        // 9 give [9] after distinct().
        OperationServiceUtil.localInvokeOperation(affRecordIds, "hpfs_chgrecord", "discard", false);
    }

    @Override
    public DynamicObject[] auditPassEvent(DynamicObject[] partBills) {
        // Changes the caller's objects in place; the same array, now saved with status "C", is
        // returned.
        for (DynamicObject partBill : partBills) {
            partBill.set("billstatus", "C");
        }
        ParttimeApplyRepository.getInstance().update(partBills);
        // 审批通过的单据都要执行生效，未到生效日期的由生效操作标记为待同步
        return partBills;
    }

    @Override
    public void changeToBoId(DynamicObject[] partBills) {
        VERSION_FIELDS.forEach((field, entity) -> {
            // Collects only references whose boid is non-zero and differs from their own id, so a
            // reference already pointing at its business object (id 5, boid 5) is skipped, while
            // id 11 with boid 5 asks for row 5.
            Set<Long> boIds = Arrays.stream(partBills).map(bill -> bill.getDynamicObject(field))
                    .filter(ref -> ref != null && ref.getLong("boid") != 0L && ref.getLong("boid") != ref.getLong("id"))
                    .map(ref -> ref.getLong("boid")).collect(Collectors.toSet());
            Map<Long, DynamicObject> boMap = loadByIds(entity, boIds);
            for (DynamicObject bill : partBills) {
                DynamicObject ref = bill.getDynamicObject(field);
                // Bills whose business-object row was not found keep their current reference.
                DynamicObject bo = ref == null ? null : boMap.get(ref.getLong("boid"));
                if (bo != null) {
                    bill.set(field, bo);
                }
            }
        });
    }

    @Override
    public void changeBoIdToVId(List<DynamicObject> partBills) {
        VERSION_FIELDS.forEach((field, entity) -> {
            // The current reference ids are looked up as business-object rows; their sourcevid
            // fields give the version ids.
            Set<Long> refIds = partBills.stream().map(bill -> bill.getDynamicObject(field))
                    .filter(Objects::nonNull).map(ref -> ref.getLong("id")).collect(Collectors.toSet());
            // 业务对象记录的 sourcevid 指向它的当前版本
            Map<Long, DynamicObject> boMap = loadByIds(entity, refIds);
            Set<Long> versionIds = boMap.values().stream().map(bo -> bo.getLong("sourcevid"))
                    .filter(id -> id != 0L).collect(Collectors.toSet());
            // A second batch load fetches the versions, making two queries per field at most.
            Map<Long, DynamicObject> versionMap = loadByIds(entity, versionIds);
            for (DynamicObject bill : partBills) {
                DynamicObject ref = bill.getDynamicObject(field);
                DynamicObject bo = ref == null ? null : boMap.get(ref.getLong("id"));
                DynamicObject version = bo == null ? null : versionMap.get(bo.getLong("sourcevid"));
                // A reference is replaced only when both lookups succeed; otherwise the bill keeps
                // its old value.
                if (version != null) {
                    bill.set(field, version);
                }
            }
        });
    }

    /**
     * An empty id set returns an empty map without querying; duplicate ids in the result keep the
     * first row.
     */
    private static Map<Long, DynamicObject> loadByIds(String entity, Set<Long> ids) {
        if (ids.isEmpty()) {
            return new LinkedHashMap<>();
        }
        return Arrays.stream(ORM.create().load(entity, new QFilter[]{new QFilter("id", "in", ids)}))
                .collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity(), (a, b) -> a));
    }
}
