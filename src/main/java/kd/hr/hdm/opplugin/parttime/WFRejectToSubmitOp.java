/*
 * Workflow reject-to-submit plug-in. Once the base class transaction step has run, the part-time
 * records tied to every rejected bill's id are discarded, as also happens on undo and on audit
 * rejection.
 */
package kd.hr.hdm.opplugin.parttime;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hdm.business.application.parttime.service.IParttimeBillService;

/**
 * @Description 工作流驳回到提交节点操作插件
 */
public final class WFRejectToSubmitOp extends PartBaseOp {

    /**
     * 驳回到提交节点后丢弃虚拟兼职经历
     *
     * @param event 事件参数
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs event) {
        super.endOperationTransaction(event);

        DynamicObject[] bills = event.getDataEntities();

        // All bill ids go to the service in one call.
        List<Long> partBillIds = Arrays.stream(bills).map(bill -> bill.getLong("id")).collect(Collectors.toList());
        // 丢弃兼职记录
        IParttimeBillService.getInstance().discardAffRecord(partBillIds);
    }
}
