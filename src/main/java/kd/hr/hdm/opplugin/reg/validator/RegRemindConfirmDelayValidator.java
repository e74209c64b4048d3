/*
 * Refuses to remind an employee to confirm a postponement when the regularization bill no longer
 * awaits that confirmation. The stored postpone-ask result, bill status and person of all selected
 * bills are fetched in one query by id. Each bill is then judged in a fixed order, and the person
 * number leads every message.
 */
package kd.hr.hdm.opplugin.reg.validator;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hdm.business.domain.reg.repository.RegApplyRepository;
import kd.hr.hdm.common.reg.enums.PostponeAskResultEnum;
import kd.sdk.hr.hdm.common.enums.reg.RegBillStatusEnum;

/**
 * hdm
 * 转正提醒确认延期校验
 */
public class RegRemindConfirmDelayValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        List<Long> ids = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getDataEntity().getLong("id"))
                .collect(Collectors.toList());
        // Reading saved values means a bill changed elsewhere since the list was shown is judged
        // by its current state.
        Map<Long, DynamicObject> regBillMap = RegApplyRepository.getRepository().queryByIds(
                new String[] {"postponeaskresult", "billstatus", "person"}, ids);
        setAddBillNoForContent(false);
        Arrays.stream(dataEntities).forEach(dataEntity -> {
            DynamicObject selectedBill = dataEntity.getDataEntity();
            DynamicObject regBill = regBillMap.get(selectedBill.getLong("id"));
            String personNumber = regBill.getString("person.number");
            String postponeAskResult = regBill.getString("postponeaskresult");
            String message = null;
            // An empty result means no postponement question is outstanding on the bill.
            if (HRStringUtils.isEmpty(postponeAskResult)) {
                message = String.format(Locale.ROOT, ResManager.loadKDString("%1$s：单据信息已发生变化，员工无需确认延期信息。",
                        "RegRemindConfirmDelayValidator_2", "hr-hdm-opplugin"), personNumber);
            } else if (!HRStringUtils.equals(postponeAskResult, PostponeAskResultEnum.PENDING_FEEDBACK.getCode())) {
                message = String.format(Locale.ROOT, ResManager.loadKDString("%1$s：员工已反馈延期结果为“%2$s”，无需提醒确认。",
                        "RegRemindConfirmDelayValidator_0", "hr-hdm-opplugin"), personNumber,
                        Optional.ofNullable(PostponeAskResultEnum.getName(postponeAskResult)).orElse(""));
            } else {
                String billStatus = regBill.getString("billstatus");
                // Only a pending-feedback bill that is approving, waiting for resubmission or
                // already submitted passes; a pending bill in any other status gets message 1 with
                // that status's name.
                if (!HRStringUtils.equals(billStatus, RegBillStatusEnum.APPROVING.getCode())
                        && !HRStringUtils.equals(billStatus, RegBillStatusEnum.WAITRESUBMIT.getCode())
                        && !HRStringUtils.equals(billStatus, RegBillStatusEnum.ALREADYSUBMIT.getCode())) {
                    message = String.format(Locale.ROOT, ResManager.loadKDString("%1$s：单据状态已变更为”%2$s“，无需提醒确认。",
                            "RegRemindConfirmDelayValidator_1", "hr-hdm-opplugin"), personNumber,
                            RegBillStatusEnum.getName(billStatus));
                }
            }
            if (HRStringUtils.isNotEmpty(message)) {
                addFatalErrorMessage(dataEntity, message);
            }
        });
    }

}
