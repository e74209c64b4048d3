/*
 * Rejects imported transfer rows whose transfer date, or last working day in the source
 * department, is earlier than the employee's entry date. Employee ids from all rows go into one
 * set, so a single repository call returns every entry record, and the records are keyed by
 * employee id. The second pass compares each row's two dates with that entry date and writes one
 * message naming whichever dates failed. Rows without an employee, an entry record or an entry
 * date are not checked.
 */
package kd.hr.hdm.opplugin.transfer.validator.batchimport;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.impt.common.dto.ImportLog;
import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;
import kd.sdk.hr.hpfs.business.internal.Repository.EmpentrelRepository;

/**
 * <p>校验调动日期、调出部门最后工作日不早于入职日期</p>
 */
public class DateCompareEntryDateValidator extends BatchTransferImportBaseValidator {
    @Override
    public void validate(List<EntryImptBillData> entry, ImportLog importLog) {
        // The set removes duplicates when one employee appears on several rows, so each id is
        // queried only once.
        Set<Long> empIds = new HashSet<>(entry.size());
        for (EntryImptBillData entryImptBillData : entry) {
            final JSONObject jsonObject = entryImptBillData.getData().getJSONObject("entryentity");
            final JSONObject employee = jsonObject.getJSONObject("bb_em_tid");
            if(employee == null || !employee.containsKey("id")){
                continue;
            }
            Long employeeId = employee == null ? 0 : employee.getLongValue("id");
            empIds.add(employeeId);
        }
        //批量查询员工入职信息
        DynamicObject[] empEntRelDys= EmpentrelRepository.queryBysEmployeeIds(empIds);
        // The merge function keeps the first record when an employee has more than one. Only that
        // record's entry date is compared, and toMap does not throw on the duplicate.
        Map<Long,DynamicObject> empEntRelMap=Arrays.stream(empEntRelDys).collect(
                Collectors.toMap(
                    empEntRel -> empEntRel.getLong("employee.id"),
                    empEntRel -> empEntRel,
                    (empEntRel1, empEntRel2) -> empEntRel1
                )
        );
        //"调动日期需大于等于入职日期。"
        String transferDateErr = ResManager.loadKDString("调动日期需大于等于入职日期。", "DateCompareEntryDateValidator_0", "hr-hdm-opplugin");
        //"调出部门最后工作日需大于等于入职日期。"
        String transferOutLastDateErr = ResManager.loadKDString("调出部门最后工作日需大于等于入职日期。", "DateCompareEntryDateValidator_1", "hr-hdm-opplugin");
        //"调动日期、调出部门最后工作日需大于等于入职日期。"
        String allErr = ResManager.loadKDString("调动日期、调出部门最后工作日需大于等于入职日期。", "DateCompareEntryDateValidator_2", "hr-hdm-opplugin");
        for (EntryImptBillData entryImptBillData : entry) {
            final JSONObject jsonObject = entryImptBillData.getData().getJSONObject("entryentity");
            final JSONObject employee = jsonObject.getJSONObject("bb_em_tid");
            if (employee == null || !employee.containsKey("id")){
                continue;
            }
            Long employeeId= employee.getLongValue("id");
            DynamicObject empEntRelDy= empEntRelMap.getOrDefault(employeeId, null);
            //员工入职信息为空
            if(empEntRelDy==null){
                continue;
            }
            Date entryDate=empEntRelDy.getDate("entrydate");
            if(entryDate==null){
                continue;
            }
            Date transferDate=jsonObject.getDate("transferdate");
            // before is strict, so a transfer date equal to the entry date passes and one a
            // millisecond earlier fails. A missing transfer date never fails.
            boolean transferDateCompare= Objects.nonNull(transferDate)&&transferDate.before(entryDate);
            //调出部门最后工作日
            Date transferOutLastDate=jsonObject.getDate("transferoutlastdate");
            boolean transferOutLastDateCompare= Objects.nonNull(transferOutLastDate)&&transferOutLastDate.before(entryDate);
            // The combined message is chosen first, so a row that fails both dates gets one log
            // entry instead of two.
            if (transferDateCompare && transferOutLastDateCompare) {
                this.writeRowLog(entryImptBillData, importLog, allErr);
            } else if (transferDateCompare) {
                this.writeRowLog(entryImptBillData, importLog, transferDateErr);
            } else if (transferOutLastDateCompare) {
                this.writeRowLog(entryImptBillData, importLog, transferOutLastDateErr);
            }
        }
    }
}
