/*
 * Rejects position or job transfer rows that repeat an on-the-way bill for the same employee: the
 * same target org plus position, or the same org plus job. Employee ids are read from the rows.
 * All bills returned by listOnTheWayBillsByEmpId for those employees are fetched and grouped by
 * employee, and each row is compared only with its own employee's bills. Bills whose mid equals
 * pkValue are left out of the comparison. A row logs at most one error, because a position match
 * ends its processing.
 */
package kd.hr.hdm.opplugin.transfer.validator.batchimport;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hdm.business.application.transfer.service.ITransferBillApplicationService;
import kd.hr.impt.common.dto.ImportLog;
import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;

/**
 * 岗位/职务异动新增功能，目标岗位+组织不能相同，目标职务+组织不能相同
 */
public class PosAndJobTransferBillValidator extends BatchTransferImportBaseValidator {

    /**
     * 存在当前保存的单据PK
     */
    private Long pkValue;

    /**
     * Bills carrying this value in mid are excluded from every match.
     */
    public PosAndJobTransferBillValidator(Long pkValue) {
        this.pkValue = pkValue;
    }

    @Override
    public void validate(List<EntryImptBillData> entry, ImportLog importLog) {
        List<Object> empIdList = getEmpIdList(entry);
        if (CollectionUtils.isEmpty(empIdList)) {
            return;
        }

        // The selected fields are exactly those the matching reads: employee id for grouping, org,
        // position and job boids, the position itself for the empty test, and mid.
        String selectProperties = "id,bb_em_tid.id,ba_po_adminorg.boid,ba_po_position,ba_po_position.boid,ba_po_job.boid, mid";
        DynamicObject[] onTheWayBills = ITransferBillApplicationService.getInstance().listOnTheWayBillsByEmpId(selectProperties, empIdList);

        if(HRArrayUtils.isEmpty(onTheWayBills)) {
            return;
        }

        String msg = ResManager.loadKDString("已存在相同岗位/职位的调动单据，请重新调整。", "PosAndJobTransferBillValidator_0", "hr-hdm-opplugin", new Object[0]);
        // Grouping by employee id lets each row scan only its own employee's bills instead of
        // every fetched bill.
        Map<Long, List<DynamicObject>> groupByEmpId = Arrays.stream(onTheWayBills).collect(Collectors.groupingBy(bill -> bill.getLong("bb_em_tid.id")));
        for (EntryImptBillData entryImptBillData : entry) {
            JSONObject jsonObject = entryImptBillData.getData().getJSONObject("entryentity");
            JSONObject bbEmTid = jsonObject.getJSONObject("bb_em_tid");
            if (bbEmTid == null || !bbEmTid.containsKey("id")) {
                continue;
            }
            // getLongValue yields a primitive long, which autoboxes to Long for the map lookup;
            // employees with no bills are skipped.
            long billEmpId = bbEmTid.getLongValue("id");
            List<DynamicObject> otherWayBillList = groupByEmpId.get(billEmpId);
            if (CollectionUtils.isEmpty(otherWayBillList)) {
                continue;
            }

            JSONObject aorg = jsonObject.getJSONObject("aorg");
            long currOrg = aorg != null ? aorg.getLongValue("boid") : 0;
            // Rows without a target org boid are skipped, since both checks require an org match.
            if (aorg == null || currOrg == 0) {
                continue;
            }
            JSONObject aposition = jsonObject.getJSONObject("aposition");
            JSONObject ajob = jsonObject.getJSONObject("ajob");
            long currPositionId = aposition != null ? aposition.getLongValue("boid") : 0;
            long currJobId = ajob != null ? ajob.getLongValue("boid") : 0;

            if (currPositionId != 0) {
                // Example: a row with org 10 and position 20 matches a bill for the same employee
                // with org 10, position 20 and a mid other than pkValue, and msg is logged.
                boolean anyMatch = otherWayBillList.stream().anyMatch(onTheWayBill -> (onTheWayBill.getLong("mid") != pkValue)
                        && (currOrg == onTheWayBill.getLong("ba_po_adminorg.boid"))
                        && currPositionId == onTheWayBill.getLong("ba_po_position.boid"));
                if (anyMatch) {
                    writeRowLog(entryImptBillData, importLog, msg);
                    // continue skips the job check, so one row gets at most one message.
                    continue;
                }
            }
            // 职务只与未指定岗位的在途单据比较
            if (currJobId != 0) {
                // Only bills without a position take part. A bill with org 10, position 20 and job
                // 30 does not block a row with org 10 and job 30, but a bill with org 10, no
                // position and job 30 does.
                boolean anyMatch = otherWayBillList.stream().anyMatch(onTheWayBill -> (onTheWayBill.getLong("mid") != pkValue)
                            && HRObjectUtils.isEmpty(onTheWayBill.get("ba_po_position"))
                            && (currOrg == onTheWayBill.getLong("ba_po_adminorg.boid"))
                            && currJobId == onTheWayBill.getLong("ba_po_job.boid"));
                if (anyMatch) {
                    writeRowLog(entryImptBillData, importLog, msg);
                }
            }
        }
    }

    /**
     * Collects employee ids as Object for the service call. Duplicates are kept and rows without a
     * bb_em_tid id are skipped, matching the skip rule used in validate.
     */
    private List<Object> getEmpIdList(List<EntryImptBillData> entry) {
        List<Object> empIdList = Lists.newArrayListWithCapacity(10);
        for (EntryImptBillData entryImptBillData : entry) {
            JSONObject jsonObject = entryImptBillData.getData().getJSONObject("entryentity");
            JSONObject bbEmTid = jsonObject.getJSONObject("bb_em_tid");
            if (bbEmTid == null || !bbEmTid.containsKey("id")) {
                continue;
            }
            empIdList.add(bbEmTid.getLongValue("id"));
        }
        return empIdList;
    }

}
