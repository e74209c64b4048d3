/*
 * Checks regularization bills that arrive through batch import or the open API before they are
 * saved. For open-API data, openApiDataValidate checks that the comment, category, date and
 * postpone fields agree with each other. Both paths then run doImportProcesses. That method wraps
 * each bill in a DataValidate context and calls buildRegAppBillData, which collects empIds and
 * fills person and probation fields. It then calls importValidate, which reads empIds, so it must
 * run second. Finally showErrorMsg turns every context marked VALIDATE_ERROR into a fatal message
 * on the matching entity.
 */
package kd.hr.hdm.opplugin.validator.reg;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hr.hdm.business.domain.reg.service.bill.IPersonAboutService;
import kd.hr.hdm.business.domain.reg.service.bill.IRegBillService;
import kd.hr.hdm.business.domain.reg.service.common.IDataBaseAboutService;
import kd.hr.hdm.business.domain.reg.util.RegValueChangeUtil;
import kd.hr.hdm.common.parttime.entity.DataValidate;
import kd.hr.hdm.common.parttime.entity.ValidateContext;
import kd.hr.hpfs.business.application.service.cert.HRCertValidateServiceHelper;
import kd.hr.hpfs.business.infrastructure.client.hrpi.HRPIAssignmentRepository;
import kd.sdk.hr.hdm.common.enums.parttime.ValidateRangeEnum;
import kd.sdk.hr.hdm.common.enums.reg.RegCategoryEnum;
import kd.sdk.hr.hdm.common.enums.reg.RegCommentEnum;

/**
 * 登记管理---发起转正申请批量导入单据校验
 */
public class RegAppBillValidator extends HRDataBaseValidator {

    private static final Log LOGGER = LogFactory.getLog(RegAppBillValidator.class);
    /**
     * Employee ids of the current batch. buildRegAppBillData fills this field and importValidate
     * reads it, so it is only valid after the build step of the same run.
     */
    private List<Long> empIds;
    /**
     * 属性后缀
     **/
    public static final String SUFFIX_ID = "_id";

    @Override
    public void validate() {
        OperateOption option = this.getOption();
        Map<String, String> variables = option.getVariables();
        // 批量导入单据状态流转业务规则
        if (Boolean.parseBoolean(variables.get("batchimport"))) {
            doImportProcesses(dataEntities);
        }
        RefObject<String> isFromOpenAPI = new RefObject<>();
        // This variable is read through a RefObject. The open-API branch runs only when its value
        // is exactly the string "true".
        option.tryGetVariableValue("webapitag_of_datasource", isFromOpenAPI);
        //open api
        if ("true".equals(isFromOpenAPI.getValue())) {
            openApiDataValidate(dataEntities);
            doImportProcesses(dataEntities);
        }
    }

