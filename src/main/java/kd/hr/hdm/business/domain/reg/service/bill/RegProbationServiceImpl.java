/*
 * Fills two probation fields on regularization bills according to which operation triggered the
 * update: the postpone ask result and the probation remark. Both decide through isPostpone, which
 * compares the bill's category with the postpone category.
 */
package kd.hr.hdm.business.domain.reg.service.bill;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hdm.common.reg.enums.PostponeAskResultEnum;
import kd.hr.hdm.common.reg.enums.PostponeAskResultUpdateSourceEnum;
import kd.hr.hdm.common.reg.enums.ProbationRemarkUpdateSourceEnum;
import kd.sdk.hr.hdm.common.enums.reg.RegCategoryEnum;

/**
 * 试用期相关字段服务的实现
 */
final class RegProbationServiceImpl implements IRegProbationService {

    static final RegProbationServiceImpl INSTANCE = new RegProbationServiceImpl();

    private RegProbationServiceImpl() {
    }

    @Override
    public void setPostponeAskResult(DynamicObject[] bills, PostponeAskResultUpdateSourceEnum source) {
        // Only HR save and HR submit mark postponed bills as pending feedback; any other source,
        // and any non-postponed bill, sets the field to null.
        boolean askEmployee = source == PostponeAskResultUpdateSourceEnum.HR_SAVE_BILL
                || source == PostponeAskResultUpdateSourceEnum.HR_SUBMIT_BILL;
        for (DynamicObject bill : bills) {
            bill.set("postponeaskresult", askEmployee && isPostpone(bill) ? PostponeAskResultEnum.PENDING_FEEDBACK.getCode() : null);
        }
    }

    @Override
    public void setProbationRemark(DynamicObject[] bills, ProbationRemarkUpdateSourceEnum source) {
        // A personnel-side save leaves the remark as it is.
        if (source == ProbationRemarkUpdateSourceEnum.PERSONNEL_SAVE_BILL) {
            return;
        }
        for (DynamicObject bill : bills) {
            Date postponeDate = bill.getDate("postponedate");
            String remark = null;
            // For a postponed bill with a postpone date, that date is formatted as yyyy-MM-dd into
            // the localized text; otherwise the remark is set to null.
            if (isPostpone(bill) && postponeDate != null) {
                remark = String.format(ResManager.loadKDString("延期转正，试用期延长至%s。", "RegProbationServiceImpl_0",
                        "hr-hdm-business"), new SimpleDateFormat("yyyy-MM-dd").format(postponeDate));
            }
            bill.set("probationremark", remark);
        }
    }

    private static boolean isPostpone(DynamicObject bill) {
        // Reads the category id through the regcategory.id path and compares it with the postpone
        // category's id.
        return RegCategoryEnum.POSTPHONE.getId().equals(bill.getLong("regcategory.id"));
    }
}
