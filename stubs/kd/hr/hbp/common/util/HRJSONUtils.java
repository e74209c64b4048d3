// Stand-in for the HR platform's HRJSONUtils: JSON text to an object through fastjson.
package kd.hr.hbp.common.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

public class HRJSONUtils {

    /** Reads the JSON text as an instance of clazz; empty text gives null, bad JSON an IOException. */
    public static <T> T cast(String json, Class<T> clazz) throws IOException {
        try {
            return JSON.parseObject(json, clazz);
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
