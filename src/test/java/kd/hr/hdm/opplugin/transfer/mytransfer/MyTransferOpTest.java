package kd.hr.hdm.opplugin.transfer.mytransfer;

import static kd.hr.hdm.opplugin.transfer.TransferTestData.APPLY;
import static kd.hr.hdm.opplugin.transfer.TransferTestData.messages;
import static kd.hr.hdm.opplugin.transfer.TransferTestData.row;
import static kd.hr.hdm.opplugin.transfer.TransferTestData.run;
import static kd.hr.hdm.opplugin.transfer.TransferTestData.stored;
import static kd.hr.hdm.opplugin.transfer.TransferTestData.world;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

class MyTransferOpTest {

    @Test
    void passPutsTheBillIntoEffect() {
        OperationResult result = run(world(), APPLY, "mypass", Collections.emptyMap(), 103L);
        assertTrue(result.isSuccess());
        assertEquals(Collections.singletonList(103L), result.getSuccessPkIds());
        DynamicObject bill = stored(APPLY, 103);
        assertEquals("C", bill.getString("billstatus"));
        assertEquals("2", bill.getString("transferstatus"));
        assertEquals("2", bill.getString("transfereffectstatus"));
    }

    @Test
    void rejectSavesTheFirstBillAsItIs() {
        OperationResult result = run(world(), APPLY, "myreject", Collections.emptyMap(), 103L);
        assertTrue(result.isSuccess());
        assertEquals("B", stored(APPLY, 103).getString("billstatus"));
    }

    @Test
    void agreeValidateRefusesAnEmployeeWithALaterChange() {
        JSONObject world = world();
        JSONObject record = row(world, "hpfs_chgrecord", 906);
        record.put("billno", "QT906");
        record.put("employee", JSONObject.parseObject("{\"id\": 14}"));
        record.put("effectdate", "2026-10-01");
        record.put("chgaction", JSONObject.parseObject("{\"id\": 1, \"name\": \"离职\"}"));
        OperationResult result = run(world, APPLY, "myagreevalidate", Collections.emptyMap(), 103L);
        assertFalse(result.isSuccess());
        assertEquals(Collections.singletonList("TA103：检测到“赵六”已发生离职（QT906），不可发起调动。"), messages(result));
    }
}
