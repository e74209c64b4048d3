/*
 * Flags part-time bills that duplicate an assignment, either inside the same batch or against the
 * employee's existing assignments. Existing assignments are loaded once and bills are grouped by
 * employee. Two bills for one employee that share department and position, or (without a
 * position) department and job, are marked by entity index. Marked bills get a batch-duplicate
 * error, and the rest are compared one by one with the loaded assignments by empPosOrgRelValidate.
 */
package kd.hr.hdm.opplugin.parttime.validator.layering.single;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hdm.common.parttime.entity.DataValidate;

/**
 * 任职与兼职岗位冲突检测
 *
 */
public class EmpPosOrgRelValidator extends AbstractPartTimeValidator {

    @Override
    public void bizValidate(List<DataValidate<DynamicObject>> dataValidates, Map<Integer, ExtendedDataEntity> dataEntityMap) {
        // Holds existing assignments keyed by employee id. Only empPosOrgRelValidate reads it, and
        // only for bills not flagged as batch duplicates.
        Map<Long, List<DynamicObject>> employeeIdEmpPosOrgRelListMap = requireEmpposorgrelMap(employeeIdList);
        // Collects the data entity indexes of bills that clash with another bill in this batch.
        // The grouping below fills it and the final pass reads it.
        Set<Integer> repeatEntryIndexSet = new HashSet<>(16);

        // Grouping by employee keeps different people apart, so two employees in the same
        // department and position do not clash.
        Map<Long, List<ExtendedDataEntity>> employeePartBillsMap = Arrays.stream(dataEntities).collect(
                Collectors.groupingBy(dataEntity -> dataEntity.getDataEntity().getLong("bb_em_tid.id"), Collectors.toList()));
        employeePartBillsMap.forEach((employeeId, partBillList) -> {
            if (partBillList != null) {
                // 兼职岗位与任职部门与岗位相同
                Map<String, List<ExtendedDataEntity>> samePositionEntry = partBillList.stream()
                        .filter(dataEntity -> dataEntity.getDataEntity().getDynamicObject("ba_po_adminorg") != null)
                        .filter(dataEntity -> dataEntity.getDataEntity().getDynamicObject("ba_po_position") != null)
                        .collect(Collectors.groupingBy(
                                dataEntity -> dataEntity.getDataEntity().getDynamicObject("ba_po_adminorg").getLong("boid") + "_" + dataEntity.getDataEntity()
                                        .getDynamicObject("ba_po_position").getLong("boid"), Collectors.toList()));
                // Keys join department boid and position boid; for example, department 10 and
                // position 20 give "10_20". Every bill in a group of two or more is flagged, not
                // only the later ones.
                samePositionEntry.values().forEach(dataEntityList -> {
                    if (dataEntityList.size() > 1) {
                        dataEntityList.forEach(dataEntity -> repeatEntryIndexSet.add(dataEntity.getDataEntityIndex()));
                    }
                });

                // 兼职职位与任职部门与岗位相同
                Map<String, List<ExtendedDataEntity>> sameJobEntry = partBillList.stream()
                        .filter(dataEntity -> dataEntity.getDataEntity().getDynamicObject("ba_po_adminorg") != null)
                        .filter(dataEntity -> dataEntity.getDataEntity().getDynamicObject("ba_po_position") == null)
                        .filter(dataEntity -> dataEntity.getDataEntity().getDynamicObject("ba_po_job") != null)
                        .collect(Collectors.groupingBy(
                                dataEntity -> dataEntity.getDataEntity().getDynamicObject("ba_po_adminorg").getLong("boid") + "_" + dataEntity.getDataEntity()
                                        .getDynamicObject("ba_po_job").getLong("boid"), Collectors.toList()));
                // Job groups hold only bills without a position, as in empPosOrgRelValidate: a bill
                // with a position is matched by its position alone.
                sameJobEntry.values().forEach(dataEntityList -> {
                    if (dataEntityList.size() > 1) {
                        dataEntityList.forEach(dataEntity -> repeatEntryIndexSet.add(dataEntity.getDataEntityIndex()));
                    }
                });
            }
        });

        // Flagged bills get only the batch error and skip the check against existing assignments,
        // so a bill never receives both kinds of message.
        Arrays.stream(dataEntities).forEach(dataEntity -> {
            if (repeatEntryIndexSet.contains(dataEntity.getDataEntityIndex())) {
                // 批量兼职中存在相同岗位/职位的任职，请重新调整。
                String errorMsg = ResManager.loadKDString("批量兼职中存在相同岗位/职位的任职，请重新调整。", "EmpPosOrgRelValidator_2", "hr-hdm-opplugin", new Object[0]);
                this.addErrorMessage(dataEntity, errorMsg);
            } else {
                empPosOrgRelValidate(employeeIdEmpPosOrgRelListMap, dataEntity);
            }
        });
    }

