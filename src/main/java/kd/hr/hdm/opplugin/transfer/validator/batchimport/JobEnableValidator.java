/*
 * Reports import rows whose after-transfer job (ajob) is disabled. The boid values of rows with a
 * job id are gathered, and one hbjm_jobhr query loads number and enable for them. Each row is then
 * checked against the record kept for its boid. Rows are only reported and never changed.
 */
package kd.hr.hdm.opplugin.transfer.validator.batchimport;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.impt.common.dto.ImportLog;
import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;

/**
 * 校验调动后职位是否已被禁用
 */
public class JobEnableValidator extends BatchTransferImportBaseValidator {

    @Override
    public void validate(List<EntryImptBillData> entry, ImportLog importLog) {
        List<Long> jobBoidList = new ArrayList<>(entry.size());
        for (EntryImptBillData entryImptBillData : entry) {
            JSONObject jsonObject = entryImptBillData.getData().getJSONObject("entryentity");
            JSONObject job = jsonObject.getJSONObject("ajob");
            if (job != null && job.containsKey("id")) {
                Long jobBoid = job.getLong("boid");
                jobBoidList.add(jobBoid);
            }
        }
        // Stops early so the query never runs with an empty in-list.
        if (jobBoidList.isEmpty()) {
            return;
        }
        // 同一boid存在多条记录时优先取启用的那条
        DynamicObjectCollection dys = ORM.create().query("hbjm_jobhr",
                "id,boid,number,enable", new QFilter("boid", "in", jobBoidList).toArray());
        // Merge example for one boid: a first record with enable "0" followed by one with "1"
        // keeps the second; a first record with "1" is kept whatever follows.
        Map<Long, DynamicObject> jobMap = dys.stream()
                .collect(Collectors.toMap(
                        dy -> dy.getLong("boid"),
                        Function.identity(),
                        (existing, replacement) -> "1".equals(existing.getString("enable")) ? existing : replacement
                ));
        for (EntryImptBillData entryImptBillData : entry) {
            JSONObject jsonObject = entryImptBillData.getData().getJSONObject("entryentity");
            JSONObject job = jsonObject.getJSONObject("ajob");
            if (job != null && job.containsKey("id")) {
                //职位boid
                Long jobBoid = job.getLong("boid");
                DynamicObject enableJobDy = jobMap.get(jobBoid);
                // A row whose boid matched no record is not checked.
                if (HRObjectUtils.isEmpty(enableJobDy)) {
                    continue;
                }
                // A null enable is not reported; any non-null value other than "1" is.
                String enable = enableJobDy.getString("enable");
                //有值且非启用状态时提示
                if (null != enable && !"1".equals(enable)) {
                    // The job number fills the message placeholder so the user sees which job to
                    // change.
                    String number = enableJobDy.getString("number");
                    String msg = ResManager.loadKDString("导入失败，职位%s已禁用，请进行修改。",
                            "JobEnableValidator_4", "hr-hdm-opplugin", number);
                    writeRowLog(entryImptBillData, importLog, msg);
                }
            }
        }
    }


}
