package kd.hr.hdm.business.infrastructure.client.hbjm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.api.HrApiResponse;

/**
 * Client of the job service (hbjm). Jobs are versioned base data of hbjm_jobhr: boid, number,
 * enable, versions valid from bsed to bsled, createorg, jobseq, jobfamily, jobclass, jobscms
 * (job-system schemes, rows with fbasedataid), jobgradescm with its range rows jobgraderange
 * (jobgrade) and joblevelscm with its range rows joblevelrange (joblevel). Job classes are
 * hbjm_jobclasshr records (name, parent).
 */
public final class JobExternalService {

    private static final String JOB = "hbjm_jobhr";

    private static final String JOB_CLASS = "hbjm_jobclasshr";

    private static final JobExternalService INSTANCE = new JobExternalService();

    private JobExternalService() {
    }

    public static JobExternalService getInstance() {
        return INSTANCE;
    }

    /**
     * Per job boid, the long name of its job class on the date: the names of the class and of its
     * parent classes, from the top one down, joined with "_".
     */
    public Map<Long, String> invokeQueryJobClassLongNameByJobAndBsedToMap(List<Long> jobBoIds, Date date) {
        DynamicObject[] jobs = loadVersions(jobBoIds, date);
        Map<Long, DynamicObject> classes = Arrays.stream(ORM.create().load(JOB_CLASS, null))
                .collect(Collectors.toMap(jobClass -> jobClass.getLong("id"), Function.identity()));
        Map<Long, String> longNames = new HashMap<>(jobs.length);
        for (DynamicObject job : jobs) {
            LinkedList<String> names = new LinkedList<>();
            DynamicObject jobClass = classes.get(job.getLong("jobclass.id"));
            while (jobClass != null) {
                names.addFirst(jobClass.getString("name"));
                jobClass = classes.get(jobClass.getLong("parent.id"));
            }
            longNames.putIfAbsent(job.getLong("boid"), String.join("_", names));
        }
        return longNames;
    }

    /**
     * Per job boid, its job grade scheme (jobGradeScmId), creating org (createOrgId) and grade
     * range (jobGradeRange: one map per grade with jobGradeId) on the date.
     */
    public Map<Long, Map<String, Object>> queryJobGradeRangeByJobBoIds(List<Long> jobBoIds, Date date) {
        return rangeByJob(jobBoIds, date, "jobgradescm", "jobGradeScmId", "jobgraderange", "jobgrade",
                "jobGradeRange", "jobGradeId");
    }

    /**
     * Per job boid, its job level scheme (jobLevelScmId), creating org (createOrgId) and level
     * range (jobLevelRange: one map per level with jobLevelId) on the date.
     */
    public Map<Long, Map<String, Object>> queryJobLevelRangeByJobBoIds(List<Long> jobBoIds, Date date) {
        return rangeByJob(jobBoIds, date, "joblevelscm", "jobLevelScmId", "joblevelrange", "joblevel",
                "jobLevelRange", "jobLevelId");
    }

    /**
     * The job versions valid on the date, one map each: boid, createorg, jobscms, jobseqhrid,
     * jobfamilyhrid, jobclasshrid.
     */
    public List<Map<String, Object>> queryJobHisInfoByBoIdToMap(List<Long> jobBoIds, Date date) {
        DynamicObject[] jobs = loadVersions(jobBoIds, date);
        List<Map<String, Object>> jobInfos = new ArrayList<>(jobs.length);
        for (DynamicObject job : jobs) {
            Map<String, Object> jobInfo = new HashMap<>(8);
            jobInfo.put("boid", job.getLong("boid"));
            jobInfo.put("createorg", job.getLong("createorg.id"));
            jobInfo.put("jobscms", job.getDynamicObjectCollection("jobscms"));
            jobInfo.put("jobseqhrid", job.getLong("jobseq.id"));
            jobInfo.put("jobfamilyhrid", job.getLong("jobfamily.id"));
            jobInfo.put("jobclasshrid", job.getLong("jobclass.id"));
            jobInfos.add(jobInfo);
        }
        return jobInfos;
    }

    /**
     * Number and enable of the job versions with these numbers: those valid on the date, or all of
     * them when the date is null.
     */
    public HrApiResponse<DynamicObjectCollection> invokeQueryJobHisInfoByNumberToMap(List<String> numbers, Date date) {
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("number", "in", numbers));
        if (date != null) {
            filters.add(new QFilter("bsed", "<=", date));
            filters.add(new QFilter("bsled", ">=", date));
        }
        return new HrApiResponse<>(true, ORM.create().query(JOB, "number,enable", filters.toArray(new QFilter[0])));
    }

    private Map<Long, Map<String, Object>> rangeByJob(List<Long> jobBoIds, Date date, String scmField, String scmKey,
                                                      String rangeEntry, String rangeField, String rangeKey,
                                                      String rangeIdKey) {
        DynamicObject[] jobs = loadVersions(jobBoIds, date);
        Map<Long, Map<String, Object>> rangeByJob = new HashMap<>(jobs.length);
        for (DynamicObject job : jobs) {
            List<Map<String, Object>> range = new ArrayList<>();
            for (DynamicObject row : job.getDynamicObjectCollection(rangeEntry)) {
                Map<String, Object> item = new HashMap<>(2);
                item.put(rangeIdKey, row.getLong(rangeField + ".id"));
                range.add(item);
            }
            Map<String, Object> info = new HashMap<>(4);
            info.put(scmKey, job.getLong(scmField + ".id"));
            info.put("createOrgId", job.getLong("createorg.id"));
            info.put(rangeKey, range);
            rangeByJob.putIfAbsent(job.getLong("boid"), info);
        }
        return rangeByJob;
    }

    private DynamicObject[] loadVersions(List<Long> jobBoIds, Date date) {
        return ORM.create().load(JOB, new QFilter[]{new QFilter("boid", "in", jobBoIds),
            new QFilter("bsed", "<=", date), new QFilter("bsled", ">=", date)});
    }
}
