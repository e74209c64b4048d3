/*
 * Rejects position or job transfer rows that repeat an existing employment relation of the same
 * employee. A repeat has the same org and position, or the same org and job, and is still in force
 * on the row's effective date. Employee ids from the rows drive one EmpposorgrelRepository query,
 * the results are grouped by employee id, and each row is compared only with its own employee's
 * relations. The relation named in the row's bb_po_tid is excluded from the comparison. A position
 * match ends the row's processing, so each row logs at most one message.
 */
package kd.hr.hdm.opplugin.transfer.validator.batchimport;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hdm.business.domain.hpfs.repository.EmpposorgrelRepository;
import kd.hr.impt.common.dto.ImportLog;
import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;

/**
 * 任职信息校验
 */
public class PosAndJobTransferEmpPosValidator extends BatchTransferImportBaseValidator {

    @Override
    public void validate(List<EntryImptBillData> entry, ImportLog importLog) {
        List<Long> empIdList = getEmpIdList(entry);
        if (CollectionUtils.isEmpty(empIdList)) {
            return;
        }

        // Fields read below: employee id for grouping, org, position and job boids, the position
        // itself for the empty test, and enddate for the date test.
        String selectProperties = "id,employee.id,adminorg.boid,position,position.boid,job.boid,enddate";
        DynamicObject[] expInfo = EmpposorgrelRepository.getEmpposorgrelsByEmpID(selectProperties, empIdList);
        if(HRArrayUtils.isEmpty(expInfo)) {
            return;
        }
        // Grouping by employee id lets each row scan only its own employee's relations.
        Map<Long, List<DynamicObject>> groupByEmpId = Arrays.stream(expInfo).collect(Collectors.groupingBy(expDy -> expDy.getLong("employee.id")));
        for (EntryImptBillData entryImptBillData : entry) {
            JSONObject jsonObject = entryImptBillData.getData().getJSONObject("entryentity");
            JSONObject bbEmTid = jsonObject.getJSONObject("bb_em_tid");
            if (bbEmTid == null || !bbEmTid.containsKey("id")) {
                continue;
            }
            long billEmpId = bbEmTid.getLongValue("id");
            // The employee name and the formatted effective date fill the two message
            // placeholders.
            String employeeName = bbEmTid.getString("name");
            JSONObject bbPoTidObj = jsonObject.getJSONObject("bb_po_tid");
            // With no bb_po_tid the excluded id is 0, so only a relation whose id is 0 would be
            // left out.
            long bbPoTid = bbPoTidObj != null ? bbPoTidObj.getLongValue("id") : 0;

            Date effectDate = jsonObject.getDate("b_effectivedate");
            // Rows without an effective date are skipped, because the in-force test needs it.
            if (effectDate == null) {
                continue;
            }
            String effectDateStr = HRDateTimeUtils.format(effectDate, "yyyy-MM-dd");

            List<DynamicObject> empPosRelList = groupByEmpId.get(billEmpId);
            if (CollectionUtils.isEmpty(empPosRelList)) {
                continue;
            }

            JSONObject aorg = jsonObject.getJSONObject("aorg");
            long currOrg = aorg != null ? aorg.getLongValue("boid") : 0;
            // Only the boid is tested here; a missing aorg also yields 0 and is skipped.
            if (currOrg == 0) {
                continue;
            }

            JSONObject aposition = jsonObject.getJSONObject("aposition");
            JSONObject ajob = jsonObject.getJSONObject("ajob");
            long currPositionId = aposition != null ? aposition.getLongValue("boid") : 0;
            long currJobId = ajob != null ? ajob.getLongValue("boid") : 0;

            if (currPositionId != 0) {
                // A relation counts while effectDate is on or before its enddate. For example, an
                // effective date equal to enddate still matches, while one day later does not.
                boolean anyMatch = empPosRelList.stream().anyMatch(empPosRelDy -> (empPosRelDy.getLong("id") != bbPoTid)
                        && (currOrg == empPosRelDy.getLong("adminorg.boid"))
                        && (currPositionId == empPosRelDy.getLong("position.boid"))
                        && (effectDate.compareTo(empPosRelDy.getDate("enddate")) <= 0));
                if (anyMatch) {
                    String msg = ResManager.loadKDString("{0}在{1}已存在相同岗位的任职，请重新调整。",
                            "PosAndJobTransferEmpPosValidator_0", "hr-hdm-opplugin",
                            new Object[] { employeeName, effectDateStr });
                    writeRowLog(entryImptBillData, importLog, msg);
                    // continue skips the job check, so one row gets at most one message.
                    continue;
                }
            }

            // 职务只与未指定岗位的任职比较
            if (currJobId != 0) {
                // Only relations without a position take part, so a relation that holds a position
                // never blocks a job-only row even when its job matches.
                boolean anyMatch = empPosRelList.stream().anyMatch(empPosRelDy -> (empPosRelDy.getLong("id") != bbPoTid)
                            && HRObjectUtils.isEmpty(empPosRelDy.get("position"))
                            && (currOrg == empPosRelDy.getLong("adminorg.boid"))
                            && (currJobId == empPosRelDy.getLong("job.boid"))
                            && (effectDate.compareTo(empPosRelDy.getDate("enddate")) <= 0));
                if (anyMatch) {
                    String msg = ResManager.loadKDString("{0}在{1}已存在相同职位的任职，请重新调整。",
                        "PosAndJobTransferEmpPosValidator_1", "hr-hdm-opplugin",
                        new Object[] { employeeName, effectDateStr });
                    writeRowLog(entryImptBillData, importLog, msg);
                }
            }
        }
    }

    /**
     * Collects employee ids for the repository query. Duplicates are kept and rows without a
     * bb_em_tid id are skipped, the same rule validate applies.
     */
    private List<Long> getEmpIdList(List<EntryImptBillData> entry) {
        List<Long> empIdList = Lists.newArrayListWithCapacity(10);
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
