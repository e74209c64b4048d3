/*
 * Drives the transfer apply bill's submit and unsubmit against headcount data set up in the store,
 * with one hrcs_bizrule row enabling SubmitAndEffectStaffInfoValidator on submit. Org 31 allows 2
 * with 1 already used, and the store holds an occupation row for another bill, 109. Submitting
 * bills 101 and 102 in one call lets only 101 through, creating its occupation with status 1,
 * while 102 is refused. Unsubmitting 101 sets that occupation's status to 0, after which 102
 * submits.
 */
package kd.hr.hdm.business.infrastructure.client.haos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import example.RunOperation;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;

/**
 * Headcount through the transfer bill's submit (pre-occupation, checked by the rule validator
 * SubmitAndEffectStaffInfoValidator) and unsubmit (release).
 */
class TransferStaffServiceTest {

    private static String bill(long id, long employee) {
        // Single-quoted JSON, which fastjson's parser accepts. Each bill is for its own employee
        // in org 31, named Sales, with billno TA plus the id, so bill 102's message starts with
        // TA102.
        return "{'id':" + id + ",'billno':'TA" + id + "','billstatus':'A','originator':'1','transferstage':'0',"
                + "'bb_em_tid':{'id':" + employee + "},'ba_po_adminorg':{'id':31,'name':'Sales'},'b_effectivedate':'2026-07-01'}";
    }

    private static OperationResult run(String operation, Long... ids) {
        return new OperationServiceImpl().localInvokeOperation(operation, "hdm_transferapply", ids, OperateOption.create());
    }

    private static DynamicObject occupation(long billId) {
        // Returns the first occupation row whose bill field equals billId, or null when there is
        // none.
        DynamicObject[] found = ORM.create().load("haos_staffoccupy", new QFilter("bill", "=", billId).toArray());
        return found.length == 0 ? null : found[0];
    }

    @Test
    void submitOccupiesHeadcountWhilePlannedHeadcountIsLeftAndUnsubmitReleasesIt() {
        RunOperation.fill(JSON.parseObject("{'hrcs_bizrule':[{'id':1,'entity':'hdm_transferapply','applyoperation':'submit',"
                + "'enable':'1','bizrulelibrary':{'id':1,'serviceclass':"
                + "'kd.hr.hdm.opplugin.transfer.validate.layering.comman.SubmitAndEffectStaffInfoValidator'}}],"
                + "'haos_orgstaff':[{'id':1,'adminorg':31,'staffnum':2,'usednum':1}],"
                + "'haos_staffoccupy':[{'id':5,'bill':109,'adminorg':31,'status':'0'}],"
                + "'hdm_transferapply':[" + bill(101, 11) + "," + bill(102, 12) + "]}"));

        // Both bills are submitted in one call, 101 before 102.
        OperationResult submitted = run("submit", 101L, 102L);
        assertFalse(submitted.isSuccess());
        assertEquals(Collections.singletonList(101L), submitted.getSuccessPkIds());
        List<String> messages = submitted.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage)
                .collect(Collectors.toList());
        // The expected text reports 2 used out of 2 allowed, which matches the stored usednum of 1
        // plus bill 101's occupation from the same call.
        assertEquals(Collections.singletonList("TA102：“Sales”的编制已用完：编制数2，已使用2。"), messages);
        DynamicObject occupied = occupation(101);
        // The new occupation holds status 1, org 31 and employee 11 from bill 101.
        assertEquals("1/31/11", occupied.getString("status") + "/" + occupied.getLong("adminorg") + "/"
                + occupied.getLong("employee"));
        assertNull(occupation(102));

        assertTrue(run("unsubmit", 101L).isSuccess());
        assertEquals("0", occupation(101).getString("status"));
        // Once 101's occupation is set to 0, bill 102 submits and gets its own occupation with
        // status 1.
        assertTrue(run("submit", 102L).isSuccess(), "the released headcount is free again");
        assertEquals("1", occupation(102).getString("status"));
    }
}
