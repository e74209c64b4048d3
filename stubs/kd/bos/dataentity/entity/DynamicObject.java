// Stand-in for the host platform's DynamicObject: a map-backed data entity that knows its entity number.
// get(path) reads a held key first, else follows a dotted path through references; "x_id" is the id of
// reference "x". References are stored inline as DynamicObjects holding at least "id".
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class DynamicObject extends DataEntityBase {

    private final String entityNumber;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Map<String, Object> loaded;

    public DynamicObject(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public DynamicObjectType getDataEntityType() {
        return new DynamicObjectType(entityNumber, values.keySet());
    }

    /** The keys and values this object holds, live (used by the store and the runner). */
    public Map<String, Object> getValues() {
        return values;
    }

    /**
     * A name that is neither held, nor a dotted path, nor an "_id" suffix gives null here, while
     * the platform's DynamicObject throws for a property missing from its type.
     */
    public Object get(String path) {
        if (values.containsKey(path)) {
            return values.get(path);
        }
        int dot = path.indexOf('.');
        if (dot > 0) {
            Object head = get(path.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(path.substring(dot + 1)) : null;
        }
        if (path.endsWith("_id")) {
            Object ref = values.get(path.substring(0, path.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).get("id") : null;
        }
        return null;
    }

    public void set(String name, Object value) {
        if (name.endsWith("_id") && !values.containsKey(name)) {
            String ref = name.substring(0, name.length() - 3);
            long id = value == null ? 0L : toLong(value);
            if (id == 0L) {
                values.put(ref, null);
            } else {
                DynamicObject reference = new DynamicObject(ref);
                reference.set("id", id);
                values.put(ref, reference);
            }
            return;
        }
        values.put(name, value);
    }

    public long getLong(String path) {
        return toLong(get(path));
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(String path) {
        Object value = get(path);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String path) {
        Object value = get(path);
        return value instanceof Date ? (Date) value : null;
    }

    public DynamicObject getDynamicObject(String path) {
        Object value = get(path);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name);
        if (!(value instanceof DynamicObjectCollection)) {
            value = new DynamicObjectCollection(EntityMetadataCache.getEntryEntity(entityNumber, name));
            values.put(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    @Override
    public Object getPkValue() {
        return getLong("id");
    }

    /** Remembers the values as loaded, so that the store can tell which of them were changed since. */
    public void markLoaded() {
        loaded = new LinkedHashMap<>();
        values.forEach((k, v) -> loaded.put(k, comparable(v)));
    }

    /** True when the value was changed since markLoaded, or when nothing was marked. */
    public boolean isChanged(String name) {
        return loaded == null || !java.util.Objects.equals(loaded.get(name), comparable(values.get(name)));
    }

    private static Object comparable(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return v instanceof Date ? ((Date) v).getTime() : v;
    }

    /** A deep copy: references, entry rows and dates are copied too. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(entityNumber);
        values.forEach((k, v) -> copy.values.put(k, copyValue(v)));
        return copy;
    }

    private static Object copyValue(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).copy();
        }
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) v;
            DynamicObjectCollection copy = new DynamicObjectCollection(rows.getRowEntity());
            rows.forEach(row -> copy.add(row.copy()));
            return copy;
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        return v;
    }

    static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : Long.parseLong(text);
    }

    @Override
    public String toString() {
        return entityNumber + values;
    }
}