    /**
     * 来自Open api数据的校验
     * @param dataEntities 校验数据
     */
    private void openApiDataValidate(ExtendedDataEntity[] dataEntities){
        LOGGER.info("###RegAppBillValidator.openApiDataValidate start, data size is:{}", dataEntities.length);
        IDataBaseAboutService dataBaseAboutService = IDataBaseAboutService.getInstance();
        List<DynamicObject> categoryList = Arrays.asList(dataBaseAboutService.listRegCategory());
        // Categories are split by their group id into one set for the DISAGREE comment and one for
        // the AGREE comment. A category that is in neither group fails the match check under both
        // comments.
        Set<Long> noAgreeCategorySet = categoryList.stream().filter(i -> RegCommentEnum.DISAGREE.getId().equals(i.getLong("group.id")))
                .map(dyn -> dyn.getLong("id")).collect(Collectors.toSet());
        Set<Long> agreeCategorySet = categoryList.stream().filter(i -> RegCommentEnum.AGREE.getId().equals(i.getLong("group.id")))
                .map(dyn -> dyn.getLong("id")).collect(Collectors.toSet());
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject billDyn = dataEntity.getDataEntity();
            long regCommentId = billDyn.getLong("regcomment.id");
            boolean isAgree = RegCommentEnum.AGREE.getId().equals(regCommentId);
            if (isAgree && Objects.isNull(billDyn.getDate("b_effectivedate"))) {
                String errMsg = ResManager.loadKDString("如果转正意见为“同意转正”，需填写“实际转正日期”。", "RegAppBillValidator_13", "hr-hdm-opplugin", new Object[0]);
                this.addFatalErrorMessage(dataEntity, errMsg);
            }
            DynamicObject regCategory = billDyn.getDynamicObject("regcategory");
            if (regCategory != null) {
                long regCategoryId = regCategory.getLong("id");
                // Example: a bill with comment AGREE and a category from the DISAGREE group is not
                // in agreeCategorySet, so it gets the mismatch error. Any comment other than AGREE
                // is checked against the DISAGREE set.
                if ((isAgree && !agreeCategorySet.contains(regCategoryId)) || (!isAgree && !noAgreeCategorySet.contains(regCategoryId))){
                    String errMsg = ResManager.loadKDString("“转正分类”和“转正意见”不匹配，请重新选择。", "RegAppBillValidator_15", "hr-hdm-opplugin", new Object[0]);
                    this.addFatalErrorMessage(dataEntity, errMsg);

                }
                boolean isPostpone = RegCategoryEnum.POSTPHONE.getId().equals(regCategoryId);
                Object probationEx = billDyn.get("probationex");
                Object probationExUnit = billDyn.get("probationunitex");
                // The postpone-length check applies only to a non-AGREE comment with the postpone
                // category when probationex or its unit is missing. validatePostponeInfo then
                // accepts the postponeprobation pair instead.
                if (!isAgree && isPostpone && (Objects.isNull(probationEx) || Objects.isNull(probationExUnit))) {
                    boolean isSuccess = validatePostponeInfo(billDyn);
                    if (!isSuccess){
                        String errMsg = ResManager.loadKDString("转正意见为“不同意转正”且转正分类为“延期转正”时，“延长试用期长度/单位”必填。", "RegAppBillValidator_16", "hr-hdm-opplugin", new Object[0]);
                        this.addFatalErrorMessage(dataEntity, errMsg);

                    }
                }
            }

        }
    }

    private boolean validatePostponeInfo(DynamicObject data){
        Object postponeProbation = data.get("postponeprobation");
        Object postponeProbationUnit = data.get("postponeprobationunit");
        Object probationEx = data.get("probationex");
        Object probationExUnit = data.get("probationunitex");
        // Returns true when postponeprobation is present, not equal to the string "0", and has a
        // unit. Example: a length of "3" with a unit passes. Otherwise both probationex and
        // probationunitex must be present.
        if (!Objects.isNull(postponeProbation) && !"0".equals(postponeProbation) && !Objects.isNull(postponeProbationUnit)){
            return true;
        }
        return !Objects.isNull(probationEx) && !Objects.isNull(probationExUnit);
    }

    /**
     * 导入单据业务规则
     *
     * @param dataEntities
     */
    private void doImportProcesses(ExtendedDataEntity[] dataEntities) {
        LOGGER.info("###RegAppBillValidator.doImportProcesses start, data size is:{}", dataEntities.length);
        // Each bill gets a new, empty ValidateContext, so results never carry over between runs.
        List<DataValidate<DynamicObject>> dataValidates = Arrays.stream(dataEntities)
                .map(item -> new DataValidate<>(item.getDataEntity(), new ValidateContext()))
                .collect(Collectors.toList());
        // 构造转正登记单数据
        LOGGER.info("###RegAppBillValidator.buildRegAppBillData start");
        buildRegAppBillData(dataValidates);
        LOGGER.info("###RegAppBillValidator.importValidate start");
        importValidate(dataValidates);
        // 校验错误信息弹出
        showErrorMsg(dataValidates);
    }

    /**
     * 导入单据时需要进行的校验
     *
     * @param dataValidates
     */
    private void importValidate(List<DataValidate<DynamicObject>> dataValidates) {
        // Licenses for all employees are checked in one batched call, keyed by person id. That id
        // is the value validateLicense later reads from bb_em_tid.id.
        Map<Long, Map<String, Object>> personLicensesMap = HRCertValidateServiceHelper.checkPersonLicenses(Sets.newHashSet(empIds));
        LOGGER.info("###HRCertValidateServiceHelper.checkPersonLicenses result:{}", personLicensesMap);
        for (DataValidate<DynamicObject> dataValidate : dataValidates) {
            // 校验持证信息
            Map<String, String> validateResult = dataValidate.getValidatorContext().getValidateResult();
            if (HRMapUtils.isEmpty(validateResult)) {
                validateLicense(dataValidate, personLicensesMap);
            }
            // Each step is guarded by the same emptiness check on the context's result map. A bill
            // that already carries a result from buildRegAppBillData, such as a quit employee or
            // missing probation info, skips the license, comment and category steps.
            if (HRMapUtils.isEmpty(validateResult)) {
                // 根据转正意见设置对应输入字段
                executeRegComment(dataValidate);
            }
            if (HRMapUtils.isEmpty(validateResult)) {
                // 根据转正分类设置对应输入字段
                executeRegCategory(dataValidate);
            }
        }
    }

    /**
     * 构造转正登记单数据
     *
     * @param dataValidates
     */
    private void buildRegAppBillData(List<DataValidate<DynamicObject>> dataValidates) {
        // Every bill must reference an employee in bb_em_tid. A missing one fails on the getLong
        // call.
        this.empIds = new ArrayList<>(dataValidates.size());
        for (DataValidate<DynamicObject> item : dataValidates) {
            DynamicObject regAppBill = item.getData();
            DynamicObject emp = regAppBill.getDynamicObject("bb_em_tid");
            empIds.add(emp.getLong("id"));
        }
        DynamicObject[] assignments = HRPIAssignmentRepository.queryPriAssignmentByEmpId("id", empIds);
        // Card fields are re-keyed by employee_id. When two assignments map to the same employee,
        // the merge function keeps the first entry.
        Map<Long, Map<String, Object>> personCardFieldsMap = (Map) IPersonAboutService.getInstance().getCardFields(assignments).values().stream().collect(
                Collectors.toMap(cardFields -> cardFields.get("employee_id"), cardFields -> cardFields, (first, second) -> first));
        Map<Long, Map<String, Object>> regInfoMap = RegValueChangeUtil.batchBuildRegInfo(empIds);
        Map<Long, DynamicObject> labStatusByEmpId = IPersonAboutService.getInstance().getEmpEntRelByEmpId(empIds);
        for (DataValidate<DynamicObject> dataValidate : dataValidates) {
            DynamicObject regAppBill = dataValidate.getData();
            long employeeId = regAppBill.getDynamicObject("bb_em_tid").getLong("id");
            Map<String, Object> personReturnMap = personCardFieldsMap.get(employeeId);
            Map<String, Object> regInfo = regInfoMap.get(regAppBill.getLong("bb_em_tid.id"));
            if (Objects.isNull(personReturnMap)){
                continue;
            }
            DynamicObject empEntrel = labStatusByEmpId.get(employeeId);
            Map<String, String> validateResult = dataValidate.getValidatorContext().getValidateResult();
            // 判断是否已离职
            // 如果有不能提交的情况，则添加到validatorContext
            if (IPersonAboutService.getInstance().isQuit(empEntrel) && HRMapUtils.isEmpty(validateResult)) {
                String errMsg = ResManager.loadKDString("员工已离职，无法继续发起转正申请。", "RegAppBillValidator_8", "hr-hdm-opplugin", new Object[0]);
                dataValidate.getValidatorContext().setResult(ValidateRangeEnum.VALIDATE_ERROR, "RegAppBillValidator_8", errMsg);
            }
            // 如果无试用期信息
            if (regInfo == null || regInfo.size() == 0) {
                String errMsg = ResManager.loadKDString("无试用期信息，无法发起转正申请。", "RegAppBillValidator_14", "hr-hdm-opplugin", new Object[0]);
                dataValidate.getValidatorContext().setResult(ValidateRangeEnum.VALIDATE_ERROR, "RegAppBillValidator_14", errMsg);
            }
            // 将人事模型自定义卡片的数据构造到转正登记单模型中
            buildPersonInfo(regAppBill, personReturnMap);
            RegValueChangeUtil.buildRegInfo(regAppBill, regInfo);
        }
    }

    /**
     * 根据转正分类设置对应输入字段
     *
     * @param dataValidate
     */
    private void executeRegCategory(DataValidate<DynamicObject> dataValidate) {
        DynamicObject regAppBill = dataValidate.getData();
        DynamicObject regCategory = regAppBill.getDynamicObject("regcategory");
        // 转正分类为延期转正时，设置延期转正信息
        if (regCategory != null && RegCategoryEnum.POSTPHONE.getId().equals(regCategory.getLong("id"))) {
            RegValueChangeUtil.setPostponeInfo(regAppBill);
        }
    }

    /**
     * 根据转正意见设置对应输入字段
     *
     * @param dataValidate
     */
    private void executeRegComment(DataValidate<DynamicObject> dataValidate){
        DynamicObject regAppBill = dataValidate.getData();
        DynamicObject regCommentObj = regAppBill.getDynamicObject("regcomment");
        // 转正意见为同意转正时：清空延期信息，并校验实际转正日期必填
        if (Objects.nonNull(regCommentObj) && RegCommentEnum.AGREE.getId() == regCommentObj.getLong("id")) {
            // 延长试用期长度
            regAppBill.set("probationex", null);
            regAppBill.set("postponedate", null);
            if (Objects.isNull(regAppBill.getDate("b_effectivedate"))){
                String errMsg = ResManager.loadKDString("如果转正意见为“同意转正”，需填写“实际转正日期”。", "RegAppBillValidator_0", "hr-hdm-opplugin", new Object[0]);
                dataValidate.getValidatorContext().setResult(ValidateRangeEnum.VALIDATE_ERROR, "RegAppBillValidator_0", errMsg);
            }

        }
        // 转正意见为不同意转正时，清空实际转正日期
        if (Objects.nonNull(regCommentObj) && RegCommentEnum.DISAGREE.getId() == regCommentObj.getLong("id")) {
            // 实际转正日期
            regAppBill.set("b_effectivedate", null);
        }

    }

    /**
     * 校验流程中的单据
     *
     * @param validatePassList
     */
    private void validateBeforeSave(List<DataValidate<DynamicObject>> validatePassList) {
        LOGGER.info("###RegAppBillValidator doBatchValidateBillInProcess start");
        // The service runs first on the list, and the pass filter is applied to the contexts it
        // leaves behind.
        IRegBillService.getInstance().doBatchValidateBillInProcess(validatePassList);
        // 获取通过校验的单据
        List<DataValidate<DynamicObject>> passDataValidates = filterValidatePass(validatePassList);
        LOGGER.info("###doBatchValidateBillInProcess pass data size is:{}", passDataValidates.size());
    }


    /**
     * 将人事模型自定义卡片的数据构造到转正登记单模型中
     * @param regAppBill
     * @param personReturnMap
     */
    private void buildPersonInfo(DynamicObject regAppBill, Map<String, Object> personReturnMap) {
        // The card-field values go into the raw _id reference fields, so only the ids are stored
        // on the bill.
        regAppBill.set("bb_em_tid_id", personReturnMap.get("employee_id"));
        regAppBill.set("bb_po_job_id", personReturnMap.get("job_id"));
        regAppBill.set("bdependencytype_id", personReturnMap.get("dependencytype_id"));
        regAppBill.set("ba_e_laborreltype_id", personReturnMap.get("laborreltype_id"));
    }

    /**
     * 校验错误信息弹出
     * @param dataValidates 待校验数据
     */
    private void showErrorMsg(List<DataValidate<DynamicObject>> dataValidates) {
        // Entities are keyed by bill id to match each context back to its entity. Two entities
        // with the same id make Collectors.toMap throw IllegalStateException.
        Map<Long, ExtendedDataEntity> dataEntityMap = Arrays.stream(dataEntities)
                .collect(Collectors.toMap(dataEntity -> dataEntity.getDataEntity().getLong("id"), Function.identity()));
        dataValidates.forEach(dataValidate -> {
            ValidateRangeEnum range = dataValidate.getValidatorContext().getRange();
            // map2String folds all results recorded in the context into one message, so each
            // failing bill gets a single fatal error.
            String errMsg = dataValidate.getValidatorContext().map2String();
            ExtendedDataEntity dataEntity = dataEntityMap.get(dataValidate.getData().getLong("id"));
            if (ValidateRangeEnum.VALIDATE_ERROR.getRange().equals(range.getRange())) {
                this.addFatalErrorMessage(dataEntity, errMsg);
            }
        });
    }

    /**
     * 过滤校验通过的单据
     * @param dataValidates 待校验的单据集合
     * @return 返回校验通过的单据
     */
    private List<DataValidate<DynamicObject>> filterValidatePass(List<DataValidate<DynamicObject>> dataValidates) {
        // The comparison is by reference on the enum constant. Only contexts whose range is
        // exactly VALIDATE_PASS are kept.
        return dataValidates.stream().filter(
                dataValidate -> ValidateRangeEnum.VALIDATE_PASS == dataValidate.getValidatorContext().getRange())
                .collect(Collectors.toList());
    }

    /**
     * 初始化并验证记录的证书状态
     *
     * @param dataValidate 记录校验数据的对象
     * @param personLicensesMap 存储记录证书信息的映射表
     */
    private void validateLicense(DataValidate<DynamicObject> dataValidate,
        Map<Long, Map<String, Object>> personLicensesMap) {
    	DynamicObject regAppBill = dataValidate.getData();
        long personId = regAppBill.getLong("bb_em_tid.id");
        Map<String, Object> personInfo = personLicensesMap.get(personId);
        String errMsg = null;
        try {
            // A person missing from the license result, or with an empty entry, gets the "not
            // found" message. Only an explicit Boolean.FALSE status gives the named message with
            // the person's name and number.
            if (HRMapUtils.isEmpty(personInfo)) {
                errMsg = ResManager.loadKDString("未检查到许可人员。", "RegAppBillValidator_9", "hr-hdm-opplugin", new Object[0]);
            }
            // 校验持证状态是否正常
            else if (Boolean.FALSE.equals(personInfo.get("status"))) {
                String name = (String)personInfo.get("name");
                String number = (String)personInfo.get("number");
                errMsg = String.format(Locale.ROOT,
                    ResManager.loadKDString("%1$s（%2$s）许可校验异常，无法发起转正，请联系系统管理员确认许可信息。", "RegAppBillValidator_10",
                        "hr-hdm-opplugin", new Object[0]),
                    name, number);
            }
            LOGGER.info("###RegAppBillValidator.validateLicense msg:{}, personId:{}", errMsg, personId);
            if (!HRStringUtils.isBlank(errMsg)) {
                // Both license messages are stored under the same result key, no matter which
                // resource key produced the text.
                dataValidate.getValidatorContext().setResult(ValidateRangeEnum.VALIDATE_ERROR, "RegAppBillValidator_7", errMsg);
            }
        } catch (Exception e) {
            LOGGER.error("###RegAppBillValidator.validateLicense error:", e);
            // Any exception here, including a cast failure on name or number, is logged and
            // rethrown as a KDException with systemError. This aborts the whole validation rather
            // than marking one bill.
            throw new KDException(e, BosErrorCode.systemError);
        }
    }



}
