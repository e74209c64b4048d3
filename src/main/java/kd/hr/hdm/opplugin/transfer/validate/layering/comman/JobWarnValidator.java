/*
 * Raises a confirmation warning, not an error, when a single bill's aevaluationjob, ajoblevel and
 * ajobgrade references are all empty. preparePropertys adds those three fields and billstatus so
 * that validate can read them. validate warns only when the status is A or G and the "ajobgrade"
 * entry of the "out" developer field configuration is true.
 */
package kd.hr.hdm.opplugin.transfer.validate.layering.comman;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hdm.business.domain.transfer.service.ITransferConfirmValidatorService;

/**
 * @description: 业务规则！
 * 1、如检测到“评定职位”、“职级” 、 “职等”输入值，则无需进行需要弹框提醒的处理，正常通过；
 * 2、如检测到“评定职位”、“职级” 、 “职等”未输入，弹框提示“检测到“评定职位”、“职级”、“职等” 字段值均为空，系统将默认调动后不进行职位、职级、职等调整，请确认是否继续？”,按提示处理；
 */
public class JobWarnValidator extends AbstractTransferLayeringBaseValidator {

	@Override
	public Set<String> preparePropertys() {
		Set<String> fields=super.preparePropertys();
		fields.add("ajobgrade");//职等
		fields.add("aevaluationjob");//评定职位
		fields.add("ajoblevel");//职级
		fields.add("billstatus");//单据状态
		return fields;
	}

	@Override
	public void validate() {

		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		Map<String, Boolean> devConfigFields = ITransferConfirmValidatorService.getInstance().getDevConfigFields("out");
		//菜单标志
		String menuFlag = this.getOption().getVariableValue("menuflag", "");
		//批量操作的时候不需要处理
		if ("batch".equals(menuFlag)){
			// A menuflag of batch ends validation for every entity, so batch runs never get the
			// warning; a missing variable defaults to empty, and checking goes on.
			return;
		}
		for (ExtendedDataEntity extendedDataEntity : dataEntities) {
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			String billstatus = dataEntity.getString("billstatus");
			DynamicObject aEvaluationJob = dataEntity.getDynamicObject("aevaluationjob");
			DynamicObject aJobGrade = dataEntity.getDynamicObject("ajobgrade");
			DynamicObject aJobLevel = dataEntity.getDynamicObject("ajoblevel");
			// isNotBlank runs before needSecondConfirm, whose equals call would fail on a null
			// status. The config entry must be present and true, so an absent "ajobgrade" key
			// suppresses the warning.
			if(Objects.isNull(aEvaluationJob) && Objects.isNull(aJobGrade) && Objects.isNull(aJobLevel)
			&& HRStringUtils.isNotBlank(billstatus) && this.needSecondConfirm(billstatus) && (
					Objects.nonNull(devConfigFields.get("ajobgrade")) && devConfigFields.get("ajobgrade")
			)){
				this.addWarningMessage(extendedDataEntity,
						ResManager.loadKDString("检测到“评定职位”、“职级”、“职等” 字段值均为空，系统将默认调动后不进行职位、职级、职等调整，请确认是否继续？",
								"JobWarnValidator_0", "hr-hdm-opplugin", new Object[0]));
			}
		}
	}

	/**
	 * True only for statuses A and G; any other status skips the warning.
	 */
	private boolean needSecondConfirm(String billStatus){
		return billStatus.equals("A") || billStatus.equals("G");
	}

}
