/*
 * Reports transfer bills whose target company is disabled as of the current date. Company numbers
 * are gathered from all bills and looked up in one call to the admin-org service. Each bill's
 * company is then checked against the resulting map of enable values, keyed by number.
 */
package kd.hr.hdm.opplugin.transfer.validate.layering.comman;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hdm.business.infrastructure.client.haos.AdminOrgExternalService;

/**
 * 调入公司有效校验 <br>
 *
 */
public class CompanyEnableValidator extends AbstractTransferLayeringBaseValidator {
	public Set<String> preparePropertys() {
		Set<String> fields = super.preparePropertys();
		fields.add("arealitycompany");
		return fields;
	}

	public void validate() {
		ExtendedDataEntity[] dataEntities = getDataEntities();
		List<String> companyNumbers = getNumberList(dataEntities);
		// These early returns mean nothing is flagged when no bill has a company or when the
		// lookup finds none.
		if (CollectionUtils.isEmpty(companyNumbers)) {
			return;
		}
		Map<String, DynamicObject> companyMap = getCompanyMap(companyNumbers);
		if (HRMapUtils.isEmpty(companyMap)) {
			return;
		}
		String operationName = getOperationName();
		Arrays.stream(dataEntities).forEach(dataEntity -> {
			DynamicObject companyDy = dataEntity.getDataEntity().getDynamicObject("arealitycompany");
			if (HRObjectUtils.isEmpty(companyDy)) {
				return;
			}
			String number = companyDy.getString("number");
			DynamicObject enableCompanyDy = companyMap.get(number);
			// A company missing from the map, or with a null enable, passes. Only a non-null value
			// other than "1" raises the error, whose text names the operation and the company
			// number.
			String enable = HRObjectUtils.isEmpty(enableCompanyDy) ? null : enableCompanyDy.getString("enable");
			if (null == enable || "1".equals(enable)) {
				return;
			}
			String msg = String.format(
					ResManager.loadKDString("%1$s失败，公司%2$s已禁用，请进行修改。", "CompanyEnableValidator_0", "hr-hdm-opplugin",
							new Object[0]),
					new Object[] { operationName, number });
			addErrorMessage(dataEntity, msg);
		});
	}

	/**
	 * Looks up the given numbers as of now (new Date()) and requests only the enable field.
	 * Validate reads the result by company number.
	 */
	private Map<String, DynamicObject> getCompanyMap(List<String> companyNumbers) {
		return AdminOrgExternalService.getInstance()
				.queryAdminOrgDetailInfoByNumber(new ArrayList(companyNumbers), new Date(), new String[] { "enable" });
	}

	/**
	 * Duplicates are kept when several bills share a company.
	 */
	private List<String> getNumberList(ExtendedDataEntity[] dataEntities) {
		List<String> companyNumbers = Lists.newArrayListWithCapacity(10);
		Arrays.stream(dataEntities).forEach(dataEntity -> {
			DynamicObject companyDy = dataEntity.getDataEntity().getDynamicObject("arealitycompany");
			if (HRObjectUtils.isEmpty(companyDy)) {
				return;
			}
			companyNumbers.add(companyDy.getString("number"));
		});
		return companyNumbers;
	}
}
