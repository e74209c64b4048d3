/*
 * Rejects import rows whose transfer effective date lies before the first effective date
 * (firstbsed) of the row's aorg department. It collects the boid of each row's aorg and loads id,
 * boid and firstbsed from haos_adminorghrf7 in one query. It indexes the results by boid, then
 * checks each row against its own record. Failures are recorded through writeRowLog with the row's
 * effective date in the message.
 */
package kd.hr.hdm.opplugin.transfer.validator.batchimport;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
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

public class OrgEffectDateValidator extends BatchTransferImportBaseValidator {
    @Override
    public void validate(List<EntryImptBillData> entry, ImportLog importLog) {
        // Holds one boid per row that has an aorg id; duplicates are kept.
        List<Long> aorgBoidList = new ArrayList<>(entry.size());
        String selectFields = "id,boid,firstbsed";
        for (EntryImptBillData entryImptBillData : entry) {
            JSONObject jsonObject = entryImptBillData.getData().getJSONObject("entryentity");
            JSONObject aorg = jsonObject.getJSONObject("aorg");
            if (aorg == null || !aorg.containsKey("id")) {
                continue;
            }
            Long aorgBoid = aorg.getLong("boid");

            aorgBoidList.add(aorgBoid);
        }
        // The filter matches the id field against the collected boid values. The map below is
        // keyed by each record's boid, and that key is how rows find their record.
        DynamicObjectCollection dys = ORM.create().query("haos_adminorghrf7", selectFields,
            new QFilter("id", "in", aorgBoidList).toArray());
        Map<Long, DynamicObject> hisMap = dys.stream()
            .collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("boid"), Function.identity()));
        for (EntryImptBillData entryImptBillData : entry) {
            JSONObject jsonObject = entryImptBillData.getData().getJSONObject("entryentity");
            JSONObject aorg = jsonObject.getJSONObject("aorg");
            // 生效日期
            Date transferEffectDate = jsonObject.getDate("b_effectivedate");
            // Rows without aorg, aorg id or b_effectivedate are skipped here. A row whose boid has
            // no loaded record is skipped just below.
            if (aorg == null || !aorg.containsKey("id") || transferEffectDate == null) {
                continue;
            }
            Long aorgBoid = aorg.getLong("boid");

            DynamicObject hisDy = hisMap.get(aorgBoid);
            if (HRObjectUtils.isEmpty(hisDy)) {
                continue;
            }
            Date firstbsed = hisDy.getDate("firstbsed");
            // A null firstbsed skips the check, so such a department never fails this rule.
            if (firstbsed != null && transferEffectDate != null) {
                // before() is strict: an effective date one day earlier than firstbsed is logged,
                // while the same day passes.
                boolean before = transferEffectDate.before(firstbsed);
                if (before) {
                    // The message is filled with the row's effective date formatted as yyyy-MM-dd.
                    writeRowLog(entryImptBillData, importLog,
                        ResManager.loadKDString("部门的最早生效日期晚于“%s”。", "OrgEffectDateValidator_1",
                            "hr-hdm-opplugin",
                            new Object[]{HRDateTimeUtils.format(transferEffectDate, "yyyy-MM-dd")}));
                }
            }
        }
    }
}
