/*
 * Rejects bills whose selected ba_po_adminorg department first becomes effective after the bill's
 * b_effectivedate. validate makes two passes over the same entities. The first pass gathers the
 * departments' boid values, and one ORM query then loads id, boid and firstbsed from
 * haos_adminorghrf7. The second pass looks up each bill's department by boid and compares the
 * dates. Bills with no department, no matching row or a missing date pass silently.
 */
package kd.hr.hdm.opplugin.transfer.validate.layering.comman;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;

/**
 * 判断所选调入部门最早生效日期是否晚于单据生效日期
 */
public class OrgEffectDateValidator extends AbstractTransferLayeringBaseValidator {

  @Override
  public Set<String> preparePropertys() {
    Set<String> fields = super.preparePropertys();
    fields.add("ba_po_adminorg");
    fields.add("b_effectivedate");
    return fields;
  }

  @Override
  public void validate() {
    ExtendedDataEntity[] dataEntities = this.getDataEntities();
    // The message is loaded once and filled later with String.format: %1$s takes the operation
    // name, and %2$s takes the bill's effective date as yyyy-MM-dd.
    String msg = ResManager.loadKDString(
        "%1$s失败：当前所选部门的最早生效日期晚于“%2$s”。",
        "OrgEffectDateValidator_0","hr-hdm-opplugin", new Object[0]);
      String operationName = this.getOperationName();
      // A set, so bills that share one department add its boid only once.
      Set<Long> ids = Sets.newHashSetWithExpectedSize(16);
      Arrays.stream(dataEntities).forEach(dataEntity -> {
      DynamicObject billDy = dataEntity.getDataEntity();
      DynamicObject orgDy = billDy.getDynamicObject("ba_po_adminorg");
      if (HRObjectUtils.isEmpty(orgDy)) {
        return;
      }
      ids.add(orgDy.getLong("boid"));
    });
    String selectField = "id,boid,firstbsed";
    DynamicObjectCollection dys = ORM.create().query("haos_adminorghrf7", selectField,
        new QFilter("id", "in", ids).toArray());
    // Collectors.toMap throws IllegalStateException if two returned rows share a boid, so each
    // boid must appear once in the result.
    Map<Long, DynamicObject> hisMap = dys.stream()
        .collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("boid"), Function.identity()));
    Arrays.stream(dataEntities).forEach(dataEntity -> {
        DynamicObject billDy = dataEntity.getDataEntity();
        DynamicObject orgDy = billDy.getDynamicObject("ba_po_adminorg");
        if (orgDy == null){return;}
        Date transferEffectDate = billDy.getDate("b_effectivedate");
        long boid = orgDy.getLong("boid");
        DynamicObject hisDy = hisMap.get(boid);
        if (HRObjectUtils.isEmpty(hisDy)) {return;}
        Date firstbsed = hisDy.getDate("firstbsed");
        if (firstbsed == null  || transferEffectDate==null) {return;}
        String effectDateStr = HRDateTimeUtils.format(transferEffectDate, "yyyy-MM-dd");
        // before is strict: a department first effective one day after the bill date fails, while
        // the same instant passes.
        boolean before = transferEffectDate.before(firstbsed);
        if (before) {
          this.addErrorMessage(dataEntity, String.format(msg,operationName,effectDateStr));
        }
      });
  }
}
