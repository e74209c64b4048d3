/*
 * Before a batch transfer bill is approved, its entry rows are checked for whether they may take
 * up headcount, and the bill is blocked with the first refusal found. staffOccupyValidate loads
 * the stored copies of the rows and splits them into new rows and stored rows whose key fields
 * changed. It then makes one NEW query and one UPDATE query to the staff service. isStaffAllow
 * turns each response into a pass/fail tuple with a message, and each bill receives at most one
 * error.
 */
package kd.hr.hdm.opplugin.transfer.validator;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.model.org.staff.StaffQueryOutParam;
import kd.hr.hbp.common.model.org.staff.StaffQueryOutParamMap;
import kd.hr.hbp.common.model.org.staff.StaffResponse;
import kd.hr.hdm.business.application.transfer.dto.TransferStaffVO;
import kd.hr.hdm.business.domain.transfer.repository.TransferBillRepository;
import kd.hr.hdm.business.domain.transfer.service.IBatchTransferValidatorService;
import kd.hr.hdm.business.infrastructure.client.haos.TransferStaffService;
import kd.hr.hdm.common.transfer.enums.TransferStaffEnum;

public class BatchTransferApprovalAgreeValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            staffOccupyValidate(dataEntity);
        }
    }

    /**
     * 判断是否被占用，被占用就禁止操作
     */
    private void staffOccupyValidate(ExtendedDataEntity dataEntity) {
        DynamicObjectCollection entryentity = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
        // Loads the stored copies of the entry rows by their ids, fetching only the fields used in
        // the change test. A row missing from the result is treated as new.
        DynamicObject[] oldTransferBillList = TransferBillRepository.getInstance().query("ba_po_adminorg,b_effectivedate,ba_po_job,ba_po_position,bb_po_tid",
                entryentity.stream().map(transferBill -> transferBill.getLong("id")).collect(Collectors.toList()));
        Map<Long, DynamicObject> oldTransferBillMap = Arrays.stream(oldTransferBillList).collect(Collectors.toMap(transferBill -> transferBill.getLong("id"), Function.identity()));

        List<DynamicObject> createStaffTransferBill = Lists.newArrayListWithExpectedSize(entryentity.getRowCount());
        List<DynamicObject> updateStaffTransferBill = Lists.newArrayListWithExpectedSize(entryentity.getRowCount());
        for (DynamicObject transferBill : entryentity) {
            DynamicObject oldTransferBill = oldTransferBillMap.get(transferBill.getLong("id"));
            // Stored rows whose key fields are unchanged, as judged by isMvpFieldChanged, go into
            // neither list and are not checked against headcount at all.
            if (oldTransferBill == null) {
                createStaffTransferBill.add(transferBill);
            } else {
                if (IBatchTransferValidatorService.getInstance().isMvpFieldChanged(transferBill, oldTransferBill)) {
                    updateStaffTransferBill.add(transferBill);
                }
            }
        }

        // Both queries are made regardless of list size. An empty list then passes in
        // isStaffAllow, as long as the response is not null.
        StaffResponse<StaffQueryOutParamMap> staffUseInfoUpdateDetail = TransferStaffService.getInstance().getStaffUseInfoDetail(TransferStaffEnum.UPDATE.name(), updateStaffTransferBill);
        StaffResponse<StaffQueryOutParamMap> staffUseInfoNewDetail = TransferStaffService.getInstance().getStaffUseInfoDetail(TransferStaffEnum.NEW.name(), createStaffTransferBill);
        Tuple<Boolean, String> staffAllowNewValInfo = isStaffAllow(staffUseInfoNewDetail, createStaffTransferBill);
        Tuple<Boolean, String> staffAllowUpdateValInfo = isStaffAllow(staffUseInfoUpdateDetail, updateStaffTransferBill);

        // The NEW result is checked first, so when both groups fail only the NEW message is
        // reported.
        if (!staffAllowNewValInfo.item1) {
            addFatalErrorMessage(dataEntity, staffAllowNewValInfo.item2);
        } else if (!staffAllowUpdateValInfo.item1) {
            addFatalErrorMessage(dataEntity, staffAllowUpdateValInfo.item2);
        }
    }

    /**
     * 通过接口返回的参数，判断单据是否允许占用编制
     *
     * @param staffUseInfoDetail 编制查询接口返回结果
     * @param transferBillList 需要校验的调动单
     * @return item1为true：可用；false：不可用，item2为错误信息
     */
    private Tuple<Boolean, String> isStaffAllow(StaffResponse<StaffQueryOutParamMap> staffUseInfoDetail, List<DynamicObject> transferBillList) {
        // 编制查询异常
        if (staffUseInfoDetail == null || staffUseInfoDetail.getData() == null) {
            // A null response or null data means the query itself failed, so the whole group fails
            // with a service-error message.
            return Tuple.create(Boolean.FALSE, ResManager.loadKDString("编制查询接口异常，请联系管理员。", "TransferApprovalAgreeValidator_0", "hr-hdm-opplugin", new Object[0]));
        }
        StaffQueryOutParamMap data = staffUseInfoDetail.getData();
        // 根据查询的结果是否满足调任的可用性进行校验，不满足就生成对应的错误信息
        for (DynamicObject transferBill : transferBillList) {
            // Each bill is looked up by the key from TransferStaffVO.getQueryStaffKey. A bill with
            // no entry is reported as a query error, not as a refusal.
            StaffQueryOutParam staffQueryOutParam = data.get(TransferStaffVO.getQueryStaffKey(transferBill));
            if (staffQueryOutParam == null) {
                return Tuple.create(Boolean.FALSE, ResManager.loadKDString("调用编制查询接口异常，请联系管理员。", "TransferApprovalAgreeValidator_1", "hr-hdm-opplugin", new Object[0]));
            }
            boolean allow = staffQueryOutParam.isAllow();
            // Returns at the first refused bill, so the message holds only that bill's reasons
            // joined with semicolons, e.g. reasons ["a","b"] give "a;b".
            if (!allow) {
                return Tuple.create(Boolean.FALSE, String.join(";", String.join(";", staffQueryOutParam.getReasonList())));
            }
        }
        // Reached only when every bill had an entry that allowed occupation, which includes the
        // case of an empty list.
        return Tuple.create(true, "");
    }
}
