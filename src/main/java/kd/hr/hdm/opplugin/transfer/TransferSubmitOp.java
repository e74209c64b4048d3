/*
 * Submits transfer bills in two stages. Before the transaction, each bill gets transferstatus "1"
 * and billstatus "B", its B main org, and its in and out approve statuses through
 * ITransferBillService. Inside the transaction, the staff records of bills whose originator is not
 * MY are pre-occupied; bills with the MY originator are left out of this step. onPreparePropertys
 * loads the helper's full field list so that every field read or written later is present on the
 * entities.
 */
package kd.hr.hdm.opplugin.transfer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hdm.business.domain.transfer.service.ITransferBillService;
import kd.hr.hdm.business.infrastructure.client.haos.TransferStaffService;
import kd.hr.hdm.common.transfer.enums.WorkFlowFlagEnum;
import kd.hr.hdm.common.transfer.util.TransferCommonUtil;
import kd.hr.hdm.common.transfer.util.TransferPageHelperUtil;
import kd.sdk.hr.hdm.common.enums.transfer.TransferOriginatorEnum;

/**
 * @Description 提交插件
 */
public class TransferSubmitOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt){
        List<String> fieldKeys = evt.getFieldKeys();
        // Appends to the framework's own key list, so the listed fields are loaded along with
        // whatever keys the event already holds.
        fieldKeys.addAll(TransferPageHelperUtil.getInstance().getSingleAllFieldsList());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        super.beforeExecuteOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        // An empty batch returns before the service instance is looked up.
        if (dataEntities.length == 0) {
            return;
        }
        ITransferBillService transferBillService = ITransferBillService.getInstance();

        // The values are set only on the in-memory entities; this method writes nothing to storage
        // itself.
        Arrays.stream(dataEntities).forEach(dataEntity -> {
            // 迁移方案状态
            dataEntity.set("transferstatus","1");
            // 标准单据状态为审核中
            dataEntity.set("billstatus","B");
            transferBillService.setBMainOrg(dataEntity);
            // 设置调入、调出审批状态
            transferBillService.setTransferInAndOutApproveStatus(dataEntity);
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        // If every bill has the MY originator, the filtered list is empty and staffPreOccupy is
        // still called, with an empty list and a null second argument.
        DynamicObject[] dataEntities = args.getDataEntities();
        if (dataEntities.length == 0) {
            return;
        }

        // 发起方为本人的单据不在此预占
        List<DynamicObject> staffPreOccupyBill = Arrays.stream(dataEntities).
                filter(dataEntity -> !HRStringUtils.equals(dataEntity.getString("originator"), TransferOriginatorEnum.MY.getOriginator()))
                .collect(Collectors.toList());

        // 员工基本信息预占
        TransferStaffService.getInstance().staffPreOccupy(staffPreOccupyBill, null);
    }


    /**
     * 设置组织间和组织内的单据为发起状态
     */
    protected void setTransferInAndOutSubmit(DynamicObject[] dataEntities) {
        ITransferBillService transferBillService = ITransferBillService.getInstance();
        // Collects only first-time submissions, so the array length is an upper bound on its size.
        List<DynamicObject> dataList = new ArrayList<>(dataEntities.length);
        for (DynamicObject transferBill : dataEntities) {
            String workflowflag = transferBill.getString("workflowflag");
            // INIT marks a first submission and WAIT a resubmission. A WAIT bill only has its flag
            // switched to SECONDSUBMIT and keeps its stage and orgs. Bills with any other flag are
            // not changed.
            if (WorkFlowFlagEnum.INIT.getFlag().equals(workflowflag)) {
                //首次提交单据迁移阶段+1
                String transferstage = TransferCommonUtil.STRINGADDONE.apply(transferBill.getString("transferstage"));
                // The stage is read as a string, advanced by STRINGADDONE and written back before
                // setBMainOrg runs for this bill.
                transferBill.set("transferstage", transferstage);
                transferBillService.setBMainOrg(transferBill);
                dataList.add(transferBill);
            } else if(WorkFlowFlagEnum.WAIT.getFlag().equals(workflowflag)){
                //再次提交
                transferBill.set("workflowflag", WorkFlowFlagEnum.SECONDSUBMIT.getFlag());
            }
        }
        // setAMainOrg gets one call for all first submissions together and is skipped when the
        // batch has none.
        if (CollectionUtils.isNotEmpty(dataList)) {
             transferBillService.setAMainOrg(dataList);
        }
    }
}
