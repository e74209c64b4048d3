/*
 * Save operation used by OpenAPI requests. When the webapitag_of_datasource variable is "true", it
 * fills registration bills from employee data before validation. It looks up employees and
 * registration info in batches, then writes the employee, the effect, application and submit info,
 * and the superior onto each bill. After the loop, it sets labor relation type, admin org, and
 * position boids for the whole batch.
 */
package kd.hr.hdm.opplugin.web.reg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hdm.business.domain.reg.service.bill.IRegBillService;
import kd.hr.hdm.business.domain.reg.util.RegValueChangeUtil;
import kd.hr.hpfs.business.infrastructure.client.hrpi.HRPIEmployeeRepository;
import kd.sdk.hr.hpfs.utils.PerChgBillTplLoadUtils;

/**
 * Extends HRDataBaseOp, and the only hooks overridden here load fields and prefill the OpenAPI
 * data.
 */
public final class RegSaveOpenAPIOp extends HRDataBaseOp {

    private static final Log LOG = LogFactory.getLog(RegSaveOpenAPIOp.class);

    /**
     * Name of the operation variable whose value "true" marks a save that came through OpenAPI.
     */
    private static final String OPENAPI_FLAG = "webapitag_of_datasource";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("hdm_regbasebill");
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        // Loads every hdm_regbasebill field, because the prefill writes many fields across the
        // bill.
        evt.getFieldKeys().addAll(new ArrayList<>(allFields.keySet()));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 判断是否openAPI保存 true:是
        RefObject<String> isFromOpenAPI = new RefObject<>();
        this.getOption().tryGetVariableValue(OPENAPI_FLAG, isFromOpenAPI);
        // Any value other than the exact string "true", including an unset variable, skips the
        // prefill. This hook adds no validators itself.
        if ("true".equals(isFromOpenAPI.getValue())) {
            setDynLikePropertyChange(e.getDataEntities());
        }
    }

    private void setDynLikePropertyChange(DynamicObject[] billDys) {
        // A null or empty batch is only logged, and nothing is filled.
        if (billDys == null || billDys.length == 0) {
            LOG.info("billDys is null or empty");
            return;
        }
        // Batches of more than 100 bills are rejected with a maxLength KDException before any
        // lookup runs.
        if (billDys.length > 100) {
            throw new KDException(new ErrorCode("maxLength", "openAPI request data length more than 100"));
        }
        // 批量查询人员boid
        List<Long> employeeIds = Arrays.stream(billDys).map(billDy -> billDy.getLong("bb_em_tid.boid"))
                .collect(Collectors.toList());
        // Employees are fetched in one call and then indexed by id. The loop looks them up with
        // the boid read from each bill's bb_em_tid, so a bill's boid must match an employee id.
        DynamicObject[] employeeBoArr = HRPIEmployeeRepository.getEmployeesById(employeeIds);
        Map<Long, DynamicObject> empBoidToDynMap = Arrays.stream(employeeBoArr)
                .collect(Collectors.toMap(dyn -> dyn.getLong("id"), Function.identity()));
        // 批量组装生效、申请、提报相关信息
        Map<Long, Map<String, Object>> regInfoMap = RegValueChangeUtil.batchBuildRegInfo(employeeIds);

        for (DynamicObject billDy : billDys) {
            // Looks up the employee for this bill by the boid from bb_em_tid.
            long employeeBoid = billDy.getLong("bb_em_tid.boid");
            DynamicObject employeeBo = empBoidToDynMap.get(employeeBoid);
            // A bill whose employee is not found is left as sent, for the validators to report.
            if (employeeBo == null) {
                continue;
            }
            // 反写人员
            billDy.set("bb_em_tid", employeeBo);
            PerChgBillTplLoadUtils.changeEmployee(billDy, null, employeeBo);
            long employeeId = employeeBo.getLong("id");
            // The registration info map is keyed by the same employee ids that were passed to
            // batchBuildRegInfo.
            Map<String, Object> regInfo = regInfoMap.get(employeeId);
            // 组装生效、申请、提报相关信息
            RegValueChangeUtil.buildRegInfo(billDy, regInfo);
            // 组装上级信息
            PerChgBillTplLoadUtils.setBillSuperiorFromOpenApi(billDy, null, true);
        }
        // 组装劳动关系类型
        IRegBillService.getInstance().processLaborRelType(billDys);
        // 组装行政组织和岗位boid
        PerChgBillTplLoadUtils.setAdminorgAndPosBoid(billDys);
    }
}
