/*
 * Deprecated submit validator built on AbstractTransferAbstractValidator; its ownValidate ignores
 * the given bills and returns null.
 */
package kd.hr.hdm.opplugin.transfer.validator;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hdm.business.application.transfer.dto.DataDiv;

/**
 *@description 提交调动申请校验
 */
@Deprecated
public class TransferSubmitValidator extends AbstractTransferAbstractValidator{

    @Override
    protected List<DataDiv> ownValidate(List<DynamicObject> dynamicObjects) {

        return null;
    }
}
