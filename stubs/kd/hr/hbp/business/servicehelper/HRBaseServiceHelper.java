// Stand-in for the HR platform's HRBaseServiceHelper: query, load, save and delete one entity's rows
// in the host stand-in's in-memory store (kd.bos.orm.ORM).
package kd.hr.hbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    /** A new, unsaved object of the entity (id 0). */
    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(entityName);
    }

    /** Whole objects matching the filters; the select list only names what the caller reads. */
    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return loadDynamicObjectArray(filters);
    }

    /** The whole object with this pk, or null. */
    public DynamicObject queryOne(String selectFields, Object pk) {
        return loadSingle(pk);
    }

    /**
     * Flat rows keyed by the select paths, as the database gives them: a reference column holds the
     * referenced id.
     */
    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return ORM.create().query(entityName, selectFields, filters).toArray(new DynamicObject[0]);
    }

    /** The flat row of the object with this pk, or null. */
    public DynamicObject queryOriginalOne(String selectFields, Object pk) {
        DynamicObject[] rows = queryOriginalArray(selectFields, new QFilter("id", "=", pk).toArray());
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return ORM.create().load(entityName, filters);
    }

    /** The first object matching the filters, or null. */
    public DynamicObject loadDynamicObject(QFilter[] filters) {
        DynamicObject[] objs = loadDynamicObjectArray(filters);
        return objs.length == 0 ? null : objs[0];
    }

    /** The object with this pk, or null. */
    public DynamicObject loadSingle(Object pk) {
        return ORM.create().loadSingle(pk, entityName);
    }

    /** The object with this pk, or null; the field list only names what the caller reads. */
    public DynamicObject loadOne(String selectFields, Object pk) {
        return loadSingle(pk);
    }

    public boolean isExists(QFilter filter) {
        return isExists(new QFilter[] {filter});
    }

    public boolean isExists(QFilter[] filters) {
        return !ORM.create().query(entityName, "id", filters).isEmpty();
    }

    /** Inserts new objects (they get ids) and replaces stored ones. */
    public DynamicObject[] save(DynamicObject[] objs) {
        ORM.create().save(objs);
        return objs;
    }

    public DynamicObject saveOne(DynamicObject obj) {
        save(new DynamicObject[] {obj});
        return obj;
    }

    public void update(DynamicObject[] objs) {
        save(objs);
    }

    public void updateOne(DynamicObject obj) {
        saveOne(obj);
    }
}
