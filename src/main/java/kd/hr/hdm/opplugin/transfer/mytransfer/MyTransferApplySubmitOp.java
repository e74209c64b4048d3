/*
 * Submit operation for a transfer application that adds its own validator and, at the start of the
 * transaction, fills in the change action on any bill that lacks one by comparing two company
 * fields.
 */
package kd.hr.hdm.opplugin.transfer.mytransfer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hdm.opplugin.transfer.TransferSubmitOp;
import kd.hr.hdm.opplugin.transfer.validator.MyTransferSubmitValidator;

public final class MyTransferApplySubmitOp extends TransferSubmitOp {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new MyTransferSubmitValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		// Bills whose affaction id is already non-zero keep their value; only unset ones are
		// derived here.
		for(DynamicObject dataEntity:dataEntities)
			if(dataEntity.getLong("affaction.id")==0L)
				setAffAction(dataEntity);
	}

	private void setAffAction(DynamicObject dataEntity) {
		//调动变化行为（affaction）
		long affActionId;
		long aCompanyId = dataEntity.getLong("acompany.id");
		long bCompanyId = dataEntity.getLong("bcompany.id");
		// Example: acompany 5 and bcompany 7 give 201060; acompany 0, or both 5, give 201050.
		if(0!=aCompanyId && bCompanyId != aCompanyId)
			affActionId = 201060L;
		else
			affActionId = 201050L;
		dataEntity.set("affaction_id",affActionId);
	}

}
