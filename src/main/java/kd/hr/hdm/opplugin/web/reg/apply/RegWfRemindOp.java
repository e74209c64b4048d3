/*
 * Sends workflow reminders for regularization bills that are still in approval. A validator added
 * in onAddValidators raises a fatal error for every bill whose status is neither submitted nor
 * approving. beforeExecuteOperationTransaction then maps the bill ids to process instance ids and
 * calls the workflow reminder service with the reason taken from the option variables. Failures
 * reported by the reminder service are only logged; nothing is thrown for them.
 */
package kd.hr.hdm.opplugin.web.reg.apply;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hdm.business.domain.reg.service.workflow.IRegWorkFlowService;
import kd.hr.hdm.opplugin.web.reg.apply.validate.RegWfRemindValidator;

/**
 * 转正流程催办单据
 */
public final class RegWfRemindOp extends AbstractOperationServicePlugIn {

    private static final Log LOG = LogFactory.getLog(RegWfRemindOp.class);

    /**
     * 准备要参与操作的属性
     *
     * @param e 准备属性事件参数
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // 准备要参与操作的属性
        e.getFieldKeys().add("billstatus");
        // bb_em_tid is loaded so RegWfRemindValidator can read the employee name for its error
        // message.
        e.getFieldKeys().add("bb_em_tid");
    }

    /**
     * onAddValidators
     *
     * @param e 添加校验器事件参数
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new RegWfRemindValidator());
    }

    /**
     * beforeExecuteOperationTransaction
     *
     * @param e 执行操作事务之前的操作参数
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        Map<String, String> variables = getOption().getVariables();
        String remindReason = variables.get("remindreason");
        // With no reason in the options, no reminder is sent and the method returns without error.
        if (HRStringUtils.isEmpty(remindReason)) {
            return;
        }
        // Bill ids serve as the business keys, and only the values of the returned map (process
        // instance ids) are passed on to the reminder call.
        List<String> businessKeys = Arrays.stream(e.getDataEntities())
                .map(dy -> dy.getString("id")).collect(Collectors.toList());
        Map<String, Long> processInstanceIdMap =
                IRegWorkFlowService.getInstance().getProcessInstanceIdsByBusinessKeys(businessKeys);
        // 催办
        BatchOperateResult batchOperateResult =
                WorkflowServiceHelper.taskReminders(processInstanceIdMap.values().toArray(new Long[0]),
                        new LocaleString(remindReason));
        batchOperateResult.getOperateResults().forEach(operateResult -> {
            String operateStatus = operateResult.getOperateStatus();
            // Any status other than the exact string "success" counts as a failure; its message is
            // logged and the remaining results are still checked.
            if (!HRStringUtils.equals(operateStatus, "success")) {
                LOG.error("wfremind_fail：{}", operateResult.getOperateMsg());
            }
        });
    }
}
