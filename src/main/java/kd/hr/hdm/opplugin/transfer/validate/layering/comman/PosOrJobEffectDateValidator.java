/*
 * Checks that a transfer bill's effective date is not earlier than the earliest effective date
 * (firstbsed) of the chosen target position, or of the chosen job when no position is chosen.
 * validate makes two passes over the same entities. The first gathers position and job boids into
 * two sets, which feed one batch query per entity type, each result keyed by boid. The second pass
 * looks each bill up in those maps and compares the dates. preparePropertys adds the three bill
 * fields read here so that they are loaded before validate runs.
 */
package kd.hr.hdm.opplugin.transfer.validate.layering.comman;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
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

/**
 * @description 调动目标的岗位/职位 的最早生效日期，不能晚于， 调动信息-本次调动信息- 生效日期
 */
public class PosOrJobEffectDateValidator extends AbstractTransferLayeringBaseValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> fields = super.preparePropertys();
        fields.add("aposition");
        fields.add("ajob");
        fields.add("b_effectivedate");

        return fields;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // Both messages take the operation name as %1$s and the bill's effective date, formatted
        // yyyy-MM-dd, as %2$s.
        String positionMsg = ResManager.loadKDString("%1$s失败：当前所选的“岗位”的最早生效日期晚于“%2$s”。", "PosOrJobEffectDateValidator_0", "hr-hdm-opplugin", new Object[0]);
        String jobMsg = ResManager.loadKDString("%1$s失败：当前所选的“职位”的最早生效日期晚于“%2$s”。", "PosOrJobEffectDateValidator_1", "hr-hdm-opplugin", new Object[0]);

        String operationName = getOperationName();

        Set<Long> positionIds = Sets.newHashSetWithExpectedSize(16);
        Set<Long> jobIds = Sets.newHashSetWithExpectedSize(16);

        Arrays.stream(dataEntities).forEach(dataEntity -> {
            DynamicObject billDy = dataEntity.getDataEntity();
            DynamicObject positionDy = billDy.getDynamicObject("aposition");
            DynamicObject jobDy = billDy.getDynamicObject("ajob");
            // Position takes priority over job: a bill with both filled adds only its position
            // boid, so its job is never queried or checked.
            if (!HRObjectUtils.isEmpty(positionDy)) {
                positionIds.add(positionDy.getLong("boid"));
            } else if (!HRObjectUtils.isEmpty(jobDy)) {
                jobIds.add(jobDy.getLong("boid"));
            }
        });

        String selectFieldWithPosition = "id,boid,firstbsed,adminorg.boid,isstandardpos";

        DynamicObjectCollection positionDys = ORM.create().query("hbpm_positionhrf7", selectFieldWithPosition, new QFilter("id", "in", positionIds).toArray());

        // Rows are keyed by boid so that the second pass can find each bill by the boid of its
        // selected position.
        Map<Long, DynamicObject> hisPositionMap = positionDys.stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("boid"), Function.identity()));

        String selectFieldWithJob = "id,boid,firstbsed";

        DynamicObjectCollection jobDys = ORM.create().query("hbjm_jobhr", selectFieldWithJob,
                new QFilter("id", "in", jobIds).toArray());

        Map<Long, DynamicObject> hisJobMap = jobDys.stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("boid"), Function.identity()));

        Arrays.stream(dataEntities).forEach(dataEntity -> {
            DynamicObject billDy = dataEntity.getDataEntity();
            Date transferEffectDate = billDy.getDate("b_effectivedate");
            // A bill without an effective date is skipped and gets no error.
            if (Objects.isNull(transferEffectDate)) {
                return;
            }
            String effectDateStr = HRDateTimeUtils.format(transferEffectDate, "yyyy-MM-dd");

            DynamicObject positionDy = billDy.getDynamicObject("aposition");
            DynamicObject jobDy = billDy.getDynamicObject("ajob");
            if (Objects.nonNull(positionDy)) {
                long boid = positionDy.getLong("boid");
                DynamicObject hisPositionDy = hisPositionMap.get(boid);
                // A position that is absent from the query result ends the check for this bill
                // without an error.
                if (HRObjectUtils.isEmpty(hisPositionDy)) {
                    return;
                }
                Date firstbsed = hisPositionDy.getDate("firstbsed");
                if (Objects.nonNull(firstbsed)) {
                    // Date.before compares full instants and is strict, so an effective date equal
                    // to firstbsed passes and anything earlier fails. A null firstbsed skips the
                    // comparison entirely.
                    boolean before = transferEffectDate.before(firstbsed);
                    if (before) {
                        addErrorMessage(dataEntity, String.format(positionMsg, operationName, effectDateStr));
                    }
                }
            } else if (Objects.nonNull(jobDy)) {
                // The job branch mirrors the position branch and runs only when no position is
                // selected.
                long boid = jobDy.getLong("boid");
                DynamicObject hisJobDy = hisJobMap.get(boid);
                if (HRObjectUtils.isEmpty(hisJobDy)) {
                    return;
                }
                Date firstbsed = hisJobDy.getDate("firstbsed");
                if (Objects.nonNull(firstbsed)) {
                    boolean before = transferEffectDate.before(firstbsed);
                    if (before) {
                        addErrorMessage(dataEntity, String.format(jobMsg, operationName, effectDateStr));
                    }
                }
            }


        });
    }
}
