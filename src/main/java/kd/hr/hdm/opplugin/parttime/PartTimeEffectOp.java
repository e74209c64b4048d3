/*
 * Sets every bill in the effect operation to the PROCESS part-time status and billstatus C. It
 * then decides from b_effectivedate whether the change takes effect now. A bill whose date is at
 * or before the current time gets ba_po_startdate defaulted from that date and synresult 1. A
 * future-dated bill gets synresult 0 and keeps its start date.
 */
package kd.hr.hdm.opplugin.parttime;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hdm.business.domain.utils.FieldUtil;
import kd.sdk.hr.hdm.common.enums.parttime.PartTimeStatusEnum;

/**
 * 计划外兼职单 生效的操作插件
 */
public final class PartTimeEffectOp extends HRDataBaseOp {

    private static final Log LOGGER = LogFactory.getLog(PartTimeEffectOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        List<String> fieldKeys = evt.getFieldKeys();
        fieldKeys.add("parttimestatus");
        fieldKeys.add("billstatus");
        fieldKeys.add("b_effectivedate");
        fieldKeys.add("ba_po_startdate");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {

        LOGGER.info("PartTimeEffectOp beginOperationTransaction start");
        super.beginOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();

        // An empty batch returns here, after super has already run.
        if (dataEntities.length == 0) {
            return;
        }
        Arrays.stream(dataEntities).forEach(dataEntity -> {
            // The status fields are set for every bill regardless of the date check. Only the
            // start date and synresult depend on it.
            dataEntity.set("parttimestatus", PartTimeStatusEnum.PROCESS.getCode());
            dataEntity.set("billstatus", "C");
            if (this.isEffect(dataEntity)) {
                // 计划外兼职开始日期默认取计划外兼职生效日期
                Date effectiveDate = dataEntity.getDate("b_effectivedate");
                FieldUtil.setDefaultValue(dataEntity, "ba_po_startdate", effectiveDate);
                dataEntity.set("synresult", "1");
            } else {
                dataEntity.set("synresult", "0");
            }
        });
        LOGGER.info("PartTimeEffectOp beginOperationTransaction end");
    }

    private boolean isEffect(DynamicObject bill) {
        // A b_effectivedate equal to the current time counts as effective, so such a bill takes
        // the synresult 1 branch.
        return HRDateTimeUtils.isBeforeOrEqualNow(bill.getDate("b_effectivedate"));
    }
}
