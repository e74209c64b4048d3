/*
 * Drives the end of part-time posts through the shared PartTestSupport helpers. Each test fills
 * the store, runs one operation, and reads the stored rows back. endparttimeconfirm runs on
 * hrpi_empposorgrel assignment rows. It either updates the end bill already linked to an
 * assignment through bb_po_tid or creates one, and then puts the bill into effect. If any row is
 * refused, no bill is written. aftereffect runs on the end bills. It appends to their
 * perchgstatus, marks them ended, and copies the end date onto the apply bill that has the same
 * assignment.
 */
package kd.hr.hdm.opplugin.parttime;

import static kd.hr.hdm.opplugin.parttime.PartTestSupport.APPLY;
import static kd.hr.hdm.opplugin.parttime.PartTestSupport.END;
import static kd.hr.hdm.opplugin.parttime.PartTestSupport.fill;
import static kd.hr.hdm.opplugin.parttime.PartTestSupport.messages;
import static kd.hr.hdm.opplugin.parttime.PartTestSupport.run;
import static kd.hr.hdm.opplugin.parttime.PartTestSupport.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Ending part-time posts: confirming the end on assignments, and the end bill's after-effect.
 */
class ParttimeEndOpTest {

    /**
     * Two assignments. 900 belongs to employee 101 (E0101), starts 2020-01-01, stays open until
     * 2999-12-31 and has admin org 11. 901 belongs to employee 102 and starts 2026-06-01. Tests
     * make 900 already ended by swapping its enddate text with String.replace.
     */
    private static final String RELS = "'hrpi_empposorgrel':[{'id':900,'startdate':'2020-01-01','enddate':'2999-12-31',"
            + "'employee':{'id':101,'empnumber':'E0101'},'adminorg':{'id':11}},"
            + "{'id':901,'startdate':'2026-06-01','enddate':'2999-12-31','employee':{'id':102,'empnumber':'E0102'}}]";

    /**
     * SimpleDateFormat.format throws on a null date, so this is only used on fields expected to be
     * set. Null checks read getDate directly.
     */
    private static String day(DynamicObject bill, String field) {
        return new SimpleDateFormat("yyyy-MM-dd").format(bill.getDate(field));
    }

    @Test
    void endConfirmUpdatesOrCreatesEndBillsAndPutsThemIntoEffect() {
        // End bill 50 already points at assignment 900. No bill points at 901, so the confirm has
        // to create one for it.
        fill("{" + RELS + ",'hpfs_chgaction':[{'id':1101,'name':'End part-time'}],"
                + "'hdm_parttimeendbill':[{'id':50,'billno':'END1','billstatus':'A','bb_po_tid':{'id':900}}]}");
        // With batchEndParttime 1, returnData gives each assignment id its own end date and change
        // action. Row 901's action is empty.
        OperationResult result = run("hrpi_empposorgrel", "endparttimeconfirm", "{'batchEndParttime':'1','returnData':{"
                + "'900':{'partenddate':'2026-01-31','affactionId':'1101'},'901':{'partenddate':'2026-07-31','affactionId':''}}}",
                900L, 901L);
        assertTrue(result.isSuccess());
        DynamicObject updated = stored(END, 50);
        // Worked example: end date 2026-01-31 gives an effective date of 2026-02-01, the next day.
        // The last work date equals the end date. Status C and action 1101 show that the existing
        // bill was completed and put into effect.
        assertEquals(Arrays.asList("C", "2026-01-31", "2026-02-01", "2026-01-31", "1101"), Arrays.asList(
                updated.getString("billstatus"), day(updated, "bb_po_enddate"), day(updated, "b_effectivedate"),
                day(updated, "lastworkdate"), updated.getString("affaction.id")));
        // The new bill is found by its assignment, 901.
        DynamicObject[] created = ORM.create().load(END, new QFilter("bb_po_tid", "=", 901L).toArray());
        assertEquals(1, created.length);
        // End date 2026-07-31 gives effective date 2026-08-01. The employee, 102, is taken from
        // assignment 901.
        assertEquals(Arrays.asList("C", "2026-08-01", "102"), Arrays.asList(created[0].getString("billstatus"),
                day(created[0], "b_effectivedate"), created[0].getString("bb_em_tid.id")));
        // The created bill was given a bill number.
        assertFalse(created[0].getString("billno").isEmpty());
    }

