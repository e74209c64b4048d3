// Stand-in for the HR SDK's BizMserviceInvokeService (calls into other HR micro-services): the job
// level/grade range info of jobs, read from the jobs (hbjm_jobhr) in the store. Each job gives
// "jobscms": its job-system schemes (multi-select rows holding fbasedataid).
package kd.sdk.hr.common.plugin.perm.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public final class BizMserviceInvokeService {

    private static final BizMserviceInvokeService INSTANCE = new BizMserviceInvokeService();

    private BizMserviceInvokeService() {
    }

    public static BizMserviceInvokeService getInstance() {
        return INSTANCE;
    }

    public Map<Long, Map<String, Object>> getJobLevelGradeRangeInfoByJobIds(List<Long> jobIds) {
        DynamicObject[] jobs = ORM.create().load("hbjm_jobhr", new QFilter[]{new QFilter("id", "in", jobIds)});
        Map<Long, Map<String, Object>> result = new HashMap<>(jobs.length);
        for (DynamicObject job : jobs) {
            Map<String, Object> info = new HashMap<>(2);
            info.put("jobscms", job.getDynamicObjectCollection("jobscms"));
            result.put(job.getLong("id"), info);
        }
        return result;
    }
}
