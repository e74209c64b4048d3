/*
 * Terminates the batch part-time bills whose status is B, D or G. Each such batch bill
 * and each of its entry rows is marked F, and entry rows also get part-time status -1. The batch
 * bills are then saved through the batch service, and the pending records of the entry bills are
 * discarded through the bill service. onPreparePropertys loads the status fields this work reads
 * and writes.
 */
package kd.hr.hdm.opplugin.parttime;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hdm.business.application.parttime.service.IParttimeBatchService;
import kd.hr.hdm.business.application.parttime.service.IParttimeBillService;

/**
 * hdm_batchparttimeapply
 * 批量兼职申请单-终止兼职逻辑回调
 *
 */
public final class BatchParttimeTerminateDoOp extends HRDataBaseOp {

    /**
     * 处理预设字段，主要用于key的添加
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        super.onPreparePropertys(args);

        // Without these keys the statuses read and written below would not be loaded with the data
        // entities.
        List<String> fieldKeys = Lists.newArrayList("entryentity.parttimestatus", "entryentity.entrybillstatus", "billstatus");
        args.getFieldKeys().addAll(fieldKeys);
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {

        super.beginOperationTransaction(args);

        // 校验批量数据
        DynamicObject[] dataEntities = args.getDataEntities();
        if (dataEntities.length == 0) {
            return;
        }
        for (DynamicObject dataEntity : dataEntities) {
            // Each bill's own status decides; any other status leaves that bill untouched.
            String billStatus = dataEntity.getString("billstatus");
            if(!billStatus.equals("B") && !billStatus.equals("D") && !billStatus.equals("G")) {
                continue;
            }
            //终止单据置为已终止
            dataEntity.set("billstatus", "F");//已终止
            //兼职申请单（兼职申请单明细）
            DynamicObjectCollection entryDyCollection = dataEntity.getDynamicObjectCollection("entryentity");
            //兼职申请ID集合
            List<Long> parttimeBillIds = new ArrayList<>(entryDyCollection.size());
            // The entry ids are collected while each row is marked, so the ids match exactly the
            // rows that were changed.
            entryDyCollection.forEach(entryDy -> {
                parttimeBillIds.add(entryDy.getLong("id"));
                entryDy.set("entrybillstatus", "F");//已终止
                entryDy.set("parttimestatus", "-1");//失效
            });
            //单据状态变更需要组一个dy放入
            IParttimeBatchService.getInstance().batchUpdate(Arrays.asList(dataEntities));
            //终止待生效记录
            IParttimeBillService.getInstance().discardAffRecord(parttimeBillIds);
        }
    }
}
