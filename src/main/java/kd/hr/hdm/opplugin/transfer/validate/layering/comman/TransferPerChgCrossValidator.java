/*
 * Extends the base transfer validator and adds the employee id and the effective date to the set
 * of properties loaded for the bills it receives.
 */
package kd.hr.hdm.opplugin.transfer.validate.layering.comman;

import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

@Deprecated
public class TransferPerChgCrossValidator extends AbstractTransferLayeringBaseValidator {

    private static final Log LOG = LogFactory.getLog(TransferPerChgCrossValidator.class);

    @Override
    public Set<String> preparePropertys() {
        Set<String> fields = super.preparePropertys();
        fields.add("bb_em_tid.id");
        fields.add("b_effectivedate");
        return fields;
    }

    @Override
    public void validate() {
    }
}
