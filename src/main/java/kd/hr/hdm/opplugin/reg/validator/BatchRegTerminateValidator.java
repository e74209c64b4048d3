/*
 * Blocks the terminate action on a batch regularization bill when its stored state does not allow
 * termination. The bill is re-read by id with its status and entry statuses, and the status
 * decides the message. Temporary storage, rejected and abandoned bills are refused outright. An
 * approved bill is refused when an entry is pending effect with sync status "-1", or when no entry
 * is pending effect at all. Any other status, or an approved bill without entries, adds no
 * message.
 */
package kd.hr.hdm.opplugin.reg.validator;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hdm.business.domain.reg.service.bill.IBatchRegBillService;
import kd.hr.hdm.common.transfer.util.ObjectUtils;
import kd.sdk.hr.hdm.common.enums.reg.RegBillStatusEnum;
import kd.sdk.hr.hdm.common.enums.reg.RegBusinessStatusEnum;

public class BatchRegTerminateValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // The check runs on each selected batch bill.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            terminationValidate(dataEntity);
        }
    }

    private void terminationValidate(ExtendedDataEntity dataEntity) {
        // Reading the saved bill rather than the in-memory one makes the check use persisted
        // statuses, and if nothing is found the method returns without a message.
        DynamicObject batchBillDy = IBatchRegBillService.getInstance().queryOne("billstatus,entryentity.id,entryentity.regstatus,entryentity.syncstatus", dataEntity.getDataEntity().getLong("id"));
        if (ObjectUtils.isEmpty(batchBillDy)){
            return;
        }
        String billStatus = batchBillDy.getString("billstatus");
        String message="";
        if(RegBillStatusEnum.TEMPSTORAGE.getCode().equals(billStatus)){
            message = ResManager.loadKDString("检测到当前单据状态为“暂存”，无需终止流程。", "BatchRegTerminateValidator_1",
                    "hr-hdm-opplugin");
        }else if(RegBillStatusEnum.APPROVEREJECTED.getCode().equals(billStatus)){
            message = ResManager.loadKDString("检测到当前单据状态为“审批不通过”，不可终止流程。", "BatchRegTerminateValidator_2",
                    "hr-hdm-opplugin");
        }else if(RegBillStatusEnum.ABANDONED.getCode().equals(billStatus)){
            message = ResManager.loadKDString("检测到当前单据状态为“已废弃”，不可终止流程。", "BatchRegTerminateValidator_3",
                    "hr-hdm-opplugin");
        }else if(RegBillStatusEnum.APPROVEPASSED.getCode().equals(billStatus)){
            //审批通过时，存在转正状态为转正待生效且人员同步中的分录，不可终止流程
            DynamicObjectCollection entryDyCollection = batchBillDy.getDynamicObjectCollection("entryentity");
            if(ObjectUtils.isEmpty(entryDyCollection)){
                return;
            }
            List<DynamicObject> listSync = entryDyCollection.stream().filter(
                            o -> RegBusinessStatusEnum.REG_PENDINGTOBEVALID.getCode().equals(o.getString("regstatus"))
                                    && "-1".equals(o.getString("syncstatus")))
                    .collect(Collectors.toList());
            //审批通过且转正状态为转正待生效的人员只有0个： 提示“检测到当前单据状态为“审批通过”，且待转正人员的转正状态均不为“转正待生效”，不可终止流程。”
            List<DynamicObject> listReg = entryDyCollection.stream().filter(
                            o -> RegBusinessStatusEnum.REG_PENDINGTOBEVALID.getCode().equals(o.getString("regstatus"))
                      )
                    .collect(Collectors.toList());
            // Every entry in listSync is also in listReg, so messages 4 and 5 never both apply:
            // one entry pending effect with sync status "-1" gives message 4, and no pending entry
            // at all gives message 5.
            if(listSync.size()>0){
                message = ResManager.loadKDString("检测到当前单据中有人员的转正状态为“转正待生效”且同步人员状态为“同步中”，不可终止流程。", "BatchRegTerminateValidator_4",
                        "hr-hdm-opplugin");
            }
            if(listReg.size()==0){
                message = ResManager.loadKDString("检测到当前单据状态为“审批通过”，且待转正人员的转正状态均不为“转正待生效”，不可终止流程。", "BatchRegTerminateValidator_5",
                        "hr-hdm-opplugin");
            }
        }

        // A non-empty message is added as a fatal error, stopping the operation for this bill.
        if (!ObjectUtils.isEmpty(message)){
            this.addFatalErrorMessage(dataEntity, message);
        }

    }

}
