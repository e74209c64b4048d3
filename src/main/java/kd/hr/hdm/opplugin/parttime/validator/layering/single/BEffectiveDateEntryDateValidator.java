/*
 * Rejects part-time bills whose start date ("b_effectivedate") is earlier than the employee's
 * entry date. The entry date comes from the current "hrpi_empentrel" records. All entry dates are
 * fetched in one query using employeeIdList, which the base class fills before calling
 * bizValidate. Each bill is then checked against the map by its "bb_em_tid.id".
 */
package kd.hr.hdm.opplugin.parttime.validator.layering.single;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hdm.common.parttime.entity.DataValidate;

/**
 * @Description 兼职开始日期 >= 雇佣关系 入职日期
 **/


public class BEffectiveDateEntryDateValidator extends AbstractPartTimeValidator {

    @Override
    public void bizValidate(List<DataValidate<DynamicObject>> dataValidates,
                            Map<Integer, ExtendedDataEntity> dataEntityMap) {

        // Only current records ("iscurrentdata" = "1") for the collected employees are read.
        DynamicObject[] dyList = new HRBaseServiceHelper("hrpi_empentrel").query("id ,employee.id,entrydate ",
            new QFilter[] {new QFilter("employee.id", "in", employeeIdList), new QFilter("iscurrentdata", "=", "1")});
        // When one employee has several current records, the first one returned wins and later
        // ones are discarded.
        Map<Long, Date> employeeIdEntryDateMap = Arrays.stream(dyList)
            .collect(Collectors.toMap(dy -> dy.getLong("employee.id"), dy -> dy.getDate("entrydate"), (v1, v2) -> v1));

        Arrays.stream(dataEntities)
            .forEach(dataEntity -> {
                DynamicObject partBillDyn = dataEntity.getDataEntity();
                long employeeId = partBillDyn.getLong("bb_em_tid.id");
                //兼职开始日期
                Date effectDate = partBillDyn.getDate("b_effectivedate");
                //入职日期
                Date entryDate = employeeIdEntryDateMap.get(employeeId);
                // Bills without a start date and employees without an entry date are skipped. The
                // comparison uses full timestamps, so a start exactly equal to the entry date
                // passes, and the message shows the entry date as yyyy-MM-dd.
                if (entryDate != null && effectDate != null && effectDate.before(entryDate)) {
                    String entryDateStr =
                        HRDateTimeUtils.format(entryDate, "yyyy-MM-dd");
                    this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("“兼职开始日期”应晚于或等于入职日期{0}。", "BEffectiveDateEntryDateValidator_0",
                            "hr-hdm-opplugin", new Object[] {entryDateStr}));
                }
            });

    }
}
