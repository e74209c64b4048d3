/*
 * Loads JSON test data from the classpath and builds the hrcs_bizrule rows that switch rule
 * validators on for an entity's operation. Tests put these rows into a store before filling it, so
 * the rule validators they name run.
 */
package kd.hr.hdm.opplugin.transfer.validator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Test data of the transfer validators: JSON resources and the hrcs_bizrule rows that switch rule validators on.
 */
public final class ValidatorTestData {

    private ValidatorTestData() {
    }

    /**
     * Reads the whole resource into memory and parses it as UTF-8 JSON, so each call returns a new
     * object that a test may change freely.
     */
    public static JSONObject resource(String name) {
        try (InputStream in = ValidatorTestData.class.getClassLoader().getResourceAsStream(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop; with a 4096-byte
            // buffer it never returns 0 before that.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            // I/O failures are rethrown unchecked so that callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** Enabled hrcs_bizrule rows of the entity's operation, one per validator class. */
    public static JSONArray bizRules(String entity, String operation, String... serviceClasses) {
        JSONArray rules = new JSONArray();
        for (String serviceClass : serviceClasses) {
            // rules.size() is read twice before add, so the row and its library share one id. With
            // three classes the rows get ids 1, 2, 3 in argument order, and no classes gives an
            // empty array.
            rules.add(new JSONObject().fluentPut("id", rules.size() + 1).fluentPut("entity", entity)
                    .fluentPut("applyoperation", operation).fluentPut("enable", "1")
                    .fluentPut("bizrulelibrary", new JSONObject().fluentPut("id", rules.size() + 1)
                            .fluentPut("serviceclass", serviceClass)));
        }
        return rules;
    }
}
