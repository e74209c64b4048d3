/*
 * Prepares batch-transfer import rows before the checks that follow. For each row it aligns the
 * dates, copies organisation and position into their target fields, marks the transfer type as
 * batch and attaches the appointment-removal relation. Each row's employee id is collected in the
 * same pass. fillEmployeeAndCompanyInfo then resolves the primary assignments of those employees
 * in one call and writes company, position relation and employee name into each row. Rows whose
 * assignment data lacks a company or position relation are reported and left without those values.
 */
package kd.hr.hdm.opplugin.transfer.validator.batchimport;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hdm.business.application.transfer.service.ITransferBillApplicationService;
import kd.hr.hdm.business.domain.utils.JsonObjectUtil;
import kd.hr.hdm.common.transfer.enums.TransferTypeEnum;
import kd.hr.hpfs.business.infrastructure.client.hrpi.AssignmentRepository;
import kd.hr.impt.common.dto.ImportLog;
import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;
import kd.hrmp.hrpi.business.application.service.IAssignmentApplicationService;

/**
 * 初始化批量调动导入数据的默认值，
 * 并根据人员补充任命解除关系、公司及任职信息
 */
public class InitDefaultValueValidator extends BatchTransferImportBaseValidator {


    private static final Log LOGGER = LogFactory.getLog(InitDefaultValueValidator.class);


    @Override
    public void validate(List<EntryImptBillData> entry, ImportLog importLog) {
        List<Long> empIdList = new ArrayList<>(entry.size());
        for (EntryImptBillData entryImptBillData : entry) {
            JSONObject jsonObject = entryImptBillData.getData().getJSONObject("entryentity");
            Date transferdate = jsonObject.getDate("transferdate");
            Date plandate = jsonObject.getDate("plandate");
            // When transferdate is set, it also becomes plandate and b_effectivedate. When only
            // plandate is set, it becomes transferdate and b_effectivedate.
            if (Objects.nonNull(transferdate)) {
                jsonObject.put("b_effectivedate", transferdate);
                jsonObject.put("plandate", transferdate);
            } else if (Objects.nonNull(plandate)) {
                jsonObject.put("transferdate", plandate);
                jsonObject.put("b_effectivedate", plandate);
            }
            JSONObject aorg = jsonObject.getJSONObject("aorg");
            if (Objects.nonNull(aorg)) {
                jsonObject.put("ba_a_manageadminorg", aorg);
                jsonObject.put("ba_po_adminorg", aorg);
            }
            JSONObject aposition = jsonObject.getJSONObject("aposition");
            if (Objects.nonNull(aposition)) {
                jsonObject.put("ba_po_position", aposition);
            }
            // Every row gets the batch transfer type, replacing any value from the file.
            jsonObject.put("transfertype", genJSONObject(TransferTypeEnum.BATCH.getType()));
            String appDispatchNum = jsonObject.getString("appdispatchnum");
            JSONObject employee = jsonObject.getJSONObject("bb_em_tid");
            Long employeeId = employee == null ? null : employee.getLong("id");
            // The relation lookup runs once per row, keyed by dispatch number and employee id.
            // appremoverel stays untouched when nothing is found.
            if (employeeId != null) {
                DynamicObject appointRemoveRelObj = ITransferBillApplicationService.getInstance().getAppointRemoveRelObj(appDispatchNum, employeeId);

                if (!HRObjectUtils.isEmpty(appointRemoveRelObj)) {
                    jsonObject.put("appremoverel", JsonObjectUtil.genJSONObject.apply(appointRemoveRelObj.getLong("id")));
                }
            }
            // Ids are collected as they appear, repeats included, and passed to the assignment
            // query unchanged.
            if (Objects.nonNull(employee) && employee.containsKey("id")) {
                empIdList.add(employee.getLong("id"));
            }
        }
        if (!empIdList.isEmpty()) {
            fillEmployeeAndCompanyInfo(entry, empIdList, importLog);
        }
    }

    /**
     * Looks up company and position data for the collected employees and writes it into the rows
     * that name them.
     */
    private void fillEmployeeAndCompanyInfo(List<EntryImptBillData> entry, List<Long> empIdList, ImportLog importLog) {
        DynamicObject[] primaryAssignments = AssignmentRepository.getInstance().getPrimaryAssignments(empIdList);
        // Without primary assignments nothing can be matched, so no row is changed or reported.
        if (HRArrayUtils.isEmpty(primaryAssignments)) {
            return;
        }
        // Keeps only assignments that are not deleted and whose assignmentstatus is "1", keyed by
        // employee id. For an employee with several, the first one wins.
        Map<Long, Long> idsMapping = Arrays.stream(primaryAssignments).filter(assignment -> !assignment.getBoolean("isdeleted") && HRStringUtils.equals(assignment.getString("assignmentstatus"), "1")).collect(Collectors.toMap(assignment -> assignment.getLong("employee.id"), assignment -> assignment.getLong("id"), (v1, v2) -> v1));
        Map<Long, Map<String, Object>> cardFields = IAssignmentApplicationService.getInstance().queryCardFields(Lists.newArrayList(idsMapping.values()));
        for (EntryImptBillData billData : entry) {
            JSONObject jsonObject = billData.getData().getJSONObject("entryentity");
            JSONObject empJsonObject = jsonObject.getJSONObject("bb_em_tid");
            if (Objects.isNull(empJsonObject) || !empJsonObject.containsKey("id")) {
                continue;
            }
            Long empId = empJsonObject.getLong("id");
            // A row is skipped without a message when no card-field entry exists for its
            // employee's mapped assignment.
            if (CollectionUtils.isEmpty(cardFields) || !cardFields.containsKey(idsMapping.get(empId))) {
                continue;
            }
            Map<String, Object> perInfo = cardFields.get(idsMapping.get(empId));
            Object companyId = perInfo.get("company_id");
            Object empposorgrelId = perInfo.get("empposorgrel_id");
            // Both ids are required because bcompany and bb_po_tid are built from them; a row
            // missing either is reported instead.
            if (Objects.isNull(companyId) || Objects.isNull(empposorgrelId)) {
                writeRowLog(billData, importLog, ResManager.loadKDString("匹配到的人员任职信息有误。", "EntryImportDataBuilder_3", "hr-hdm-business"));
                continue;
            }
            JSONObject bCompanyJsonObject = JsonObjectUtil.genJSONObject.apply((Long) companyId);
            bCompanyJsonObject.put("number", perInfo.get("company_number"));
            bCompanyJsonObject.put("name", perInfo.get("company_name"));
            jsonObject.put("bcompany", bCompanyJsonObject);
            // The employee name is written back into the row's own bb_em_tid object.
            empJsonObject.put("name", perInfo.get("name"));
            jsonObject.put("bb_po_tid", JsonObjectUtil.genJSONObject.apply((Long) empposorgrelId));
        }
    }

}
