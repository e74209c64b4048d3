/*
 * ownValidate returns no results, so the base class never adds an error and every bill passes.
 */
package kd.hr.hdm.opplugin.transfer.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hdm.business.application.transfer.dto.DataDiv;

/**
 * 调动管理-内部调动 - 生效前校验
 */
@Deprecated
public class TransferConfirmValidator extends AbstractTransferAbstractValidator {

    @Override
    protected List<DataDiv> ownValidate(List<DynamicObject> dynamicObjects) {
        return new ArrayList<>(0);
    }
}
