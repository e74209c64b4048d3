/*
 * Writes one row log for each imported transfer row whose entryentity has neither an aposition nor
 * an ajob value, so at least one of the two must be supplied.
 */
package kd.hr.hdm.opplugin.transfer.validator.batchimport;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.hr.impt.common.dto.ImportLog;
import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;

/**
 * @see 任职调动导入操作插件-校验器-岗位和职位二选一
 */
public class PositionAndJobTwoSelOneValidator extends BatchTransferImportBaseValidator {
    @Override
    public void validate(List<EntryImptBillData> entry, ImportLog importLog) {
        for (EntryImptBillData entryImptBillData : entry) {
            JSONObject jsonObject = entryImptBillData.getData().getJSONObject("entryentity");
            Object aPositionObj = jsonObject.get("aposition");
            Object aJobObj = jsonObject.get("ajob");
            // This checks only that the keys are absent or null; an empty object still counts as
            // filled.
            if (aPositionObj == null && aJobObj == null) {
                writeRowLog(entryImptBillData, importLog, ResManager.loadKDString("“岗位”和“职位”不能同时为空，请至少填写一个。",
                        "PositionAndJobTwoSelOneValidator_0", "hr-hdm-opplugin", new Object[0]));
            }
        }
    }
}
