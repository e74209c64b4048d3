/*
 * Adds an error to each bill whose emporg id differs from its org id. Bills already approved for
 * transfer-in and bills without a bb_a_tid assignment are skipped.
 */
package kd.hr.hdm.opplugin.transfer.validate.layering.comman;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.bizrule.validate.validator.AbstractHRBizRuleBaseValidator;
import kd.hr.hdm.common.transfer.enums.TransferInStatusEnum;

/**
 * 校验人员在单据的人事管理组织的管理权限范围内
 *
 */
public class OrgAndEmpOrgValidator extends AbstractHRBizRuleBaseValidator {

  private static final Log LOG = LogFactory.getLog(OrgAndEmpOrgValidator.class);

  @Override
  public void validate() {

    ExtendedDataEntity[] dataEntities = this.getDataEntities();
    for (ExtendedDataEntity extendedDataEntity : dataEntities) {
      DynamicObject dy = extendedDataEntity.getDataEntity();
      String transferInStatus = dy.getString("transferinstatus");
      // Bills whose transferinstatus equals the approved transfer-in status are not checked again.
      if (TransferInStatusEnum.transferInApproved.getApproveStatus().equals(transferInStatus)) {
        continue;
      }
      DynamicObject assignment=dy.getDynamicObject("bb_a_tid");
      // With no assignment there is nothing to compare, so the bill id is logged at debug level
      // and the bill passes.
      if(null==assignment){
        LOG.debug("###OrgAndEmpOrgValidator.validate,assignment is null, id:{} ",dy.get("id"));
        continue;
      }
      long empOrgId = dy.getLong("emporg.id");
      long orgId = dy.getLong("org.id");
      // A plain long comparison: ids 100 and 200 produce the error, and equal ids pass.
      if(empOrgId!=orgId){
        this.addErrorMessage(extendedDataEntity, ResManager.loadKDString(
            "人员不在单据的人事管理组织的管理权限范围内。",
            "OrgAndEmpOrgValidator_0", "hr-hdm-opplugin", new Object[0]));
      }
    }
  }
}
