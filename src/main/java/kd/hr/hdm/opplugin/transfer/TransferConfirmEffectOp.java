/*
 * After the confirm-effect transaction, checks whether each bill's change record is in the set of
 * effective change records. If it is not, the save operation is run again on hdm_transferbasebill
 * for that bill's id.
 */
package kd.hr.hdm.opplugin.transfer;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hdm.business.domain.utils.OperationServiceUtil;
import kd.hr.hdm.common.transfer.util.TransferPageHelperUtil;
import kd.sdk.hr.hpfs.utils.ChgRecordOpHelper;

/**
 * 核调生效操作插件
 */
public final class TransferConfirmEffectOp extends HRDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.addAll(TransferPageHelperUtil.getInstance().getSingleAllFieldsList());
    }

    /**
     * 若核调变更记录未生效，则对调动单重新执行保存操作
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        // Each bill's affrecord value is checked against the effective set, and each bill whose
        // record is not in it is saved again.
        Set<Long> effectChgRecordIds = ChgRecordOpHelper.getEffectChgRecordIds();
        for (DynamicObject dataEntity : dataEntities) {
            long affRecordId = dataEntity.getLong("affrecord");
            if (!effectChgRecordIds.contains(affRecordId)) {
                // The save is started as a separate local operation call by id and entity name, not
                // through the bill object already in memory.
                OperationServiceUtil.localInvokeOperation(new Long[] {dataEntity.getLong("id")},
                    "hdm_transferbasebill", "save", false);
            }
        }
    }
}
