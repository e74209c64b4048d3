/*
 * Handles agreement on a transfer approval result. TransferApprovalAgreeValidator is registered
 * first. Inside the transaction, each incoming bill is compared with its stored copy. Only bills
 * whose admin org, job, position or effective date differ from the stored copy have staff
 * headcount pre-occupied again. The incoming bills carry all single-bill fields, while the stored
 * copies are queried with just the compared fields.
 */
package kd.hr.hdm.opplugin.transfer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hdm.business.domain.transfer.repository.TransferBillRepository;
import kd.hr.hdm.business.infrastructure.client.haos.TransferStaffService;
import kd.hr.hdm.common.transfer.util.TransferPageHelperUtil;
import kd.hr.hdm.opplugin.transfer.validator.TransferApprovalAgreeValidator;

/**
 * @Description 调动审批结果同意界面操作，重新预占岗位编制
 */
public final class TransferApprovalAgreeOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.addAll(TransferPageHelperUtil.getInstance().getSingleAllFieldsList());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new TransferApprovalAgreeValidator());
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();

        // 重新占用岗位人数
        createOccupyStaff(Arrays.asList(dataEntities));
    }

    private void createOccupyStaff(List<DynamicObject> transferBillList){
        // Only the fields that isMvpFieldChanged compares are queried here. A new field added to
        // that comparison must also be added to this list.
        String selectProperty = "ba_po_adminorg,b_effectivedate,ba_po_job,ba_po_position,bb_po_tid";
        List<Long> oldTransferBillPks = transferBillList.stream().map(transferBill->transferBill.getLong("id")).collect(Collectors.toList());
        DynamicObject[] oldTransferBills = TransferBillRepository.getInstance().query(selectProperty,oldTransferBillPks);
        // Stored bills are keyed by id so each incoming bill can find its stored copy.
        // Collectors.toMap throws if the query returns the same id twice.
        Map<Long, DynamicObject> oldTransferBillMap = Arrays.stream(oldTransferBills).collect(Collectors.toMap(oldTransferBill->oldTransferBill.getLong("id"),Function.identity()));

        List<DynamicObject> staffUpdateTransferBillList = new ArrayList<>();
        transferBillList.forEach(transferBill->{
            DynamicObject oldTransferBill = oldTransferBillMap.get(transferBill.getLong("id"));
            // A bill enters the pre-occupy list only when at least one compared field differs.
            // Bills that are unchanged keep their existing occupation untouched.
            if(isMvpFieldChanged(transferBill,oldTransferBill)){
                staffUpdateTransferBillList.add(transferBill);
            }
        });
        // 组织、职位、岗位或生效日期有变化的单据重新预占
        TransferStaffService.getInstance().staffPreOccupy(staffUpdateTransferBillList, null);

    }

    /**
     * True if any of the three referenced ids differs or dayEquals reports different effective
     * dates. For example, an incoming position id of 1001 against a stored 1002 makes the bill
     * count as changed, even if org, job and date all match.
     */
    private boolean isMvpFieldChanged(DynamicObject newTransferBill,DynamicObject oldTransferBill){
        return newTransferBill.getLong("ba_po_adminorg.id") != oldTransferBill.getLong("ba_po_adminorg.id")
                || newTransferBill.getLong("ba_po_job.id") != oldTransferBill.getLong("ba_po_job.id")
                || newTransferBill.getLong("ba_po_position.id") != oldTransferBill.getLong("ba_po_position.id")
                || !HRDateTimeUtils.dayEquals(newTransferBill.getDate("b_effectivedate"),oldTransferBill.getDate("b_effectivedate"));
    }

}
