// Stand-in for the HR platform's multi-entry import: imports rows into an entry of an open bill through
// an HREntryImportPlugin. Order: afterInitContext; the import's own field check (a reference cell, a
// JSON object, that carries no "id" did not resolve; fields the plug-in excluded are skipped);
// beforeInitValidator, which registers the validators; the validators, by role then registration,
// on one shared list of rows; back-fill of the rows left in the list without a row message as new
// entry rows (id 0); afterBackFillData. The bill is changed in memory only, as an open form is.
package kd.hrmp.hies.multientry.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.hr.impt.common.dto.ImportLog;
import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;
import kd.hrmp.hies.multientry.common.plugin.impt.AfterBackFillDataEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.AfterInitContextArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.BeforeInitValidatorEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.HREntryImportPlugin;
import kd.hrmp.hies.multientry.core.validate.AbstractEntryValidateHandler;

public class EntryImportHost {

    /**
     * Imports rows (one JSON object of field values per row, sheet row i + 1) into the entry
     * entryKey of bill; returns the import log with the message of each refused row.
     */
    public static ImportLog importEntry(HREntryImportPlugin plugin, DynamicObject bill, String entryKey, List<JSONObject> rows) {
        ImportLog importLog = new ImportLog();
        EntryImportForm view = new EntryImportForm(bill, entryKey);

        AfterInitContextArgs contextArgs = new AfterInitContextArgs();
        plugin.afterInitContext(contextArgs);
        Map<String, List<String>> ignored = contextArgs.getIgnoreValidateField();
        List<String> ignoredFields = ignored == null || ignored.get(entryKey) == null
            ? Collections.emptyList() : ignored.get(entryKey);

        List<EntryImptBillData> billDatas = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            JSONObject data = new JSONObject();
            data.put(entryKey, rows.get(i));
            EntryImptBillData billData = new EntryImptBillData(entryKey, i + 1, i + 1, data);
            rows.get(i).forEach((field, value) -> {
                if (value instanceof JSONObject && !((JSONObject) value).containsKey("id") && !ignoredFields.contains(field)) {
                    importLog.writeRowLog(entryKey, billData.getStartIndex(), billData.getEndIndex(),
                        "Field " + field + ": no data matches " + value + ".");
                }
            });
            billDatas.add(billData);
        }

        BeforeInitValidatorEventArgs validatorArgs = new BeforeInitValidatorEventArgs(view);
        plugin.beforeInitValidator(validatorArgs);
        List<AbstractEntryValidateHandler> validators = new ArrayList<>(validatorArgs.getValidators());
        validators.sort(Comparator.comparing(AbstractEntryValidateHandler::setValidatorRole));
        for (AbstractEntryValidateHandler validator : validators) {
            validator.validate(billDatas, importLog);
        }

        DynamicObjectCollection entry = bill.getDynamicObjectCollection(entryKey);
        for (EntryImptBillData billData : billDatas) {
            if (importLog.hasRowLog(billData.getSheetName(), billData.getStartIndex())) {
                continue;
            }
            DynamicObject row = entry.addNew();
            SerializationUtils.fromJson(entry.getRowEntity(), billData.getData().getJSONObject(entryKey)).getValues()
                .forEach(row::set);
        }
        plugin.afterBackFillData(new AfterBackFillDataEventArgs(view));
        return importLog;
    }
}
