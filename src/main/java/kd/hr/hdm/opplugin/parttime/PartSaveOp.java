/*
 * Save-operation plugin for part-time bills. Only for bills coming from HR import or the open API,
 * it prepares each bill before validators are added; every save, whatever its source, gets a
 * license check validator. Preparation marks bills whose change operation has the
 * CROSS_COMPANY_PARTTIME number as primary. It then fills company, job and business-object company
 * fields from each employee's card data. setPersonFieldsValueByHRImport loads card fields and
 * admin orgs in bulk, and setFieldValue applies them bill by bill.
 */
package kd.hr.hdm.opplugin.parttime;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hdm.business.domain.reg.service.bill.IPersonAboutService;
import kd.hr.hdm.opplugin.parttime.validator.layering.single.LicenseCheckValidator;
import kd.sdk.hr.haos.business.repository.AdminOrgHrRepository;

/**
 * @Description 兼职申请单保存操作插件
 */
public final class PartSaveOp extends PartBaseOp {
    private static final String OPENAPI_FLAG = "webapitag_of_datasource";

    private static final String CROSS_COMPANY_PARTTIME = "101480_S";

    @Override
    public void onAddValidators(AddValidatorsEventArgs addValidatorsEventArgs) {
        // Both source checks read operation option variables, so bills saved any other way skip
        // the preparation.
        if (isImportData() || isFromAPI()) {
            DynamicObject[] dynamicObjects = addValidatorsEventArgs.getDataEntities();
            for (DynamicObject dy : dynamicObjects) {
                if (null != dy.getDynamicObject("affaction")
                        && CROSS_COMPANY_PARTTIME.equals(dy.getDynamicObject("affaction")
                        .getString("number"))) {
                    dy.set("ba_po_isprimary", true);
                }
            }
            setPersonFieldsValueByHRImport(addValidatorsEventArgs.getDataEntities());
        }
        LicenseCheckValidator licenseCheckValidator = new LicenseCheckValidator();
        licenseCheckValidator.setSeq(Integer.MAX_VALUE);
        addValidatorsEventArgs.getValidators().add(licenseCheckValidator);
    }

    private boolean isImportData() {
        OperateOption option = this.getOption();
        Map<String, String> variables = option.getVariables();
        // True only when the source variable is exactly hr_import; a missing variable gives false.
        return null != variables.get("source") && "hr_import".equals(variables.get("source"));
    }

    private void setPersonFieldsValueByHRImport(DynamicObject[] partBillDyns) {
        if (partBillDyns != null && partBillDyns.length > 0) {
            //任职经历本行缺失的人员信息卡........
            List<Long> employeeIdList = Arrays.stream(partBillDyns).map(partBillDyn ->
                            partBillDyn.getLong("bb_em_tid.id"))
                    .collect(Collectors.toList());
            IPersonAboutService personAboutService = IPersonAboutService.getInstance();
            //获取人员信息卡对应的组织字段
            List<Map<String, Object>> personAboutMapList = personAboutService.getCardFields(employeeIdList);
            if (CollectionUtils.isEmpty(personAboutMapList)) {
                return;
            }
            // Keyed by employee_id; bills whose employee has no entry are skipped in the final
            // loop.
            Map<Long, Map<String, Object>> personAboutMaps = personAboutMapList.stream().collect(Collectors.toMap(
                    map -> (Long) map.get("employee_id"), Function.identity()));

            // Gathers every company id the bills already reference, plus the card company ids
            // added just below, so one repository call loads them all.
            Set<Long> adminOrgIdSet = Arrays.stream(partBillDyns)
                    .flatMap(dy -> Stream.of(dy.getDynamicObject("company"),
                            dy.getDynamicObject("acompany"),
                            dy.getDynamicObject("ba_po_adminorg.belongcompany")))
                    .filter(Objects::nonNull)
                    .map(dy -> dy.getLong("id")).collect(Collectors.toSet());

            personAboutMaps.values().forEach(personAboutMap -> {
                adminOrgIdSet.add((Long)personAboutMap.get("company_id"));
            });

            // This takes two loads. The first reveals each org's boid and sourcevid, which are
            // added to the set. The second returns a map that also holds those related records, so
            // setFieldValue resolves them without more queries.
            Map<Long, DynamicObject> adminOrgIdToDynMap = AdminOrgHrRepository.getInstance().getDynByIds(adminOrgIdSet);
            adminOrgIdToDynMap.values().forEach(adminOrgDy -> {
                long id = adminOrgDy.getLong("id");
                adminOrgIdSet.add(id);
                long boid = adminOrgDy.getLong("boid");
                adminOrgIdSet.add(boid);
                long sourcevid = adminOrgDy.getLong("sourcevid");
                adminOrgIdSet.add(sourcevid);
            });
            Map<Long, DynamicObject> finalAdminOrgIdToDynMap = AdminOrgHrRepository.getInstance().getDynByIds(adminOrgIdSet);

            Arrays.stream(partBillDyns).forEach(partBillDyn -> {
                long bbEmployeeId = partBillDyn.getLong("bb_em_tid.id");
                Map<String, Object> personAboutMap = personAboutMaps.get(bbEmployeeId);
                if (CollectionUtils.isEmpty(personAboutMap)) {
                    return;
                }
                setFieldValue(partBillDyn, personAboutMap, finalAdminOrgIdToDynMap);
            });
        }
    }


