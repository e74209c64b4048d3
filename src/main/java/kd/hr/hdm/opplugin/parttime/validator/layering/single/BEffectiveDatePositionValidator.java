/*
 * Rejects part-time bills whose start date is earlier than the first effective date of the chosen
 * position, or of the chosen job when no position is set. A first pass gathers position and job
 * boids from every bill, and each set is loaded in one query and indexed by boid. A second pass
 * then checks each bill against those maps. A bill is checked against its position or its job,
 * never both.
 */
package kd.hr.hdm.opplugin.parttime.validator.layering.single;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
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
import kd.hr.hdm.common.parttime.entity.DataValidate;

/**
 * 兼职单生效日校验
 *
 */
public class BEffectiveDatePositionValidator extends AbstractPartTimeValidator {

    @Override
    public void bizValidate(List<DataValidate<DynamicObject>> dataValidates, Map<Integer, ExtendedDataEntity> dataEntityMap) {
        // These sets collect ids across all bills so that each table is read once rather than once
        // per bill. A bill with a position adds only its position, and adds its job only when the
        // position is empty.
        Set<Long> positionIds = Sets.newHashSetWithExpectedSize(16);
        Set<Long> jobIds = Sets.newHashSetWithExpectedSize(16);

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

        String selectFieldWithPosition = String.join(",", "id", "boid", "firstbsed", "adminorg.boid", "isstandardpos");
        // Rows are keyed by boid to match the boid read from each bill in the second pass.
        // Collectors.toMap throws if two rows share a boid.
        DynamicObjectCollection positionDys = ORM.create().query("hbpm_positionhrf7", selectFieldWithPosition, new QFilter("id", "in", positionIds).toArray());
        Map<Long, DynamicObject> hisPositionMap = positionDys.stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("boid"), Function.identity()));

        String selectFieldWithJob = String.join(",", "id", "boid", "firstbsed");
        DynamicObjectCollection jobDys = ORM.create().query("hbjm_jobhr", selectFieldWithJob, new QFilter("id", "in", jobIds).toArray());
        Map<Long, DynamicObject> hisJobMap = jobDys.stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("boid"), Function.identity()));

        Arrays.stream(dataEntities).forEach(dataEntity -> {
            DynamicObject partBillDyn = dataEntity.getDataEntity();
            Date bEffectDate = partBillDyn.getDate("b_effectivedate");
            // A bill without a start date has nothing to compare and raises no error here.
            if (bEffectDate == null) {
                return;
            }

            DynamicObject position = partBillDyn.getDynamicObject("ba_po_position");
            if (!HRObjectUtils.isEmpty(position)) {
                DynamicObject boIdDy = hisPositionMap.getOrDefault(position.getLong("boid"), null);
                // If the position is missing from the loaded map or has no first effective date,
                // the bill passes. Because of the return, its job is then not checked either.
                if (HRObjectUtils.isEmpty(boIdDy) || boIdDy.getDate("firstbsed") == null) {
                    return;
                }
                // Date.before is strict, so a start date equal to firstbsed passes and one a day
                // earlier is rejected. The message shows firstbsed formatted as yyyy-MM-dd.
                boolean positionBefore = bEffectDate.before(boIdDy.getDate("firstbsed"));
                if (positionBefore) {
                    String errorMsg = String.format(ResManager.loadKDString("“兼职开始日期”应晚于或等于“兼职岗位”的生效日期%s。",
                            "BEffectiveDatePositionValidator_0", "hr-hdm-opplugin", new Object[0]), HRDateTimeUtils.format(boIdDy.getDate("firstbsed"), "yyyy-MM-dd"));
                    this.addErrorMessage(dataEntity, errorMsg);
                }
            }

            DynamicObject job = partBillDyn.getDynamicObject("ba_po_job");
            // The job rule applies only when no position is chosen, which matches how job ids were
            // collected in the first pass.
            if (HRObjectUtils.isEmpty(position) && !HRObjectUtils.isEmpty(job)) {
                DynamicObject boIdDy = hisJobMap.getOrDefault(job.getLong("boid"), null);
                if (HRObjectUtils.isEmpty(boIdDy) || boIdDy.getDate("firstbsed") == null) {
                    return;
                }
                boolean jobBefore = bEffectDate.before(boIdDy.getDate("firstbsed"));
                if (jobBefore) {
                    String errorMsg = String.format(ResManager.loadKDString("“兼职开始日期”应晚于或等于“兼职职位”的生效日期%s。",
                            "BEffectiveDatePositionValidator_1", "hr-hdm-opplugin", new Object[0]), HRDateTimeUtils.format(boIdDy.getDate("firstbsed"), "yyyy-MM-dd"));
                    this.addErrorMessage(dataEntity, errorMsg);
                }
            }
        });
    }
}
