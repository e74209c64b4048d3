/*
 * Before a single transfer bill is approved, the staff service is asked whether the bill may take
 * up headcount, but only when its org, job, position or effective day differs from the stored
 * copy. validate loads all stored copies in one query and maps them by id. staffOccupyValidate
 * compares each bill with its stored copy and sends one UPDATE query per changed bill. A null
 * response or a refusal adds a fatal error to that bill.
 */
package kd.hr.hdm.opplugin.transfer.validator;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.model.org.staff.StaffQueryOutParam;
import kd.hr.hbp.common.model.org.staff.StaffQueryOutParamMap;
import kd.hr.hbp.common.model.org.staff.StaffResponse;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hdm.business.application.transfer.dto.TransferStaffVO;
import kd.hr.hdm.business.domain.transfer.repository.TransferBillRepository;
import kd.hr.hdm.business.infrastructure.client.haos.TransferStaffService;
import kd.hr.hdm.common.transfer.enums.TransferStaffEnum;

public class TransferApprovalAgreeValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        // One query covers every entity, fetching only the fields needed for the comparison.
        DynamicObject[] oldTransferBills = TransferBillRepository.getInstance().
                query("ba_po_adminorg,b_effectivedate,ba_po_job,ba_po_position,bb_po_tid",
                Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getDataEntity().getLong("id")).collect(Collectors.toList()));
        Map<Long, DynamicObject> oldTransferBillMap = Arrays.stream(oldTransferBills).collect(Collectors.toMap(oldTransferBill -> oldTransferBill.getLong("id"), Function.identity()));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // The stored copy is looked up by bill primary key. isMvpFieldChanged reads from it
            // directly, so each bill is expected to be stored already.
            staffOccupyValidate(dataEntity, oldTransferBillMap.get(dataEntity.getBillPkId()));
        }
    }

    /**
     * 判断是否被占用，被占用就禁止操作
     */
    private void staffOccupyValidate(ExtendedDataEntity dataEntity, DynamicObject oldTransferBill) {
        DynamicObject transferBill = dataEntity.getDataEntity();
        // Unchanged bills skip the service call entirely and always pass.
        if (isMvpFieldChanged(transferBill, oldTransferBill)) {
            StaffResponse<StaffQueryOutParamMap> staffUseInfoDetail = TransferStaffService.getInstance().getStaffUseInfoDetail(TransferStaffEnum.UPDATE.name(), Collections.singletonList(transferBill));
            // A null response or null data adds a service-error message, and the method returns so
            // no other message is added for that bill.
            if (staffUseInfoDetail == null || staffUseInfoDetail.getData() == null) {
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("编制查询接口异常，请联系管理员。", "TransferApprovalAgreeValidator_0", "hr-hdm-opplugin", new Object[0]));
                return;
            }
            StaffQueryOutParamMap staffUseInfoDetailData = staffUseInfoDetail.getData();

            // 获取员工单据可操作状态
            StaffQueryOutParam staffQueryOutParam = staffUseInfoDetailData.get(TransferStaffVO.getQueryStaffKey(transferBill));
            boolean allow = staffQueryOutParam.isAllow();
            if (!allow) {
                // The refusal reasons are joined with ";", e.g. ["x","y"] becomes "x;y".
                addFatalErrorMessage(dataEntity, String.join(";", staffQueryOutParam.getReasonList()));
            }
        }
    }

    /**
     * Returns true when any of the three ids differ or the effective dates differ by day, as
     * compared by HRDateTimeUtils.dayEquals. The ids are primitive longs, so != compares values.
     */
    private boolean isMvpFieldChanged(DynamicObject newTransferBill, DynamicObject oldTransferBill) {
        return newTransferBill.getLong("ba_po_adminorg.id") != oldTransferBill.getLong("ba_po_adminorg.id")
                || newTransferBill.getLong("ba_po_job.id") != oldTransferBill.getLong("ba_po_job.id")
                || newTransferBill.getLong("ba_po_position.id") != oldTransferBill.getLong("ba_po_position.id")
                || !HRDateTimeUtils.dayEquals(newTransferBill.getDate("b_effectivedate"), oldTransferBill.getDate("b_effectivedate"));
    }

}
