/*
 * Provides the shared flow for part-time bill validators. validate first fills employeeIdList from
 * the entities, then wraps the entities as DataValidate objects and passes them to the subclass's
 * bizValidate. It then converts each DataValidate's recorded range and message into platform
 * warnings or errors. Because employeeIdList is filled before bizValidate, subclasses can run bulk
 * queries on it. Helper methods return assignments grouped by employee and run position/job
 * permission checks that record errors on the DataValidate context.
 */
package kd.hr.hdm.opplugin.parttime.validator.layering.single;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.domain.odc.service.CommonPermissionValidateService;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hdm.common.parttime.entity.DataValidate;
import kd.hr.hdm.common.parttime.entity.DataValidateBuilder;
import kd.hr.hpfs.business.infrastructure.client.hrpi.AssignmentRepository;
import kd.sdk.hr.common.validator.AbstractLayeringBaseValidator;
import kd.sdk.hr.hdm.common.enums.parttime.ValidateRangeEnum;

import org.apache.commons.lang3.time.StopWatch;

/**
 * 兼职通用校验器
 */
public abstract class AbstractPartTimeValidator extends AbstractLayeringBaseValidator {

    /**
     * Replaced on every validate call with one "bb_em_tid.id" per data entity, in entity order,
     * duplicates included.
     */
    protected List<Long> employeeIdList = new ArrayList<>(10);

    protected static final Log LOGGER = LogFactory.getLog(AbstractPartTimeValidator.class);

    @Override
    public boolean isAddBillNoForContent() {
        // For the "hr_import" source, messages omit the bill number prefix; for any other source,
        // or when there are no variables, the parent decides.
        Map<String, String> variableMap = this.getOption().getVariables();
        if (variableMap != null) {
            String source = variableMap.get("source");
            if ("hr_import".equals(source)) {
                return false;
            }
        }
        return super.isAddBillNoForContent();
    }


    @Override
    public void validate() {
        String validatorClassName = this.getClass().getName();
        StopWatch stopWatch = new StopWatch(validatorClassName);
        stopWatch.start();
        // This must run before bizValidate, since subclasses query with employeeIdList.
        this.employeeIdList = getEmployeeIdList();
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.length);
        // Keyed by data entity index so that results held in DataValidate objects can be mapped
        // back to their entity in showErrorMsg.
        Map<Integer, ExtendedDataEntity> dataEntityMap = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            dataEntityList.add(dataEntity);
            dataEntityMap.put(dataEntity.getDataEntityIndex(), dataEntity);
        }
        List<DataValidate<DynamicObject>> dataValidates = DataValidateBuilder.builderExtendedDataEntityCollection(dataEntityList);
        bizValidate(dataValidates, dataEntityMap);

        // 异常结果提示
        showErrorMsg(dataValidates, dataEntityMap);

        stopWatch.stop();
        // Despite the wording, the logged value is nanoseconds.
        LOGGER.info(validatorClassName + " finish ,cost time :{}", stopWatch.getNanoTime());
    }

    /**
     * 获取受雇员工ID列表
     *
     * @return 员工ID列表
     */
    protected List<Long> getEmployeeIdList() {
        // Duplicate ids are not removed; two bills for one employee give that id twice.
        return Arrays.stream(this.dataEntities)
            .map(ExtendedDataEntity::getDataEntity)
            .map(partBillDyn -> partBillDyn.getLong("bb_em_tid.id"))
            .collect(Collectors.toList());
    }

    /**
     * 外部业务校验方法
     *
     * @param dataValidates  校验单据
     * @param dataEntityMap 数据实体Map
     */
    public abstract void bizValidate(List<DataValidate<DynamicObject>> dataValidates,
                                     Map<Integer, ExtendedDataEntity> dataEntityMap);


    /**
     * 获取员工的任职经历，按员工ID分组
     *
     * @return 员工ID与任职经历的映射
     */
    protected Map<Long, List<DynamicObject>> requireEmpposorgrelMap(List<Long> bbEmployeeIds) {
        // When the query result is null or empty, a fresh empty map is returned. Otherwise records
        // are grouped by "employee.id", so employees without records are simply absent as keys.
        DynamicObject[] empPosOrgRels = AssignmentRepository.getInstance().getEmpposorgrelsByEmpID(bbEmployeeIds);
        if (null != empPosOrgRels && empPosOrgRels.length > 0) {
            return Arrays.asList(empPosOrgRels).stream()
                .collect(Collectors.groupingBy(empPosOrgRel -> empPosOrgRel.getLong("employee.id"), Collectors.toList()));
        }
        return Maps.newHashMapWithExpectedSize(16);
    }


    /**
     * 校验职位、岗位权限
     */
    protected void validatePositionJob(List<DataValidate<DynamicObject>> dataValidates) {
        List<DynamicObject> importBills =
            dataValidates.stream().map(DataValidate::getData).collect(Collectors.toList());
        LOGGER.info("validatePositonJobStsPositionFirstbsed start new CommonPermissionValidateService, data size:{}",
            dataValidates.size());
        // The permission service is built once over all bills, then queried per bill.
        CommonPermissionValidateService validateService =
            new CommonPermissionValidateService(importBills, "hdm_parttimeapplybill");
        LOGGER.info("validatePositonJobStsPositionFirstbsed end new CommonPermissionValidateService");
        dataValidates.forEach( dataValidate -> {
            DynamicObject data = dataValidate.getData();
            DynamicObject partPosition = data.getDynamicObject("ba_po_position");
            DynamicObject partJob = data.getDynamicObject("ba_po_job");
            // These lines change the bill data itself. When a position is set, the job is cleared,
            // so the permission check sees the position only; when only a job is set, the check
            // sees the job only.
            if (!HRObjectUtils.isEmpty(partPosition)) {
                data.set("ba_po_job", null);
            }
            if (HRObjectUtils.isEmpty(partPosition) && !HRObjectUtils.isEmpty(partJob)) {
                data.set("ba_po_position", null);
            }

            String errMsg = validateService.validate(data);
            if (!HRStringUtils.isBlank(errMsg)) {
                // A non-blank message marks the bill as an error under the code
                // "AJOBSCMORGPERMISSION"; showErrorMsg later reports it.
                dataValidate.getValidatorContext().setResult(ValidateRangeEnum.VALIDATE_ERROR,
                    "AJOBSCMORGPERMISSION", errMsg);
            }
        });
        LOGGER.info("validatePositonJobStsPositionFirstbsed end CommonPermissionValidateService.validate");
    }


    protected void showErrorMsg(List<DataValidate<DynamicObject>> dataValidates,
                                Map<Integer, ExtendedDataEntity> dataEntityMap) {
        dataValidates.forEach( dataValidate -> {
            ValidateRangeEnum range = dataValidate.getValidatorContext().getRange();
            String errMsg = dataValidate.getValidatorContext().map2String();
            ExtendedDataEntity dataEntity = dataEntityMap.get(dataValidate.getDataEntityIndex());
            // Warn and confirm ranges both become warnings, and error becomes an error; any other
            // range adds nothing for that entity.
            switch (range) {
                case VALIDATE_WARN:
                case VALIDATE_CONFIRM:
                    addWarningMessage(dataEntity, errMsg);
                    break;
                case VALIDATE_ERROR:
                    LOGGER.info("errMsg = {}", errMsg);
                    addErrorMessage(dataEntity, errMsg);
                    break;
                default:
                    break;
            }
        });
    }
}
