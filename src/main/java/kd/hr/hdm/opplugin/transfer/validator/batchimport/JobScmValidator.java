/*
 * Checks that each import row's job system scheme (ajobscm) fits the schemes linked to its
 * evaluation job. Rows are grouped by aevaluationjob id, and the range information for all those
 * ids is fetched in one call. Each group is then checked against the set of scheme ids from its
 * job's jobscms. Rows are only reported and never changed.
 */
package kd.hr.hdm.opplugin.transfer.validator.batchimport;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.impt.common.dto.ImportLog;
import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;
import kd.sdk.hr.common.plugin.perm.service.BizMserviceInvokeService;

/**
 * 职位体系方案参数校验
 */
public class JobScmValidator extends BatchTransferImportBaseValidator {


    @Override
    public void validate(List<EntryImptBillData> entry, ImportLog importLog) {
        // A capacity of size*4/3+1 holds every row without rehashing at the default load factor;
        // for example, 30 rows give 41. The linked map keeps jobs in first-seen order.
        Map<Long, List<EntryImptBillData>> jobIdEntryMap = new LinkedHashMap<>(entry.size() * 4 / 3 + 1);
        for (EntryImptBillData entryImptBillData : entry) {
            JSONObject jsonObject = entryImptBillData.getData().getJSONObject("entryentity");
            JSONObject aEvaluationJob = jsonObject.getJSONObject("aevaluationjob");
            if (!HRObjectUtils.isEmpty(aEvaluationJob) && aEvaluationJob.containsKey("id")) {
                long jobId = aEvaluationJob.getLongValue("id");
                jobIdEntryMap.computeIfAbsent(jobId, k -> new ArrayList<>()).add(entryImptBillData);
            }
        }
        if (jobIdEntryMap.isEmpty()) {
            return;
        }
        Map<Long, Map<String, Object>> resultMap = BizMserviceInvokeService.getInstance().getJobLevelGradeRangeInfoByJobIds(new ArrayList<>(jobIdEntryMap.keySet()));
        for (Map.Entry<Long, List<EntryImptBillData>> mapEntry : jobIdEntryMap.entrySet()) {
            Long jobId = mapEntry.getKey();
            Map<String, Object> jobInfoMap = resultMap.get(jobId);
            // A job with no returned information is not checked.
            if (jobInfoMap == null) {
                continue;
            }
            DynamicObjectCollection jobscms = (DynamicObjectCollection) jobInfoMap.get("jobscms");
            // Each jobscms entry holds its scheme under fbasedataid; only that scheme's id is
            // kept.
            Set<Long> jobscmIds = jobscms.stream().map(jobscm -> ((DynamicObject) jobscm.get("fbasedataid")).getLong("id")).collect(Collectors.toSet());
            for (EntryImptBillData entryImptBillData : mapEntry.getValue()) {
                JSONObject jsonObject = entryImptBillData.getData().getJSONObject("entryentity");
                JSONObject ajobscm = jsonObject.getJSONObject("ajobscm");
                // A scheme object given without an id is skipped.
                if (ajobscm != null && !ajobscm.containsKey("id")) {
                    continue;
                }
                // 校验规则1：入参 ajobscm 为 null，且查出来有多个 jobscmIds（多个参数）→ 报错
                if (ajobscm == null && !CollectionUtils.isEmpty(jobscmIds) && jobscmIds.size() > 1) {
                    // A blank scheme passes when the job links one scheme or none. With two or
                    // more linked schemes the user must choose one, so the row is reported.
                    writeRowLog(entryImptBillData, importLog, ResManager.loadKDString("请填写职位关联的职位体系方案。", "JobScmValidator_0", "hr-hdm-opplugin"));
                    continue;
                }
                // 校验规则2：入参 ajobscm 不为 null，且 jobscmIds 不为空（都有值）但 jobscmIds 中没有该 ajobscm 的值 → 报错
                if (ajobscm != null && !CollectionUtils.isEmpty(jobscmIds) && !jobscmIds.contains(ajobscm.getLongValue("id"))) {
                    // Example: with linked schemes {1, 2}, a row giving scheme 3 is reported and
                    // one giving 2 passes. A job with no linked scheme accepts any value.
                    writeRowLog(entryImptBillData, importLog, ResManager.loadKDString("请填写职位关联的职位体系方案。", "JobScmValidator_0", "hr-hdm-opplugin"));
                }
            }
        }
    }
}
