/*
 * Hands the staff assignment checks to the staff-info check from ITransferSubmitValidatorService,
 * then maps its findings back to the bills being validated. Each bill is wrapped in a DataDiv with
 * a fresh ValidateContext, and the whole list is tested in one call. Every DataDiv whose context
 * then holds results gets a fatal error on its original entity.
 */
package kd.hr.hdm.opplugin.transfer.validate.layering.comman.mytransfer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hdm.business.application.transfer.dto.DataDiv;
import kd.hr.hdm.business.application.transfer.dto.ValidateContext;
import kd.hr.hdm.business.domain.transfer.service.ITransferSubmitValidatorService;
import kd.hr.hdm.opplugin.transfer.validate.layering.comman.AbstractTransferLayeringBaseValidator;

public class MyTransferStaffInfoValidator extends AbstractTransferLayeringBaseValidator {
    private static final Log LOG = LogFactory.getLog(MyTransferStaffInfoValidator.class);

    @Override
    public void validate() {
        //校验任职信息
        List<DataDiv> dataDivs = new ArrayList<>(dataEntities.length);
        // Sized so that dataEntities.length entries stay within the default 0.75 load factor
        // without rehashing; e.g. 3 bills give a capacity of 3*4/3+1 = 5.
        Map<Long, ExtendedDataEntity> dataEntityMap = new HashMap<>(dataEntities.length * 4 / 3 + 1);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            dataDivs.add(new DataDiv(extendedDataEntity.getDataEntity(), new ValidateContext()));
            // Keyed by bill id so results can be traced back after the test; bills sharing an id
            // would keep only the last entity.
            dataEntityMap.put(extendedDataEntity.getDataEntity().getLong("id"), extendedDataEntity);
        }
        ITransferSubmitValidatorService.getInstance().getStaffInfo().test(dataDivs);
        for (DataDiv dataDiv : dataDivs) {
            DynamicObject dynamicObject = dataDiv.getDynamicObject();
            long id = dynamicObject.getLong("id");
            // A non-empty result list is the only failure signal, and map2String turns the
            // collected results into the message text.
            boolean validateFalse = dataDiv.getValidatorContext().getValidateResult().size() > 0;
            if (validateFalse) {
                addFatalErrorMessage(dataEntityMap.get(id), dataDiv.getValidatorContext().map2String());
            }
        }
    }
}
