/*
 * Rejects a transfer bill whose effective date falls before the earliest effective date
 * (firstbsed) of its target company. A first pass gathers the company boid values. One query on
 * haos_adminorghrf7 then loads id, boid and firstbsed for them. A second pass compares each bill
 * against the row found by its company's boid.
 */
package kd.hr.hdm.opplugin.transfer.validate.layering.comman;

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

/**
 * 调入公司最早生效日期校验
 *
 */
public class CompanyEffectDateValidator extends AbstractTransferLayeringBaseValidator {
    @Override
    public Set<String> preparePropertys() {
        Set<String> fields = super.preparePropertys();
        fields.add("arealitycompany");
        fields.add("b_effectivedate");
        return fields;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        String msg = ResManager.loadKDString("%1$s失败：当前所选公司的最早生效日期晚于“%2$s”。", "CompanyEffectDateValidator_0",
                "hr-hdm-opplugin", new Object[0]);
        String operationName = getOperationName();
        // A set, so bills that share a company add one boid and the query filter stays small.
        Set<Long> ids = Sets.newHashSetWithExpectedSize(16);
        Arrays.stream(dataEntities).forEach(dataEntity -> {
            DynamicObject billDy = dataEntity.getDataEntity();
            DynamicObject companyDy = billDy.getDynamicObject("arealitycompany");
            if (HRObjectUtils.isEmpty(companyDy)) {
                return;
            }
            ids.add(companyDy.getLong("boid"));
        });
        String selectField = "id,boid,firstbsed";

        DynamicObjectCollection dys =
                ORM.create().query("haos_adminorghrf7", selectField, new QFilter("id", "in", ids).toArray());
        // Indexed by boid because the second pass looks rows up with the boid of the bill's
        // company.
        Map<Long, DynamicObject> hisMap =
                dys.stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("boid"), Function.identity()));
        Arrays.stream(dataEntities).forEach(dataEntity -> {
            DynamicObject billDy = dataEntity.getDataEntity();
            DynamicObject companyDy = billDy.getDynamicObject("arealitycompany");
            if (companyDy == null) {
                return;
            }
            Date transferEffectDate = billDy.getDate("b_effectivedate");
            long boid = companyDy.getLong("boid");
            DynamicObject hisDy = hisMap.get(boid);
            // A bill passes without an error when its company has no loaded row, or when firstbsed
            // or the bill's effective date is null.
            if (HRObjectUtils.isEmpty(hisDy)) {
                return;
            }
            Date firstbsed = hisDy.getDate("firstbsed");
            if (firstbsed == null || transferEffectDate == null) {
                return;
            }
            String effectDateStr = HRDateTimeUtils.format(transferEffectDate, "yyyy-MM-dd");
            // The test is strictly before: an effective date one day earlier than firstbsed fails,
            // and the same day passes. The message shows the bill's date as yyyy-MM-dd.
            boolean before = transferEffectDate.before(firstbsed);
            if (before) {
                this.addErrorMessage(dataEntity, String.format(msg, operationName, effectDateStr));
            }
        });

    }
}
