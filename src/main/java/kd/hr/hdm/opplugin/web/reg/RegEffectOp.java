/*
 * Runs the registration "take effect" operation on registration bills, skipping any bill whose
 * billstatus is "F". Before the transaction, it fills default values on the remaining bills and
 * records entity changes into a field. Inside the transaction, it executes the effect and passes
 * that stored result on to sync position and job data. The two hooks must run in that order,
 * because the transaction step reads what the earlier step stored.
 */
package kd.hr.hdm.opplugin.web.reg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hdm.business.domain.reg.service.bill.IRegBillService;
import kd.hr.hdm.business.domain.reg.service.bill.IRegEffectService;
import kd.hr.hdm.common.reg.model.RegEntityChangeResult;
import kd.sdk.hr.hdm.common.enums.reg.RegBillStatusEnum;

/**
 * @description 登记流程-登记生效操作
 */
public final class RegEffectOp extends AbstractOperationServicePlugIn {

    /**
     * Written in beforeExecuteOperationTransaction and read in beginOperationTransaction. If the
     * later hook ran first, it would pass null to syncPositionJobInfo.
     */
    private RegEntityChangeResult entityChangeResult;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        // Loads every field of hdm_regbasebill, so the services below can read any field of the
        // bill.
        List<String> fieldKeys = evt.getFieldKeys();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("hdm_regbasebill");
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        fieldKeys.addAll(new ArrayList<>(allFields.keySet()));
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Bills with billstatus "F" are left out, so defaults are set only on the other bills. The
        // change detection on the next lines still receives the whole argument object.
        List<DynamicObject> billList = Arrays.stream(dataEntities).filter(bill -> !bill.getString("billstatus").equals(RegBillStatusEnum.ABANDONED.getCode()))
                .collect(Collectors.toList());
        // 登记单默认值填充
        IRegBillService.getInstance().beforeRegEffectSetDefaultValue(billList.toArray(new DynamicObject[0]));
        entityChangeResult = IRegEffectService.getInstance().beforeDetectEntityChanges(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        //登记生效操作执行
        DynamicObject[] regBills = e.getDataEntities();
        // Uses the same "F" filter as the earlier hook, so the effect runs on the same set of
        // bills that received defaults.
        List<DynamicObject> billList = Arrays.stream(regBills).filter(bill -> !bill.getString("billstatus").equals(RegBillStatusEnum.ABANDONED.getCode()))
                .collect(Collectors.toList());
        IRegBillService.getInstance().executeRegEffect(billList.toArray(new DynamicObject[0]));
        IRegEffectService.getInstance().syncPositionJobInfo(e, entityChangeResult);
    }
}
