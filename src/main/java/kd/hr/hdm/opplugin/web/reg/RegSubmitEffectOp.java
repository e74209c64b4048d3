/*
 * Submits and puts regularization bills into effect in a single operation. Before the transaction
 * it fills defaults and stores the detected entity changes in a field. Inside the transaction it
 * marks each bill as QUICKSINGLE with a shared submit time. It then updates the probation fields,
 * records trace 1030, runs the effect logic and finally syncs position and job info using the
 * stored changes.
 */
package kd.hr.hdm.opplugin.web.reg;

import java.util.Date;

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
import kd.sdk.hr.hdm.common.enums.reg.RegBillTypeEnum;

/**
 * 转正单提交并生效插件
 */
public final class RegSubmitEffectOp extends RegAppBillOp {

    /**
     * 生效前检测到的实体变更结果
     */
    private RegEntityChangeResult entityChangeResult;

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new RegJobPositionValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

        // Defaults are filled before change detection, so the stored change result reflects the
        // bills after their defaults are set.
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // 生效前设置默认值
        IRegBillService.getInstance().beforeRegEffectSetDefaultValue(dataEntities);

        // 检测单据实体变更
        entityChangeResult = IRegEffectService.getInstance().beforeDetectEntityChanges(e);

    }

    /**
     * entityChangeResult is filled only in beforeExecuteOperationTransaction, so this method
     * relies on that hook having run first on the same plugin instance.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] regBills = e.getDataEntities();
        // One Date is created for the whole batch, so every bill gets the same submittime.
        Date date = new Date();
        for (DynamicObject regBillObj : regBills) {
            // 设置单据类型及提交时间
            regBillObj.set("regbilltype", RegBillTypeEnum.QUICKSINGLE.getStatus());
            regBillObj.set("submittime", date);
        }

        // Order here: probation fields, trace record, effect, then position and job sync. The job
        // sync comes last, after executeRegEffect has run.
        IRegBillService service = IRegBillService.getInstance();
        // 更新延期询问结果及试用期备注
        IRegProbationService.getInstance().setPostponeAskResult(regBills,
                PostponeAskResultUpdateSourceEnum.HR_SUBMIT_AND_EFFECT_BILL);
        // The HR submit-and-effect sources are passed here, unlike the personnel sources used by
        // the self-service plugins.
        IRegProbationService.getInstance().setProbationRemark(regBills,
                ProbationRemarkUpdateSourceEnum.HR_SUBMIT_AND_EFFECT_BILL);

        // 同步跟踪记录
        service.syncRegTrace(regBills, "1030");

        // 执行生效
        service.executeRegEffect(regBills);

        // 同步任职信息
        IRegEffectService.getInstance().syncPositionJobInfo(e, entityChangeResult);

    }

}
