/*
 * Terminates batch registration bills inside the operation transaction, but only when they are
 * submitted, approving or waiting for resubmission. Each header is set to status "F", and each
 * entry row gets the terminated registration status and the abandoned bill status. The headers are
 * then saved, and trace and process records are synced for the collected entries. Last, the
 * entries' primary keys are sent to the "terminate" operation of hdm_regbasebill.
 */
package kd.hr.hdm.opplugin.web.reg.batch;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.util.CollectionUtils;
import kd.hr.hdm.business.domain.reg.repository.BatchRegRepository;
import kd.hr.hdm.business.domain.reg.service.bill.IRegBillService;
import kd.sdk.hr.hdm.common.enums.reg.RegBillStatusEnum;
import kd.sdk.hr.hdm.common.enums.reg.RegBusinessStatusEnum;

/**
 * <p>
 * 批量登记-终止登记OP
 * 未审核的单据,直接终止.
 * </p>
 */
public final class BatchRegTerminateDoOp extends BatchRegEventOp {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // An empty batch has nothing to terminate, and returning here also keeps the index 0 read
        // below in range.
        if(dataEntities.length == 0){
            return;
        }
        // Only the first entity's status is read, and that one result decides for the whole batch;
        // any other status leaves every entity unchanged.
        String billStatus = dataEntities[0].getString("billstatus");
        if(!(billStatus.equals(RegBillStatusEnum.ALREADYSUBMIT.getCode())
                || billStatus.equals(RegBillStatusEnum.APPROVING.getCode())
                || billStatus.equals(RegBillStatusEnum.WAITRESUBMIT.getCode()))){
            return;
        }
        List<DynamicObject> regBills = new ArrayList<>();
        for(DynamicObject dataEntity: dataEntities){
            dataEntity.set("billstatus",RegBillStatusEnum.ABANDONED.getCode());
            DynamicObjectCollection entryDyCollection = dataEntity.getDynamicObjectCollection("entryentity");
            // Each entry row is collected as it is changed, so the list holds the updated objects
            // that are synced below.
            for(DynamicObject regBill : entryDyCollection){
                regBills.add(regBill);
                regBill.set("regstatus", RegBusinessStatusEnum.TERMINATE_REG.getCode());
                regBill.set("entrybillstatus",RegBillStatusEnum.ABANDONED.getCode());
            }
        }
        // If no header has entry rows, nothing is saved or synced, even though the headers were
        // already changed in memory.
        if(!regBills.isEmpty()){
            BatchRegRepository.getInstance().update(dataEntities);
            IRegBillService.getInstance().syncRegTrace(regBills.toArray(new DynamicObject[0]), "1080");
            IRegBillService.getInstance().syncRegProcess(regBills.toArray(new DynamicObject[0]), RegBusinessStatusEnum.TERMINATE_REG.getCode());
            // Runs last, after the save and both syncs.
            discardAffRecord(regBills);
        }
    }

    /**
     * 废弃异动
     */
    private void discardAffRecord(List<DynamicObject> terminateRegBills){
        if (CollectionUtils.isEmpty(terminateRegBills)) {
            return;
        }
        OperateOption optionCreate = OperateOption.create();
        OperationServiceImpl operationService = new OperationServiceImpl();

        // The entry rows' primary keys are passed as hdm_regbasebill ids, with a fresh option that
        // has no settings.
        operationService.localInvokeOperation("terminate",
                "hdm_regbasebill",
                terminateRegBills.stream().map(dy -> dy.getPkValue()).toArray(),
                optionCreate);
    }
}
