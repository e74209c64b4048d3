package kd.hr.hdm.opplugin.parttime;

import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import example.RunOperation;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;
import kd.bos.service.operation.OperationServiceImpl;

/**
 * Fills the store, runs operations through the pipeline and reads the stored rows.
 */
final class PartTestSupport {

    static final String APPLY = "hdm_parttimeapplybill";
    static final String BATCH = "hdm_batchparttimeapply";
    static final String END = "hdm_parttimeendbill";

    private PartTestSupport() {
    }

    /** Fills the store from JSON (single quotes allowed); the current user is 7. */
    static void fill(String json) {
        RequestContext.get().setCurrUserId(7L);
        RunOperation.fill(JSON.parseObject(json));
    }

    /** Runs the operation on the stored bills; option as JSON ("{}" for none). */
    static OperationResult run(String entity, String operation, String option, Long... ids) {
        return new OperationServiceImpl().localInvokeOperation(operation, entity, ids,
                RunOperation.option(JSON.parseObject(option)));
    }

    static DynamicObject stored(String entity, long id) {
        return ORM.create().loadSingle(id, entity);
    }

    static List<String> messages(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
    }
}
