/*
 * Base for registration bill operations. It loads every hdm_regbasebill field and runs the
 * registration service's process-in check when the transaction begins. For single-bill calls it
 * keeps the checked bill in a thread-local, so onReturnOperation can hand it to releaseDLock and
 * then clear it.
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
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.util.ThreadLocals;
import kd.hr.hdm.business.domain.reg.service.bill.IRegBillService;

/**
 * 人员登记单操作基类
 *
 *
 */
public abstract class RegAppBillOp extends AbstractOperationServicePlugIn {
    /**
     * Filled only when exactly one bill is processed; read and cleared in onReturnOperation.
     */
    private static final ThreadLocal<DynamicObject> LOCAL_CACHE = ThreadLocals.create();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        List<String> fieldKeys = evt.getFieldKeys();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("hdm_regbasebill");
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        fieldKeys.addAll(new ArrayList<>(allFields.keySet()));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e){
        // 校验流程是否可执行
        DynamicObject[] regBillObjs = e.getDataEntities();
        validateProcessIn(regBillObjs);
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        super.onReturnOperation(e);
        DynamicObject regBill = LOCAL_CACHE.get();
        // Null after multi-bill calls, so no release happens for them.
        if (regBill == null) {
            return;
        }
        IRegBillService.getInstance().releaseDLock(regBill);
        // Removing it keeps a reused thread from releasing this bill again in a later operation.
        LOCAL_CACHE.remove();
    }


    private void validateProcessIn(DynamicObject[] bills) {
        //只针对单条数据进行校验，多条数据无法返回操作结果
        if (bills.length>1){
            return;
        }
        // Set before the check, so the bill is cached even if the check throws.
        LOCAL_CACHE.set(bills[0]);

        IRegBillService.getInstance().beforeBeginTransactionValidateProcessIn(bills[0]);
    }


}
