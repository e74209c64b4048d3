package kd.hr.hdm.business.application.reg.service.helper.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hdm.business.domain.reg.service.bill.IPersonAboutService;
import kd.hr.hdm.business.domain.reg.service.bill.IRegBillService;
import kd.hr.hdm.common.parttime.model.ValidateContentDTO;
import kd.hr.hdm.common.reg.enums.RegBillServiceEnum;

/**
 * 转正申请的提交校验：离职、试用期、进行中单据与人员交叉校验
 */
public final class RegApplyValidatorHelper {

    private RegApplyValidatorHelper() {
    }

    /**
     * 单据 id → 级别（RegBillServiceEnum 的编码）→ 校验信息
     */
    public static Map<Long, Map<String, List<ValidateContentDTO>>> regApplyValidate(List<DynamicObject> bills) {
        IPersonAboutService personAboutService = IPersonAboutService.getInstance();
        Map<Long, Map<String, List<ValidateContentDTO>>> results = new HashMap<>(bills.size());
        for (DynamicObject bill : bills) {
            Map<String, List<String>> errorMap = new HashMap<>(4);
            errorMap.put(RegBillServiceEnum.WARNING.getCode(), new ArrayList<>());
            errorMap.put(RegBillServiceEnum.ERROR.getCode(), new ArrayList<>());
            personAboutService.validateQuit(bill, errorMap);
            personAboutService.validateTrial(bill, errorMap);
            IRegBillService.getInstance().doValidateBillInProcess(bill, errorMap, false);
            personAboutService.doPersonCrossValidate(bill, errorMap, Boolean.TRUE);
            Map<String, List<ValidateContentDTO>> contents = new HashMap<>(4);
            errorMap.forEach((level, messages) -> contents.put(level,
                    messages.stream().map(ValidateContentDTO::new).collect(Collectors.toList())));
            results.put(bill.getLong("id"), contents);
        }
        return results;
    }
}
