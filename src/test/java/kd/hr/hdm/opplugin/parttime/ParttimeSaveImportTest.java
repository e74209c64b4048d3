/*
 * Saves part-time apply bills in two ways, directly with source hr_import and through the
 * PartPersonInfoImportOp import plugin. Both refuse at the licence check, so nothing is stored.
 * The tests therefore check what was prepared along the way. For a direct save, that is the
 * company and job fields set on the bill object. For an import, that is the per-row messages, in
 * order, and the ids resolved back into the row data.
 */
package kd.hr.hdm.opplugin.parttime;

import static kd.hr.hdm.opplugin.parttime.PartTestSupport.APPLY;
import static kd.hr.hdm.opplugin.parttime.PartTestSupport.fill;
import static kd.hr.hdm.opplugin.parttime.PartTestSupport.messages;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import example.RunOperation;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Saving part-time apply bills, by hand or imported from a sheet: both stop at the licence refusal.
 */
class ParttimeSaveImportTest {

    /**
     * Employee 101 has a primary assignment in company 31. Org 31 has boid 30 and sourcevid 33,
     * and org 41 has boid 40. Change action 1101 has number 101480_S.
     */
    private static final String WORLD = "{'hrpi_assignment':[{'id':700,'employee':101,'isprimary':true,'company':31}],"
            + "'haos_adminorghr':[{'id':31,'boid':30,'sourcevid':33},{'id':30,'boid':30},{'id':33,'boid':30},"
            + "{'id':41,'boid':40},{'id':40,'boid':40}],'hspm_ermanfile':[{'id':101,'number':'E0101','isprimary':true}],"
            + "'hpfs_chgaction':[{'id':1101,'number':'101480_S','name':'Cross-company part-time'}]}";

    @Test
    void importedSavePreparesTheCompaniesThenStopsAtTheLicenceRefusal() {
        fill(WORLD);
        // The bill has no id and is not stored. It is passed as an object, so the fields that save
        // sets can be read on it afterwards.
        DynamicObject bill = SerializationUtils.fromJson(APPLY, JSON.parseObject("{'billno':'PT1','bb_em_tid':{'id':101},"
                + "'affaction':{'id':1101,'number':'101480_S'},'ba_po_adminorg':{'id':11,'belongcompany':{'id':41}},"
                + "'ba_po_position':{'id':51,'job':{'id':61}}}"));
        OperationResult result = OperationServiceHelper.executeOperate("save", APPLY, new DynamicObject[]{bill},
                RunOperation.option(JSON.parseObject("{'source':'hr_import'}")));
        assertFalse(result.isSuccess());
        assertEquals(Arrays.asList("PT1：未检查到许可人员。"), messages(result));
        // Loading with a null filter returns every apply bill. The refusal left none.
        assertEquals(0, ORM.create().load(APPLY, null).length);
        assertTrue(bill.getBoolean("ba_po_isprimary"));
        // Worked values: company_id 33 matches company 31's sourcevid, and companybo_id 30 is its
        // boid. acompany_id 41 comes from org 11's belongcompany, and acompanybo_id 40 is 41's
        // boid. The job, 61, is the position's job.
        assertEquals(Arrays.asList(33L, 30L, 41L, 40L, 61L), Arrays.asList(bill.getLong("company_id"), bill.getLong("companybo_id"),
                bill.getLong("acompany_id"), bill.getLong("acompanybo_id"), bill.getLong("ba_po_job_id")));
    }

    @Test
    void importDropsWrongRowsAndSavesTheOthers() {
        fill(WORLD);
        // The row names employee, action, org and position by number only.
        String row = "{'bb_em_tid':{'number':'E0101'},'affaction':{'number':'101480_S'},'ba_po_adminorg':{'number':'D11'},"
                + "'ba_po_position':{'number':'P41'}}";
        List<ImportBillData> rows = new ArrayList<>();
        // Four rows: two identical, one with unknown action number 999, and one without a
        // position.
        for (String data : Arrays.asList(row, row, row.replace("101480_S", "999"), row.replace(",'ba_po_position':{'number':'P41'}", ""))) {
            // Row indexes start at 1. They prefix the logged messages.
            rows.add(new ImportBillData(JSON.parseObject(data), rows.size() + 1));
        }
        ImportLogger logger = new ImportLogger();
        new PartPersonInfoImportOp().setContext(RequestContext.get(), new ImportContext(APPLY,
                RunOperation.option(JSON.parseObject("{'source':'hr_import'}"))), new ArrayList<>()).importData(rows, logger);
        // The row-level errors for rows 2 to 4 come first. Row 2 is rejected as a duplicate of row
        // 1. Row 1's licence refusal comes last, from the save.
        assertEquals(Arrays.asList("2: 在当前导入模板中存在重复的兼职申请，请修改。", "3: 变动操作填写有误，请修改。",
                "4: “岗位”和“职位”不能同时为空，请至少填写一个。", "1: 未检查到许可人员。"), logger.getMessages());
        assertEquals(4, logger.getFailed());
        // Employee number E0101 was resolved to id 101 and written back into row 1's data.
        assertEquals(101L, rows.get(0).getData().getJSONObject("bb_em_tid").getLongValue("id"));
        assertEquals(0, ORM.create().load(APPLY, null).length);
    }
}
