/*
 * Rejects each transfer bill whose actual transfer date b_effectivedate is earlier than its entry
 * date bb_e_entrydate, adding one shared localized error to each such bill; preparePropertys adds
 * both date fields to the base set so they are loaded before validate reads them.
 */
package kd.hr.hdm.opplugin.transfer.validate.layering.comman.confirmtoposition;

import java.util.Arrays;
import java.util.Date;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hdm.opplugin.transfer.validate.layering.comman.AbstractTransferLayeringBaseValidator;

/**
 * @desc 实际调动日期>=入职日期
 */
public class EffectDateValidator extends AbstractTransferLayeringBaseValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> fields = super.preparePropertys();
        fields.add("b_effectivedate");
        fields.add("bb_e_entrydate");
        return fields;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // The message is loaded once before the loop and reused for every failing bill.
        String msg = ResManager.loadKDString("实际调动日期需大于等于入职日期。", "EffectDateValidator_0", "hr-hdm-opplugin", new Object[0]);
        Arrays.stream(dataEntities).forEach(dataEntity -> {
            DynamicObject billDy = dataEntity.getDataEntity();
            Date effectiveDate = billDy.getDate("b_effectivedate");
            Date entryDate = billDy.getDate("bb_e_entrydate");
            // A bill with no effective date is skipped; equal dates pass because before is strict,
            // e.g. both dates on the same instant give false and no error.
            if (Objects.nonNull(effectiveDate) && effectiveDate.before(entryDate)) {
                this.addErrorMessage(dataEntity, msg);
            }
        });
    }
}
