// Stand-in for the HR platform's AfterBackFillDataEventArgs: the form whose entry the import has just filled.
package kd.hrmp.hies.multientry.common.plugin.impt;

import kd.hrmp.hies.multientry.core.EntryImportForm;

public class AfterBackFillDataEventArgs {

    private final EntryImportForm formView;

    public AfterBackFillDataEventArgs(EntryImportForm formView) {
        this.formView = formView;
    }

    public EntryImportForm getDataModel() {
        return formView.getModel();
    }

    public EntryImportForm getFormView() {
        return formView;
    }
}
