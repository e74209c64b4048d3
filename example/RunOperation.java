/*
 * The runner: does the host's part for one run. It reads a JSON file
 * {"user": 1, "data": {"<entity>": [{row}, ...]}, "run": {...}}, fills the store from "data", then runs
 * one operation ("run": {"entity", "operation", "ids", "option"}) or one import or export plug-in
 * ("run": {"plugin", "entity", ...}: a batch import plug-in gets "rows" and "option"; a multi-entry import
 * plug-in gets the bill "id", its "entry" and "rows"; an export plug-in gets "fields" and exports every row
 * of the entity), and prints the result and the rows the run wrote. "run" may also be a list of such runs,
 * done in order on one store, each printing its result.
 */
package example;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.orm.ORM;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.expt.common.plugin.HRExportHost;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.impt.common.dto.ImportLog;
import kd.hrmp.hies.multientry.common.plugin.impt.HREntryImportPlugin;
import kd.hrmp.hies.multientry.core.EntryImportHost;

public class RunOperation {

    /**
     * Runs in a fixed order: set the user, fill the store, take one text snapshot, execute every
     * run, then diff. Because the snapshot is taken once, the "written" and "deleted" lines cover
     * all runs together, not each run.
     */
    public static void main(String[] args) throws Exception {
        // With no argument, the sample file path is used.
        String file = args.length > 0 ? args[0] : "example/sample.json";
        JSONObject input = JSON.parseObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        // fastjson's getLongValue yields 0 when "user" is absent, so the current user id is then
        // 0.
        RequestContext.get().setCurrUserId(input.getLongValue("user"));
        fill(input.getJSONObject("data"));
        // Taken after the fill, so rows loaded from "data" are not reported as written unless a
        // run changes their text.
        Map<String, Map<Long, String>> before = printable();
        Object runs = input.get("run");
        // A single run object is wrapped in a one-element list, so both input forms share the same
        // loop.
        for (Object each : runs instanceof JSONArray ? (JSONArray) runs : Collections.singletonList(runs)) {
            JSONObject run = (JSONObject) each;
            // Each run gets its own option; an absent "option" gives an empty one.
            OperateOption option = option(run.getJSONObject("option"));
            if (run.containsKey("plugin")) {
                runImport(run, option);
                continue;
            }
            // Each id must be a JSON number, and it is widened to long (3 becomes 3L) to match the
            // store's Long keys.
            Object[] ids = run.getJSONArray("ids").stream().map(id -> ((Number) id).longValue()).toArray();
            System.out.println(run.getString("entity") + "." + run.getString("operation") + ":");
            print(new OperationServiceImpl().localInvokeOperation(run.getString("operation"), run.getString("entity"),
                    ids, option));
            // Each bill is reloaded after the operation so its post-run state is printed; a row no
            // longer found prints as null.
            for (Object id : ids) {
                System.out.println("bill " + ORM.create().loadSingle(id, run.getString("entity")));
            }
        }
        printWritten(before);
    }

    /** Empties the store and the workflow, and fills the store: {"<entity>": [{row}, ...]}. */
    public static void fill(JSONObject data) {
        // Clearing the store and the workflow first means nothing from an earlier fill survives;
        // null data leaves the store empty.
        ORM.clear();
        WorkflowServiceHelper.clear();
        List<DynamicObject> all = new ArrayList<>();
        if (data != null) {
            // Each key is the entity name for all of its rows, and every row must be a JSON
            // object.
            data.forEach((entity, rows) -> ((JSONArray) rows)
                    .forEach(row -> all.add(SerializationUtils.fromJson(entity, (JSONObject) row))));
        }
        // All rows are saved in one call, even when the array is empty.
        ORM.create().save(all.toArray(new DynamicObject[0]));
    }

    /**
     * Every value is converted with String.valueOf, so 5 becomes "5", true becomes "true" and a
     * null value becomes "null".
     */
    public static OperateOption option(JSONObject variables) {
        OperateOption option = OperateOption.create();
        if (variables != null) {
            variables.forEach((k, v) -> option.setVariableValue(k, String.valueOf(v)));
        }
        return option;
    }

