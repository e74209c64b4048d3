/*
 * Guards the confirm-arrival operation by checking each bill's transfer status and sync status,
 * and adds a fatal error to any bill that fails either check.
 */
package kd.hr.hdm.opplugin.transfer.validate.layering.comman;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 只能对调动状态为“待生效”且同步状态不为“同步中”的单据进行“确认到岗”操作。
 */
public class TransferStatusAndTransfereffectstatusValidator extends AbstractTransferLayeringBaseValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> fields = super.preparePropertys();
        fields.add("transferstatus");
        fields.add("transfereffectstatus");
        return fields;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            String transferStatus = dynamicObject.getString("transferstatus");
            String transferEffectStatus = dynamicObject.getString("transfereffectstatus");
            // The sync check runs first, so a bill whose sync status is "1" gets only the
            // sync-in-progress message, even when its transfer status is also wrong.
            if("1".equals(transferEffectStatus)){
                addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("人事事务变动同步中，请勿重复操作。","TransferStatusAndTransfereffectstatusValidator_0","hr-hdm-opplugin",new Object[0]));
            }else if (!HRStringUtils.equals(transferStatus, "4")) {
                addFatalErrorMessage(extendedDataEntity,  ResManager.loadKDString("只能对调动状态为“待生效”且同步状态不为“同步中”的单据进行“确认到岗”操作。","TransferStatusAndTransfereffectstatusValidator_1","hr-hdm-opplugin",new Object[0]));
            }
        }
    }
}
