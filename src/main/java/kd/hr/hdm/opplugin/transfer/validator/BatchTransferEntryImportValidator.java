/*
 * Validates transfer entry rows during a multi-entry Excel import and keeps only the rows that
 * pass. validate takes each row's entryentity JSON, tags it with its Excel row index and the org
 * id given at construction, and sends all rows to TransferEntryImportController in one call. Rows
 * whose ValidateContext holds messages are logged against their Excel row and removed from the
 * list passed in. The remaining rows have the controller's processed fields merged back. Any
 * exception is logged and rethrown as a system-error KDException, which aborts the whole batch.
 */
package kd.hr.hdm.opplugin.transfer.validator;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hdm.business.application.common.service.batchimport.EntryImportWrapper;
import kd.hr.hdm.business.application.transfer.dto.ValidateContext;
import kd.hr.hdm.business.application.transfer.service.batchimport.TransferEntryImportController;
import kd.hr.hdm.business.application.transfer.service.batchimport.TransferEntryImportDataBuilder;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;
import kd.hrmp.hies.multientry.core.validate.AbstractEntryValidateHandler;

public class BatchTransferEntryImportValidator extends AbstractEntryValidateHandler {
    private static final Log LOGGER = LogFactory.getLog(TransferEntryImportDataBuilder.class);

    /**
     * Key under which each row's Excel row index is stored in its JSON, used to pair the
     * controller's output with the input rows.
     */
    private static final String EXCELROWINDEX = "excelRowIndex";
    /**
     * Written into every row as mainbillorg. It is null when the no-argument constructor is used.
     */
    private Long orgId;

    public BatchTransferEntryImportValidator() {
    }

    public BatchTransferEntryImportValidator(Long orgId) {
        this.orgId = orgId;
    }

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.DEFAULT;
    }

    @Override
    public void validate(List<EntryImptBillData> entry, ImportLog importLog) {
        try {
            List<JSONObject> sourceImportData = entry.stream()
                    .map(billData -> {
                        JSONObject data = billData.getData().getJSONObject("entryentity");
                        // The end index of each row becomes its identity for the rest of this
                        // method, so results can be traced back to Excel rows.
                        data.put(EXCELROWINDEX, billData.getEndIndex());
                        data.put("mainbillorg", orgId);
                        return data;
                    })
                    .collect(Collectors.toList());

            List<EntryImportWrapper> entryImportWrappers = TransferEntryImportController.getInstance().importEntry(sourceImportData);
            LOGGER.info("entryImportWrappers# importEntry#end");

            // Keyed by Excel row index, holding only the rows whose validation produced at least
            // one message.
            Map<Integer, ValidateContext> executeResult = new HashMap<>(16);
            entryImportWrappers.forEach(wrapper -> {
                LOGGER.info("BatchTransferEntryImportValidator#entryImportWrappers#affaction={}:", wrapper.getJsonObject().get("affaction"));
                ValidateContext validateContext = wrapper.getValidateContext();
                if (validateContext.getValidateResult().size() > 0) {
                    executeResult.put(wrapper.getJsonObject().getInteger(EXCELROWINDEX), validateContext);
                }
            });
            // Every message is written under the sheet name of the first entry, with the row index
            // used as both start and end row.
            executeResult.forEach((excelRowIndex, value) -> importLog.writeRowLog(entry.get(0).getSheetName(), excelRowIndex, excelRowIndex,
                    value.complexMap2String()));

            // If two wrappers share a row index, the first one is kept.
            Map<Integer, EntryImportWrapper> excelRowImportDataMap = entryImportWrappers
                    .stream()
                    .collect(Collectors.toMap(wrapper -> wrapper.getJsonObject().getInteger(EXCELROWINDEX), wrapper -> wrapper, (v1, v2) -> v1));

            // 校验失败的行从导入数据中移除，其余行合并导入处理后的数据
            Iterator<EntryImptBillData> iterator = entry.iterator();
            while (iterator.hasNext()) {
                EntryImptBillData entryData = iterator.next();
                JSONObject jsonObject = (JSONObject) entryData.getData().get("entryentity");
                Integer rowNum = (Integer) jsonObject.get(EXCELROWINDEX);
                // The list passed in is changed in place, so the caller sees only the rows that
                // passed. For those rows, putAll overwrites any keys the controller output shares
                // with the original row.
                if (null != executeResult.get(rowNum)) {
                    iterator.remove();
                } else {
                    jsonObject.putAll(excelRowImportDataMap.get(rowNum).getJsonObject());
                }
                LOGGER.info("BatchTransferEntryImportValidator#validate#EntryImptBillData.affaction={}:", jsonObject.get("affaction"));
            }
            LOGGER.info("BatchTransferEntryImportValidator#validate#end");
        } catch (Exception exception) {
            // Logged before wrapping so the original stack trace is kept in the log.
            LOGGER.error("BatchTransferEntryImportValidator#validate#exception", exception);
            throw new KDException(exception, BosErrorCode.systemError);
        }
    }

}
