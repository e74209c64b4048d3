package kd.hr.hdm.business.domain.reg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import example.RunOperation;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;

/**
 * Shared world of the regularization tests (src/test/resources/reg/world.json) and helpers to run jobs.
 */
abstract class RegTestSupport {

    static final String REG = "hdm_regbasebill";

    static final String BATCH = "hdm_batchregbill";

    /** Fills the store with the world plus the given entity/rows pairs. */
    static void fill(Object... entityRows) {
        JSONObject data = JSON.parseObject(resource("reg/world.json"));
        for (int i = 0; i < entityRows.length; i += 2) {
            data.computeIfAbsent((String) entityRows[i], key -> new JSONArray());
            JSONArray rows = data.getJSONArray((String) entityRows[i]);
            Object value = entityRows[i + 1];
            if (value instanceof JSONArray) {
                rows.addAll((JSONArray) value);
            } else {
                rows.add(value);
            }
        }
        RunOperation.fill(data);
        RequestContext.get().setCurrUserId(1L);
    }

    /** A regularization bill of employee 101, 102 or 103 (agree, effective on the expected date). */
    static JSONObject bill(long id, long employeeId, String billStatus) {
        String[] names = {"张三", "李四", "王五"};
        JSONObject bill = JSON.parseObject("{\"regstatus\":\"1010\",\"syncstatus\":\"-2\",\"regbilltype\":\"2\","
                + "\"bb_po_adminorg\":{\"id\":401},\"bb_po_job\":{\"id\":601},\"org\":{\"id\":1},"
                + "\"regcomment\":{\"id\":1010},\"preactualdate\":\"2026-12-01\",\"b_effectivedate\":\"2026-12-01\","
                + "\"trialstartdate\":\"2026-06-01\",\"affaction\":{\"id\":31}}");
        bill.put("id", id);
        bill.put("billno", "REG-" + id);
        bill.put("billstatus", billStatus);
        bill.put("bb_em_tid", JSON.parseObject(String.format("{\"id\":%d,\"boid\":%d,\"name\":\"%s\",\"empnumber\":\"E%d\"}",
                employeeId, employeeId, names[(int) employeeId - 101], employeeId)));
        bill.put("bb_a_tid", ref(employeeId + 100));
        bill.put("bb_po_position", ref(employeeId + 400));
        bill.put("person", JSON.parseObject(String.format("{\"id\":%d,\"number\":\"P%d\"}", employeeId + 800, employeeId)));
        return bill;
    }

    static JSONObject ref(long id) {
        JSONObject ref = new JSONObject();
        ref.put("id", id);
        return ref;
    }

    static JSONObject json(String text) {
        return JSON.parseObject(text);
    }

    /** Runs the operation through the pipeline as the host does; variables as name, value pairs. */
    static OperationResult run(String entity, String operation, Object[] ids, String... variables) {
        return new OperationServiceImpl().localInvokeOperation(operation, entity, ids, option(variables));
    }

    static kd.bos.dataentity.OperateOption option(String... variables) {
        JSONObject option = new JSONObject();
        for (int i = 0; i < variables.length; i += 2) {
            option.put(variables[i], variables[i + 1]);
        }
        return RunOperation.option(option);
    }

    static DynamicObject load(String entity, long id) {
        return ORM.create().loadSingle(id, entity);
    }

    static DynamicObject[] all(String entity, QFilter... filters) {
        return ORM.create().load(entity, filters);
    }

    static String messages(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(info -> info.getMessage()).collect(Collectors.joining("|"));
    }

    static String traces(long employeeId) {
        return Arrays.stream(all("hdm_regtrace", new QFilter("employee", "=", employeeId)))
                .map(trace -> trace.getString("operation")).collect(Collectors.joining(","));
    }

    static String processStatus(long employeeId) {
        DynamicObject[] processes = all("hdm_regprocess", new QFilter("employee", "=", employeeId));
        return processes.length == 0 ? null : processes[0].getString("regstatus");
    }

    private static String resource(String name) {
        try (InputStream in = RegTestSupport.class.getClassLoader().getResourceAsStream(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
