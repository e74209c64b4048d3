package kd.hr.hdm.common.parttime.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

/**
 * Wraps data for validation, each item with a fresh, empty context.
 */
public final class DataValidateBuilder {

    private DataValidateBuilder() {
    }

    /**
     * One item per element, in order; the index is the element's position.
     */
    public static <T> List<DataValidate<T>> builderCollection(Collection<T> dataCollection) {
        List<DataValidate<T>> dataValidates = new ArrayList<>(dataCollection.size());
        for (T data : dataCollection) {
            dataValidates.add(new DataValidate<>(data, new ValidateContext(), dataValidates.size()));
        }
        return dataValidates;
    }

    /**
     * One item per extended data entity, holding its bill and its data entity index.
     */
    public static List<DataValidate<DynamicObject>> builderExtendedDataEntityCollection(
            List<ExtendedDataEntity> dataEntities) {
        List<DataValidate<DynamicObject>> dataValidates = new ArrayList<>(dataEntities.size());
        for (ExtendedDataEntity dataEntity : dataEntities) {
            dataValidates.add(new DataValidate<>(dataEntity.getDataEntity(), new ValidateContext(),
                    dataEntity.getDataEntityIndex()));
        }
        return dataValidates;
    }
}
