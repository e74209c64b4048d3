package kd.hr.hdm.business.application.reg.service.helper.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hdm.business.domain.reg.service.bill.IPersonAboutService;
import kd.hr.hdm.common.parttime.entity.DataValidate;
import kd.hr.hdm.common.reg.enums.RegBillServiceEnum;
import kd.hr.hpfs.business.application.service.cert.HRCertValidateServiceHelper;
import kd.sdk.hr.hdm.common.enums.parttime.ValidateRangeEnum;

/**
 * 批量转正单分录（每行一张转正单）的校验；结果写入各行的校验上下文
 */
public final class BatchRegValidateHelper {

    private BatchRegValidateHelper() {
    }

    /**
     * 许可校验：许可服务未返回或返回不通过的人员不能转正
     */
    public static void validateLicense(List<DataValidate<DynamicObject>> dataValidates) {
        Set<Long> employeeIds = dataValidates.stream().map(dataValidate -> dataValidate.getData().getLong("bb_em_tid"))
                .collect(Collectors.toSet());
        Map<Long, Map<String, Object>> licenses = HRCertValidateServiceHelper.checkPersonLicenses(employeeIds);
        for (DataValidate<DynamicObject> dataValidate : dataValidates) {
            DynamicObject entry = dataValidate.getData();
            Map<String, Object> license = licenses == null ? null : licenses.get(entry.getLong("bb_em_tid"));
            String message = null;
            if (license == null || license.isEmpty()) {
                message = String.format(ResManager.loadKDString("“%s”未检查到许可人员。", "BatchRegValidateHelper_0",
                        "hr-hdm-business"), entry.getString("bb_em_tid.name"));
            } else if (Boolean.FALSE.equals(license.get("status"))) {
                message = String.format(Locale.ROOT, ResManager.loadKDString("%1$s（%2$s）许可校验异常，无法发起转正，请联系系统管理员确认许可信息。",
                        "BatchRegValidateHelper_1", "hr-hdm-business"), license.get("name"), license.get("number"));
            }
            if (message != null) {
                dataValidate.getValidatorContext().setResult(ValidateRangeEnum.VALIDATE_ERROR, "license", message);
            }
        }
    }

    /**
     * 同一员工在分录中出现多次时，第二次起的行报重复
     */
    public static void validateDataRepeat(List<DynamicObject> entries, List<DataValidate<DynamicObject>> dataValidates) {
        Set<Long> seen = new HashSet<>(entries.size());
        for (DataValidate<DynamicObject> dataValidate : dataValidates) {
            DynamicObject entry = dataValidate.getData();
            if (!seen.add(entry.getLong("bb_em_tid"))) {
                dataValidate.getValidatorContext().setResult(ValidateRangeEnum.VALIDATE_ERROR, "dataRepeat",
                        String.format(ResManager.loadKDString("“%s”在待转正人员中重复。", "BatchRegValidateHelper_2",
                                "hr-hdm-business"), entry.getString("bb_em_tid.name")));
            }
        }
    }

    /**
     * 人员交叉校验：只拦截阻断的交叉业务
     */
    public static void validateEmployeeCross(List<DynamicObject> entries, List<DataValidate<DynamicObject>> dataValidates) {
        validateEach(dataValidates, "employeeCross",
                (entry, errorMap) -> IPersonAboutService.getInstance().doPersonCrossValidate(entry, errorMap, Boolean.FALSE));
    }

    public static void validateQuit(List<DynamicObject> entries, List<DataValidate<DynamicObject>> dataValidates) {
        validateEach(dataValidates, "quit", IPersonAboutService.getInstance()::validateQuit);
    }

    public static void validateTrialInfo(List<DynamicObject> entries, List<DataValidate<DynamicObject>> dataValidates) {
        validateEach(dataValidates, "trialInfo", IPersonAboutService.getInstance()::validateTrial);
    }

    /**
     * 分录的组织须与批量单的组织一致
     */
    public static void validateOrgEqual(DynamicObject batchBill, List<DynamicObject> entries,
                                        List<DataValidate<DynamicObject>> dataValidates) {
        long orgId = batchBill.getLong("org");
        for (DataValidate<DynamicObject> dataValidate : dataValidates) {
            DynamicObject entry = dataValidate.getData();
            if (entry.getLong("entryorg") != orgId) {
                dataValidate.getValidatorContext().setResult(ValidateRangeEnum.VALIDATE_ERROR, "orgEqual",
                        String.format(ResManager.loadKDString("“%s”的组织与批量转正单的组织不一致。", "BatchRegValidateHelper_3",
                                "hr-hdm-business"), entry.getString("bb_em_tid.name")));
            }
        }
    }

    /**
     * 对每行跑一遍人员校验，错误（警告不拦截批量单）合并为该行的一条结果
     */
    private static void validateEach(List<DataValidate<DynamicObject>> dataValidates, String key,
                                     BiConsumer<DynamicObject, Map<String, List<String>>> check) {
        for (DataValidate<DynamicObject> dataValidate : dataValidates) {
            Map<String, List<String>> errorMap = new HashMap<>(4);
            errorMap.put(RegBillServiceEnum.WARNING.getCode(), new ArrayList<>());
            errorMap.put(RegBillServiceEnum.ERROR.getCode(), new ArrayList<>());
            check.accept(dataValidate.getData(), errorMap);
            List<String> errors = errorMap.get(RegBillServiceEnum.ERROR.getCode());
            if (!errors.isEmpty()) {
                dataValidate.getValidatorContext().setResult(ValidateRangeEnum.VALIDATE_ERROR, key, String.join("", errors));
            }
        }
    }
}
