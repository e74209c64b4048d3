/*
 * Adds an error to each transfer bill for which the job scheme helper reports the scheme missing.
 * The error asks the user to fill in the job system scheme linked to the position.
 */
package kd.hr.hdm.opplugin.transfer.validate.layering.comman;

import java.util.Arrays;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hdm.business.application.transfer.helper.TransferJobscmHelper;

/**
 * 职位关联的职位体系方案必填校验 <br>
 *
 */
public class JobScmValidator extends AbstractTransferLayeringBaseValidator {
	public Set<String> preparePropertys() {
		Set<String> fields = super.preparePropertys();
		fields.add("aevaluationjob");
		fields.add("ajobscm");
		return fields;
	}

	public void validate() {
		ExtendedDataEntity[] dataEntities = getDataEntities();
		String msg = ResManager.loadKDString("请填写职位关联的职位体系方案。", "JobScmValidator_0", "hr-hdm-opplugin", new Object[0]);
		Arrays.stream(dataEntities).forEach(dataEntity -> {
			DynamicObject billDy = dataEntity.getDataEntity();
			// The helper is called once per bill and receives the whole bill. A true result means
			// the error is added.
			boolean jobScmIsNull = TransferJobscmHelper.getInstance().getJobscmIdsByJob(billDy);
			if (jobScmIsNull) {
				addErrorMessage(dataEntity, msg);
			}
		});
	}
}
