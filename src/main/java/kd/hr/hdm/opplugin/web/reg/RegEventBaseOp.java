/*
 * Abstract base for registration event operations. It adds a fixed list of registration bill
 * fields to the loaded fields, so every subclass, such as the reject operation, can read them
 * without declaring them itself.
 */
package kd.hr.hdm.opplugin.web.reg;

import java.util.Arrays;
import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 描述： 事件处理类基础操作插件
 */
public abstract class RegEventBaseOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // The list mixes bill fields such as billno and regstatus with related-object fields such
        // as bb_em_tid and bb_a_tid. Subclass logic that reads fields outside this list needs its
        // own onPreparePropertys.
        fieldKeys.addAll(Arrays.asList("affrecord", "probationunitex", "probationexview",
                "postponeprobationunit", "postponeprobation", "ismobile", "ba_e_laborrelstatus",
                "perchgstatus", "bb_em_tid", "bb_a_tid", "billno",
                "b_effectivedate", "affaction", "ba_e_laborrelstatus", "ba_e_laborreltype",
                "trialstartdate", "regbilltype", "regcategory", "regcomment",
                "org", "postponedate", "probation", "probationex", "probationunit",
                "termreason", "termdate", "termuser", "preactualdate", "regstatus",
                "syncstatus", "isexistsworkflow", "modifytime", "billstatus", "postponeaskresult"
        ));
    }
}
