// Stand-in for the form (view and data model) that the HR platform's multi-entry import runs in: the open
// bill, its entry rows, and the refresh calls a plug-in makes after changing them.
package kd.hrmp.hies.multientry.core;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class EntryImportForm {

    private final DynamicObject bill;
    private final String entryKey;

    public EntryImportForm(DynamicObject bill, String entryKey) {
        this.bill = bill;
        this.entryKey = entryKey;
    }

    /** The form's data model: this form. */
    public EntryImportForm getModel() {
        return this;
    }

    public DynamicObject getDataEntity() {
        return bill;
    }

    public DynamicObject getDataEntity(boolean includeEntries) {
        return bill;
    }

    /** The live rows of the entry. */
    public DynamicObjectCollection getEntryEntity(String key) {
        return bill.getDynamicObjectCollection(key);
    }

    /** Makes rows the rows of the imported entry. */
    public void updateEntryCache(DynamicObjectCollection rows) {
        if (bill.getDynamicObjectCollection(entryKey) != rows) {
            bill.set(entryKey, rows);
        }
    }

    public void updateView(String key) {
        // Nothing is displayed: the bill itself is the form's state.
    }
}
