/*
 * Sends deferral reminders through the workflow for registration bills and reports failures per
 * bill. The reason comes from the remindreason option variable; without it no validator is added
 * and the transaction step returns at once. With it, process instance ids are looked up by
 * business key, and taskReminders is called once for all of them. Each bill is then matched to a
 * result to decide between success and a FatalError message. Failed bills are removed from the
 * data entities, and the operation is cancelled if any bill failed.
 */
package kd.hr.hdm.opplugin.reg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.OperateResult;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hdm.business.domain.reg.service.workflow.IRegWorkFlowService;
import kd.hr.hdm.opplugin.reg.validator.RegRemindConfirmDelayValidator;

/** 人事异动-人员异动登记单-暂缓提醒确认
 */

public final class RegRemindConfirmDelayOp extends HRDataBaseOp {
	@Override
	public void onPreparePropertys(final PreparePropertysEventArgs args) {
		super.onPreparePropertys(args);
		args.getFieldKeys().add("person");

	}

	@Override
	public void onAddValidators(final AddValidatorsEventArgs args) {
		Map<String, String> variables = this.getOption().getVariables();
		String remindReason = variables.get("remindreason");
		if (HRStringUtils.isEmpty(remindReason)) {
			return;
		}
		args.addValidator(new RegRemindConfirmDelayValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs args) {
		super.beginOperationTransaction(args);
		DynamicObject[] dataEntities = args.getDataEntities();
		List<DynamicObject> successDataEntities = new ArrayList<>(dataEntities.length);
// 自定义参数:暂缓提醒原因
		Map<String, String> variables = this.getOption().getVariables();
		String remindReason = variables.get("remindreason");
		if (HRStringUtils.isEmpty(remindReason)) {
			return;
		}
		// 根据 业务主键查询 暂缓提醒的业务单 进行的流程实例ID
		List<String> businessKeys =
				Arrays.stream(dataEntities).map(dy -> dy.getString("id")).collect(Collectors.toList());
		Map<String, Long> processInstanceIdMap =
				IRegWorkFlowService.getInstance().getProcessInstanceIdsByBusinessKeys(businessKeys);
		// Bills without a process instance are absent from this map; when the map is empty, no
		// reminder is sent and every bill receives the process error text below.
		int size = processInstanceIdMap.size();
		Map<String, OperateResult> remindResultMap = new HashMap<>(size);
// 暂缓提醒批量操作对应 流程实例id
		String validateMsg = null;
		if (size != 0) {
			BatchOperateResult batchOperateResult = WorkflowServiceHelper.taskReminders(
					processInstanceIdMap.values().toArray(new Long[0]), new LocaleString(remindReason));
// 收集流程业务处理结果msg
			validateMsg = batchOperateResult.getValidateMsg();
			List<OperateResult> operateResults = batchOperateResult.getOperateResults();
			if (operateResults != null && operateResults.size() > 0) {
// 记录返回的操作信息，放入map
				for (OperateResult operateResult : operateResults) {
					String operateMsg = operateResult.getOperateMsg();
					if (!HRStringUtils.isEmpty(operateMsg)) {
						// Each result is keyed by the text before the first full-width colon,
						// which is matched against billno below; for example, BN01：text gives the
						// key BN01. Messages without that colon are not recorded.
						String[] operateMsgSplit = operateMsg.split("：");
						if (operateMsgSplit.length > 1) {
							remindResultMap.put(operateMsgSplit[0], operateResult);
						}
					}
				}
			}
		}
// 处理批量操作结果
		for (DynamicObject dataEntity : dataEntities) {
			String businessKey = dataEntity.getString("id");
			String billNo = dataEntity.getString("billno");
			String personNumber = dataEntity.getString("person.number");
			String message = null;
			// A batch validate message fails every bill, prefixed with the person number unless
			// there is only one bill. Otherwise, a non-success result for the bill's number fails
			// it, with billno replaced by the person number. A bill with no matching result, or
			// any bill when the map is empty, gets the process error text.
			if (HRStringUtils.isNotEmpty(validateMsg)) {
				message = dataEntities.length == 1 ? validateMsg : String.format("%s：%s", personNumber, validateMsg);
			} else if (!remindResultMap.isEmpty()) {
				OperateResult operateResult = remindResultMap.get(billNo);
				if (operateResult != null) {
					String operateStatus = operateResult.getOperateStatus();
					if (!HRStringUtils.equals(operateStatus, "success")) {
						message = operateResult.getOperateMsg();
						message = message.replaceAll(billNo, personNumber);
					}
				} else {
					message = String.format("%s：%s", personNumber,
							ResManager.loadKDString("流程异常", "RegRemindConfirmDelayOp_0", "hr-hdm-opplugin"));
				}
			} else {
				message = String.format("%s：%s", personNumber,
						ResManager.loadKDString("流程异常", "RegRemindConfirmDelayOp_0", "hr-hdm-opplugin"));
			}
			// A null or empty message means the bill succeeded, which is the case for a matched
			// result whose status is success.
			if (HRStringUtils.isEmpty(message)) {
				successDataEntities.add(dataEntity);
			} else {
				OperateErrorInfo operateErrorInfo =
						new OperateErrorInfo("remindconfirmdelay", ErrorLevel.FatalError, businessKey);
				operateErrorInfo.setMessage(message);
				this.getOperationResult().addErrorInfo(operateErrorInfo);
			}
		}
		// With 3 bills and 2 successes, isSuccess is false: only those 2 go forward and the
		// operation is cancelled.
		boolean isSuccess = successDataEntities.size() == dataEntities.length;
		this.getOperationResult().setSuccess(isSuccess);
		args.setDataEntities(successDataEntities.toArray(new DynamicObject[0]));
		args.setCancelOperation(!isSuccess);
	}
}
