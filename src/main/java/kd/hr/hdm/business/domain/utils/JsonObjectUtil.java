package kd.hr.hdm.business.domain.utils;

import java.util.function.BiFunction;
import java.util.function.Function;

import com.alibaba.fastjson.JSONObject;

/**
 * Builders of the reference objects that import rows carry for base-data fields.
 */
public final class JsonObjectUtil {

    /**
     * A new reference to the record with this id, resolved by id on import: {"importprop":"id","id":id}.
     */
    public static final Function<Long, JSONObject> genJSONObject = id -> {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("importprop", "id");
        jsonObject.put("id", id);
        return jsonObject;
    };

    /**
     * The id held by the reference under the key.
     */
    public static final BiFunction<JSONObject, String, Long> jsonObject2Long =
            (jsonObject, key) -> jsonObject.getJSONObject(key).getLong("id");

    private JsonObjectUtil() {
    }

    /**
     * Puts a copy of the reference under the key of the row.
     */
    public static void genJSONObjectFromOld(JSONObject row, JSONObject source, String key) {
        row.put(key, source.clone());
    }
}
