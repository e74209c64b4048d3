/*
 * Retries the registration "take effect" step for registration bills. It loads every field of
 * hdm_regbasebill and fills default values on all selected bills. It then stores the detected
 * entity changes in a field. Inside the transaction, it assembles hpfs parameters and syncs
 * position and job data using that stored result. Unlike the first effect operation, no bill is
 * filtered out by billstatus.
 */
package kd.hr.hdm.opplugin.web.reg;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hdm.business.domain.reg.service.bill.IRegBillService;
import kd.hr.hdm.business.domain.reg.service.bill.IRegEffectService;
import kd.hr.hdm.common.reg.model.RegEntityChangeResult;

/**
 * 描述：登记流程-登记生效重试操作
 */
public final class RegEffectRetryOp extends AbstractOperationServicePlugIn {

    /**
     * Set before the transaction and consumed in beginOperationTransaction, so the detect step
     * must run before the sync step.
     */
    private RegEntityChangeResult entityChangeResult;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        List<String> fieldKeys = evt.getFieldKeys();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("hdm_regbasebill");
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        fieldKeys.addAll(new ArrayList<>(allFields.keySet()));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // Adds no validators of its own, so only what the superclass registers applies.
        super.onAddValidators(args);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // 登记单默认值填充
        IRegBillService.getInstance().beforeRegEffectSetDefaultValue(dataEntities);
        entityChangeResult = IRegEffectService.getInstance().beforeDetectEntityChanges(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        //登记生效重试操作执行
        DynamicObject[] regBills = e.getDataEntities();
        // The retry assembles hpfs parameters instead of running executeRegEffect again. The
        // position and job sync then uses the change result captured before the transaction.
        IRegEffectService.getInstance().assembleHpfsParam(regBills);
        IRegEffectService.getInstance().syncPositionJobInfo(e, entityChangeResult);
    }
}
