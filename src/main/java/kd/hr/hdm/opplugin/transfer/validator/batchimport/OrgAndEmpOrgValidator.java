/*
 * Checks each imported transfer row so that the employee's assignment record belongs to the
 * organisation given at construction, and writes the assignment id back into the row. It makes two
 * passes over the same rows. The first pass gathers employee ids from bb_em_tid. It then fetches
 * assignments for all of them in one EmployeeRepository call. The second pass walks the rows again
 * and logs a row error when the assignment's org id differs from orgId.
 */
package kd.hr.hdm.opplugin.transfer.validator.batchimport;

import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hdm.business.domain.utils.JsonObjectUtil;
import kd.hr.impt.common.dto.ImportLog;
import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;
import kd.sdk.hr.hpfs.business.internal.Repository.EmployeeRepository;

/**
 *  @description 部门与人员组织关系校验
 */
public class OrgAndEmpOrgValidator extends BatchTransferImportBaseValidator {

    private static final Log LOG = LogFactory.getLog(OrgAndEmpOrgValidator.class);

    /**
     * The organisation id that every row's assignment org is compared against; it is fixed at
     * construction.
     */
    private long orgId;

    public OrgAndEmpOrgValidator(long orgId) {
        this.orgId = orgId;
    }

    @Override
    public void validate(List<EntryImptBillData> entry, ImportLog importLog) {
        // A set, so an employee who appears on several rows is queried only once.
        Set<Long> empIds = new HashSet<>(entry.size());
        for (EntryImptBillData entryImptBillData : entry) {
            JSONObject jsonObject = entryImptBillData.getData().getJSONObject("entryentity");
            JSONObject employee = jsonObject.getJSONObject("bb_em_tid");
            // Rows without an employee, or without its id, are left unchecked in both passes.
            if (employee == null || !employee.containsKey("id")) {
                continue;
            }
            Long employeeId = employee == null ? null : employee.getLongValue("id");
            empIds.add(employeeId);
        }
        // 查询人员任职信息
        Map<Long, DynamicObject> employeeAssignmentMap = EmployeeRepository
            .queryPrimaryAssignmentByEmployeeIds(empIds);
        for (EntryImptBillData entryImptBillData : entry) {
            JSONObject jsonObject = entryImptBillData.getData().getJSONObject("entryentity");
            JSONObject employee = jsonObject.getJSONObject("bb_em_tid");
            if (employee == null || !employee.containsKey("id")) {
                continue;
            }
            Long employeeId = employee == null ? 0L : employee.getLongValue("id");
            DynamicObject assignmentDy = employeeAssignmentMap.getOrDefault(employeeId, null);
            // Employees with no assignment in the returned map are skipped without a log entry.
            if (assignmentDy == null) {
                continue;
            }
            // The row gets the assignment id before the org check, so it is set even on rows that
            // then fail.
            jsonObject.put("bb_a_tid", JsonObjectUtil.genJSONObject.apply(assignmentDy.getLong("id")));
            DynamicObject org = assignmentDy.getDynamicObject("org");
            // A missing org gives 0, which differs from any non-zero orgId and so logs an error.
            // For example, orgId 100 with a null org compares 0 against 100.
            long empOrgId = org == null ? 0 : org.getLong("id");

            if (empOrgId != this.orgId) {
                writeRowLog(entryImptBillData, importLog,
                    ResManager.loadKDString("人员不在单据的人事管理组织的管理权限范围内。", "OrgAndEmpOrgValidator_0",
                        "hr-hdm-opplugin", new Object[0]));
            }
        }
    }
}
