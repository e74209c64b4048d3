/*
 * Handles HR submission of regularization bills without putting them into effect. Before the
 * transaction it fills defaults and stores the detected entity changes. Inside the transaction it
 * runs the submit logic on all bills. It then syncs position and job info from the stored changes
 * and updates the postpone-ask result and probation remark with the HR-submit sources.
 */
package kd.hr.hdm.opplugin.web.reg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hdm.business.domain.reg.service.bill.IRegBillService;
import kd.hr.hdm.business.domain.reg.service.bill.IRegEffectService;
import kd.hr.hdm.business.domain.reg.service.bill.IRegProbationService;
import kd.hr.hdm.common.reg.enums.PostponeAskResultUpdateSourceEnum;
import kd.hr.hdm.common.reg.enums.ProbationRemarkUpdateSourceEnum;
import kd.hr.hdm.common.reg.model.RegEntityChangeResult;
import kd.hr.hdm.opplugin.validator.reg.RegJobPositionValidator;

/**
 * 转正单提交插件
 */
public final class RegSubmitOp extends RegAppBillOp {

    /**
     * 生效前检测到的实体变更结果
     */
    private RegEntityChangeResult entityChangeResult;

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // This override does not call super, so the job-position validator is the only validator
        // added here.
        e.addValidator(new RegJobPositionValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // 生效前设置默认值
        IRegBillService.getInstance().beforeRegEffectSetDefaultValue(dataEntities);

        // 检测单据实体变更
        entityChangeResult = IRegEffectService.getInstance().beforeDetectEntityChanges(e);

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Unlike the submit-and-effect plugin, this sets no bill type or submit time and writes no
        // trace record; it only runs the submit logic.
        super.beginOperationTransaction(e);
        DynamicObject[] regBills = e.getDataEntities();
        // 执行提交操作
        IRegBillService.getInstance().executeSubmit(regBills);
        // 同步任职信息
        IRegEffectService.getInstance().syncPositionJobInfo(e, entityChangeResult);
        // 更新延期询问结果及试用期备注
        IRegProbationService.getInstance().setPostponeAskResult(regBills,
                PostponeAskResultUpdateSourceEnum.HR_SUBMIT_BILL);
        // The probation updates run after executeSubmit and the job sync, on the same array.
        IRegProbationService.getInstance().setProbationRemark(regBills,
                ProbationRemarkUpdateSourceEnum.HR_SUBMIT_BILL);
    }

}
