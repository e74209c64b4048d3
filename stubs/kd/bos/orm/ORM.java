// Stand-in for the host platform's ORM: an in-memory store, one table per entity number, rows by id (an entity
// that entities.properties gives the table of another, "<entity>.table = <other>", reads and writes that table).
// Saving stores deep copies and loading returns deep copies. Entry rows that entities.properties maps to
// another entity are stored as bills of that entity too (same id): refreshed from it on load, and on
// save the row fields changed since the load are written to it (all fields of a row not yet stored).
package kd.bos.orm;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class ORM {

    private static final long FIRST_ID = 1_000_000L;
    private static Map<String, Map<Long, DynamicObject>> tables = new HashMap<>();
    private static final AtomicLong SEQUENCE = new AtomicLong(FIRST_ID);

    public static ORM create() {
        return new ORM();
    }

    /** Empties the store (the runner and tests fill it anew). */
    public static synchronized void clear() {
        tables = new HashMap<>();
        SEQUENCE.set(FIRST_ID);
    }

    public static synchronized Object snapshot() {
        Map<String, Map<Long, DynamicObject>> copy = new HashMap<>();
        tables.forEach((entity, rows) -> copy.put(entity, copyRows(rows)));
        return copy;
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        tables = (Map<String, Map<Long, DynamicObject>>) snapshot;
    }

    /** Entity numbers and their rows, as stored (for the runner's print-out). */
    public static synchronized Map<String, Map<Long, DynamicObject>> tables() {
        return tables;
    }

    public long[] genLongIds(String entity, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = SEQUENCE.incrementAndGet();
        }
        return ids;
    }

    public synchronized DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        List<String> fields = EntityMetadataCache.split(selectFields);
        DynamicObjectCollection rows = new DynamicObjectCollection(entity);
        for (DynamicObject obj : load(entity, filters)) {
            DynamicObject row = new DynamicObject(entity);
            for (String field : fields) {
                Object value = obj.get(field);
                row.getValues().put(field, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            rows.add(row);
        }
        return rows;
    }

    public synchronized DynamicObject[] load(String entity, QFilter[] filters) {
        return table(entity).values().stream().map(obj -> refreshEntries(obj.copy()))
                .filter(obj -> QFilter.matchesAll(filters, obj)).toArray(DynamicObject[]::new);
    }

    public synchronized DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject obj = table(entity).get(toId(pk));
        return obj == null ? null : refreshEntries(obj.copy());
    }

    public synchronized void save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            assignIds(obj);
            String entity = obj.getDataEntityType().getName();
            table(entity).put(obj.getLong("id"), obj.copy());
            for (Map.Entry<String, Object> value : obj.getValues().entrySet()) {
                Map<String, String> renames = EntityMetadataCache.getStoredEntryFields(entity, value.getKey());
                if (renames != null && value.getValue() instanceof DynamicObjectCollection) {
                    String child = EntityMetadataCache.getEntryEntity(entity, value.getKey());
                    ((DynamicObjectCollection) value.getValue()).forEach(row -> upsertChild(child, row, renames));
                }
            }
        }
    }

    public synchronized int delete(String entity, QFilter[] filters) {
        List<Long> ids = Arrays.stream(load(entity, filters)).map(o -> o.getLong("id")).collect(Collectors.toList());
        ids.forEach(table(entity)::remove);
        return ids.size();
    }

    private void upsertChild(String child, DynamicObject row, Map<String, String> renames) {
        DynamicObject stored = table(child).get(row.getLong("id"));
        DynamicObject bill = stored == null ? new DynamicObject(child) : stored;
        row.getValues().forEach((k, v) -> {
            if (stored == null || row.isChanged(k)) {
                bill.getValues().put(renames.getOrDefault(k, k), v);
            }
        });
        table(child).put(row.getLong("id"), bill.copy());
    }

    private DynamicObject refreshEntries(DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        for (Map.Entry<String, Object> value : obj.getValues().entrySet()) {
            Map<String, String> renames = EntityMetadataCache.getStoredEntryFields(entity, value.getKey());
            if (renames == null || !(value.getValue() instanceof DynamicObjectCollection)) {
                continue;
            }
            Map<String, String> back = new HashMap<>();
            renames.forEach((rowField, childField) -> back.put(childField, rowField));
            Map<Long, DynamicObject> children = table(EntityMetadataCache.getEntryEntity(entity, value.getKey()));
            for (DynamicObject row : (DynamicObjectCollection) value.getValue()) {
                DynamicObject bill = children.get(row.getLong("id"));
                if (bill != null) {
                    bill.copy().getValues().forEach((k, v) -> row.getValues().put(back.getOrDefault(k, k), v));
                }
                row.markLoaded();
            }
        }
        return obj;
    }

    private void assignIds(DynamicObject obj) {
        if (obj.getLong("id") == 0L) {
            obj.set("id", genLongIds(null, 1)[0]);
        }
        for (Object value : obj.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(this::assignIds);
            }
        }
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(EntityMetadataCache.getTableEntity(entity), e -> new LinkedHashMap<>());
    }

    private static Map<Long, DynamicObject> copyRows(Map<Long, DynamicObject> rows) {
        Map<Long, DynamicObject> copy = new LinkedHashMap<>();
        rows.forEach((id, obj) -> copy.put(id, obj.copy()));
        return copy;
    }

    private static long toId(Object pk) {
        return pk instanceof Number ? ((Number) pk).longValue() : Long.parseLong(String.valueOf(pk).trim());
    }
}
