/*
 * Checks each imported transfer row for the fields a transfer needs. Only when none is missing
 * does it fill in the derived transfer data through TransferEntryImportDataBuilder. Every row gets
 * its own ValidateContext, and the checks write directly into that context's result map. Each row
 * is returned with its context in input order.
 */
package kd.hr.hdm.business.application.transfer.service.batchimport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.hr.hdm.business.application.common.service.batchimport.EntryImportWrapper;
import kd.hr.hdm.business.application.transfer.dto.ValidateContext;

/**
 * 调动分录导入：逐行校验必填的调动信息，通过的行补齐调动数据
 */
public final class TransferEntryImportController {

    private static final TransferEntryImportController INSTANCE = new TransferEntryImportController();

    private TransferEntryImportController() {
    }

    public static TransferEntryImportController getInstance() {
        return INSTANCE;
    }

    /**
     * 每行一个结果：行数据（保留 excelRowIndex 等原有内容）与其校验上下文
     */
    public List<EntryImportWrapper> importEntry(List<JSONObject> rows) {
        List<EntryImportWrapper> wrappers = new ArrayList<>(rows.size());
        for (JSONObject source : rows) {
            // The checks and the builder both work on this JSONObject, and it is the object the
            // wrapper carries.
            JSONObject row = new JSONObject(source);
            ValidateContext validateContext = new ValidateContext();
            // Messages go straight into the context's live map, so the context handed to the
            // wrapper already holds them.
            Map<String, String> validateResult = validateContext.getValidateResult();
            // refId yields 0 when the reference is absent, so an empty cell counts as not filled.
            if (TransferEntryImportDataBuilder.refId(row, "bb_em_tid") == 0L) {
                validateResult.put("bb_em_tid", ResManager.loadKDString("请填写调动人员。", "TransferEntryImportController_0", "hr-hdm-business"));
            }
            if (row.getDate("transferdate") == null) {
                validateResult.put("transferdate", ResManager.loadKDString("请填写调动日期。", "TransferEntryImportController_1", "hr-hdm-business"));
            }
            if (TransferEntryImportDataBuilder.refId(row, "aorg") == 0L) {
                validateResult.put("aorg", ResManager.loadKDString("请填写调入部门。", "TransferEntryImportController_2", "hr-hdm-business"));
            }
            // A row with both position and job missing is reported under the aposition key only.
            if (row.get("aposition") == null && row.get("ajob") == null) {
                validateResult.put("aposition", ResManager.loadKDString("“岗位”和“职位”不能同时为空，请至少填写一个。", "TransferEntryImportController_3", "hr-hdm-business"));
            }
            // Rows with any failure are left unbuilt, so build always sees a transfer date and
            // department reference.
            if (validateResult.isEmpty()) {
                TransferEntryImportDataBuilder.build(row);
            }
            wrappers.add(new EntryImportWrapper(row, validateContext));
        }
        return wrappers;
    }
}
