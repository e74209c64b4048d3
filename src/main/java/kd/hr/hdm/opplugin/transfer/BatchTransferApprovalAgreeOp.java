/*
 * Handles approval of a batch transfer bill. It loads the batch field list, registers
 * BatchTransferApprovalAgreeValidator, and pre-occupies staffing inside the operation transaction.
 * occupyStaff compares each "entryentity" row with the stored transfer bill of the same id. Only
 * rows with no stored copy, or whose staffing fields changed according to
 * IBatchTransferValidatorService.isMvpFieldChanged, are sent to TransferStaffService.
 */
package kd.hr.hdm.opplugin.transfer;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hdm.business.domain.transfer.repository.TransferBillRepository;
import kd.hr.hdm.business.domain.transfer.service.IBatchTransferValidatorService;
import kd.hr.hdm.business.infrastructure.client.haos.TransferStaffService;
import kd.hr.hdm.common.transfer.util.TransferPageHelperUtil;
import kd.hr.hdm.opplugin.transfer.validator.BatchTransferApprovalAgreeValidator;

public final class BatchTransferApprovalAgreeOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        // The field keys are extended in place, so the platform loads these batch fields on the
        // entities given to later events.
        fieldKeys.addAll(TransferPageHelperUtil.getInstance().getBatchAllFieldsList());
    }

    /**
     * 此处添加自定义校验规则
     * @param args - 添加校验参数
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new BatchTransferApprovalAgreeValidator());
    }

    /**
     * 占编
     * @param args
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        // 占编
        for (DynamicObject dataEntity : dataEntities) {
            // Each parent bill is handled on its own, so staffPreOccupy is called once per bill,
            // even when its list of rows is empty.
            this.occupyStaff(dataEntity);
        }
    }

    private void occupyStaff(DynamicObject dataEntity){
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
        // 查询单据，和调动单对比，筛选出修改过调入信息（调入组织、岗位、职位）的调动单
        DynamicObject[] oldTransferBillList = TransferBillRepository.getInstance().query("ba_po_adminorg,b_effectivedate,ba_po_job,ba_po_position,bb_po_tid",
                entryEntity.stream().map(transferBill -> transferBill.getLong("id")).collect(Collectors.toList()));
        // Keyed by id so each row can find its stored bill. Collectors.toMap throws
        // IllegalStateException if the query returns two bills with the same id.
        Map<Long, DynamicObject> oldTransferBillMap = Arrays.stream(oldTransferBillList).collect(Collectors.toMap(transferBill -> transferBill.getLong("id"), Function.identity()));
        List<DynamicObject> transferBills = Lists.newArrayListWithExpectedSize(10);
        // 暂存占编变更过的调动单
        for (DynamicObject transferBill : entryEntity) {
            DynamicObject oldTransferBill = oldTransferBillMap.get(transferBill.getLong("id"));
            // A row with no stored bill has nothing to compare against, so it is always sent for
            // occupying.
            if (oldTransferBill == null){
                transferBills.add(transferBill);
                continue;
            }
            // 编制占编字段有变化
            if (IBatchTransferValidatorService.getInstance().isMvpFieldChanged(transferBill,oldTransferBill)) {
                transferBills.add(transferBill);
            }
        }
        TransferStaffService.getInstance().staffPreOccupy(transferBills, null);
    }
}
