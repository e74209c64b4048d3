/*
 * Flags imported transfer rows whose chosen position or job has an earliest effective date
 * (firstbsed) later than the row's transfer effective date. It runs in two passes over the same
 * rows. The first pass gathers the selected boids and runs one query for positions and one for
 * jobs, each keyed by boid. The second pass compares each row's b_effectivedate with the matching
 * firstbsed and writes a row log on a mismatch. A row that picks a position is judged only on that
 * position, and its job is ignored.
 */
package kd.hr.hdm.opplugin.transfer.validator.batchimport;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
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
 * @see 任职调动导入操作插件-校验器-所选岗位或职位的最早生效日期晚于调动生效日期
 */
public class PosOrJobEffectDateValidator extends BatchTransferImportBaseValidator {
    @Override
    public void validate(List<EntryImptBillData> entry, ImportLog importLog) {
        // Both templates take one %s, which is later filled with the transfer date formatted as
        // yyyy-MM-dd.
        String positionMsg = ResManager.loadKDString("当前所选的“岗位”的最早生效日期晚于“%s”。",
                "PosOrJobEffectDateValidator_3", "hr-hdm-opplugin", new Object[0]);
        String jobMsg = ResManager.loadKDString("当前所选的“职位”的最早生效日期晚于“%s”。",
                "PosOrJobEffectDateValidator_2", "hr-hdm-opplugin", new Object[0]);
        // 收集岗位和职位id
        Set<Long> positionIds = Sets.newHashSetWithExpectedSize(16);
        Set<Long> jobIds = Sets.newHashSetWithExpectedSize(16);
        // Position wins over job: a row with both only adds its position boid, matching the
        // else-if branch in the second pass.
        for (EntryImptBillData entryImptBillData : entry) {
            JSONObject jsonObject = entryImptBillData.getData().getJSONObject("entryentity");
            JSONObject aposition = jsonObject.getJSONObject("aposition");
            JSONObject ajob = jsonObject.getJSONObject("ajob");
            if (Objects.nonNull(aposition) && aposition.containsKey("id")) {
                positionIds.add(aposition.getLongValue("boid"));
            } else if (Objects.nonNull(ajob) && ajob.containsKey("id")) {
                jobIds.add(ajob.getLongValue("boid"));
            }
        }
        // 获取岗位最早生效日期
        String selectFieldWithPosition = "id,boid,firstbsed,adminorg.boid,isstandardpos";
        DynamicObjectCollection positionDys = ORM.create().query("hbpm_positionhrf7", selectFieldWithPosition,
                new QFilter("id", "in", positionIds).toArray());
        // Rows are keyed by boid so the second pass can look them up by the boid held in the
        // imported row rather than by the version id.
        Map<Long, DynamicObject> hisPositionMap = positionDys.stream()
                .collect(Collectors.toMap(k -> k.getLong("boid"), Function.identity()));
        // 获取职位最早生效日期
        String selectFieldWithJob = "id,boid,firstbsed";
        DynamicObjectCollection jobDys = ORM.create().query("hbjm_jobhr", selectFieldWithJob, new QFilter("id", "in", jobIds).toArray());
        Map<Long, DynamicObject> hisJobMap = jobDys.stream()
                .collect(Collectors.toMap(k -> k.getLong("boid"), Function.identity()));
        // 判断职位或岗位的最早生效日期是否晚于调动生效日期
        for (EntryImptBillData entryImptBillData : entry) {
            JSONObject jsonObject = entryImptBillData.getData().getJSONObject("entryentity");
            Date transferEffectDate = jsonObject.getDate("b_effectivedate");
            // Rows without a transfer date cannot be compared, so they get no log here.
            if (Objects.isNull(transferEffectDate)) {
                continue;
            }
            String effectDateStr = HRDateTimeUtils.format(transferEffectDate, "yyyy-MM-dd");

            JSONObject aposition = jsonObject.getJSONObject("aposition");
            JSONObject ajob = jsonObject.getJSONObject("ajob");
            if (Objects.nonNull(aposition) && aposition.containsKey("boid")) {
                long boid = aposition.getLong("boid");
                DynamicObject hisPositionDy = hisPositionMap.get(boid);
                // A boid with no queried row is skipped silently; this validator logs only a real
                // date conflict.
                if (HRObjectUtils.isEmpty(hisPositionDy)) {
                    continue;
                }
                Date firstbsed = hisPositionDy.getDate("firstbsed");
                // The before check is strict, so a transfer dated the same day as firstbsed passes
                // and one a day earlier fails; a null firstbsed never fails.
                if (Objects.nonNull(firstbsed) && transferEffectDate.before(firstbsed)) {
                    writeRowLog(entryImptBillData, importLog, String.format(positionMsg, effectDateStr));
                }
            } else if (Objects.nonNull(ajob) && ajob.containsKey("boid")) {
                long boid = ajob.getLong("boid");
                DynamicObject hisJobDy = hisJobMap.get(boid);
                if (HRObjectUtils.isEmpty(hisJobDy)) {
                    continue;
                }
                Date firstbsed = hisJobDy.getDate("firstbsed");
                if (Objects.nonNull(firstbsed) && transferEffectDate.before(firstbsed)) {
                    writeRowLog(entryImptBillData, importLog, String.format(jobMsg, effectDateStr));
                }
            }
        }
    }
}
