/*
 * Reports transfer bills whose target position is disabled. Position numbers are gathered from all
 * bills and sent in one call to the job service. The result is reduced to a map from number to
 * enable value, and each bill's position number is then checked against it.
 */
package kd.hr.hdm.opplugin.transfer.validate.layering.comman;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hdm.business.infrastructure.client.hbjm.JobExternalService;

/**
 * 调入职位有效性校验 <br>
 *
 */
public class JobEnableValidator extends AbstractTransferLayeringBaseValidator {
	public Set<String> preparePropertys() {
		Set<String> fields = super.preparePropertys();
		fields.add("ba_po_job");
		return fields;
	}

	public void validate() {
		ExtendedDataEntity[] dataEntities = getDataEntities();
		List<String> jobNumbers = getNumberList(dataEntities);
		// These early returns mean no error is added when no bill has a position or when the
		// lookup yields nothing.
		if (CollectionUtils.isEmpty(jobNumbers)) {
			return;
		}
		Map<String, String> jobMap = getJobMap(jobNumbers);
		if (HRMapUtils.isEmpty(jobMap)) {
			return;
		}
		String operationName = getOperationName();
		Arrays.stream(dataEntities).forEach(dataEntity -> {
			DynamicObject jobDy = dataEntity.getDataEntity().getDynamicObject("ba_po_job");
			if (HRObjectUtils.isEmpty(jobDy)) {
				return;
			}
			String number = jobDy.getString("number");
			String enable = jobMap.get(number);
			// A number absent from the map, or with a null enable, passes. Only another non-null
			// value raises the error naming the operation and the number.
			if (null == enable || "1".equals(enable)) {
				return;
			}
			String msg = String.format(
					ResManager.loadKDString("%1$s失败，职位%2$s已禁用，请进行修改。", "JobEnableValidator_0", "hr-hdm-opplugin",
							new Object[0]),
					new Object[] { operationName, number });
			addErrorMessage(dataEntity, msg);
		});
	}

	private Map<String, String> getJobMap(List<String> jobNumbers) {
		Map<String, String> jobMap = Maps.newHashMapWithExpectedSize(16);
		HrApiResponse jobHisSimpleInfo = JobExternalService.getInstance()
				.invokeQueryJobHisInfoByNumberToMap(jobNumbers, null);
		DynamicObjectCollection data = (DynamicObjectCollection) jobHisSimpleInfo.getData();
		// A failed call or empty data gives an empty map, which makes validate skip every bill.
		if (!jobHisSimpleInfo.isSuccess() || !(CollectionUtils.isNotEmpty(data))) {
			return jobMap;
		}
		// 同一编码有多条记录时，只要有一条启用即视为启用
		jobMap = data.stream().collect(Collectors.toMap(job -> {
			return (String) job.get("number");
		}, job -> {
			return (String) job.get("enable");
		}, (existing, replacement) -> {
			return "1".equals(existing) ? existing : replacement;
		}));
		return jobMap;
	}

	/**
	 * Duplicates are kept when several bills share a position.
	 */
	private List<String> getNumberList(ExtendedDataEntity[] dataEntities) {
		List<String> jobNumbers = Lists.newArrayListWithCapacity(10);
		Arrays.stream(dataEntities).forEach(dataEntity -> {
			DynamicObject jobDy = dataEntity.getDataEntity().getDynamicObject("ba_po_job");
			if (HRObjectUtils.isEmpty(jobDy)) {
				return;
			}
			jobNumbers.add(jobDy.getString("number"));
		});
		return jobNumbers;
	}
}
