/*
 * Rejects bills whose actual effective date (b_effectivedate) is earlier than the firstbsed of the
 * chosen position, or of the job when no position is set. A first pass splits the bills' boid
 * values into position and job sets. Two queries then load hbpm_positionhrf7 and hbjm_jobhr rows,
 * each mapped by boid, and a second pass compares each bill with the row for its position or job.
 * Missing dates, rows or firstbsed values skip the bill silently.
 */
package kd.hr.hdm.opplugin.reg.validator.layering;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sdk.hr.common.validator.AbstractLayeringBaseValidator;

public class RegJobPositionEffectDateValidator extends AbstractLayeringBaseValidator {

    @Override
    public void validate() {
        Set<Long> positionIds = Sets.newHashSetWithExpectedSize(16);
        Set<Long> jobIds = Sets.newHashSetWithExpectedSize(16);
        // Position takes precedence: a bill with both fields contributes only its position boid.
        // This matches the second pass, where the job is checked only when the position is empty.
        Arrays.stream(dataEntities).forEach(dataEntity -> {
            DynamicObject billDy = dataEntity.getDataEntity();

            DynamicObject positionDy = billDy.getDynamicObject("ba_po_position");
            DynamicObject jobDy = billDy.getDynamicObject("ba_po_job");
            if (!HRObjectUtils.isEmpty(positionDy)) {
                positionIds.add(positionDy.getLong("boid"));
            } else if (!HRObjectUtils.isEmpty(jobDy)) {
                jobIds.add(jobDy.getLong("boid"));
            }
        });

        // 历史对象过滤出需要的字段
        String selectFieldWithPosition = "id,boid,firstbsed,adminorg.boid,isstandardpos";
        DynamicObjectCollection positionDys = ORM.create().query("hbpm_positionhrf7", selectFieldWithPosition, new QFilter("id", "in", positionIds).toArray());
        Map<Long, DynamicObject> hisPositionMap = positionDys.stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("boid"), Function.identity()));

        String selectFieldWithJob = "id,boid,firstbsed";
        DynamicObjectCollection jobDys = ORM.create().query("hbjm_jobhr", selectFieldWithJob, new QFilter("id", "in", jobIds).toArray());
        Map<Long, DynamicObject> hisJobMap = jobDys.stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("boid"), Function.identity()));

        Arrays.stream(dataEntities).forEach(dataEntity -> {
            DynamicObject billDy = dataEntity.getDataEntity();

            Date bEffectDate = billDy.getDate("b_effectivedate");
            // Without an effective date neither check can run, so the bill is skipped entirely.
            if (bEffectDate == null) {
                return;
            }

            DynamicObject position = billDy.getDynamicObject("ba_po_position");
            if (!HRObjectUtils.isEmpty(position)) {
                DynamicObject hisDy = hisPositionMap.getOrDefault(position.getLong("boid"), null);
                if (HRObjectUtils.isEmpty(hisDy) || hisDy.getDate("firstbsed") == null) {
                    // This return leaves only the current bill's lambda call; the job branch below
                    // would be skipped anyway because the position is set.
                    return;
                }
                // before is strict: a date equal to firstbsed passes, and an earlier one produces
                // the position message with firstbsed formatted as yyyy-MM-dd in place of %s.
                boolean positionBefore = bEffectDate.before(hisDy.getDate("firstbsed"));
                if (positionBefore) {
                    String errorMsg = String.format(ResManager.loadKDString("“实际转正日期”应晚于或等于“岗位”的生效日期%s。", "BEffectiveDatePositionValidator_0", "hr-hdm-opplugin"),
                            HRDateTimeUtils.format(hisDy.getDate("firstbsed"), "yyyy-MM-dd"));
                    this.addErrorMessage(dataEntity, errorMsg);
                }
            }

            DynamicObject job = billDy.getDynamicObject("ba_po_job");
            // 岗位为空 && 职位不为空 && 职位被引入 && 职位设定生效日期
            if (HRObjectUtils.isEmpty(position) && !HRObjectUtils.isEmpty(job)) {
                DynamicObject hisDy = hisJobMap.getOrDefault(job.getLong("boid"), null);
                if (HRObjectUtils.isEmpty(hisDy) || hisDy.getDate("firstbsed") == null) {
                    return;
                }
                boolean jobBefore = bEffectDate.before(hisDy.getDate("firstbsed"));
                if (jobBefore) {
                    String errorMsg = String.format(ResManager.loadKDString("“实际转正日期”应晚于或等于“职位”的生效日期%s。", "BEffectiveDatePositionValidator_1", "hr-hdm-opplugin"),
                            HRDateTimeUtils.format(hisDy.getDate("firstbsed"), "yyyy-MM-dd"));
                    this.addErrorMessage(dataEntity, errorMsg);
                }
            }
        });

    }
}
