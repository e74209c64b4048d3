/*
 * Runs the regularization-application checks from RegApplyValidatorHelper on the bills being
 * submitted and turns their error-level results into fatal messages. validate first calls
 * validateFieldRequired and returns without adding any message if any bill lacks the required
 * fields; each bill's own results are reported on it.
 */
package kd.hr.hdm.opplugin.validator.reg;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hdm.business.application.reg.service.helper.validator.RegApplyValidatorHelper;
import kd.hr.hdm.common.parttime.model.ValidateContentDTO;
import kd.hr.hdm.common.reg.enums.RegBillServiceEnum;
import kd.sdk.hr.hdm.common.enums.reg.RegCommentEnum;

/**
 * 提交校验器：必填字段齐全后，执行转正申请校验并提示错误信息
 */
public class HrSupplementValidator extends AbstractValidator{
    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        // If any bill fails the required-field check, the whole batch ends here with no message
        // from this validator.
        if (!validateFieldRequired(extendedDataEntities)){
            return;
        }
        List<DynamicObject> regBills = Arrays.stream(extendedDataEntities)
                .map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
        Map<Long, Map<String, List<ValidateContentDTO>>> resultMap = RegApplyValidatorHelper.regApplyValidate(regBills);
        // Results are keyed by bill id; each entity's own results are turned into its messages.
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            Map<String, List<ValidateContentDTO>> validateMap = resultMap.get(extendedDataEntity.getDataEntity().getLong("id"));
            if (validateMap != null){
                List<ValidateContentDTO> validateContentDTOS = validateMap.get(RegBillServiceEnum.ERROR.getCode());
                // Each error-level entry becomes a separate fatal message that shows its title.
                if (HRCollUtil.isNotEmpty(validateContentDTOS)){
                    validateContentDTOS.forEach(validateContentDTO -> {
                        addFatalErrorMessage(extendedDataEntity,validateContentDTO.getTitle());
                    });
                }
            }
        }
    }

    private boolean validateFieldRequired(ExtendedDataEntity[] extendedDataEntities) {
            for (ExtendedDataEntity entity : extendedDataEntities) {
                DynamicObject bill = entity.getDataEntity();
                long regCategoryId = bill.getLong("regcategory_id");
                Date regDate = bill.getDate("b_effectivedate");
                long regCommentId = bill.getLong("regcomment.id");
                long actionId = bill.getLong("affaction.id");
                // A bill counts as incomplete when its comment is AGREE without an effective date,
                // or its category id or action id is 0. Example: comment AGREE with
                // b_effectivedate null gives false.
                if ((RegCommentEnum.AGREE.getId().equals(regCommentId) && regDate == null) || 0 == regCategoryId || 0 == actionId) {
                    return false;
                }
            }
            return true;
        }
    }
