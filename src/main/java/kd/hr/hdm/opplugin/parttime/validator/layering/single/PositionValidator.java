/*
 * For each bill whose position is not marked standard, requires the position's admin org to match
 * the selected department. It compares ids read from the bill's own position and department
 * objects, without any query.
 */
package kd.hr.hdm.opplugin.parttime.validator.layering.single;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hdm.common.parttime.entity.DataValidate;

/**
 * @desc : 非标准岗位时，兼职岗位所属行政组织须与兼职部门一致
 */

public class PositionValidator extends AbstractPartTimeValidator {


    @Override
    public void bizValidate(List<DataValidate<DynamicObject>> dataValidates, Map<Integer, ExtendedDataEntity> dataEntityMap) {
        Arrays.stream(dataEntities).forEach(dataEntity -> {
            DynamicObject partBillDyn = dataEntity.getDataEntity();
            DynamicObject position = partBillDyn.getDynamicObject("ba_po_position");
            // A missing position yields an empty string, so it counts as non-standard and falls
            // through. Only the value "1" exempts a bill.
            String isStandardPos = Optional.ofNullable(position).map(dyn -> dyn.getString("isstandardpos")).orElse("");
            if ("1".equals(isStandardPos)){
                return;
            }
            DynamicObject adminOrg = partBillDyn.getDynamicObject("ba_po_adminorg");
            long adminOrgId = Optional.ofNullable(adminOrg).map(adminOrgDyn -> adminOrgDyn.getLong("boid")).orElse(0L);
            long positionAdminOrgId = Optional.ofNullable(position).map(pos -> pos.getLong("adminorg.id")).orElse(0L);

            // Both objects must be present. The 0 defaults only fill the variables, so a bill
            // lacking either object never raises this error.
            if (adminOrg != null && position != null && adminOrgId != positionAdminOrgId) {
                // “兼职岗位”所属行政组织与“兼职部门”不一致。
                String errorMsg = ResManager.loadKDString("“兼职岗位”所属行政组织与“兼职部门”不一致。", "PositionValidator_0", "hr-hdm-opplugin", new Object[0]);
                this.addErrorMessage(dataEntity, errorMsg);
            }
        });
    }
}
