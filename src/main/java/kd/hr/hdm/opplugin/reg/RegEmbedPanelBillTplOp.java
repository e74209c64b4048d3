/*
 * Saves registration cards with an embedded panel. It supplies one salary-info panel config, built
 * from fs_salaryinfo, embed_salaryinfo, ishandlesalary and isshowsalary, and the TCC transaction
 * code reg_inner_save, to EmbedPanelBillTplOp.
 */
package kd.hr.hdm.opplugin.reg;

import java.util.Collections;
import java.util.List;

import kd.sdk.hr.common.bean.EmbedPanelConfig;
import kd.sdk.hr.common.plugin.embed.EmbedPanelBillTplOp;

/**
 * <p/>  人员异动登记卡片保存的操作服务
 */

public final class RegEmbedPanelBillTplOp extends EmbedPanelBillTplOp {
    @Override
    protected List<EmbedPanelConfig> getPanelConfigs() {
        EmbedPanelConfig embedPanelConfig = new EmbedPanelConfig
                ("fs_salaryinfo", "embed_salaryinfo",
                        "ishandlesalary", "isshowsalary");
        return Collections.singletonList(embedPanelConfig);
    }

    @Override
    protected String getTccTxCode() {
        return "reg_inner_save";
    }
}
