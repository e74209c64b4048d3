// Stand-in for the host platform's DynamicObjectCollection: the live list of an entry's rows.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final String rowEntity;

    public DynamicObjectCollection() {
        this("entryentity");
    }

    public DynamicObjectCollection(String rowEntity) {
        this.rowEntity = rowEntity;
    }

    public String getRowEntity() {
        return rowEntity;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowEntity);
        add(row);
        return row;
    }

    public int getRowCount() {
        return size();
    }
}
