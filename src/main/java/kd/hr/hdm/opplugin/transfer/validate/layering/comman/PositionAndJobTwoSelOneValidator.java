/*
 * Requires each transfer bill to have at least one of aposition and ajob filled, and adds a
 * localized error to every bill where both are empty. The two fields are added in preparePropertys
 * so that validate can read them.
 */
package kd.hr.hdm.opplugin.transfer.validate.layering.comman;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRObjectUtils;

/**
 * @description 岗位和 职位不能同时为空，请填写一个
 */

public class PositionAndJobTwoSelOneValidator extends AbstractTransferLayeringBaseValidator {

	@Override
	public Set<String> preparePropertys() {
		Set<String> fields = super.preparePropertys();
		fields.add("aposition");
		fields.add("ajob");

		return fields;
	}

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = getDataEntities();

		for (ExtendedDataEntity extDy : dataEntities) {
			DynamicObject dy = extDy.getDataEntity();
			DynamicObject aPosition = dy.getDynamicObject("aposition");
			DynamicObject aJob = dy.getDynamicObject("ajob");

			// Emptiness is judged by HRObjectUtils.isEmpty, and either reference being set is
			// enough to pass.
			if (HRObjectUtils.isEmpty(aPosition) && HRObjectUtils.isEmpty(aJob)) {
                String msg = ResManager.loadKDString("“岗位”和“职位”不能同时为空，请至少填写一个。"
                        ,"PositionAndJobTwoSelOneValidator_0", "hr-hdm-opplugin");
                addErrorMessage(extDy, msg);
			}
		}
	}
}
