/*
 * Stops a batch transfer when an employee in its entries already has another transfer bill in
 * progress. The employee ids of every entry of every batch bill are collected. The in-progress
 * bills for those employees are fetched in one query and grouped by employee, and each entry is
 * compared with its employee's group. A bill counts as another one only when it is neither the
 * entry's own bill nor a bill whose mid is the batch bill being checked. The error names the
 * employee and gives either the owning batch bill's number or the single bill's number.
 */
package kd.hr.hdm.opplugin.transfer.validate.layering.comman.batch;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hdm.business.application.transfer.service.ITransferBillApplicationService;
import kd.hr.hdm.opplugin.transfer.validate.layering.comman.AbstractTransferLayeringBaseValidator;

/**
 * 人员正在进行调动流程审批-校验器
 */
public class BatchTransferBillProcessingValidator extends AbstractTransferLayeringBaseValidator {

    @Override
    public Set<String> preparePropertys() {
        return super.preparePropertys();
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        List<Object> empIdList = getEmpIdList(dataEntities);
        // With no employee ids there is nothing to look up, so the query is skipped.
        if (CollectionUtils.isEmpty(empIdList)) {
            return;
        }
        String selectProperties = "id,bb_em_tid.id,billno,mid.id,mid.billno,mid";
        //人员在途的调动单
        DynamicObject[] onTheWayBills = ITransferBillApplicationService.getInstance().listOnTheWayBillsByEmpId(selectProperties, empIdList);
        if (HRArrayUtils.isEmpty(onTheWayBills)) {
            return;
        }
        String msg = ResManager.loadKDString("%1$s已处于调动流程中，调动单据编号为“%2$s”，不可重复发起。", "BatchTransferBillProcessingValidator_0", "hr-hdm-opplugin", new Object[0]);
        String batchMsg = ResManager.loadKDString("%1$s已处于调动流程中，批量调动单据编号为“%2$s”，无法发起调动，请重新选择调动人员。", "BatchTransferBillProcessingValidator_1", "hr-hdm-opplugin", new Object[0]);
        //按人员分组
        Map<Long, List<DynamicObject>> groupByEmpId = Arrays.stream(onTheWayBills).collect(Collectors.groupingBy(bill -> bill.getLong("bb_em_tid.id")));
        Arrays.stream(dataEntities).forEach(dataEntity -> {
            DynamicObject batchBillDy = dataEntity.getDataEntity();
            DynamicObjectCollection entryDyCollection = batchBillDy.getDynamicObjectCollection("entryentity");
            entryDyCollection.forEach(billDy -> {
                Long empId = billDy.getLong("bb_em_tid.id");
                long pkId = billDy.getLong("id");
                List<DynamicObject> otherWayBillList = groupByEmpId.get(empId);
                if (CollectionUtils.isEmpty(otherWayBillList)) {
                    // Inside forEach a return ends only this entry's lambda, so the next entry is
                    // still checked.
                    return;
                }
                for (DynamicObject otherWayBillDy : otherWayBillList) {
                    long otherWayBillId = otherWayBillDy.getLong("id");
                    long mid = otherWayBillDy.getLong("mid.id");
                    // Skips the entry's own bill and any bill whose mid is this batch bill's key;
                    // mid is a primitive long, so the boxed key is unboxed and compared by value.
                    // Example: entry id 101 and batch key 500, against another bill with id 200
                    // and mid 0, gives an error.
                    if ((otherWayBillId != pkId) && (Long)batchBillDy.getPkValue() != mid) {
                        String billNo = otherWayBillDy.getString("billno");
                        Long otherBatchBillDyMid = otherWayBillDy.getLong("mid.id");
                        String empName = billDy.getString("bb_em_tid.name");
                        // A positive mid marks a bill that belongs to a batch bill, so the number
                        // from mid.billno replaces the bill's own number in the message.
                        if (null != otherBatchBillDyMid && otherBatchBillDyMid > 0) {
                            billNo = otherWayBillDy.getString("mid.billno");
                            this.addErrorMessage(dataEntity, String.format(batchMsg, empName, billNo));
                        } else {
                            this.addErrorMessage(dataEntity, String.format(msg, empName, billNo));
                        }
                        // The first conflicting bill ends the check for this entry, so each entry
                        // adds at most one message.
                        return;
                    }
                }
            });
        });
    }

    /**
     * 获取所有人数的人员ID
     * @param dataEntities 批量调动单据
     * @return List<Object>
     */
    private List<Object> getEmpIdList(ExtendedDataEntity[] dataEntities) {
        // Duplicates are kept, so an employee who appears in several entries appears several times
        // in the query input.
        List<Object> empIdList = Lists.newArrayListWithCapacity(10);
        Arrays.stream(dataEntities).forEach(dataEntity -> {
            DynamicObjectCollection billColl = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
            billColl.forEach(dy -> {
                Long empId = dy.getLong("bb_em_tid.id");
                empIdList.add(empId);
            });
        });
        return empIdList;
    }
}
