/*
 * Flags batch-transfer import rows whose transfer effective date falls before the earliest
 * effective date of the chosen evaluation job. A first pass collects the job boid of each row that
 * has both a job id and a transferdate. One hbjm_jobhr query loads those records. A second pass
 * compares each row's b_effectivedate with the matching firstbsed. Rows are only reported and
 * never changed.
 */
package kd.hr.hdm.opplugin.transfer.validator.batchimport;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.impt.common.dto.ImportLog;
import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;

/**
 * 校验当前所选评定职位的最早生效日期是否晚于调动生效日期
 */
public class EvaluationJobEffectDateValidator extends BatchTransferImportBaseValidator {

    @Override
    public void validate(List<EntryImptBillData> entry, ImportLog importLog) {
        // The placeholder receives the row's own effective date as yyyy-MM-dd.
        final String msg = ResManager.loadKDString("当前所选评定职位的最早生效日期晚于 “%s”。",
                "EvaluationJobEffectDateValidator_0",
                "hr-hdm-opplugin");
        //评定职位boId集合
        List<Long> evaluationJobBoidList = new ArrayList<>(entry.size());
        for (EntryImptBillData entryImptBillData : entry) {
            JSONObject jsonObject = entryImptBillData.getData().getJSONObject("entryentity");
            JSONObject aevaluationjob = jsonObject.getJSONObject("aevaluationjob");
            Date transferdate = jsonObject.getDate("transferdate");
            // A row qualifies only when the job object has an id key and transferdate is set, but
            // the value collected is its boid.
            if (Objects.nonNull(aevaluationjob) && aevaluationjob.containsKey("id") && Objects.nonNull(transferdate)) {
                evaluationJobBoidList.add(aevaluationjob.getLong("boid"));
            }
        }
        // Stops early so the query below never runs with an empty in-list.
        if (evaluationJobBoidList.isEmpty()) { //空直接返回
            return;
        }
        DynamicObjectCollection dys = ORM.create().query("hbjm_jobhr",
                "id,boid,firstbsed", new QFilter("id", "in", evaluationJobBoidList).toArray());
        Map<Long, DynamicObject> hisMap = dys.stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("boid"), Function.identity()));
        for (EntryImptBillData entryImptBillData : entry) {
            JSONObject jsonObject = entryImptBillData.getData().getJSONObject("entryentity");
            JSONObject aevaluationjob = jsonObject.getJSONObject("aevaluationjob");
            if (Objects.nonNull(aevaluationjob) && aevaluationjob.containsKey("id")) {
                //生效日期
                Date transferEffectDate = jsonObject.getDate("b_effectivedate");
                Long boid = aevaluationjob.getLong("boid");
                DynamicObject hisDy = hisMap.get(boid);
                // A row whose boid matched no queried record is passed over without a message.
                if (HRObjectUtils.isEmpty(hisDy)) {
                    continue;
                }
                Date firstbsed = hisDy.getDate("firstbsed");
                if (Objects.nonNull(firstbsed) && !Objects.isNull(transferEffectDate)) {
                    // Example: firstbsed on the 10th and b_effectivedate on the 5th gives before =
                    // true, so the row is logged; equal dates are not before, so they pass.
                    boolean before = transferEffectDate.before(firstbsed);
                    if (before) {
                        writeRowLog(entryImptBillData, importLog, String.format(msg, HRDateTimeUtils.format(transferEffectDate, "yyyy-MM-dd")));
                    }
                }
            }
        }
    }
}
