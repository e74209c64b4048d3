/*
 * Runs a subclass check over the bill entities and turns each failed result into a fatal error on
 * the matching entity. validate() unwraps the entities and passes them to ownValidate. It keeps
 * only the DataDiv results whose ValidatorContext holds messages, then matches them back to the
 * entities by their bb_em_tid.id value.
 */
package kd.hr.hdm.opplugin.transfer.validator;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hdm.business.application.transfer.dto.DataDiv;

public abstract class AbstractTransferAbstractValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        List<DynamicObject> dynamicObjects = Arrays.asList(dataEntities)
                .stream()
                .map(ExtendedDataEntity::getDataEntity)
                .collect(Collectors.toList());
        List<DataDiv> dataDivs = ownValidate(dynamicObjects);
        // Results are keyed by bb_em_tid.id, so two failing results with the same id make toMap
        // throw IllegalStateException. Entities with no failing result are absent from the map and
        // get no message.
        Map<Long, DataDiv> errors = dataDivs.stream()
                .filter(dataDiv -> dataDiv.getValidatorContext().getValidateResult().size() > 0)
                .collect(Collectors.toMap(dataDiv -> dataDiv.getDynamicObject().getLong("bb_em_tid.id"), dataDiv -> dataDiv));

        Arrays.stream(dataEntities).forEach(dataEntity -> {
            DataDiv dataDiv = errors.get(dataEntity.getDataEntity().getLong("bb_em_tid.id"));
            if (null != dataDiv) {
                // All messages from one result's context go into a single fatal error on that
                // entity.
                addFatalErrorMessage(dataEntity, dataDiv.getValidatorContext().map2String());
            }
        });
    }

    /**
     * 需要子类实现
     */
    protected abstract List<DataDiv> ownValidate(List<DynamicObject> dynamicObjects);

}
