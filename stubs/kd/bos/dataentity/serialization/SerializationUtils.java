// Stand-in for the host platform's serialization helper: JSON through fastjson, Base64 of that JSON, and
// data entities read from JSON (objects become references, arrays of objects entry rows,
// "yyyy-MM-dd[ HH:mm:ss]" text a Date, whole numbers Long).
package kd.bos.dataentity.serialization;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class SerializationUtils {

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }

    public static String serializeToBase64(Object value) {
        return Base64.getEncoder().encodeToString(toJsonString(value).getBytes(StandardCharsets.UTF_8));
    }

    public static DynamicObject fromJson(String entityNumber, JSONObject json) {
        DynamicObject obj = new DynamicObject(entityNumber);
        for (Map.Entry<String, Object> field : json.entrySet()) {
            Object value = field.getValue();
            if (value instanceof JSONArray && ((JSONArray) value).stream().allMatch(JSONObject.class::isInstance)
                    && !((JSONArray) value).isEmpty()) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(field.getKey());
                ((JSONArray) value).forEach(row -> rows.add(fromJson(rows.getRowEntity(), (JSONObject) row)));
            } else {
                obj.getValues().put(field.getKey(), fromJsonValue(field.getKey(), value));
            }
        }
        return obj;
    }

    private static Object fromJsonValue(String key, Object value) {
        if (value instanceof JSONObject) {
            return fromJson(key, (JSONObject) value);
        }
        if (value instanceof JSONArray) {
            List<Object> items = new ArrayList<>();
            ((JSONArray) value).forEach(item -> items.add(fromJsonValue(key, item)));
            return items;
        }
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        if (value instanceof String && ((String) value).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            String text = (String) value;
            try {
                return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
            } catch (ParseException e) {
                throw new IllegalArgumentException(text, e);
            }
        }
        return value;
    }
}
