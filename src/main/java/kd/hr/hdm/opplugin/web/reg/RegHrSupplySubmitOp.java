/*
 * Plugin for the operation where the registering person submits the bill. It loads the bill and
 * assignment fields needed for the submit. Inside the transaction, it records two values on the
 * bills: the postpone ask result and the probation remark. Both are written with the
 * HR_SUBMIT_BILL source, so the service knows they came from an HR submit.
 */
package kd.hr.hdm.opplugin.web.reg;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hdm.business.domain.reg.service.bill.IRegProbationService;
import kd.hr.hdm.common.reg.enums.PostponeAskResultUpdateSourceEnum;
import kd.hr.hdm.common.reg.enums.ProbationRemarkUpdateSourceEnum;

/**
 * @description 登记人提报操作插件
 */
public final class RegHrSupplySubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Besides the status and probation fields, this loads company, admin org, position, job,
        // job grade and level, and superior fields. The probation service therefore has the
        // assignment data available when it runs.
        fieldKeys.addAll(Arrays.asList("bb_em_tid", "bb_a_tid", "billno",
                "b_effectivedate", "preactualdate", "ba_e_laborrelstatus",
                "ba_e_laborreltype", "affaction", "trialstartdate", "regbilltype",
                "probationunitex", "submittime","regcategory","regcomment",
                "probationex","org","ismobile","postponedate","probation","probationunit",
                "preactualdate", "regstatus", "syncstatus","termreason","termdate","termuser",
                "isexistsworkflow","modifytime", "billstatus",
                "probationremark", "postponeaskresult", "acompany",
                "acompanybo","ba_po_adminorg","ba_po_adminorgbo","bb_a_manageadminorg",
                "bb_a_manageadminorgbo","ba_po_position","ba_po_positionbo","ba_po_job",
                "ajoborg","ajobgradescm","ajobgrade","ajoblevelscm",
                "ajoblevel","aresponsible","ba_su_superior","ba_su_defsuperior"));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Both calls act on the same array in one transaction. The postpone ask result is written
        // before the probation remark.
        DynamicObject[] regBillObjects = e.getDataEntities();
        IRegProbationService.getInstance().setPostponeAskResult(regBillObjects, PostponeAskResultUpdateSourceEnum.HR_SUBMIT_BILL);
        IRegProbationService.getInstance().setProbationRemark(regBillObjects, ProbationRemarkUpdateSourceEnum.HR_SUBMIT_BILL);
    }
}
