/*
 * Rejects bills whose ba_po_adminorg department is disabled as of the current time. getNumberList
 * collects the department numbers from the bills. getAdminOrgMap then fetches each number's enable
 * value through AdminOrgExternalService in one call, and validate looks up every bill's department
 * by number. Nothing is checked when no bill has a department or when the lookup returns an empty
 * map.
 */
package kd.hr.hdm.opplugin.transfer.validate.layering.comman;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hdm.business.infrastructure.client.haos.AdminOrgExternalService;

/**
 * 行政组织禁用校验
 */
public class OrgEnableValidator extends AbstractTransferLayeringBaseValidator {

  @Override
  public Set<String> preparePropertys() {
    // Adds ba_po_adminorg so that the department reference is loaded for validate and
    // getNumberList.
    Set<String> fields = super.preparePropertys();
    fields.add("ba_po_adminorg");
    return fields;
  }

  @Override
  public void validate() {
    ExtendedDataEntity[] dataEntities = this.getDataEntities();
    List<String> adminOrgNumbers = getNumberList(dataEntities);
    if (CollectionUtils.isEmpty(adminOrgNumbers)) {
      return;
    }
    Map<String, DynamicObject> adminOrgMap = getAdminOrgMap(adminOrgNumbers);
    if (HRMapUtils.isEmpty(adminOrgMap)) {
      return;
    }
    String operationName=this.getOperationName();
    Arrays.stream(dataEntities).forEach(dataEntity -> {
      DynamicObject adminOrgDy = dataEntity.getDataEntity()
        .getDynamicObject("ba_po_adminorg");
      if (HRObjectUtils.isEmpty(adminOrgDy)) {
        return;
      }
      String number = adminOrgDy.getString("number");
      DynamicObject enableAdminOrgDy = adminOrgMap.get(number);
      String enable =
        HRObjectUtils.isEmpty(enableAdminOrgDy) ? null
          : enableAdminOrgDy.getString("enable");
      // Only a non-null value other than "1" fails. A department absent from the map, or one with
      // enable "1", passes, while "0" produces an error naming the operation and the department
      // number.
      if (null==enable || "1".equals(enable)) {
        return;
      }
      String msg = String.format(ResManager.loadKDString("%1$s失败，部门%2$s已禁用，请进行修改。",
          "OrgEnableValidator_0", "hr-hdm-opplugin", new Object[0]),operationName,number);
      this.addErrorMessage(dataEntity, msg);
    });
  }

  private Map<String, DynamicObject> getAdminOrgMap(List<String> adminOrgNumbers) {
    // Queries by number with the current time as the reference date and asks only for the enable
    // field.
    return AdminOrgExternalService.getInstance()
        .queryAdminOrgDetailInfoByNumber(new ArrayList<>(adminOrgNumbers), new Date(), "enable");
  }

  private List<String> getNumberList(ExtendedDataEntity[] dataEntities) {
    // Duplicates are kept, so two bills on one department send its number twice.
    List<String> adminOrgNumbers = Lists.newArrayListWithCapacity(10);
    Arrays.stream(dataEntities).forEach(dataEntity -> {
      DynamicObject adminOrgDy = dataEntity.getDataEntity()
        .getDynamicObject("ba_po_adminorg");
      if (HRObjectUtils.isEmpty(adminOrgDy)) {
        return;
      }
      adminOrgNumbers.add(adminOrgDy.getString("number"));
    });
    return adminOrgNumbers;
  }
}
