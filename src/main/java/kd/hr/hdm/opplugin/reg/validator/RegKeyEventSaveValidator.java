/*
 * Before a regularization key event is saved, fills a missing trial start date and assignment from
 * the employee's trial period record, then rejects events dated before the trial start date. Trial
 * periods for all entities are fetched in one call and indexed by employee id.
 */
package kd.hr.hdm.opplugin.reg.validator;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hdm.business.domain.reg.service.bill.IPersonAboutService;

public class RegKeyEventSaveValidator extends AbstractValidator {

	@Override
	public void validate() {

		ExtendedDataEntity[] entities = this.getDataEntities();

		List<Long> employeeIds = Arrays.stream(entities).map(dataEntity -> dataEntity.getDataEntity().getLong("employee.id")).collect(Collectors.toList());
		DynamicObject[] trialPeriods = IPersonAboutService.getInstance().queryTrialPeriodByEmployeeId(employeeIds, false);
		// With no trial period at all, entities that already carry a trial start date are still
		// checked against it.
		if (HRArrayUtils.isEmpty(trialPeriods)) {
			trialPeriods = new DynamicObject[0];
		}

		// If an employee has several trial period records, the merge function keeps the first one
		// returned.
		Map<Long, DynamicObject> trialPeriodMap = Arrays.stream(trialPeriods).collect(Collectors.toMap(dy -> dy.getLong("employee.id"), Function.identity(), (v1, v2) -> v1));
		for (ExtendedDataEntity dataEntity : entities) {
			DynamicObject trialPeriod = trialPeriodMap.get(dataEntity.getDataEntity().getLong("employee.id"));

			if (trialPeriod != null) {
				setValueIfNull(dataEntity.getDataEntity(), "trialstartdate", trialPeriod, "trialstartdate");
				setValueIfNull(dataEntity.getDataEntity(), "assignment", trialPeriod, "assignment");
			}


			final Date trialStartDate = dataEntity.getDataEntity().getDate("trialstartdate");
			final Date occurDate = dataEntity.getDataEntity().getDate("occurdate");
			// 试用期开始日期<=事件日期
			if (occurDate != null && trialStartDate != null && HRDateTimeUtils.dayBefore(occurDate, trialStartDate)) {
				final String errorMsg = ResManager.loadKDString("事件日期应晚于或等于入职日期，请重新选择。", "RegKeyEventSaveValidator_0",
						"hr-hdm-opplugin");
				addFatalErrorMessage(dataEntity, errorMsg);
			}
		}
	}

	private static void setValueIfNull(DynamicObject dy, String field, DynamicObject trialPeriod, String trialField) {
		final Object value = dy.get(field);
		if (value == null) {
			dy.set(field, trialPeriod.get(trialField));
		}
	}
}
