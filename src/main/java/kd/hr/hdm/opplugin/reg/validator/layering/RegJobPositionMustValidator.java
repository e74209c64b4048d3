/*
 * Requires each bill to name at least one of position (ba_po_position) or job (ba_po_job),
 * checking bills one at a time without queries.
 */
package kd.hr.hdm.opplugin.reg.validator.layering;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hdm.business.helper.reg.JobPositionChgEffectSupport;
import kd.sdk.hr.common.validator.AbstractLayeringBaseValidator;

public class RegJobPositionMustValidator extends AbstractLayeringBaseValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject billDy = dataEntity.getDataEntity();

            DynamicObject adminOrgDy = billDy.getDynamicObject("ba_po_adminorg");
            DynamicObject companyDy = billDy.getDynamicObject("acompany");

            // Bills lacking an admin org or a company are not checked, so the rule applies only
            // once both are filled.
            if (adminOrgDy == null || companyDy == null) {
                continue;
            }

            // When JobPositionChgEffectSupport.isRefusedReg reports true for the bill, the
            // requirement is waived.
            boolean refusedReg = JobPositionChgEffectSupport.isRefusedReg(billDy);
            if (refusedReg) {
                continue;
            }
            DynamicObject aPosition = billDy.getDynamicObject("ba_po_position");
            DynamicObject aJob = billDy.getDynamicObject("ba_po_job");

            // Only the both-empty case adds an error; one filled field is enough.
            if (HRObjectUtils.isEmpty(aPosition) && HRObjectUtils.isEmpty(aJob)) {
                String msg = ResManager.loadKDString("“岗位”和“职位”不能同时为空，请至少填写一个。", "RegJobPositionMustValidator_0", "hr-hdm-opplugin");
                this.addErrorMessage(dataEntity, msg);
            }
        }
    }
}
