/*
 * Applies the self-service save of a regularization bill inside the operation transaction, after
 * the base class's own hook has run. The first bill gets modifier stamps and a registration
 * category derived from its effective and expected dates. Unless its status is G, it is also reset
 * to status A, reg status 1010 and sync status -2, with new creator stamps. All bills are then
 * passed to RegValueChangeUtil.setTempData with the personnel-save sources.
 */
package kd.hr.hdm.opplugin.web.reg;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hdm.business.domain.reg.util.RegValueChangeUtil;
import kd.hr.hdm.common.reg.enums.PostponeAskResultUpdateSourceEnum;
import kd.hr.hdm.common.reg.enums.ProbationRemarkUpdateSourceEnum;
import kd.sdk.hr.hdm.common.enums.reg.RegBillStatusEnum;
import kd.sdk.hr.hdm.common.enums.reg.RegBusinessStatusEnum;
import kd.sdk.hr.hdm.common.enums.reg.RegCategoryEnum;

/**
 * 自助端转正单保存操作插件
 */
public final class RegSelfSaveOp extends RegSelfAppBaseOp {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] regBillObjects = e.getDataEntities();

        // Only the first element gets the status, category and stamp changes; any further bills in
        // the array reach only setTempData below.
        DynamicObject regBillObj = regBillObjects[0];

        // 设置保存状态
        setBillSaveOperate(regBillObj);
        // 暂存延期询问结果及试用期备注
        RegValueChangeUtil.setTempData(regBillObjects, false,
                PostponeAskResultUpdateSourceEnum.PERSONNEL_SAVE_BILL,
                ProbationRemarkUpdateSourceEnum.PERSONNEL_SAVE_BILL);
    }

    /**
     * 设置保存后的状态
     *
     * @param regBill 转正单据
     */
    private void setBillSaveOperate(DynamicObject regBill) {
        // 自动识别登记种类
        buildRegCategory(regBill);

        regBill.set("modifytime", new Date());
        regBill.set("modifier_id", RequestContext.get().getCurrUserId());
        // 单据状态为 G 时保留原有状态
        String billStatus = regBill.getString("billstatus");
        // A bill in status G keeps its bill, reg and sync status and its creator fields, but still
        // gets the category and modifier stamps set above.
        if (RegBillStatusEnum.APPROVING.getCode().equals(billStatus)) {
            return;
        }

        regBill.set("billstatus", RegBillStatusEnum.TEMPSTORAGE.getCode());
        regBill.set("regstatus", RegBusinessStatusEnum.WAIT_REG.getCode());
        regBill.set("syncstatus", "-2");
        // Creator and create time are overwritten on every save of a non-G bill, so they always
        // show the latest save.
        regBill.set("createtime", new Date());
        regBill.set("creator_id", RequestContext.get().getCurrUserId());
    }

    private void buildRegCategory(DynamicObject bill) {
        Date effectDate = bill.getDate("b_effectivedate");
        if (effectDate == null) {
            return;
        }
        Date pre = bill.getDate("preactualdate");
        // If the effective date is before preactualdate the category is INADVANCE, and if it is
        // equal the category is NOMAL; a later effective date leaves regcategory_id unchanged.
        // Date.equals compares milliseconds, so an effective date one hour later than
        // preactualdate on the same day counts as later.
        if (effectDate.before(pre)) {
            // 提前登记
            bill.set("regcategory_id", RegCategoryEnum.INADVANCE.getId());
        } else if (effectDate.equals(pre)) {
            // 正常登记
            bill.set("regcategory_id", RegCategoryEnum.NOMAL.getId());
        }
    }
}
