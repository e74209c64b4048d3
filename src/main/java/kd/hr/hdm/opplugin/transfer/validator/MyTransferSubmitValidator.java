/*
 * Wraps each bill in a DataDiv with an empty ValidateContext and runs the submit service's license
 * check on them. The base class then turns any messages recorded in the contexts into fatal
 * errors.
 */
package kd.hr.hdm.opplugin.transfer.validator;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hdm.business.application.transfer.dto.DataDiv;
import kd.hr.hdm.business.application.transfer.dto.ValidateContext;
import kd.hr.hdm.business.domain.transfer.service.ITransferSubmitValidatorService;

public class MyTransferSubmitValidator extends AbstractTransferAbstractValidator {

    @Override
    protected List<DataDiv> ownValidate(List<DynamicObject> dynamicObjects) {
        List<DataDiv> dataDivs = dynamicObjects.stream().map(bill -> new DataDiv(bill, new ValidateContext())).collect(Collectors.toList());
        // The boolean returned by the predicate is ignored. Only messages written into each
        // ValidateContext decide whether the base class reports a bill.
        ITransferSubmitValidatorService.getInstance()
                .validateLicense()
                .test(dataDivs);
        return dataDivs;
    }
}
