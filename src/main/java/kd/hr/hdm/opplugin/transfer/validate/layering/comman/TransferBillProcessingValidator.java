/*
 * Stops a transfer bill when its employee already has another transfer bill in progress. validate
 * collects the employee ids of all bills, fetches the in-progress bills for them in one call, and
 * groups those by employee id. It then compares each current bill with its employee's group. The
 * operate option "mid" names a batch bill, and in-progress bills that belong to that batch are not
 * counted.
 */
package kd.hr.hdm.opplugin.transfer.validate.layering.comman;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hdm.business.application.transfer.service.ITransferBillApplicationService;

/**
 * @Description 调动处理中校验
 */
public class TransferBillProcessingValidator extends AbstractTransferLayeringBaseValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> fields = super.preparePropertys();
        fields.add("bb_em_tid");
        fields.add("billno");
        return fields;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        List<Object> empIdList = getEmpIdList(dataEntities);
        // With no employee ids, no in-progress bills are fetched.
        if (CollectionUtils.isEmpty(empIdList)) {
            // 数据为空
            return;
        }
        DynamicObject[] onTheWayBills = ITransferBillApplicationService.getInstance().listOnTheWayBillsByEmpId(empIdList);
        if (HRArrayUtils.isEmpty(onTheWayBills)) {
            // 数据库无数据，无需判断
            return;
        }
        String msg = ResManager.loadKDString("%1$s已处于调动流程中，调动单据编号为“%2$s”，不可重复发起。", "TransferBillProcessingValidator_0",
                "hr-hdm-opplugin", new Object[0]);
        String batchMsg = ResManager.loadKDString("%1$s已处于调动流程中，批量调动单据编号为“%2$s”，无法发起调动，请重新选择调动人员。", "TransferBillProcessingValidator_1",
                "hr-hdm-opplugin", new Object[0]);

        Map<Long, List<DynamicObject>> groupByEmpId = Arrays.stream(onTheWayBills).collect(Collectors.groupingBy(bill -> bill.getLong("bb_em_tid.id")));
        // mid defaults to "0", and 0 means every other in-progress bill counts. Long.parseLong
        // throws if the option is not numeric.
        String mid = getOption().getVariableValue("mid", "0");
        long midId = Long.parseLong(mid);


        Arrays.stream(dataEntities).forEach(dataEntity -> {
            DynamicObject billDy = dataEntity.getDataEntity();
            long pkId = billDy.getLong("id");
            long billEmpId = billDy.getLong("bb_em_tid.id");
            List<DynamicObject> otherWayBillList = groupByEmpId.get(billEmpId);
            if (CollectionUtils.isEmpty(otherWayBillList)) {
                return;
            }
            for(DynamicObject otherWayBillDy : otherWayBillList){
                long otherWayBillId = otherWayBillDy.getLong("id");
                DynamicObject otherBatchBillDy = (DynamicObject)otherWayBillDy.get("mid");
                // An in-progress bill without a batch gets batch id 0.
                long batchBillId = otherBatchBillDy == null ? 0 : otherBatchBillDy.getLong("id");

                // Worked case: with mid 500, an in-progress bill in batch 500 is ignored, while
                // one in batch 600 or with no batch is reported. A bill with the current bill's
                // own id is always ignored.
                if (otherWayBillId != pkId  && (midId == 0 || batchBillId != midId)) {
                    String billNo = otherWayBillDy.getString("billno");
                    String empName = billDy.getString("bb_em_tid.name");
                    // For a batch member, the error cites the batch bill's number; otherwise it
                    // cites the in-progress bill's own number.
                    if(null != otherBatchBillDy){
                        billNo = otherBatchBillDy.getString("billno");
                        addErrorMessage(dataEntity,
                                String.format(batchMsg,
                                empName,billNo));
                    }else{
                        addErrorMessage(dataEntity,
                                String.format(msg,
                                empName, billNo));
                    }
                    // Only the first conflicting bill is reported for each entity.
                    return;
                }
            }
        });
    }

    private List<Object> getEmpIdList(ExtendedDataEntity[] dataEntities) {
        List<Object> empIdList = Lists.newArrayListWithCapacity(10);
        Arrays.stream(dataEntities).forEach(dataEntity -> {
            // Every bill contributes its employee id, duplicates included.
            Long empId = dataEntity.getDataEntity().getLong("bb_em_tid.id");
            empIdList.add(empId);
        });
        return empIdList;
    }
}
