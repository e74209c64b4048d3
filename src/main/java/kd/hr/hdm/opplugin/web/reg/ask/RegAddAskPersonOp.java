/*
 * Adds consultees to an employee's regularization consultation inside the operation transaction.
 * All input comes from option variables rather than from the data entities: the employee id, a
 * JSON list of consultee ids, a JSON map of role texts and the current user id. A message is sent
 * to each consultee. The process record is then updated, its id fetched, and the consultation
 * details written with the collected message and detail ids, followed by a trace entry. Any
 * exception in this chain is logged and rethrown as a business exception with a retry message.
 */
package kd.hr.hdm.opplugin.web.reg.ask;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hdm.business.application.reg.service.helper.RegAskServiceHelper;
import kd.hr.hdm.business.application.reg.service.helper.RegProcessServiceHelper;
import kd.hr.hdm.business.application.reg.service.helper.RegTraceServiceHelper;
import kd.hr.hdm.business.domain.reg.repository.RegProcessRepository;
import kd.hr.hdm.opplugin.web.reg.ask.validator.RegAddAskPersonValidator;

/**
 * 添加被征询人的操作插件
 */
public final class RegAddAskPersonOp extends AbstractOperationServicePlugIn {

    private static final Log LOG = LogFactory.getLog(RegAddAskPersonOp.class);

    /**
     * onAddValidators
     *
     * @param e 添加校验器事件参数
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 添加校验器
        e.addValidator(new RegAddAskPersonValidator());
    }

    /**
     * beginOperationTransaction
     *
     * @param e 开始操作事务的事件参数
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        // Long.valueOf throws if the employee variable is missing or not numeric. This parsing,
        // like the JSON parsing below, runs before the try block, so such errors are not wrapped
        // in the retry message.
        Long employeeId = Long.valueOf(this.getOption().getVariableValue("employee"));
        List<Long> askPersons =
            JSON.parseObject(this.getOption().getVariableValue("askperson"), new TypeReference<ArrayList<Long>>() {});
        Map<Long, String> roleMap = JSON.parseObject(this.getOption().getVariableValue("rolemap"),
            new TypeReference<HashMap<Long, String>>() {});
        String userId = this.getOption().getVariableValue("cache_self");
        try {
            List<Long> messageIds = new ArrayList<>(10);
            Map<Long, Long> detailMap = new HashMap<>(16);
            for (Long askPerson : askPersons) {
                Map<String, Long> askMessageResultMap;
                String messageTemplateNumber;
                // The comparison is done on strings: the consultee id is turned into text and
                // matched against cache_self. A consultee who is the current user therefore gets
                // the template for asking oneself.
                if (HRStringUtils.equals(String.valueOf(askPerson), userId)) {
                    messageTemplateNumber = "hdm_regask_yourself";
                } else {
                    messageTemplateNumber = "hdm_regask_other";
                }
                askMessageResultMap =
                    RegAskServiceHelper.sendAskMessageToUser(employeeId, askPerson, messageTemplateNumber);
                // messageIds keeps the order of askPersons, and detailMap links each message id to
                // the detail id returned with it; both are passed to newAskDetails below.
                messageIds.add(askMessageResultMap.get("messageId"));
                detailMap.put(askMessageResultMap.get("messageId"), askMessageResultMap.get("detailId"));
            }
            // This runs before queryByEmployeeId, which then reads the id of the process record;
            // that id is used as resultId for the new details.
            RegProcessServiceHelper.updateWhenAsk(employeeId, "1020", "");
            DynamicObject result = RegProcessRepository.getInstance().queryByEmployeeId(employeeId,
                new String[] {"id"});
            Long resultId = result.getLong("id");
            RegAskServiceHelper.newAskDetails(employeeId, askPersons, resultId, messageIds, detailMap, roleMap);
            // 记录操作轨迹
            long currUserId = RequestContext.get().getCurrUserId();
            // The current user id is logged together with the employee and code "1010".
            RegTraceServiceHelper.logRegular(employeeId, currUserId, "1010");
        } catch (Exception exp) {
            LOG.error("RegAddAskPersonOp.beginOperationTransaction error :", exp);
            throw new KDBizException(exp, new ErrorCode("hr.hdm.addAskError",
                ResManager.loadKDString("添加问询异常，请重试。", "RegAddAskPersonOp_0", "hr-hdm-opplugin")));
        }
    }
}
