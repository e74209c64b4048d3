/*
 * Stops the operation for any transfer bill whose employee is no longer hired, adding a fatal
 * error that names the employee and the operation.
 */
package kd.hr.hdm.opplugin.transfer.validate.layering.comman;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hpfs.business.infrastructure.client.hrpi.EmployeeRepository;

/**
 * 员工离职不能进行调动操作 <br>
 *
 */
public class EmployeeQuitValidator extends AbstractTransferLayeringBaseValidator {
	/**
	 * Loads the employee id that the check needs and the name that the message shows.
	 */
	public Set<String> preparePropertys() {
		Set<String> fields = super.preparePropertys();
		fields.add("bb_em_tid.id");
		fields.add("bb_em_tid.name");
		return fields;
	}

	public void validate() {
		ExtendedDataEntity[] dataEntities = getDataEntities();
		for (ExtendedDataEntity extendedDataEntity : dataEntities) {
			DynamicObject transferBill = extendedDataEntity.getDataEntity();
			// One repository call is made per bill, so a batch of n bills makes n lookups by
			// employee id.
			boolean empIsHired = EmployeeRepository.empIsHired(transferBill.getLong("bb_em_tid.id"));
			if (!empIsHired) {
				addFatalErrorMessage(extendedDataEntity,
						ResManager.loadKDString(" %1$s员工已离职, 不能进行%2$s", "TransferConfirmValidatorServiceImpl_1",
								"hr-hdm-opplugin", new Object[] { transferBill.getString("bb_em_tid.name"),
										getOperationName() }));
			}
		}
	}
}
