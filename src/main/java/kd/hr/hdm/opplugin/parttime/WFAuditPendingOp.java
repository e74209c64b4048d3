/*
 * Submit-to-workflow plug-in that marks each part-time apply bill as having a workflow:
 * isexistsworkflow is set to true and the bills are saved in one update.
 */
package kd.hr.hdm.opplugin.parttime;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hdm.business.domain.parttime.repository.ParttimeApplyRepository;

/**
 * @Description 提交工作流操作插件
 */
public final class WFAuditPendingOp extends PartBaseOp {

  @Override
  public void onPreparePropertys(final PreparePropertysEventArgs event) {
    super.onPreparePropertys(event);

    // isexistsworkflow is written below, so it is loaded along with billstatus.
    List<String> fieldKeys = event.getFieldKeys();
    fieldKeys.add("billstatus");
    fieldKeys.add("isexistsworkflow");
  }

  @Override
  public void beginOperationTransaction(BeginOperationTransactionArgs args) {
    // The flag is set and saved inside the operation transaction.
    updateWorkFlowTag(args);
  }

  /**
   * 更新是否存在工作流标识
   *
   * @param e 操作参数
   */
  private void updateWorkFlowTag(BeginOperationTransactionArgs e) {
    // 批量获取兼职申请单
    DynamicObject[] bills = e.getDataEntities();
    // 标记为存在工作流
    Arrays.stream(bills).forEach(bill -> bill.set("isexistsworkflow", Boolean.TRUE));
    // 更新
    ParttimeApplyRepository.getInstance().update(bills);
  }

}
