/*
 * Supports the regularization effect operation in three steps. beforeDetectEntityChanges compares
 * each bill's stored post fields with the employee's current card fields and records the bills
 * that differ. syncPositionJobInfo takes that RegEntityChangeResult, keyed by bill id, and copies
 * the recorded values onto the same bills inside the transaction. assembleHpfsParam creates or
 * refreshes one change record per bill in hpfs_chgrecord, links it back to the bill and resets the
 * bill's sync status.
 */
package kd.hr.hdm.business.domain.reg.service.bill;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hdm.common.reg.model.RegEntityChangeResult;
import kd.sdk.hr.hpfs.common.enums.PerChgStatusEnum;
import kd.sdk.hr.hpfs.utils.PerChgStatusUtils;

/**
 * 转正生效服务的实现
 */
final class RegEffectServiceImpl implements IRegEffectService {

    static final RegEffectServiceImpl INSTANCE = new RegEffectServiceImpl();

    private static final String CHG_RECORD = "hpfs_chgrecord";

    /**
     * Each name gives a card key name_id and a bill field bb_po_name; both detection and copy loop
     * over this array, so adding a name here extends both together.
     */
    private static final String[] POST_FIELDS = {"adminorg", "position", "job"};

    private RegEffectServiceImpl() {
    }

    @Override
    public RegEntityChangeResult beforeDetectEntityChanges(BeforeOperationArgs args) {
        RegEntityChangeResult changeResult = new RegEntityChangeResult();
        for (DynamicObject bill : args.getDataEntities()) {
            Map<String, Object> cardFields = IPersonAboutService.getInstance().getCardFields(bill.getLong("bb_em_tid"));
            // Employees with no card data are skipped, so their bills never enter the result and
            // are left untouched by the later copy.
            if (cardFields == null) {
                continue;
            }
            Map<String, Long> current = new HashMap<>(4);
            boolean changed = false;
            for (String field : POST_FIELDS) {
                Object value = cardFields.get(field + "_id");
                // A missing card value counts as 0, so an empty bill field (0) next to an absent
                // card value is not a change; for example, job_id absent and bb_po_job 0 gives no
                // change for that field.
                long id = value == null ? 0L : (Long) value;
                current.put(field, id);
                // Every field goes into current, not only the differing ones, so the later copy
                // writes a complete set of three ids.
                changed |= id != bill.getLong("bb_po_" + field);
            }
            if (changed) {
                changeResult.getChangedAssignments().put(bill.getLong("id"), current);
            }
        }
        return changeResult;
    }

    @Override
    public void syncPositionJobInfo(BeginOperationTransactionArgs args, RegEntityChangeResult changeResult) {
        // A null result means nothing was detected, so every bill keeps its current post fields.
        if (changeResult == null) {
            return;
        }
        for (DynamicObject bill : args.getDataEntities()) {
            Map<String, Long> current = changeResult.getChangedAssignments().get(bill.getLong("id"));
            if (current == null) {
                continue;
            }
            for (String field : POST_FIELDS) {
                // Values are written through the _id suffix of each bb_po_ field.
                bill.set("bb_po_" + field + "_id", current.get(field));
            }
        }
    }

    @Override
    public void assembleHpfsParam(DynamicObject[] bills) {
        if (bills.length == 0) {
            return;
        }
        ORM orm = ORM.create();
        List<Object> recordIds = Arrays.stream(bills).map(bill -> (Object) bill.getLong("affrecord")).collect(Collectors.toList());
        Map<Long, DynamicObject> records = Arrays.stream(orm.load(CHG_RECORD, new QFilter[]{new QFilter("id", "in", recordIds)}))
                .collect(Collectors.toMap(record -> record.getLong("id"), record -> record));
        // One new id is generated per bill up front, indexed like bills; the id at position i is
        // used only when that bill has no loaded record.
        long[] newIds = orm.genLongIds(CHG_RECORD, bills.length);
        DynamicObject[] toSave = new DynamicObject[bills.length];
        for (int i = 0; i < bills.length; i++) {
            DynamicObject bill = bills[i];
            DynamicObject record = records.get(bill.getLong("affrecord"));
            // A bill whose affrecord matches no loaded row gets a fresh record under the
            // pre-generated id.
            if (record == null) {
                record = new DynamicObject(CHG_RECORD);
                record.set("id", newIds[i]);
            }
            record.set("billentity", "hdm_regbasebill");
            record.set("billid", bill.getLong("id"));
            record.set("billno", bill.getString("billno"));
            record.set("employee_id", bill.getLong("bb_em_tid"));
            record.set("assignment_id", bill.getLong("bb_a_tid"));
            record.set("affaction_id", bill.getLong("affaction"));
            record.set("regcomment_id", bill.getLong("regcomment"));
            record.set("effectdate", bill.getDate("b_effectivedate"));
            record.set("billstatus", "A");
            toSave[i] = record;
            // The bill is pointed at its record and its sync fields reset in the same pass, before
            // the records are saved.
            bill.set("affrecord_id", record.getLong("id"));
            bill.set("syncstatus", "-1");
            bill.set("perchgstatus", "");
            PerChgStatusUtils.setStatusAndMsgByEnum(bill, PerChgStatusEnum.SMALLEST_SUCCESS, true);
        }
        // New and existing records are saved together in one call after the loop.
        orm.save(toSave);
    }
}