    /**
     * 赋值一些字段
     */
    protected void setFieldValue(DynamicObject data, Map<String, Object> personInfo, Map<Long, DynamicObject> adminOrgIdToDynMap) {
        // The card's company id overwrites company_id. acompany is derived from the admin org's
        // belongcompany and ba_po_job from the position's job. Then company and acompany are
        // exchanged for their related records from the map.
        Object companyId = personInfo.get("company_id");
        data.set("company_id", companyId);

        DynamicObject positionDy = data.getDynamicObject("ba_po_position");
        DynamicObject adminObject = data.getDynamicObject("ba_po_adminorg");
        if (!HRObjectUtils.isEmpty(adminObject)) {
            DynamicObject companyDy = adminObject.getDynamicObject("belongcompany");
            data.set("acompany", companyDy);
        }
        if (!HRObjectUtils.isEmpty(positionDy)) {
            DynamicObject jobDy = positionDy.getDynamicObject("job");
            data.set("ba_po_job", jobDy);
        }

        // If the card company is in the map, companybo becomes the org with its boid. company is
        // replaced by the org with its sourcevid only when that is non-zero. For example, company
        // 100 with boid 10 and sourcevid 90 gives companybo 10 and company 90.
        Optional.ofNullable(adminOrgIdToDynMap.get(companyId)).ifPresent(dy -> {
            long boid = dy.getLong("boid");
            data.set("companybo", adminOrgIdToDynMap.get(boid));
            long sourcevid = dy.getLong("sourcevid");
            if (sourcevid != 0) {
                data.set("company", adminOrgIdToDynMap.get(sourcevid));
            }
        });
        // Read after acompany may have been reset from belongcompany above, so the lookup uses
        // that org. An id of 0 skips the step.
        Long acompanyId = data.getLong("acompany_id");
        if (acompanyId != 0) {
            Optional.ofNullable(adminOrgIdToDynMap.get(acompanyId)).ifPresent(dy -> {
                long boid = dy.getLong("boid");
                data.set("acompanybo", adminOrgIdToDynMap.get(boid));
                long sourcevid = dy.getLong("sourcevid");
                if (sourcevid != 0) {
                    data.set("acompany", adminOrgIdToDynMap.get(sourcevid));
                }
            });
        }
    }

    /**
     * 判断是否从API来的
     */
    private boolean isFromAPI() {
        RefObject<String> isFromOpenAPI = new RefObject<>();
        // True only when the flag variable is present and equals the string true.
        getOption().tryGetVariableValue(OPENAPI_FLAG, isFromOpenAPI);
        return "true".equals(isFromOpenAPI.getValue());
    }
}
