/*
 * Rejects part-time bills whose start date is earlier than the first effective date of the
 * selected department. Department boids from all bills are collected and loaded in a single query
 * into a map keyed by boid. Each bill is then compared with its entry.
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
 * @desc : 兼职单生效日校验
 */

public class BEffectiveDateValidator extends AbstractPartTimeValidator {
    @Override
    public void bizValidate(List<DataValidate<DynamicObject>> dataValidates, Map<Integer, ExtendedDataEntity> dataEntityMap) {

        Set<Long> ids = Sets.newHashSetWithExpectedSize(16);

        Arrays.stream(dataEntities).forEach(dataEntity -> {
            DynamicObject billDy = dataEntity.getDataEntity();
            DynamicObject orgDy = billDy.getDynamicObject("ba_po_adminorg");
            if (!HRObjectUtils.isEmpty(orgDy)) {
                ids.add(orgDy.getLong("boid"));
            }
        });

        String selectField = String.join(",", "id", "boid", "firstbsed");
        // Rows are indexed by boid to match the boid read from each bill below. A repeated boid in
        // the result makes toMap throw.
        DynamicObjectCollection dys = ORM.create().query("haos_adminorghrf7", selectField, new QFilter("id", "in", ids).toArray());
        Map<Long, DynamicObject> hisMap = dys.stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("boid"), Function.identity()));

        Arrays.stream(dataEntities).forEach(dataEntity -> {

            DynamicObject billDy = dataEntity.getDataEntity();
            Date bEffectDate = billDy.getDate("b_effectivedate");
            DynamicObject orgDy = billDy.getDynamicObject("ba_po_adminorg");
            // With no start date or no department there is nothing to compare, so the bill passes.
            if (bEffectDate == null || orgDy == null) {
                return;
            }
            long boid = orgDy.getLong("boid");
            DynamicObject hisDy = hisMap.get(boid);
            // A department missing from the loaded map, or one without a first effective date,
            // also passes.
            if (HRObjectUtils.isEmpty(hisDy) || hisDy.getDate("firstbsed") == null) {
                return;
            }
            Date firstbsed = hisDy.getDate("firstbsed");

            // The comparison is strict: equal dates pass. A start one day before firstbsed adds an
            // error that fills the {0} placeholder with that date as yyyy-MM-dd.
            boolean before = bEffectDate.before(firstbsed);
            if (before) {
                String firstBSedStr = HRDateTimeUtils.format(firstbsed, "yyyy-MM-dd");
                String errorMsg = ResManager.loadKDString("“兼职开始日期”应晚于或等于“兼职部门”的最早生效日期{0}。", "ParttimeValidateHelper_20", "hr-hdm-business", new Object[]{firstBSedStr});
                this.addErrorMessage(dataEntity, errorMsg);
            }
        });
    }
}