    /**
     * 兼职信息与任职信息冲突校验
     */
    private void empPosOrgRelValidate(Map<Long, List<DynamicObject>> employeeIdEmpPosOrgRelListMap, ExtendedDataEntity dataEntity) {
        DynamicObject partBillDyn = dataEntity.getDataEntity();
        DynamicObject position = partBillDyn.getDynamicObject("ba_po_position");
        DynamicObject job = partBillDyn.getDynamicObject("ba_po_job");
        DynamicObject adminOrg = partBillDyn.getDynamicObject("ba_po_adminorg");
        Date effectDate = partBillDyn.getDate("b_effectivedate");
        String effectDateStr = HRDateTimeUtils.format(effectDate, "yyyy-MM-dd");

        // A missing department, position or job becomes 0. Below, 0 means not set and turns that
        // comparison off.
        long adminOrgId = Optional.ofNullable(adminOrg).map(adminOrgDyn -> adminOrgDyn.getLong("boid")).orElse(0L);
        long positionId = Optional.ofNullable(position).map(pos -> pos.getLong("boid")).orElse(0L);
        long jobId = Optional.ofNullable(job).map(jobDyn -> jobDyn.getLong("boid")).orElse(0L);
        Long bbEmployeeId = partBillDyn.getLong("bb_em_tid.id");
        String employeeName = partBillDyn.getString("bb_em_tid.name");
        List<DynamicObject> empPosOrgRelList = employeeIdEmpPosOrgRelListMap.get(bbEmployeeId);
        // An employee with no existing assignments produces no error from this method.
        if (CollectionUtils.isNotEmpty(empPosOrgRelList)) {
            for (DynamicObject empPosOrgRel : empPosOrgRelList) {
                // 兼职生效日期≤任职结束日期 (a bill without a start date has nothing to compare)
                if (effectDate == null || effectDate.compareTo(empPosOrgRel.getDate("enddate")) > 0) {
                    continue;
                }
                long queryAdminId = empPosOrgRel.getLong("adminorg.boid");

                // 1) 兼职岗位与任职部门与岗位相同
                if (0L != positionId) {
                    long queryPositionId = empPosOrgRel.getLong("position.boid");
                    // When a position is set, only the position rule applies. The continue after
                    // it stops the job rule from running for the same assignment.
                    if (adminOrgId == queryAdminId && queryPositionId == positionId) {
                        // {0}在{1}已存在相同岗位的任职，请重新调整。
                        String errorMsg = ResManager.loadKDString("{0}在{1}已存在相同岗位的任职，请重新调整。", "EmpPosOrgRelValidator_0", "hr-hdm-opplugin", new Object[]{employeeName, effectDateStr});
                        this.addErrorMessage(dataEntity, errorMsg);
                    }
                    continue;
                }


                // 2) 兼职岗位为空的时候校验兼职职位与任职部门与岗位相同
                if (jobId != 0L) {
                    long queryJobId = empPosOrgRel.getLong("job.boid");
                    if (adminOrgId == queryAdminId && jobId == queryJobId) {
                        // {0}在{1}已存在相同职位的任职，请重新调整。
                        String errorMsg = ResManager.loadKDString("{0}在{1}已存在相同职位的任职，请重新调整。", "EmpPosOrgRelValidator_1", "hr-hdm-opplugin", new Object[]{employeeName, effectDateStr});
                        this.addErrorMessage(dataEntity, errorMsg);
                    }
                }
            }
        }
    }
}