    private static void runImport(JSONObject run, OperateOption option) throws ReflectiveOperationException {
        // The plugin class needs a no-argument constructor.
        Object plugin = Class.forName(run.getString("plugin")).getDeclaredConstructor().newInstance();
        // Plugins are dispatched in order: multi-entry import, then export, and anything else is
        // cast to a batch import plug-in.
        if (plugin instanceof HREntryImportPlugin) {
            DynamicObject bill = ORM.create().loadSingle(run.getLongValue("id"), run.getString("entity"));
            ImportLog log = EntryImportHost.importEntry((HREntryImportPlugin) plugin, bill, run.getString("entry"),
                    run.getJSONArray("rows").toJavaList(JSONObject.class));
            log.getRowLogs().forEach(l -> System.out.println("  row " + l.getStartIndex() + ": " + l.getMsg()));
            System.out.println("bill (open form, not saved) " + bill);
            return;
        }
        if (plugin instanceof HRExportPlugin) {
            HRExportHost.export((HRExportPlugin) plugin, run.getString("entity"),
                    run.getJSONArray("fields").toJavaList(String.class), null).forEach(System.out::println);
            return;
        }
        List<ImportBillData> rows = new ArrayList<>();
        JSONArray data = run.getJSONArray("rows");
        for (int i = 0; i < data.size(); i++) {
            // Row numbers start at 1, so the first JSON row is row 1 in the logger's messages.
            rows.add(new ImportBillData(data.getJSONObject(i), i + 1));
        }
        ImportLogger logger = new ImportLogger();
        BatchImportPlugin importPlugin = ((BatchImportPlugin) plugin)
                .setContext(RequestContext.get(), new ImportContext(run.getString("entity"), option), new ArrayList<>());
        ApiResult result = importPlugin.importData(rows, logger);
        System.out.println("success: " + result.getSuccess() + " (" + result.getMessage() + "), failed rows: "
                + logger.getFailed());
        logger.getMessages().forEach(m -> System.out.println("  row " + m));
    }

    private static void print(OperationResult result) {
        System.out.println("success: " + result.isSuccess());
        System.out.println("success pks: " + result.getSuccessPkIds());
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            // Only OperateErrorInfo carries a level; other infos are labelled "Info".
            String level = info instanceof OperateErrorInfo ? String.valueOf(((OperateErrorInfo) info).getLevel()) : "Info";
            System.out.println("  " + level + " pk=" + info.getPkValue() + ": " + info.getMessage());
        }
        result.getCustomData().forEach((k, v) -> System.out.println("  custom " + k + " = " + v));
    }

    /**
     * Snapshots every table as id-to-toString text, so any change visible in toString counts as a
     * write.
     */
    private static Map<String, Map<Long, String>> printable() {
        Map<String, Map<Long, String>> rows = new HashMap<>();
        ORM.tables().forEach((entity, table) -> {
            Map<Long, String> texts = new HashMap<>();
            table.forEach((id, obj) -> texts.put(id, obj.toString()));
            rows.put(entity, texts);
        });
        return rows;
    }

    private static void printWritten(Map<String, Map<Long, String>> before) {
        printable().forEach((entity, rows) -> rows.forEach((id, text) -> {
            // An entity or id absent from the snapshot compares against null, so new rows print as
            // "written".
            if (!text.equals(before.getOrDefault(entity, new HashMap<>()).get(id))) {
                System.out.println("written " + text);
            }
        }));
        // This second pass finds ids that were in the snapshot but are no longer in the store. For
        // example, id 7 present before and gone after prints "deleted <entity> id=7".
        before.forEach((entity, rows) -> rows.keySet().forEach(id -> {
            if (!ORM.tables().containsKey(entity) || !ORM.tables().get(entity).containsKey(id)) {
                System.out.println("deleted " + entity + " id=" + id);
            }
        }));
    }
}
