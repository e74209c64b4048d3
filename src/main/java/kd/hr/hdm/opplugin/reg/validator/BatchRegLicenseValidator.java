/*
 * Checks license availability for every entry of each batch regularization bill, and reports one
 * error message per bill that joins the results of all failing entries. The entries are wrapped as
 * DataValidate items and passed together to BatchRegValidateHelper.validateLicense, which records
 * a range and results in each item's context. The loop then reads those contexts back.
 */
package kd.hr.hdm.opplugin.reg.validator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hdm.business.application.reg.service.helper.validator.BatchRegValidateHelper;
import kd.hr.hdm.common.parttime.entity.DataValidate;
import kd.hr.hdm.common.parttime.entity.DataValidateBuilder;
import kd.hr.hdm.common.parttime.entity.ValidateContext;
import kd.sdk.hr.hdm.common.enums.parttime.ValidateRangeEnum;

public class BatchRegLicenseValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		for (ExtendedDataEntity dataEntity : dataEntities) {
			// 批量转正单据信息
			DynamicObject batchRegBill = dataEntity.getDataEntity();
			DynamicObjectCollection regBillCollection = batchRegBill.getDynamicObjectCollection("entryentity");
			List<DynamicObject> entryRegBillList = new ArrayList<>(regBillCollection);
			List<DataValidate<DynamicObject>> dataValidates = DataValidateBuilder.builderCollection(entryRegBillList);
			BatchRegValidateHelper.validateLicense(dataValidates);
			// 结果统计
			StringBuilder errorMsg = new StringBuilder();

			for (DataValidate<DynamicObject> dataValidate : dataValidates) {
				ValidateContext validatorContext = dataValidate.getValidatorContext();
				// Only items whose range is VALIDATE_ERROR contribute, and each of their result
				// values becomes one CRLF-terminated line, so two failing entries with one result
				// each give a two-line message.
				if (ValidateRangeEnum.VALIDATE_ERROR == validatorContext.getRange()) {
					Collection<String> values = validatorContext.getValidateResult().values();
					for (String value : values) {
						errorMsg.append(value).append("\r\n");
					}
				}
			}
			// An empty builder means no entry failed, so the bill gets no error.
			if (errorMsg.length() > 0) {
				this.addErrorMessage(dataEntity, errorMsg.toString());
			}
		}
	}
}
