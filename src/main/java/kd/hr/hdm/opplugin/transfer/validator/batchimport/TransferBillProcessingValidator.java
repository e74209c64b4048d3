/*
 * Stops an imported transfer row when its employee already has a transfer bill in process that
 * belongs to a different batch. It collects employee ids from bb_em_tid, fetches in-process bills
 * for them through ITransferBillApplicationService and groups those bills by employee id. For each
 * row it checks that employee's bills and skips any whose batch bill (mid) has the primary key
 * given to the constructor. It logs the first other bill found: the batch message with the batch
 * bill number when mid is set, else the single-bill message with the bill's own billno.
 */
package kd.hr.hdm.opplugin.transfer.validator.batchimport;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hdm.business.application.transfer.service.ITransferBillApplicationService;
import kd.hr.impt.common.dto.ImportLog;
import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;

/**
 * @see 调动-调动单据处理中校验器
 */
public class TransferBillProcessingValidator extends BatchTransferImportBaseValidator {

    /**
     * Primary key of the batch bill being imported, used to skip in-process bills that belong to
     * that same batch.
     */
    private Long pkValue;

    public TransferBillProcessingValidator(Long pkValue) {
        this.pkValue = pkValue;
    }

    @Override
    public void validate(List<EntryImptBillData> entry, ImportLog importLog) {

        // With no employee ids the service call is skipped entirely.
        List<Object> empIdList = getEmpIdList(entry);
        if (CollectionUtils.isEmpty(empIdList)) {
            return;
        }

        // 根据eid查询处于流程中的调动单
        DynamicObject[] onTheWayBills = ITransferBillApplicationService.getInstance().listOnTheWayBillsByEmpId(empIdList);

        if (HRArrayUtils.isEmpty(onTheWayBills)) {
            return;
        }
        String msg = ResManager.loadKDString("%1$s已处于调动流程中，调动单据编号为“%2$s”，不可重复发起。",
                "TransferBillProcessingValidator_0", "hr-hdm-opplugin", new Object[0]);
        String batchMsg = ResManager.loadKDString("%1$s已处于调动流程中，批量调动单据编号为“%2$s”，无法发起调动，请重新选择调动人员。",
                "TransferBillProcessingValidator_1", "hr-hdm-opplugin", new Object[0]);
        // Grouping turns the per-row lookup into a map get; an employee with several in-process
        // bills has all of them in one list.
        Map<Long, List<DynamicObject>> groupByEmpId = Arrays.stream(onTheWayBills)
                .collect(Collectors.groupingBy(bill -> bill.getLong("bb_em_tid.id")));
        for (EntryImptBillData entryImptBillData : entry) {
            JSONObject jsonObject = entryImptBillData.getData().getJSONObject("entryentity");
            JSONObject bbEmTid = jsonObject.getJSONObject("bb_em_tid");
            if (Objects.nonNull(bbEmTid) && bbEmTid.containsKey("id")) {
                long billEmpId = bbEmTid.getLongValue("id");
                List<DynamicObject> otherWayBillList = groupByEmpId.get(billEmpId);
                if (CollectionUtils.isEmpty(otherWayBillList)) {
                    continue;
                }
                for (DynamicObject otherWayBillDy : otherWayBillList) {
                    long id = otherWayBillDy.getLong("id");
                    String billNo = otherWayBillDy.getString("billno");
                    DynamicObject otherBatchBillDy = (DynamicObject)otherWayBillDy.get("mid");
                    if (Objects.nonNull(otherBatchBillDy) && (long)otherBatchBillDy.getPkValue() == pkValue) {
                        // 同一张批量调动导入的单据不校验
                        continue;
                    }
                    String empName = otherWayBillDy.getString("bb_em_tid.name");
                    // When the bill sits under a batch bill, the message reports the batch bill's
                    // number in place of the bill's own billno.
                    if(null != otherBatchBillDy) {
                        billNo = otherBatchBillDy.getString("billno");
                        writeRowLog(entryImptBillData, importLog, String.format(batchMsg, empName, billNo));
                    }else{
                        writeRowLog(entryImptBillData, importLog, String.format(msg, empName, billNo));
                    }
                    // The break limits each row to one log, for the first bill that does not
                    // belong to the current batch.
                    break;
                }
            }
        }
    }

    /**
     * Gathers the id from each row's bb_em_tid that has one, in row order; duplicates are kept.
     */
    private List<Object> getEmpIdList(List<EntryImptBillData> entry) {
        List<Object> empIdList = Lists.newArrayListWithCapacity(10);
        for (EntryImptBillData entryImptBillData : entry) {
            JSONObject jsonObject = entryImptBillData.getData().getJSONObject("entryentity");
            JSONObject bbEmTid = jsonObject.getJSONObject("bb_em_tid");
            if (Objects.nonNull(bbEmTid) && bbEmTid.containsKey("id")) {
                empIdList.add(bbEmTid.getLongValue("id"));
            }
        }
        return empIdList;
    }
}
