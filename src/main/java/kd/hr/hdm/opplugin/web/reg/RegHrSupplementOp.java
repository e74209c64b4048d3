/*
 * Plugin for the HR supplement effect operation. It registers HrSupplementValidator to check the
 * bills. It also adds a fixed list of registration bill fields to the loaded set, so the validator
 * and later steps can read them.
 */
package kd.hr.hdm.opplugin.web.reg;

import java.util.Arrays;
import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hdm.opplugin.validator.reg.HrSupplementValidator;

/**
 * @description 补员登记生效操作插件
 */
public final class RegHrSupplementOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // This is the only validator added here, and the superclass hook is not called.
        e.addValidator(new HrSupplementValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // The list includes the employee and assignment references, status fields, and probation
        // fields that the validator and operation read.
        fieldKeys.addAll(Arrays.asList("bb_em_tid", "billno", "bb_em_tid",
                "bb_a_tid", "b_effectivedate", "preactualdate", "ba_e_laborrelstatus",
                "ba_e_laborreltype", "affaction", "trialstartdate", "regbilltype",
                "probationunitex", "submittime","regcategory","regcomment",
                "probationex","org","ismobile","postponedate","probation","probationunit",
                "preactualdate", "regstatus", "syncstatus","termreason","termdate","termuser",
                "isexistsworkflow","modifytime", "billstatus",
                "postponeprobation", "postponeprobationunit"));
    }
}
