/*
 * Rejects any batch regularization bill whose "entryentity" collection is empty, adding one
 * localized error per such bill. Unlike the other batch rules, it extends
 * AbstractLayeringBaseValidator directly and builds no DataValidate objects.
 */
package kd.hr.hdm.opplugin.reg.validator.layering.batch;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.sdk.hr.common.validator.AbstractLayeringBaseValidator;

/**
 * @Description 批量转正单维度
 * 检查条目中是否有人员数据，若无人员信息则单据提交失败
 */
public class BatchRegMinEmployeeValidator extends AbstractLayeringBaseValidator {

    public BatchRegMinEmployeeValidator() {
    }

    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // 遍历每条数据
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject batchRegBill = dataEntity.getDataEntity();
            DynamicObjectCollection regBillCollection = batchRegBill.getDynamicObjectCollection("entryentity");
            // Only a size of zero fails. Rows that exist pass here whatever their content.
            if (regBillCollection.size() == 0) {
                // The message is loaded by key BatchRegMinEmployeeValidator_0 from
                // "hr-hdm-formplugin", with no format arguments.
                this.addErrorMessage(dataEntity, ResManager.loadKDString("待转正人员信息不能为空，发起批量转正申请时至少存在一行完整的待转正人员信息。",
                        "BatchRegMinEmployeeValidator_0", "hr-hdm-formplugin", new Object[0]));
            }
        }
    }
}
