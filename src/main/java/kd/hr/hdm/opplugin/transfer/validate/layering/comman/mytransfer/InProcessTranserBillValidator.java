/*
 * Adds bb_em_tid and b_effectivedate to the loaded fields, but its validate body is empty, so it
 * never reports an error for any bill.
 */
package kd.hr.hdm.opplugin.transfer.validate.layering.comman.mytransfer;

import java.util.Set;

import kd.hr.hdm.opplugin.transfer.validate.layering.comman.AbstractTransferLayeringBaseValidator;

@Deprecated
public class InProcessTranserBillValidator extends AbstractTransferLayeringBaseValidator {
    private static final String OPERATEKEY_MYSAVE = "mysave";

    public Set<String> preparePropertys() {
        Set<String> fields = super.preparePropertys();
        fields.add("bb_em_tid");
        fields.add("b_effectivedate");
        return fields;
    }

    @Override
    public void validate() {
    }
}
