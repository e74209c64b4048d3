/*
 * Blocks the operation for transfer bills whose transferstatus is "3", adding an error that names
 * the operation and the employee. Before validation, initialize can overwrite each bill's
 * effective date from a JSON map passed in the operation variables.
 */
package kd.hr.hdm.opplugin.transfer.validate.layering.comman;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.util.SerializationUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 调动单据非已终止的 <br>
 */
public class BillStatusValidator extends AbstractTransferLayeringBaseValidator {
	private static final Log LOG = LogFactory.getLog(BillStatusValidator.class);

	/**
	 * Adds the status and the employee name so validate can read both from the bill without
	 * another query.
	 */
	public Set<String> preparePropertys() {
		Set<String> fields = super.preparePropertys();
		fields.add("transferstatus");
		fields.add("bb_em_tid.name");
		return fields;
	}

	public void initialize() {
		// 按操作变量中传入的日期回填生效日期
		Map<String, String> variables = getOption().getVariables();
		if (variables != null && variables.containsKey("donothing_confirm")) {
			String variableStr = variables.get("donothing_confirm");
			// The variable holds JSON that maps bill id strings to date strings. Keys are matched
			// with String.valueOf on the long id, so a bill with id 1001 needs the key "1001".
			Map<String, String> transferBillMap = SerializationUtils.fromJsonString(variableStr, Map.class);
			ExtendedDataEntity[] dataEntities = getDataEntities();
			for (ExtendedDataEntity extendedDataEntity : dataEntities) {
				DynamicObject dataEntity = extendedDataEntity.getDataEntity();
				long billId = dataEntity.getLong("id");
				if (transferBillMap.containsKey(String.valueOf(billId))) {
					try {
						dataEntity.set("b_effectivedate",
								HRDateTimeUtils.parseDate(transferBillMap.get(String.valueOf(billId))));
					} catch (Exception ex) {
						// A parse failure aborts the whole operation rather than flagging one
						// bill, because the exception leaves initialize instead of becoming an
						// error message.
						throw new KDBizException("b_effectivedate formate error");
					}
				}
			}
		}
	}

	public void validate() {
		ExtendedDataEntity[] dataEntities = getDataEntities();
		Arrays.stream(dataEntities).forEach(dataEntity -> {
			DynamicObject billDy = dataEntity.getDataEntity();
			String transferStatus = billDy.getString("transferstatus");
			if (HRStringUtils.equals(transferStatus, "3")) {
				addErrorMessage(dataEntity,
						String.format(
								ResManager.loadKDString("%1$s 失败，“%2$s”的调动流程已终止。", "BillStatusValidator_0",
										"hr-hdm-opplugin", new Object[0]),
								new Object[] { getValidateContext().getOperateName(),
										billDy.getString("bb_em_tid.name") }));
			}
		});
	}
}
