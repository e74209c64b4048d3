// Stand-in for the host platform's ImportContext: the entity being imported into, the import form's
// view (a declared field "view") and the option the save runs with.
package kd.bos.form.plugin.impt;

import kd.bos.dataentity.OperateOption;
import kd.bos.mvc.form.FormView;

public class ImportContext {

    private final String entityNumber;
    private final OperateOption option;
    private final FormView view = new FormView();

    public ImportContext(String entityNumber, OperateOption option) {
        this.entityNumber = entityNumber;
        this.option = option;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public OperateOption getOption() {
        return option;
    }
}
