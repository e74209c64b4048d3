/*
 * Covers the key-event save, the trial-period operations that start an application or a
 * consultation, the consultation detail operations and the trial-period export. Consultation tests
 * seed process 951 and message 961 for employee 101 through fillAsk, with rows built by detail.
 * They then run one operation and reload the detail, process and message records to check the
 * links and statuses written between them.
 */
package kd.hr.hdm.business.domain.reg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.hr.expt.common.plugin.HRExportHost;
import kd.hr.hdm.opplugin.web.reg.ask.RegAskImportOp;

/**
 * Jobs of the key event, the trial-period list and the regularization consultation.
 */
class RegAskJobsTest extends RegTestSupport {

    private static final String ASK = "hdm_regaskdetails";

    /**
     * Trial-period entity; ids 701 and 703 are not created in this class, and the tests call
     * fill() with no data before using them.
     */
    private static final String TRIAL = "hrpi_trialperiod";

    /**
     * Every detail is for employee 101 and assignment 201, belongs to process 951 and message 961,
     * and is asked of person 7 with agreement ticked and comment text set; only id, status and
     * opinion vary.
     */
    private static JSONObject detail(long id, String status, String opinion) {
        JSONObject detail = json("{\"employee\":{\"id\":101},\"assignment\":{\"id\":201},\"result\":951,\"isnewest\":true,"
                + "\"askperson\":{\"id\":7,\"name\":\"赵六\",\"number\":\"U7\"},\"message\":961,\"checkboxagree\":true,"
                + "\"commentshow\":\"表现良好\"}");
        detail.put("id", id);
        detail.put("status", status);
        detail.put("opinion", opinion);
        return detail;
    }

    private static void fillAsk(JSONObject... details) {
        // Details go into one array next to process 951 at askstatus 1020 and message 961 at
        // status "0"; the Object[] cast makes Arrays.asList return the List<Object> that the
        // JSONArray constructor takes.
        fill(ASK, new com.alibaba.fastjson.JSONArray(Arrays.asList((Object[]) details)),
                "hdm_regprocess", json("{\"id\":951,\"employee\":{\"id\":101},\"assignment\":{\"id\":201},\"regstatus\":\"1010\",\"askstatus\":\"1020\"}"),
                "hdm_regmessage", json("{\"id\":961,\"receiver\":{\"id\":7},\"status\":\"0\"}"));
    }

    @Test
    void keyEventSaveFillsTrialAndChecksDate() {
        fill("hdm_regkeyevent", json("{\"id\":1101,\"employee\":{\"id\":101},\"occurdate\":\"2026-05-01\"}"),
                "hdm_regkeyevent", json("{\"id\":1102,\"employee\":{\"id\":101},\"occurdate\":\"2026-07-01\"}"));
        // Only 1102 is saved: 1101 fails the entry-date rule, but the check runs per event and
        // does not stop the other.
        OperationResult result = run("hdm_regkeyevent", "save", new Object[]{1101L, 1102L});
        assertFalse(result.isSuccess());
        assertEquals("事件日期应晚于或等于入职日期，请重新选择。", messages(result));
        assertEquals(Arrays.asList(1102L), result.getSuccessPkIds());
        DynamicObject saved = load("hdm_regkeyevent", 1102);
        assertEquals(201L, saved.getLong("assignment"));
        assertEquals("A", saved.getString("billstatus"));
    }

    @Test
    void applyOnlyForEmployeesOnTrial() {
        fill();
        assertTrue(run(TRIAL, "regapply", new Object[]{701L}).isSuccess());
        OperationResult refused = run(TRIAL, "regapply", new Object[]{703L});
        assertEquals("王五已不属于试用员工，无需发起转正申请", messages(refused));
    }

    @Test
    void regularAskPasses() {
        fill();
        assertTrue(run(TRIAL, "regularask", new Object[]{701L, 703L}).isSuccess());
    }

    @Test
    void addConsulteesSendsMessagesAndOpensDetails() {
        fill();
        // Custom parameters give the employee, the asked person ids as a JSON array and a role
        // name per id as a JSON object.
        OperationResult result = run(TRIAL, "addaskperson", new Object[]{701L}, "employee", "101", "askperson", "[1,7]",
                "rolemap", "{\"1\":\"直属上级\",\"7\":\"HRBP\"}", "cache_self", "1");
        assertTrue(result.isSuccess(), messages(result));
        // Exactly one process record is created; every detail must point back to it, be at 1020
        // and newest, and be linked both ways with its own message.
        DynamicObject process = all("hdm_regprocess")[0];
        assertEquals("1020", process.getString("askstatus"));
        assertEquals(201L, process.getLong("assignment"));
        DynamicObject[] details = all(ASK);
        assertEquals(2, details.length);
        for (DynamicObject detail : details) {
            assertEquals(process.getLong("id"), detail.getLong("result"));
            assertEquals("1020", detail.getString("status"));
            assertTrue(detail.getBoolean("isnewest"));
            assertEquals(detail.getLong("id"), load("hdm_regmessage", detail.getLong("message")).getLong("detail"));
        }
        List<String> templates = Arrays.stream(all("hdm_regmessage")).map(m -> m.getString("template")).collect(Collectors.toList());
        assertEquals(Arrays.asList("hdm_regask_yourself", "hdm_regask_other"), templates);
        assertEquals("1010", traces(101));
        // A second run with an empty askperson array is refused with a prompt to choose persons
        // first.
        OperationResult empty = run(TRIAL, "addaskperson", new Object[]{701L}, "employee", "101", "askperson", "[]",
                "rolemap", "{}", "cache_self", "1");
        assertEquals("请先选择需要发送的问询人。", messages(empty));
    }

