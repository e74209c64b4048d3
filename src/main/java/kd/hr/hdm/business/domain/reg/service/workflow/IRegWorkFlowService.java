/*
 * Declares a lookup from bill business keys to running workflow process instance ids, served
 * through one shared implementation instance.
 */
package kd.hr.hdm.business.domain.reg.service.workflow;

import java.util.List;
import java.util.Map;

/**
 * 转正单的工作流信息
 */
public interface IRegWorkFlowService {

    static IRegWorkFlowService getInstance() {
        return RegWorkFlowServiceImpl.INSTANCE;
    }

    /**
     * 业务主键（单据 id）→ 运行中的流程实例 id；没有流程实例的单据不在结果中
     */
    Map<String, Long> getProcessInstanceIdsByBusinessKeys(List<String> businessKeys);
}
