/*
 * Rejects a transfer bill whose effective date is earlier than the earliest effective date
 * (firstbsed) of its evaluated position. firstbsed is read straight from the referenced position,
 * so no extra query is made.
 */
package kd.hr.hdm.opplugin.transfer.validate.layering.comman;

import java.util.Arrays;
import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 评定职位生效日期校验
 *
 */
public class EvaluationJobEffectDateValidator extends AbstractTransferLayeringBaseValidator {
    @Override
    public Set<String> preparePropertys() {
        Set<String> fields = super.preparePropertys();
        fields.add("aevaluationjob");
        fields.add("b_effectivedate");
        return fields;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        String msg = ResManager.loadKDString("%1$s失败：当前所选评定职位的最早生效日期晚于“%2$s”。", "EvaluationJobEffectDateValidator_0",
                "hr-hdm-opplugin", new Object[0]);
        String operationName = getOperationName();
        Arrays.stream(dataEntities).forEach(dataEntity -> {
            DynamicObject billDy = dataEntity.getDataEntity();
            DynamicObject evaluationJob = billDy.getDynamicObject("aevaluationjob");
            // A bill without an evaluated position, or with either date null, passes.
            if (evaluationJob == null){
                return;
            }
            Date transferEffectDate = billDy.getDate("b_effectivedate");
            Date businessDate = evaluationJob.getDate("firstbsed");
            if (businessDate == null || transferEffectDate == null) {
                return;
            }
            String effectDateStr = HRDateTimeUtils.format(transferEffectDate, "yyyy-MM-dd");
            // The test is strictly before: the same day as firstbsed passes, and one day earlier
            // fails. The message shows the effective date as yyyy-MM-dd.
            boolean before = transferEffectDate.before(businessDate);
            if (before) {
                this.addErrorMessage(dataEntity, String.format(msg, operationName, effectDateStr));
            }
        });

    }
}
