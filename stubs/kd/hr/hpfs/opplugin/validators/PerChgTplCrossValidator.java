// Stand-in for the HR platform's PerChgTplCrossValidator: refuses a person-change bill when the employee
// (bb_em_tid) already has another change (hpfs_chgrecord rows: employee, effectdate, billno, chgaction)
// effective on or after the bill's effective date (b_effectivedate).
package kd.hr.hpfs.opplugin.validators;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class PerChgTplCrossValidator extends AbstractValidator {

    @Override
    public void validate() {
        HRBaseServiceHelper chgRecords = new HRBaseServiceHelper("hpfs_chgrecord");
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            long employeeId = bill.getLong("bb_em_tid.id");
            Date effectDate = bill.getDate("b_effectivedate");
            if (employeeId == 0L || effectDate == null) {
                continue;
            }
            DynamicObject[] later = chgRecords.queryOriginalArray("billno,chgaction.name", new QFilter[] {
                new QFilter("employee", "=", employeeId),
                new QFilter("effectdate", ">=", HRDateTimeUtils.truncateDate(effectDate))});
            for (DynamicObject record : later) {
                if (HRStringUtils.equals(record.getString("billno"), bill.getString("billno"))) {
                    continue;
                }
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("检测到“%1$s”已发生%2$s（%3$s），不可发起调动。",
                    "PerChgTplCrossValidator_1", "hr-hpfs-opplugin",
                    bill.getString("bb_em_tid.name"), record.getString("chgaction.name"), record.getString("billno")));
                break;
            }
        }
    }
}
