/*
 * Allows terminating a single transfer bill only when its stored transfer state permits it, and
 * skips the check entirely when the operation option menuflag is batch. preparePropertys loads
 * transferstatus and transfereffectstatus. validate re-queries them through TransferBillRepository
 * for all bills in one call, indexes the results by id, and adds one shared error to each bill
 * that fails.
 */
package kd.hr.hdm.opplugin.transfer.validate.layering.comman.terminationtransfer;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hdm.business.domain.transfer.repository.TransferBillRepository;
import kd.hr.hdm.opplugin.transfer.validate.layering.comman.AbstractTransferLayeringBaseValidator;

/**
 * @desc 单笔调动终止校验：调动状态为调动中/待生效且调动同步结果不为同步中
 */
public class TransferTerminateStatusValidator extends AbstractTransferLayeringBaseValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> fields = super.preparePropertys();
        fields.add("transferstatus");
        fields.add("transfereffectstatus");
        return fields;
    }

    @Override
    public void validate() {
        String menuFlag = this.getOption().getVariableValue("menuflag", "");
        // Only an explicit menuflag value of batch skips the check, and in that case nothing is
        // reported for any bill.
        if("batch".equals(menuFlag)){
            return;
        }
        String msg = ResManager.loadKDString("仅可对调动状态为“调动中/待生效”且调动同步结果不为“同步中”的单据操作“终止调动”。","TransferTerminateStatusValidator_0", "hr-hdm-opplugin", new Object[0]);
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        List<Long> ids = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getDataEntity().getLong("id")).collect(Collectors.toList());
        DynamicObject[] dys = TransferBillRepository.getInstance().query("transferstatus,transfereffectstatus",ids);
        Map<Long, DynamicObject> transferBillMap = Arrays.stream(dys).collect(Collectors.toMap(dy -> dy.getLong("id"), v ->v));
        Arrays.stream(dataEntities).forEach(dataEntity -> {
            Long billId = dataEntity.getDataEntity().getLong("id");
            DynamicObject billDy = transferBillMap.get(billId);
            // Bills not returned by the query are not reported.
            if (HRObjectUtils.isEmpty(billDy)) {
                return;
            }
            String transferStatus = billDy.getString("transferstatus");
            String transferEffectStatus = billDy.getString("transfereffectstatus");
            // Passes when transferstatus is 1, or when it is 4 and transfereffectstatus is
            // anything other than 1; e.g. 4 with 1 fails, 4 with 0 passes, and 2 with any value
            // fails.
            if(HRStringUtils.equals(transferStatus,"1") ||
                    (HRStringUtils.equals(transferStatus,"4") && !HRStringUtils.equals(transferEffectStatus,"1"))){

            }else{
                addErrorMessage(dataEntity, msg);
            }
        });
    }
}