    @Test
    void endConfirmRefusesEndedPostsAndEndsBeforeTheStart() {
        // Assignment 900 now ends 2020-12-31, so it counts as already ended.
        fill("{" + RELS.replace("'id':900,'startdate':'2020-01-01','enddate':'2999-12-31'",
                "'id':900,'startdate':'2020-01-01','enddate':'2020-12-31'") + "}");
        // Without batchEndParttime, the single end date 2026-01-31 applies to both rows. For 901
        // that date is before its start, 2026-06-01, so both rows are refused.
        OperationResult result = run("hrpi_empposorgrel", "endparttimeconfirm", "{'partenddate':'2026-01-31','affactionId':''}",
                900L, 901L);
        assertFalse(result.isSuccess());
        // The first message names the employee number E0101. The second cites 901's start date.
        assertEquals(Arrays.asList("E0101：当前兼职已终止，请勿重复操作。", "兼职结束日期应晚于或等于兼职开始日期“2026-06-01”。"), messages(result));
        // Loading with a null filter returns every end bill. None was created.
        assertEquals(0, ORM.create().load(END, null).length);
    }

    @Test
    void endConfirmLeavesTheEndBillOfARefusedRow() {
        // The pattern includes employee 101, so only assignment 900's enddate changes.
        fill("{" + RELS.replace("'enddate':'2999-12-31','employee':{'id':101", "'enddate':'2020-12-31','employee':{'id':101")
                + ",'hdm_parttimeendbill':[{'id':50,'billno':'END1','billstatus':'A','bb_po_tid':{'id':900}}]}");
        run("hrpi_empposorgrel", "endparttimeconfirm", "{'batchEndParttime':'1','returnData':{"
                + "'900':{'partenddate':'2026-01-31'},'901':{'partenddate':'2026-07-31'}}}", 900L, 901L);
        // The operation result is not checked. The point is that bill 50 for the refused row 900
        // keeps status A and has no end date.
        assertEquals("A", stored(END, 50).getString("billstatus"));
        assertEquals(null, stored(END, 50).getDate("bb_po_enddate"));
    }

    @Test
    void endAfterEffectEndsTheSyncedBillsAndDatesTheirPartTime() {
        // Bill 50 already has perchgstatus 1, and bill 51 has an empty one. Apply bills 1 and 2
        // share assignments 900 and 901 with them.
        fill("{'hdm_parttimeendbill':[{'id':50,'perchgstatus':'1','isend':false,'bb_po_tid':{'id':900},'bb_po_enddate':'2026-01-31'},"
                + "{'id':51,'perchgstatus':'','isend':false,'bb_po_tid':{'id':901},'bb_po_enddate':'2026-02-28'}],"
                + "'hdm_parttimeapplybill':[{'id':1,'ba_po_tid':{'id':900}},{'id':2,'ba_po_tid':{'id':901}}]}");
        assertTrue(run(END, "aftereffect", "{}", 50L, 51L).isSuccess());
        // perchgstatus is a comma-separated list, so bill 50 goes from "1" to "1,2,10".
        List<String> status = Arrays.asList(stored(END, 50).getString("perchgstatus").split(","));
        assertEquals(Arrays.asList("1", "2", "10"), status);
        assertTrue(stored(END, 50).getBoolean("isend"));
        assertEquals("2026-01-31", day(stored(APPLY, 1), "partenddate"));
        // In this data, bill 51, whose perchgstatus was empty, is not ended, and apply bill 2 gets
        // no end date.
        assertFalse(stored(END, 51).getBoolean("isend"));
        assertEquals(null, stored(APPLY, 2).getDate("partenddate"));
    }
}
