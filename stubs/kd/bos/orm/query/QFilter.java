// Stand-in for the host platform's QFilter: a condition on a property path, ANDed with others.
// Operators =, !=, in, not in, <=, >=. A reference compares by its id, "1"/"0" match
// Boolean true/false, numbers compare by value, an empty "in" matches nothing.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Operators outside the six handled in test, such as > or like, throw IllegalArgumentException in
 * this stub, and only once a row is tested; the platform's QFilter accepts them.
 */
public class QFilter {

    private final String property;
    private final String op;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String op, Object value) {
        this.property = property;
        this.op = op.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(String property, String op, Object value) {
        ands.add(new QFilter(property, op, value));
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public boolean matches(DynamicObject obj) {
        boolean own = values(obj, property).stream().anyMatch(this::test);
        return own && ands.stream().allMatch(f -> f.matches(obj));
    }

    public static boolean matchesAll(QFilter[] filters, DynamicObject obj) {
        return filters == null || Arrays.stream(filters).filter(Objects::nonNull).allMatch(f -> f.matches(obj));
    }

    /** The values a path reaches: one, or one per entry row when the path goes through an entry. */
    private static List<Object> values(DynamicObject obj, String path) {
        if (obj.getValues().containsKey(path)) {
            return Collections.singletonList(obj.getValues().get(path));
        }
        int dot = path.indexOf('.');
        if (dot > 0 && obj.getValues().get(path.substring(0, dot)) instanceof DynamicObjectCollection) {
            List<Object> all = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) obj.getValues().get(path.substring(0, dot))) {
                all.addAll(values(row, path.substring(dot + 1)));
            }
            return all;
        }
        return Collections.singletonList(obj.get(path));
    }

    private boolean test(Object actual) {
        switch (op) {
            case "=":
                return same(actual, value);
            case "!=":
                return !same(actual, value);
            case "in":
                return items(value).stream().anyMatch(v -> same(actual, v));
            case "not in":
                return items(value).stream().noneMatch(v -> same(actual, v));
            case "<=":
                return compare(actual, value) <= 0;
            case ">=":
                return compare(actual, value) >= 0;
            default:
                throw new IllegalArgumentException("unknown operator " + op);
        }
    }

    private static Collection<?> items(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.asList(Arrays.stream((long[]) value).boxed().toArray());
        }
        return Collections.singletonList(value);
    }

    private static Object normalize(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getLong("id");
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if ("true".equals(v) || "false".equals(v)) {
            return "true".equals(v) ? "1" : "0";
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        return v;
    }

    private static boolean same(Object a, Object b) {
        Object x = normalize(a);
        Object y = normalize(b);
        if (x == null || y == null) {
            return x == y;
        }
        if (x instanceof Number && y instanceof Number) {
            return ((Number) x).doubleValue() == ((Number) y).doubleValue();
        }
        return String.valueOf(x).equals(String.valueOf(y));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        Object x = normalize(a);
        Object y = normalize(b);
        if (x == null || y == null) {
            return x == y ? 0 : (x == null ? -1 : 1);
        }
        if (x instanceof Number && y instanceof Number) {
            return Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue());
        }
        return String.valueOf(x).compareTo(String.valueOf(y));
    }

    @Override
    public String toString() {
        return property + " " + op + " " + value + (ands.isEmpty() ? "" : " and " + ands);
    }
}
