/*
 * Loads the transfer world from the classpath as a fastjson object, lets tests edit or add its
 * rows, fills the store from it and runs operations by name, then reads results back through the
 * ORM. Edits go into the JSON world, and stored and occupation read the store that the last run
 * filled. Headcount rows and business rule rows are built with fixed id schemes so tests can
 * predict them.
 */
package kd.hr.hdm.opplugin.transfer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import example.RunOperation;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;

/**
 * The transfer test world (src/test/resources/transfer/world.json) and running operations on it.
 */
public final class TransferTestData {

    public static final String APPLY = "hdm_transferapply";

    public static final String BATCH = "hdm_transferbatch";

    private TransferTestData() {
    }

    public static JSONObject world() {
        return resource("transfer/world.json");
    }

    public static JSONObject resource(String name) {
        // A missing resource yields a null stream, which readAll cannot read, so that failure is a
        // NullPointerException rather than the IllegalStateException wrapping I/O errors.
        try (InputStream in = TransferTestData.class.getClassLoader().getResourceAsStream(name)) {
            return JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at end of stream, which ends the loop; chunks of up to 4096 bytes are
        // appended in order.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** The row of the entity with this id in the world (to change before filling). */
    public static JSONObject row(JSONObject world, String entity, long id) {
        // A missing entity array is created and a missing row appended with only its id, so
        // callers can set fields on rows the world file lacks; otherwise the first row with that
        // id is returned.
        JSONArray rows = world.getJSONArray(entity);
        if (rows == null) {
            rows = new JSONArray();
            world.put(entity, rows);
        }
        for (Object row : rows) {
            if (((JSONObject) row).getLongValue("id") == id) {
                return (JSONObject) row;
            }
        }
        JSONObject row = new JSONObject();
        row.put("id", id);
        rows.add(row);
        return row;
    }

    /** The entry row of batch 201 with this id. */
    public static JSONObject entry(JSONObject world, long id) {
        // Needs batch 201 to carry an entryentity array; an unknown entry id throws rather than
        // adding a row.
        for (Object row : row(world, BATCH, 201).getJSONArray("entryentity")) {
            if (((JSONObject) row).getLongValue("id") == id) {
                return (JSONObject) row;
            }
        }
        throw new IllegalArgumentException("no entry " + id);
    }

    public static OperationResult run(JSONObject world, String entity, String operation, Map<String, String> option,
                               Object... ids) {
        RunOperation.fill(world);
        OperateOption operateOption = OperateOption.create();
        // Each option pair becomes an operation variable, which is how tests pass origin, menuflag
        // or the termination values.
        option.forEach(operateOption::setVariableValue);
        return new OperationServiceImpl().localInvokeOperation(operation, entity, ids, operateOption);
    }

    public static DynamicObject stored(String entity, long id) {
        return ORM.create().loadSingle(id, entity);
    }

    /** The status of the headcount occupation of the bill ("1" occupied, "0" released), null when there is none. */
    public static String occupation(long billId) {
        DynamicObject[] occupations = ORM.create().load("haos_staffoccupy", new QFilter("bill", "=", billId).toArray());
        // Only the first matching row is read; no row gives null.
        return occupations.length == 0 ? null : occupations[0].getString("status");
    }

    /** Occupies headcount for the bills in the world (as a submit did). */
    public static void occupied(JSONObject world, long... billIds) {
        for (long billId : billIds) {
            // Row ids are 800 plus the bill id, e.g. bill 102 gets row 902, so a second call for
            // the same bill rewrites that row.
            JSONObject occupation = row(world, "haos_staffoccupy", 800 + billId);
            occupation.put("bill", billId);
            occupation.put("status", "1");
        }
    }

    /** Switches the validator on for the operation of the entity (an enabled hrcs_bizrule row). */
    public static void rule(JSONObject world, String entity, String operation, String validator) {
        // The new id is one past the current row count, e.g. 1 in a world without rules and 2
        // after one rule; the library object reuses that id and carries the validator class name.
        JSONObject rule = row(world, "hrcs_bizrule", world.getJSONArray("hrcs_bizrule") == null ? 1
                : world.getJSONArray("hrcs_bizrule").size() + 1);
        rule.put("entity", entity);
        rule.put("applyoperation", operation);
        rule.put("enable", "1");
        JSONObject library = new JSONObject();
        library.put("id", rule.getLongValue("id"));
        library.put("serviceclass", validator);
        rule.put("bizrulelibrary", library);
    }

    public static List<String> messages(OperationResult result) {
        // Messages keep the order of the result, which tests comparing whole lists depend on.
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
    }
}
