/*
 * Operation plugin for starting a regularization application. Before the operation runs, it asks
 * for every field of hrpi_trialperiod to be loaded, then registers RegApplyValidator so each
 * selected record is checked first.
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
import kd.hr.hdm.opplugin.web.reg.person.validator.RegApplyValidator;

/**
 * 发起转正申请 op
 */
public final class RegApplyOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        super.onPreparePropertys(evt);
        List<String> fieldKeys = evt.getFieldKeys();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("hrpi_trialperiod");
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        // Adds every property key of hrpi_trialperiod, not a chosen subset, so later validators
        // and handlers can read any of its fields without reloading.
        fieldKeys.addAll(new ArrayList(allFields.keySet()));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new RegApplyValidator());
    }

}
