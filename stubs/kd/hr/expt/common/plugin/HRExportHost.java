// Stand-in for the HR platform's list export: reads an entity's rows from the store, lets the export
// plug-in change them (beforeWriteData) and gives back the rows it would write.
package kd.hr.expt.common.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class HRExportHost {

    /**
     * Exports the columns fieldKeys (select paths, captioned by their key) of the entity's rows that
     * match filters (null: all), in store order, through the plug-in; returns the written rows.
     */
    public static List<List<Object>> export(HRExportPlugin plugin, String entity, List<String> fieldKeys, QFilter[] filters) {
        List<KeyValue> captions = fieldKeys.stream().map(key -> new KeyValue(key, key)).collect(Collectors.toList());
        List<List<Object>> rows = new ArrayList<>();
        Map<Integer, Map<String, Object>> rowPks = new HashMap<>();
        List<String> select = new ArrayList<>(fieldKeys);
        select.add("id");
        for (DynamicObject stored : ORM.create().query(entity, String.join(",", select), filters)) {
            List<Object> row = new ArrayList<>();
            fieldKeys.forEach(key -> row.add(stored.get(key)));
            rows.add(row);
            rowPks.put(rows.size(), new HashMap<>(Collections.singletonMap("default", stored.getLong("id"))));
        }
        plugin.beforeWriteData(new BeforeWriteDataEventArgs(captions, rows, rowPks));
        return rows;
    }
}
