/*
 * Checks that a transfer bill's action id agrees with whether its outgoing company bcompanybo and
 * incoming company acompanybo are the same. preparePropertys loads affaction.id and both company
 * references, and validate then looks at each bill on its own. Any bill with either company empty
 * is skipped, and each bill gets at most one error.
 */
package kd.hr.hdm.opplugin.transfer.validate.layering.comman.mytransfer;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hdm.opplugin.transfer.validate.layering.comman.AbstractTransferLayeringBaseValidator;

public class AffactionAndCompanylValidator extends AbstractTransferLayeringBaseValidator {

    public Set<String> preparePropertys() {
        Set<String> fields = super.preparePropertys();
        fields.add("affaction.id");
        fields.add("bcompanybo");
        fields.add("acompanybo");
        return fields;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject transferBill = extendedDataEntity.getDataEntity();
            // 以调动类型id判断跨公司调动、公司内调动
            long affactionId = transferBill.getLong("affaction.id");
            DynamicObject sourceCompany = (DynamicObject) transferBill.get("bcompanybo");
            DynamicObject targetCompany = (DynamicObject) transferBill.get("acompanybo");
            // Without both companies there is nothing to compare, so the bill passes this check.
            if(HRObjectUtils.isEmpty(sourceCompany)||HRObjectUtils.isEmpty(targetCompany)){
                continue;
            }
            long sourceCompanyId = sourceCompany.getLong("id");
            long targetCompanyId = targetCompany.getLong("id");

            // Action id 201060 with equal company ids, e.g. 100 and 100, fails with the
            // cross-company message; the continue keeps the 201050 check from also running.
            if (affactionId == 201060 && sourceCompanyId == targetCompanyId) {
                addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("跨公司调动时，调入公司应与调出公司不同，请重新选择调入部门。", "TransferPropertyChangeValidatorServiceImpl_1", "hr-hdm-business", new Object[0]));
                continue;
            }

            // Action id 201050 with different company ids fails with the intra-company message;
            // any other action id never fails here.
            if (affactionId == 201050 && sourceCompanyId != targetCompanyId) {
                addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("公司内调动时，调入公司应与调出公司相同，请重新选择调入部门。", "TransferBillPropChangedEdit_3", "hr-hdm-formplugin",
                                new Object[0]));
            }
        }
    }
}
