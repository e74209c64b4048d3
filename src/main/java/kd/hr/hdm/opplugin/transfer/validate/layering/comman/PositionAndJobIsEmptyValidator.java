/*
 * Rejects any transfer bill whose actual target position (ba_po_position) and actual target job
 * (ba_po_job) are both empty, adding one error per such bill. preparePropertys adds both fields so
 * that they are loaded before validate reads them.
 */
package kd.hr.hdm.opplugin.transfer.validate.layering.comman;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRObjectUtils;

/**
 *  实际调动信息“岗位、任职职位”不能同时为空
 */
public class PositionAndJobIsEmptyValidator extends AbstractTransferLayeringBaseValidator{

	@Override
	public Set<String> preparePropertys() {
		Set<String> fields = super.preparePropertys();
		fields.add("ba_po_position");
		fields.add("ba_po_job");
		return fields;
	}

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = getDataEntities();
		for (ExtendedDataEntity extDy : dataEntities) {
			DynamicObject dy = extDy.getDataEntity();
			DynamicObject position = dy.getDynamicObject("ba_po_position");
			DynamicObject job = dy.getDynamicObject("ba_po_job");

			// A bill with either field filled passes, and each bill is checked on its own.
			if (HRObjectUtils.isEmpty(position) && HRObjectUtils.isEmpty(job)) {
				String msg = ResManager.loadKDString("“实际调入岗位”或“实际调入任职职位”为空。"
						,"PositionAndJobIsEmptyValidator_0", "hr-hdm-opplugin");
				addErrorMessage(extDy, msg);
			}
		}
	}
	
}
