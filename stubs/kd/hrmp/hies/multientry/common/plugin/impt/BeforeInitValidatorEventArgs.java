// Stand-in for the HR platform's BeforeInitValidatorEventArgs: the form the import runs in, and where the
// plug-in registers the import's validators (kept in registration order).
package kd.hrmp.hies.multientry.common.plugin.impt;

import java.util.ArrayList;
import java.util.List;

import kd.hrmp.hies.multientry.common.enu.EntryValidatorEnum;
import kd.hrmp.hies.multientry.core.EntryImportForm;
import kd.hrmp.hies.multientry.core.validate.AbstractEntryValidateHandler;

public class BeforeInitValidatorEventArgs {

    private final EntryImportForm formView;
    private final List<AbstractEntryValidateHandler> validators = new ArrayList<>();

    public BeforeInitValidatorEventArgs(EntryImportForm formView) {
        this.formView = formView;
    }

    public EntryImportForm getDataModel() {
        return formView.getModel();
    }

    public EntryImportForm getFormView() {
        return formView;
    }

    public void setValidator(EntryValidatorEnum type, AbstractEntryValidateHandler validator) {
        validators.add(validator);
    }

    public List<AbstractEntryValidateHandler> getValidators() {
        return validators;
    }
}
