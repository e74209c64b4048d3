/*
 * Operation plug-in for re-applying a bill's effect. Its working step makes the operation load
 * every field of the part-time apply bill entity, and validator registration is left to the base
 * class.
 */
package kd.hr.hdm.opplugin.parttime;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;

/**
 * @Description 重新生效操作插件
 */
public final class ParttimeEffectRetryOp extends AbstractOperationServicePlugIn {


  @Override
  public void onPreparePropertys(PreparePropertysEventArgs evt) {
    final List<String> fieldKeys = evt.getFieldKeys();

    // Every field key of hdm_parttimeapplybill is added, so each property of that entity is loaded
    // for the operation.
    MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("hdm_parttimeapplybill");
    Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
    fieldKeys.addAll(new ArrayList<>(allFields.keySet()));
  }

  @Override
  public void onAddValidators(AddValidatorsEventArgs args) {
    super.onAddValidators(args);
  }

  @Override
  public void afterExecuteOperationTransaction(AfterOperationArgs e) {

  }

}
