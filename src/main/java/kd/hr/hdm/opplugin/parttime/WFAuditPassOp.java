/*
 * Handles workflow approval of part-time apply bills in two phases linked by the effectBillArray
 * field. Inside the transaction, bills not in status F go to the bill service, which returns the
 * ones that should take effect. After the transaction, those bills are reloaded by id and run the
 * "effect" operation.
 */
package kd.hr.hdm.opplugin.parttime;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hdm.business.application.parttime.service.IParttimeBillService;
import kd.hr.hdm.business.domain.parttime.repository.ParttimeApplyRepository;
import kd.hr.hdm.business.domain.utils.OperationServiceUtil;

/**
 * @Description 审批通过
 */
public final class WFAuditPassOp extends PartBaseOp {

  /**
   * 审批通过后待生效的兼职申请单
   */
  private DynamicObject[] effectBillArray;

  @Override
  public void onPreparePropertys(final PreparePropertysEventArgs evt) {
    super.onPreparePropertys(evt);

    final List<String> fieldKeys = evt.getFieldKeys();
    // Adds the common part-time fields from PartBaseOp to the load list.
    PartBaseOp.addCommonFields(fieldKeys);
  }

  @Override
  public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    super.beginOperationTransaction(e);

    // 排除单据状态为 F 的单据
    DynamicObject[] bills = e.getDataEntities();
    // Bills in status F, the status that termination sets, are left out of the approval handling.
    List<DynamicObject> billList = Arrays.stream(bills).filter(bill -> !bill.getString("billstatus").equals("F")).collect(Collectors.toList());
    // 审批通过处理
    effectBillArray = IParttimeBillService.getInstance().auditPassEvent(billList.toArray(new DynamicObject[0]));
  }

  @Override
  public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    // With nothing to take effect there is no reload and no operation.
    if (effectBillArray.length == 0) {
      return;
    }

    // 重新查询，保证生效的数据为最新数据
    Set<Long> effectBillIds = Arrays.stream(effectBillArray).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
    // Reloading by id gives the effect operation the data as saved during the transaction, not the
    // in-memory copies.
    DynamicObject[] effectBills = ParttimeApplyRepository.getInstance().load(new QFilter("id", "in", effectBillIds).toArray());

    // 单据生效
    OperationServiceUtil.localInvokeOperation(effectBills, "effect", false);
  }
}
