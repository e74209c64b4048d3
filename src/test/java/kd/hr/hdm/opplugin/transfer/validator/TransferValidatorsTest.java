/*
 * Runs batch-bill operations on the transferbatch bills of the layering.json resource and checks
 * that the validators refuse them with the expected messages and leave the store unchanged.
 */
package kd.hr.hdm.opplugin.transfer.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import example.RunOperation;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Batch validators of validator/ refusing batch bills that break their rule (src/test/resources/transfer/layering.json).
 */
class TransferValidatorsTest {

    /**
     * Messages are sorted so that the comparison does not depend on the order in which the
     * validators ran.
     */
    private static List<String> messages(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).sorted().collect(Collectors.toList());
    }

    @Test
    void batchRollbackNeedsAnEntryInEffectAndNoneSyncing() {
        JSONObject store = ValidatorTestData.resource("transfer/layering.json");
        // The first entry of the resource's fourth batch (bill TB704 in the expected messages)
        // gets transfereffectstatus "1". Rollback then finds no completed-and-synced entry and one
        // entry still syncing, and gives both refusals.
        store.getJSONArray("hdm_transferbatch").getJSONObject(3).getJSONArray("entryentity").getJSONObject(0)
                .put("transfereffectstatus", "1");
        RunOperation.fill(store);
        OperationResult result = OperationServiceHelper.executeOperate("rollback", "hdm_transferbatch",
                new DynamicObject[]{ORM.create().loadSingle(704L, "hdm_transferbatch")}, OperateOption.create());
        assertFalse(result.isSuccess());
        assertEquals(Arrays.asList("TB704：单据中不存在调动状态为“调动完成”且同步结果为“同步成功”的数据，无法操作撤回。",
                "TB704：单据中存在“同步中”的数据，请执行完成后再进行撤回处理。"), messages(result));
        // The refused rollback leaves the stored billstatus at "C".
        assertEquals("C", ORM.create().loadSingle(704L, "hdm_transferbatch").getString("billstatus"));
    }

    @Test
    void batchApprovalAgreeIsRefusedWhenAChangedEntryFindsNoHeadcount() {
        RunOperation.fill(ValidatorTestData.resource("transfer/layering.json"));
        DynamicObject batch = ORM.create().loadSingle(704L, "hdm_transferbatch");
        // Department 33 is set only on the in-memory entry, so the change reaches the validator
        // through the bill passed to approvalagree and not through the store.
        DynamicObject market = new DynamicObject("haos_adminorghr");
        market.set("id", 33L);
        market.set("name", "市场部");
        batch.getDynamicObjectCollection("entryentity").get(0).set("ba_po_adminorg", market);
        OperationResult result = OperationServiceHelper.executeOperate("approvalagree", "hdm_transferbatch",
                new DynamicObject[]{batch}, OperateOption.create());
        assertEquals(Arrays.asList("TB704：“市场部”的编制已用完：编制数1，已使用1。"), messages(result));
        // Child bill 741 is read from the store after the refusal; its department id is 0, not 33,
        // so the refused approval did not copy the entry's department down.
        assertEquals(0L, ORM.create().loadSingle(741L, "hdm_transferapply").getLong("ba_po_adminorg.id"));
    }
}