    @Test
    void submitOpinionRollsUpResult() {
        // Detail 902 is asked of person 8 and 904 of person 7, the same person as 901; both are
        // already answered with opinion "0".
        JSONObject other = detail(902, "1030", "0");
        other.put("askperson", ref(8));
        fillAsk(detail(901, "1020", null), other, detail(904, "1030", "0"));
        OperationResult result = run(ASK, "submit", new Object[]{901L});
        // Submitting 901 stores opinion "1" and copies commentshow into comment. The process then
        // reaches askstatus 1030 with askresult "0", and 904, answered earlier by the same person,
        // stops being newest.
        assertTrue(result.isSuccess(), messages(result));
        DynamicObject detail = load(ASK, 901);
        assertEquals("1", detail.getString("opinion"));
        assertEquals("1030", detail.getString("status"));
        assertEquals("表现良好", detail.getString("comment"));
        DynamicObject process = load("hdm_regprocess", 951);
        assertEquals("1030", process.getString("askstatus"));
        assertEquals("0", process.getString("askresult"));
        assertFalse(load(ASK, 904).getBoolean("isnewest"));
    }

    @Test
    void submitRefusesAnsweredDetail() {
        fillAsk(detail(902, "1030", "1"));
        assertEquals("当前问询任务已处理，无法执行“提交”操作。", messages(run(ASK, "submit", new Object[]{902L})));
    }

    @Test
    void retractReopensAskAndRecallsMessage() {
        fillAsk(detail(901, "1020", null));
        OperationResult result = run(ASK, "unsubmit", new Object[]{901L}, "CURRENT_SELECT_ROW_ID", "901");
        assertTrue(result.isSuccess(), messages(result));
        assertFalse(load(ASK, 901).getBoolean("isnewest"));
        assertEquals("1010", load("hdm_regprocess", 951).getString("askstatus"));
        assertEquals("1", load("hdm_regmessage", 961).getString("status"));
    }

    @Test
    void remindReplacesMessage() {
        // Detail 903 is written inline with no process or message link, for person 8, and is not
        // newest.
        fillAsk(detail(901, "1020", null), detail(902, "1030", "1"),
                json("{\"id\":903,\"employee\":{\"id\":101},\"isnewest\":false,\"askperson\":{\"id\":8,\"name\":\"钱七\",\"number\":\"U8\"}}"));
        assertTrue(run(ASK, "remind", new Object[]{901L}).isSuccess());
        // The reminder deletes message 961 and links 901 to a new message on the urge template.
        assertNull(load("hdm_regmessage", 961));
        long messageId = load(ASK, 901).getLong("message");
        assertNotEquals(961L, messageId);
        assertEquals("hdm_regask_urge", load("hdm_regmessage", messageId).getString("template"));
        OperationResult refused = run(ASK, "remind", new Object[]{902L, 903L});
        // Both refusals come back in one result joined by |, each naming the employee and the
        // asker by name and number: 902 is already answered and 903 has no task.
        assertEquals("“张三，E101”的“赵六，U7”问询：当前问询任务已处理，无法执行“催办”操作。。"
                + "|“张三，E101”的“钱七，U8”问询：问询任务不存在，无法执行“催办”操作。。", messages(refused));
    }

    @Test
    void exportFillsRemainingDaysAndProgress() {
        fillAsk(detail(901, "1020", null), detail(902, "1030", "0"));
        // Exports three columns for trial 701, with RegAskImportOp as the export plugin.
        List<List<Object>> rows = HRExportHost.export(new RegAskImportOp(), TRIAL,
                Arrays.asList("employee.name", "preregdateremaindays", "askcompprogress"),
                new QFilter[]{new QFilter("id", "=", 701L)});
        assertEquals(1, rows.size());
        // Remaining days are a possibly negative integer followed by the day unit; with one of the
        // two details answered, progress is expected as 1/2.
        assertTrue(String.valueOf(rows.get(0).get(1)).matches("-?\\d+天"), String.valueOf(rows.get(0).get(1)));
        assertEquals("1/2", rows.get(0).get(2));
    }
}
