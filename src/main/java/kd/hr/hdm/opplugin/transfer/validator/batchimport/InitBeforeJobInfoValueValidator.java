/*
 * Fills each import row with the employee's current job data so later steps have the
 * before-transfer values. When the row leaves the after-transfer job fields blank, those values
 * are copied into them too. Employee ids from bb_em_tid are collected once, their job relations
 * are loaded in one call, and the job class long names for those jobs are resolved as of the
 * current date. The second pass then writes the b-prefixed fields, ajoborg and, when allowed, the
 * a-prefixed fields into each row's entryentity object in place.
 */
package kd.hr.hdm.opplugin.transfer.validator.batchimport;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hdm.business.infrastructure.client.hbjm.JobExternalService;
import kd.hr.hpfs.business.infrastructure.client.hrpi.EmployeeRepository;
import kd.hr.impt.common.dto.ImportLog;
import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;

/**
 * 后续操作需要之前岗位信息的值
 */
public class InitBeforeJobInfoValueValidator extends BatchTransferImportBaseValidator {

    /**
     * Each of these fields is read below as "<field>.id". employee is the exception: it only
     * serves as the map key.
     */
    private static final String JOBFIELDS =
            "hrbu,joblevel,joblevelscm,jobgrade,jobgradescm,job,employee,jobscm,jobclass,jobfamily,jobseq";




    @Override
    public void validate(List<EntryImptBillData> entry, ImportLog importLog) {
        // distinct drops repeat ids, so rows for the same employee cause a single lookup.
        List<Long> employeeIdList = entry.stream()
                .map(entryImptBillData -> entryImptBillData.getData().getJSONObject("entryentity").getJSONObject("bb_em_tid"))
                .filter(empJson -> empJson != null && empJson.containsKey("id"))
                .map(empJson -> empJson.getLong("id"))
                .distinct().collect(Collectors.toList());
        DynamicObject[] empJobRelArr = EmployeeRepository.getEmpJobRel(JOBFIELDS, employeeIdList);
        // With no relations found, no row can be filled, and every row keeps its imported values.
        if (HRArrayUtils.isEmpty(empJobRelArr)) {
            return;
        }
        // When an employee has several relations the merge keeps the first one returned, so all
        // rows of that employee get the same values.
        Map<Long, DynamicObject> empJobRelMap = Arrays.stream(empJobRelArr).collect(Collectors.toMap(dy -> dy.getLong("employee.id"), dy -> dy, (v1, v2) -> v1));

        List<Long> jobIds = Arrays.stream(empJobRelArr).map(dy -> dy.getLong("job.id")).collect(Collectors.toList());
        // Class names are resolved at the moment of import, not at any row's transfer date.
        Map<Long, String> jobClassInfoMap = JobExternalService.getInstance().invokeQueryJobClassLongNameByJobAndBsedToMap(jobIds, new Date());
        for (EntryImptBillData entryImptBillData : entry) {
            JSONObject jsonObject = entryImptBillData.getData().getJSONObject("entryentity");
            JSONObject emp = jsonObject.getJSONObject("bb_em_tid");
            if (emp != null && emp.containsKey("id")) {
                Long empId = emp.getLong("id");
                //设置岗位相关字段，用于后续操作
                DynamicObject jobInfoDy = empJobRelMap.get(empId);
                // Rows whose employee has no job relation are left unchanged.
                if (HRObjectUtils.isEmpty(jobInfoDy)) {
                    continue;
                }
                // Before-transfer fields are always overwritten, whatever the file held for them.
                jsonObject.put("bjoborg", genJSONObject((Long) jobInfoDy.get("hrbu.id")));
                JSONObject bevaluationjob = genJSONObject(jobInfoDy.getLong("job.id"));
                //评定职位
                jsonObject.put("bevaluationjob", bevaluationjob);
                jsonObject.put("bjobscm", genJSONObject((Long) jobInfoDy.get("jobscm.id")));
                jsonObject.put("bjobseq", genJSONObject((Long) jobInfoDy.get("jobseq.id")));

                jsonObject.put("bjobfamily", genJSONObject((Long) jobInfoDy.get("jobfamily.id")));
                jsonObject.put("bjobgradescm", genJSONObject((Long) jobInfoDy.get("jobgradescm.id")));
                jsonObject.put("bjobgrade", genJSONObject((Long) jobInfoDy.get("jobgrade.id")));
                jsonObject.put("bjoblevelscm", genJSONObject((Long) jobInfoDy.get("joblevelscm.id")));
                jsonObject.put("bjoblevel", genJSONObject((Long) jobInfoDy.get("joblevel.id")));
                //评定职位所在行政组织
                jsonObject.put("ajoborg", genJSONObject((Long) jobInfoDy.get("hrbu.id")));
                //职位分类长名称，调动前后均使用
                String jobAllClass = jobClassInfoMap.getOrDefault((Long) jobInfoDy.get("job.id"), "");
                // A job missing from the class map yields an empty string rather than null.
                jsonObject.put("bjobclasstext", jobAllClass);
                // Values are copied only when aevaluationjob, ajoblevel and ajobgrade are all
                // absent. Filling any one of them keeps the row's own after-transfer values, and
                // the after-transfer class text is then not set either.
                if (jsonObject.get("aevaluationjob") == null && jsonObject.get("ajoblevel") == null && jsonObject.get("ajobgrade") == null) {
                    //未填写调动后职位信息时，沿用调动前的值
                    jsonObject.put("aevaluationjob", genJSONObject((Long) jobInfoDy.get("job.id")));
                    jsonObject.put("ajobgradescm", genJSONObject((Long) jobInfoDy.get("jobgradescm.id")));
                    jsonObject.put("ajobgrade", genJSONObject((Long) jobInfoDy.get("jobgrade.id")));
                    jsonObject.put("ajoblevelscm", genJSONObject((Long) jobInfoDy.get("joblevelscm.id")));
                    jsonObject.put("ajoblevel", genJSONObject((Long) jobInfoDy.get("joblevel.id")));
                    jsonObject.put("ajobscm", genJSONObject((Long) jobInfoDy.get("jobscm.id")));
                    jsonObject.put("ajobfamily", genJSONObject((Long) jobInfoDy.get("jobfamily.id")));
                    jsonObject.put("ajobclass", genJSONObject((Long) jobInfoDy.get("jobclass.id")));
                    jsonObject.put("ajobseq", genJSONObject((Long) jobInfoDy.get("jobseq.id")));
                    jsonObject.put("ajobclasstext", jobAllClass);
                }
            }
        }
    }


}
