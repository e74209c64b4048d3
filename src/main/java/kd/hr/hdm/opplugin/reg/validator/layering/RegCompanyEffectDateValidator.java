/*
 * Rejects bills whose actual effective date falls before the earliest effective date (firstbsed)
 * of the bill's company. validate makes two passes: the first gathers the company boid values,
 * then one query loads the matching haos_adminorghrf7 rows keyed by boid. The second pass compares
 * each bill's b_effectivedate against its row. Bills missing a date, a company, a matching row or
 * a firstbsed are skipped without a message.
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
 * hdm 转正业务单据审批通过，校验实际转正日期是否大于公司hrf7的firstbsed
 * hisDy firstbsed  为空的 ，不校验，不报错
 */
public class RegCompanyEffectDateValidator extends AbstractLayeringBaseValidator {
    @Override
    public void validate() {
        // A set, so bills sharing a company add one id, and the query runs once for the whole
        // batch instead of once per bill.
        Set<Long> ids = Sets.newHashSetWithExpectedSize(16);
        Arrays.stream(dataEntities).forEach(dataEntity -> {
            DynamicObject billDy = dataEntity.getDataEntity();

            DynamicObject orgDy = billDy.getDynamicObject("acompany");
            if (HRObjectUtils.isEmpty(orgDy)) {
                return;
            }

            ids.add(orgDy.getLong("boid"));
        });

        // 历史对象过滤出需要的字段
        String selectField = "id,boid,firstbsed";
        DynamicObjectCollection dys = ORM.create().query("haos_adminorghrf7", selectField, new QFilter("id", "in", ids).toArray());

        Map<Long, DynamicObject> hisMap = dys.stream().collect(Collectors.toMap(dynamicObject -> {
            return dynamicObject.getLong("boid");
        }, Function.identity()));

        Arrays.stream(dataEntities).forEach(dataEntity -> {
            DynamicObject billDy = dataEntity.getDataEntity();

            Date bEffectDate = billDy.getDate("b_effectivedate");

            DynamicObject orgDy = billDy.getDynamicObject("acompany");
            if (bEffectDate == null || orgDy == null) {
                return;
            }

            long boId = orgDy.getLong("boid");
            DynamicObject hisDy = hisMap.get(boId);
            if (HRObjectUtils.isEmpty(hisDy) || hisDy.getDate("firstbsed") == null) {
                return;
            }
            Date firstbsed = hisDy.getDate("firstbsed");
            // Date.before is strict: a date equal to firstbsed passes, while one a day earlier is
            // reported.
            boolean before = bEffectDate.before(firstbsed);
            if (before) {
                String firstBSedStr = HRDateTimeUtils.format(firstbsed, "yyyy-MM-dd");
                // The date, formatted as yyyy-MM-dd, is passed to fill the {0} placeholder.
                String errorMsg = ResManager.loadKDString("“实际转正日期”应晚于或等于“公司”的最早生效日期{0}。", "RegOrgEffectDateValidator_0", "hr-hdm-business", firstBSedStr);
                this.addErrorMessage(dataEntity, errorMsg);
            }
        });
    }
}
