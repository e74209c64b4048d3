/*
 * Handles the self-service submit of a regularization bill. Before the transaction it registers a
 * cross validator and fills default values on all bills. Inside the transaction it stamps the
 * first bill as submitted and derives its category. It then runs the shared submit logic and
 * updates the postpone-ask result and probation remark on every bill. The submit stamps must be
 * set before executeSubmit, so that it sees status B and the workflow flag.
 */
package kd.hr.hdm.opplugin.web.reg;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hdm.business.domain.reg.service.bill.IRegBillService;
import kd.hr.hdm.business.domain.reg.service.bill.IRegProbationService;
import kd.hr.hdm.common.reg.enums.PostponeAskResultUpdateSourceEnum;
import kd.hr.hdm.common.reg.enums.ProbationRemarkUpdateSourceEnum;
import kd.hr.hdm.opplugin.web.reg.apply.validate.RegCrossValidator;
import kd.sdk.hr.hdm.common.enums.reg.RegBillStatusEnum;
import kd.sdk.hr.hdm.common.enums.reg.RegCategoryEnum;

/**
 * 自助端转正单提交操作插件
 */
public final class RegSelfSubmitOp extends RegSelfAppBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // This override does not call super, so RegCrossValidator is the only validator this
        // method adds.
        args.addValidator(new RegCrossValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // 生效前设置默认值
        IRegBillService.getInstance().beforeRegEffectSetDefaultValue(dataEntities);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] regBillObjects = e.getDataEntities();

        // Only the first bill is stamped; the service calls below still receive the whole array.
        DynamicObject regBillObj = regBillObjects[0];

        // 设置提交状态
        setBillSubmitOperate(regBillObj);
        // 执行提交
        IRegBillService.getInstance().executeSubmit(regBillObjects);
        // 更新延期询问结果及试用期备注
        IRegProbationService.getInstance().setPostponeAskResult(regBillObjects,
                PostponeAskResultUpdateSourceEnum.PERSONNEL_SUBMIT_BILL);
        // Both probation updates take the full array, after executeSubmit has run on it.
        IRegProbationService.getInstance().setProbationRemark(regBillObjects,
                ProbationRemarkUpdateSourceEnum.PERSONNEL_SAVE_BILL);
    }

    /**
     * 设置提交后的状态
     *
     * @param regBill 转正单据
     */
    private void setBillSubmitOperate(DynamicObject regBill) {
        long creatorId = regBill.getLong("creator_id");
        // A creator id of 0 means none has been set, so an earlier save keeps its original creator
        // and create time; modifier fields are refreshed on every submit.
        if (creatorId == 0) {
            regBill.set("creator_id", RequestContext.get().getCurrUserId());
            regBill.set("createtime", new Date());
        }

        regBill.set("modifier_id", RequestContext.get().getCurrUserId());
        regBill.set("modifytime", new Date());

        // 填充提交日期
        regBill.set("submittime", new Date());
        // Status B and the workflow flag are set before executeSubmit runs in the transaction
        // method, so the service sees a submitted bill.
        regBill.set("billstatus", RegBillStatusEnum.ALREADYSUBMIT.getCode());
        //设置单据存在工作流标识
        regBill.set("isexistsworkflow", Boolean.TRUE);
        // 自动识别登记种类
        buildRegCategory(regBill);
    }

    private void buildRegCategory(DynamicObject bill) {
        Date effectDate = bill.getDate("b_effectivedate");
        if (effectDate == null) {
            return;
        }
        Date pre = bill.getDate("preactualdate");
        // Same category rule as the save plugin: earlier gives INADVANCE, equal gives NOMAL, and
        // later keeps the current value. If the effective date is null, nothing changes.
        if (effectDate.before(pre)) {
            // 提前登记
            bill.set("regcategory_id", RegCategoryEnum.INADVANCE.getId());
        } else if (effectDate.equals(pre)) {
            // 正常登记
            bill.set("regcategory_id", RegCategoryEnum.NOMAL.getId());
        }
    }

}
