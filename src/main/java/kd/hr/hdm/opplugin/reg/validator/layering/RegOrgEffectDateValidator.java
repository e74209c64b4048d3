/*
 * Rejects bills whose actual effective date falls before the earliest effective date (firstbsed)
 * of the bill's department in ba_po_adminorg. A first pass collects the department boid values,
 * then one query loads the matching haos_adminorghrf7 rows keyed by boid. A second pass compares
 * each bill's b_effectivedate with its row, following the same shape as the company check in
 * RegCompanyEffectDateValidator.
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

/**
 * hdm 转正业务单据审批通过，校验实际转正日期是否大于部门hrf7的firstbsed
 * hisDy firstbsed  为空的 ，不校验，不报错
 */
public class RegOrgEffectDateValidator extends AbstractLayeringBaseValidator {


    @Override
    public void validate() {
        // Duplicates collapse in the set, so one query serves the batch however many bills share a
        // department.
        Set<Long> ids = Sets.newHashSetWithExpectedSize(16);
        Arrays.stream(dataEntities).forEach(dataEntity -> {
            DynamicObject billDy = dataEntity.getDataEntity();

            DynamicObject orgDy = billDy.getDynamicObject("ba_po_adminorg");
            if (HRObjectUtils.isEmpty(orgDy)) {
                return;
            }

            ids.add(orgDy.getLong("boid"));
        });

        // 历史对象过滤出需要的字段
        String selectField = "id,boid,firstbsed";
        DynamicObjectCollection dys = ORM.create().query("haos_adminorghrf7", selectField,
                new QFilter("id", "in", ids).toArray());

        Map<Long, DynamicObject> hisMap = dys.stream().collect(Collectors.toMap(dynamicObject -> {
            return dynamicObject.getLong("boid");
        }, Function.identity()));

        Arrays.stream(dataEntities).forEach(dataEntity -> {
            DynamicObject billDy = dataEntity.getDataEntity();

            Date bEffectDate = billDy.getDate("b_effectivedate");

            DynamicObject orgDy = billDy.getDynamicObject("ba_po_adminorg");
            // Bills without a date or department are skipped, as are those whose row is missing or
            // has no firstbsed, so incomplete data raises no message.
            if (bEffectDate == null || orgDy == null) {
                return;
            }

            long boId = orgDy.getLong("boid");
            DynamicObject hisDy = hisMap.get(boId);
            if (HRObjectUtils.isEmpty(hisDy) || hisDy.getDate("firstbsed") == null) {
                return;
            }

            Date firstBsed = hisDy.getDate("firstbsed");
            // Strict comparison: an equal date passes, and an earlier one adds the error with
            // firstbsed as yyyy-MM-dd in the {0} slot.
            boolean before = bEffectDate.before(firstBsed);
            if (before) {
                String firstBSedStr = HRDateTimeUtils.format(firstBsed, "yyyy-MM-dd");
                String errorMsg = ResManager.loadKDString("“实际转正日期”应晚于或等于“部门”的最早生效日期{0}。", "RegOrgEffectDateValidator_0",
                        "hr-hdm-business", firstBSedStr);
                this.addErrorMessage(dataEntity, errorMsg);
            }
        });
    }
}
