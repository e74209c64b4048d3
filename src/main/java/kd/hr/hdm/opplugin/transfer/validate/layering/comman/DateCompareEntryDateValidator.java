/*
 * Checks that the transfer date and the last working day in the old department are both on or
 * after the employee's entry date. It adds at most one error per bill, naming whichever dates
 * fail.
 */
package kd.hr.hdm.opplugin.transfer.validate.layering.comman;

import java.util.Arrays;
import java.util.Date;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;

/**
 * 调动日期、调出部门最后工作日 晚于 入职日期
 *
 */
public class DateCompareEntryDateValidator extends AbstractTransferLayeringBaseValidator {
    @Override
    public Set<String> preparePropertys() {
        Set<String> fields = super.preparePropertys();
        fields.add("bb_e_entrydate");
        fields.add("transferdate");
        fields.add("transferoutlastdate");
        return fields;
    }

    @Override
    public void validate() {
        String transferDateErr =
                ResManager.loadKDString("调动日期需大于等于入职日期。", "DateCompareEntryDateValidator_0", "hr-hdm-opplugin", new Object[0]);
        String transferOutLastDateErr =
                ResManager.loadKDString("调出部门最后工作日需大于等于入职日期。", "DateCompareEntryDateValidator_1", "hr-hdm"
                        + "-opplugin", new Object[0]);
        String allErr =
                ResManager.loadKDString("调动日期、调出部门最后工作日需大于等于入职日期。", "DateCompareEntryDateValidator_2", "hr-hdm"
                        + "-opplugin", new Object[0]);
        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        Arrays.stream(dataEntities).forEach(dataEntity -> {
            DynamicObject billDy = dataEntity.getDataEntity();
            Date entryDate = billDy.getDate("bb_e_entrydate");
            // Without an entry date there is nothing to compare, so the bill passes.
            if (Objects.isNull(entryDate)) {
                return;
            }
            Date transferDate = billDy.getDate("transferdate");
            // A null date counts as passing. The comparison is strict, so a date equal to the
            // entry date is accepted and one a day earlier fails.
            boolean transferDateCompare = Objects.nonNull(transferDate) && transferDate.before(entryDate);
            Date transferOutLastDate = billDy.getDate("transferoutlastdate");
            boolean transferOutLastDateCompare = Objects.nonNull(transferOutLastDate) && transferOutLastDate.before(entryDate);
            // When both dates fail, the combined message replaces the two single ones, so the user
            // sees one error instead of two.
            if (transferDateCompare && transferOutLastDateCompare) {
                this.addErrorMessage(dataEntity, allErr);
            } else if (transferDateCompare) {
                this.addErrorMessage(dataEntity, transferDateErr);
            } else if (transferOutLastDateCompare) {
                this.addErrorMessage(dataEntity, transferOutLastDateErr);
            }
        });
    }
}
