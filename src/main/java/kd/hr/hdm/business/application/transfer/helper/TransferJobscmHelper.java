/*
 * Singleton helper that asks the business microservice for the job-system schemes linked to a
 * bill's evaluated job and compares them with the scheme on the bill.
 */
package kd.hr.hdm.business.application.transfer.helper;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.sdk.hr.common.plugin.perm.service.BizMserviceInvokeService;

/**
 * 调动单的职位体系方案
 */
public final class TransferJobscmHelper {

    private static final TransferJobscmHelper INSTANCE = new TransferJobscmHelper();

    private TransferJobscmHelper() {
    }

    public static TransferJobscmHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 职位体系方案是否需要重新填写：评定职位关联了多个方案而未填写，或所填方案不在关联的方案中时为 true
     */
    public boolean getJobscmIdsByJob(DynamicObject transferBill) {
        long jobId = transferBill.getLong("aevaluationjob.id");
        // With no evaluated job there is nothing to compare, so the bill never needs re-entry.
        if (jobId == 0L) {
            return false;
        }
        Map<String, Object> jobInfo = BizMserviceInvokeService.getInstance()
                .getJobLevelGradeRangeInfoByJobIds(Collections.singletonList(jobId)).get(jobId);
        if (jobInfo == null) {
            return false;
        }
        // Scheme ids are collected into a set, so a scheme listed twice counts only once in the
        // more-than-one test.
        Set<Long> jobscmIds = ((DynamicObjectCollection) jobInfo.get("jobscms")).stream()
                .map(jobscm -> jobscm.getLong("fbasedataid.id")).collect(Collectors.toSet());
        long jobscmId = transferBill.getLong("ajobscm.id");
        if (jobscmId == 0L) {
            // With no scheme filled in, one linked scheme or none is accepted; two or more mean
            // the user must choose.
            return jobscmIds.size() > 1;
        }
        // An empty set accepts any filled scheme. Otherwise, with linked schemes {11, 12}, a bill
        // scheme of 13 returns true and a bill scheme of 12 returns false.
        return !jobscmIds.isEmpty() && !jobscmIds.contains(jobscmId);
    }
}
