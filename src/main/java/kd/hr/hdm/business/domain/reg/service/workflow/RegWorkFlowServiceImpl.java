/*
 * Maps business keys to process instance ids by asking the workflow helper once for each key.
 */
package kd.hr.hdm.business.domain.reg.service.workflow;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

/**
 * 转正工作流服务的实现
 */
final class RegWorkFlowServiceImpl implements IRegWorkFlowService {

    static final RegWorkFlowServiceImpl INSTANCE = new RegWorkFlowServiceImpl();

    private RegWorkFlowServiceImpl() {
    }

    @Override
    public Map<String, Long> getProcessInstanceIdsByBusinessKeys(List<String> businessKeys) {
        Map<String, Long> processInstanceIds = new HashMap<>(businessKeys.size());
        for (String businessKey : businessKeys) {
            // One helper call per key, so cost grows with the list length.
            Long processInstanceId = WorkflowServiceHelper.getProcessInstanceIdByBusinessKey(businessKey);
            // Null and 0 both mean no instance, so such keys are left out instead of mapped to 0;
            // an empty key list gives an empty map.
            if (processInstanceId != null && processInstanceId != 0L) {
                processInstanceIds.put(businessKey, processInstanceId);
            }
        }
        return processInstanceIds;
    }
}
