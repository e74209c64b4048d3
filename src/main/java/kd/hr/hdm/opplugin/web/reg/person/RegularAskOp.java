/*
 * Operation plugin for the regularization ask. Before the operation runs, it requests that every
 * hrpi_trialperiod field be loaded, then registers RegularAskValidator to check the selected
 * records.
 */
package kd.hr.hdm.opplugin.web.reg.person;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hdm.opplugin.web.reg.person.validator.RegularAskValidator;

/**
 * 转正询问 op
 */
public final class RegularAskOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        super.onPreparePropertys(evt);
        List<String> fieldKeys = evt.getFieldKeys();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("hrpi_trialperiod");
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        // Adds all property keys of hrpi_trialperiod, so anything reading the records later finds
        // every field of that entity already loaded.
        fieldKeys.addAll(new ArrayList(allFields.keySet()));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new RegularAskValidator());
    }

}
