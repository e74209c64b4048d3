/*
 * Builds two submit-time checks for transfer bills as predicates over a list of DataDiv entries,
 * each wrapping a bill and its validator context. Each predicate makes one batch call for the
 * whole list, then walks every entry. A failing entry gets a message under its own key, license or
 * staff, in that entry's validate result. Entries are not skipped after a failure, so every
 * failing bill gets its message, and the predicate returns true only when no entry failed.
 */
package kd.hr.hdm.business.domain.transfer.service;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.model.org.staff.StaffQueryOutParam;
import kd.hr.hbp.common.model.org.staff.StaffQueryOutParamMap;
import kd.hr.hbp.common.model.org.staff.StaffResponse;
import kd.hr.hdm.business.application.transfer.dto.DataDiv;
import kd.hr.hdm.business.application.transfer.dto.TransferStaffVO;
import kd.hr.hdm.business.infrastructure.client.haos.TransferStaffService;
import kd.hr.hdm.common.transfer.enums.TransferStaffEnum;
import kd.hr.hpfs.business.application.service.cert.HRCertValidateServiceHelper;

/**
 * 调动提交校验服务
 */
public interface ITransferSubmitValidatorService {

    static ITransferSubmitValidatorService getInstance() {
        return TransferSubmitValidatorServiceImpl.INSTANCE;
    }

    /**
     * 人员许可校验：未检查到许可或许可异常的人员，其提示写入校验上下文；全部通过为 true
     */
    Predicate<List<DataDiv>> validateLicense();

    /**
     * 编制校验：按新增占编查询编制，查询异常或不允许占编的提示写入校验上下文；全部通过为 true
     */
    Predicate<List<DataDiv>> getStaffInfo();
}

final class TransferSubmitValidatorServiceImpl implements ITransferSubmitValidatorService {

    static final ITransferSubmitValidatorService INSTANCE = new TransferSubmitValidatorServiceImpl();

    @Override
    public Predicate<List<DataDiv>> validateLicense() {
        // The predicate does no work until it is tested, so each test triggers a fresh license
        // lookup.
        return dataDivs -> {
            // Employee ids are gathered into a set, so several entries for one employee need a
            // single lookup.
            Set<Long> empIds = dataDivs.stream().map(dataDiv -> dataDiv.getDynamicObject().getLong("bb_em_tid.id"))
                    .collect(Collectors.toSet());
            Map<Long, Map<String, Object>> personLicensesMap = HRCertValidateServiceHelper.checkPersonLicenses(empIds);
            boolean pass = true;
            for (DataDiv dataDiv : dataDivs) {
                Map<String, Object> personInfo = personLicensesMap.get(dataDiv.getDynamicObject().getLong("bb_em_tid.id"));
                String errMsg = null;
                // No info for the employee gives the not-found message; a status of false gives
                // the exception message with name and number; a status that is true, missing or
                // any other value passes.
                if (personInfo == null || personInfo.isEmpty()) {
                    errMsg = ResManager.loadKDString("未检查到许可人员。", "TransferSubmitValidatorService_0", "hr-hdm-business");
                } else if (Boolean.FALSE.equals(personInfo.get("status"))) {
                    errMsg = String.format(ResManager.loadKDString("%1$s（%2$s）许可校验异常，无法发起调动，请联系系统管理员确认许可信息。",
                            "TransferSubmitValidatorService_1", "hr-hdm-business"), personInfo.get("name"), personInfo.get("number"));
                }
                if (errMsg != null) {
                    // Stored under the key license, replacing any earlier license message for that
                    // entry.
                    dataDiv.getValidatorContext().getValidateResult().put("license", errMsg);
                    pass = false;
                }
            }
            return pass;
        };
    }

    @Override
    public Predicate<List<DataDiv>> getStaffInfo() {
        // All bills go to the staffing service in one call, using the NEW enum name as the
        // occupation type.
        return dataDivs -> {
            List<DynamicObject> transferBills = dataDivs.stream().map(DataDiv::getDynamicObject).collect(Collectors.toList());
            StaffResponse<StaffQueryOutParamMap> staffUseInfoDetail = TransferStaffService.getInstance()
                    .getStaffUseInfoDetail(TransferStaffEnum.NEW.name(), transferBills);
            boolean pass = true;
            for (DataDiv dataDiv : dataDivs) {
                String errMsg = null;
                // A null response fails every entry with the generic message, and so does an entry
                // whose key is missing from the response data.
                StaffQueryOutParam staffQueryOutParam = staffUseInfoDetail == null ? null
                        : staffUseInfoDetail.getData().get(TransferStaffVO.getQueryStaffKey(dataDiv.getDynamicObject()));
                if (staffQueryOutParam == null) {
                    errMsg = ResManager.loadKDString("编制处理异常，请联系管理员处理。", "TransferSubmitValidatorService_2", "hr-hdm-business");
                } else if (!staffQueryOutParam.isAllow()) {
                    // Reasons are joined with semicolons; for example, reasons A and B become A;B.
                    errMsg = String.join(";", staffQueryOutParam.getReasonList());
                }
                if (errMsg != null) {
                    // Stored under the key staff, so it sits beside any license message for the
                    // same entry.
                    dataDiv.getValidatorContext().getValidateResult().put("staff", errMsg);
                    pass = false;
                }
            }
            return pass;
        };
    }
}
