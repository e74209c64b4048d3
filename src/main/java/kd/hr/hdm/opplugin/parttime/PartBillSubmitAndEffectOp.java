/*
 * Submits and effects part-time apply bills whose effective date has arrived. onPreparePropertys
 * adds the two flags this operation writes, and onAddValidators appends a license check. The
 * transaction hook marks eligible bills as having no workflow with synresult 1, then passes them
 * to the bill service's changeToBoId.
 */
package kd.hr.hdm.opplugin.parttime;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hdm.business.application.parttime.service.IParttimeBillService;
import kd.hr.hdm.opplugin.parttime.validator.layering.single.LicenseCheckValidator;

/**
 * hdm_parttimeapplybill
 * 兼职申请单-提交兼生效逻辑回调
 *
 */
public final class PartBillSubmitAndEffectOp extends PartBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs event) {
        super.onPreparePropertys(event);
        List<String> fieldKeys = event.getFieldKeys();
        fieldKeys.add("isexistsworkflow");
        fieldKeys.add("synresult");
    }

    /**
     * Does not call super; the license validator is given the largest sequence value.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        LicenseCheckValidator licenseCheckValidator = new LicenseCheckValidator();
        licenseCheckValidator.setSeq(Integer.MAX_VALUE);
        args.getValidators().add(licenseCheckValidator);
    }

    /**
     * The base class's beginOperationTransaction is not called here.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        this.doSubmitAndEffect(args);
    }



    private void doSubmitAndEffect(BeginOperationTransactionArgs args) {
        DynamicObject[] bills = args.getDataEntities();
        // 过滤出需要生效的数据
        DynamicObject[] effectBills = Arrays.stream(bills).filter(bill -> {
            // 只有生效日期<=当前日期，才会生效
            Date effectDate = bill.getDate("b_effectivedate");
            if (effectDate == null) {
                return false;
            }
            // Both dates are truncated so only the day counts: a bill effective yesterday or today
            // passes, one effective tomorrow is left out, and a bill with no date never passes.
            effectDate = HRDateTimeUtils.truncateDate(effectDate);
            Date now = HRDateTimeUtils.truncateDate(new Date());
            if (HRDateTimeUtils.dayAfter(now, effectDate) || HRDateTimeUtils.dayEquals(now, effectDate)) {
                return true;
            }
            return false;
        }).toArray(DynamicObject[]::new);
        // 变更单据状态
        Arrays.stream(effectBills).forEach(effectBill -> {
            effectBill.set("isexistsworkflow", Boolean.FALSE);
            effectBill.set("synresult", "1");
        });
        // Bills left out by the filter are neither changed nor passed on; an empty array is still
        // passed when no bill qualifies.
        IParttimeBillService.getInstance().changeToBoId(effectBills);
    }

}
