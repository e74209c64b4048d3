/*
 * Imports two sheet rows into a batch bill's entry through EntryImportHost, with
 * BatchTransferEntryImportValidator set as the custom validator by the plugin's
 * beforeInitValidator hook. The first row, which is complete, is kept and completed. The second
 * row is refused with one line per missing field.
 */
package kd.hr.hdm.opplugin.transfer.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import example.RunOperation;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.hr.impt.common.dto.ImportLog;
import kd.hrmp.hies.multientry.common.enu.EntryValidatorEnum;
import kd.hrmp.hies.multientry.common.plugin.impt.BeforeInitValidatorEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.HREntryImportPlugin;
import kd.hrmp.hies.multientry.core.EntryImportHost;

/**
 * An entry import configured with BatchTransferEntryImportValidator: rows missing transfer data are refused,
 * the others come in completed.
 */
class BatchTransferEntryImportValidatorTest {

    @Test
    void refusesIncompleteRowsAndCompletesTheOthers() {
        // The store holds only batch 201 of org 5. The validator is built with the same org 5, and
        // that value comes back as mainbillorg on the kept row.
        RunOperation.fill(JSON.parseObject("{\"hdm_transferbatch\": [{\"id\": 201, \"billno\": \"TB201\", \"org\": {\"id\": 5}}]}"));
        DynamicObject batch = ORM.create().loadSingle(201L, "hdm_transferbatch");
        HREntryImportPlugin plugin = new HREntryImportPlugin() {
            @Override
            public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
                // The hook is the only place the validator is installed, so without this override
                // the import would run with no custom check.
                args.setValidator(EntryValidatorEnum.CUSTOM_VALIDATOR, new BatchTransferEntryImportValidator(5L));
            }
        };
        // Row 1 has a date, a department, a job and both companies. Row 2 has only an employee and
        // a department, so it lacks the transfer date and both position and job.
        ImportLog log = EntryImportHost.importEntry(plugin, batch, "entryentity", Arrays.asList(
                JSON.parseObject("{\"bb_em_tid\": {\"id\": 11}, \"transferdate\": \"2026-07-01\", \"aorg\": {\"id\": 31},"
                        + " \"ajob\": {\"id\": 51}, \"acompany\": {\"id\": 7}, \"bcompany\": {\"id\": 8}}"),
                JSON.parseObject("{\"bb_em_tid\": {\"id\": 12}, \"aorg\": {\"id\": 32}}")));
        assertEquals(1, log.getRowLogs().size());
        // Row logs count given rows from 1, so the refused second row reports start index 2.
        assertEquals(2, log.getRowLogs().get(0).getStartIndex());
        // Messages for one row are joined with a newline, each prefixed by the field it concerns.
        assertEquals("transferdate：请填写调动日期。\naposition：“岗位”和“职位”不能同时为空，请至少填写一个。",
                log.getRowLogs().get(0).getMsg());
        DynamicObject row = batch.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(1, batch.getDynamicObjectCollection("entryentity").size());
        // The kept row is completed from the sheet: aorg goes to ba_po_adminorg and ajob to
        // ba_po_job, affaction gets id 201060, and mainbillorg comes from the validator's
        // constructor.
        assertEquals(Arrays.asList(31L, 51L, 201060L, 5L), Arrays.asList(row.getLong("ba_po_adminorg.id"),
                row.getLong("ba_po_job.id"), row.getLong("affaction.id"), row.getLong("mainbillorg")));
        // The effective date is copied from the transfer date.
        assertEquals(row.getDate("transferdate"), row.getDate("b_effectivedate"));
    }
}
