// Stand-in for the host platform's workflow service: process instances kept in memory, one per bill id,
// started by submit-type operations; reminders are recorded on the instance.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.OperateResult;

public class WorkflowServiceHelper {

    private static final Map<Long, DynamicObject> INSTANCES = new LinkedHashMap<>();
    private static final AtomicLong SEQUENCE = new AtomicLong(9_000_000L);

    /** Ends every process instance (the runner and tests start from a new host). */
    public static synchronized void clear() {
        INSTANCES.clear();
    }

    /** Starts a process instance for the bill unless one runs for it (called by submit-type operations). */
    public static synchronized void start(String entityNumber, DynamicObject bill) {
        if (getProcessInstanceIdByBusinessKey(bill.getString("id")) == null) {
            DynamicObject instance = new DynamicObject("wf_processinstance");
            instance.set("id", SEQUENCE.incrementAndGet());
            instance.set("entity", entityNumber);
            instance.set("businesskey", bill.getString("id"));
            instance.set("billno", bill.getString("billno"));
            INSTANCES.put(instance.getLong("id"), instance);
        }
    }

    public static synchronized boolean inProcess(String businessKey) {
        return getProcessInstanceIdByBusinessKey(businessKey) != null;
    }

    public static synchronized Long getProcessInstanceIdByBusinessKey(String businessKey) {
        return INSTANCES.values().stream().filter(i -> i.getString("businesskey").equals(businessKey))
                .map(i -> i.getLong("id")).findFirst().orElse(null);
    }

    public static synchronized void abandon(Long processInstanceId) {
        INSTANCES.remove(processInstanceId);
    }

    public static synchronized BatchOperateResult taskReminders(Long[] processInstanceIds, LocaleString message) {
        List<OperateResult> results = new ArrayList<>();
        for (Long id : processInstanceIds) {
            DynamicObject instance = INSTANCES.get(id);
            if (instance == null) {
                results.add(new OperateResult("fail", id + "：process instance not found"));
            } else {
                instance.getDynamicObjectCollection("reminders").addNew().set("message", message.toString());
                results.add(new OperateResult("success", instance.getString("billno") + "：" + message));
            }
        }
        return new BatchOperateResult(processInstanceIds.length == 0 ? "no process instance" : null, results);
    }
}
