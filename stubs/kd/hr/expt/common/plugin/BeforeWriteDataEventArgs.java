// Stand-in for the HR platform's BeforeWriteDataEventArgs: the rows an export is about to write, their
// column captions, and each row's pk (keyed by 1-based row number, pk under "default").
package kd.hr.expt.common.plugin;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.KeyValue;

public class BeforeWriteDataEventArgs {

    private final List<KeyValue> fieldCaptions;
    private final List<List<Object>> listDataRows;
    private final Map<Integer, Map<String, Object>> rowDataPkIds;

    public BeforeWriteDataEventArgs(List<KeyValue> fieldCaptions, List<List<Object>> listDataRows,
        Map<Integer, Map<String, Object>> rowDataPkIds) {
        this.fieldCaptions = fieldCaptions;
        this.listDataRows = listDataRows;
        this.rowDataPkIds = rowDataPkIds;
    }

    public List<KeyValue> getFieldCaptions() {
        return fieldCaptions;
    }

    public List<List<Object>> getListDataRows() {
        return listDataRows;
    }

    public Map<Integer, Map<String, Object>> getRowDataPkIds() {
        return rowDataPkIds;
    }
}
