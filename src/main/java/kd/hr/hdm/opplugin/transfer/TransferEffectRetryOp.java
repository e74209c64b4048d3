/*
 * Prepares the retry of a transfer effect by loading every field of the hdm_transferoutbill
 * entity. It adds no validators beyond the base plugin's. It extends
 * AbstractOperationServicePlugIn directly, while the other transfer plugins here use HRDataBaseOp.
 */
package kd.hr.hdm.opplugin.transfer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 调动申请重新生效操作插件
 */
public final class TransferEffectRetryOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs evt) {
        List<String> fieldKeys = evt.getFieldKeys();
        // Field keys are read from the entity metadata at run time, so fields added to
        // hdm_transferoutbill are loaded without changing this code.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("hdm_transferoutbill");
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        fieldKeys.addAll(new ArrayList<>(allFields.keySet()));
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs args) {
        super.onAddValidators(args);
    }

}
