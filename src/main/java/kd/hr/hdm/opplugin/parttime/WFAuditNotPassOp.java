/*
 * Handles a workflow rejection of part-time apply bills: parttimestatus is set to -1 on every
 * bill, the bills are saved, and the part-time records tied to their ids are discarded.
 */
package kd.hr.hdm.opplugin.parttime;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hdm.business.application.parttime.service.IParttimeBillService;
import kd.hr.hdm.business.domain.parttime.repository.ParttimeApplyRepository;

/**
 * @Description 工作流审批不通过回退
 */
public final class WFAuditNotPassOp extends PartBaseOp {

  @Override
  public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    super.beginOperationTransaction(e);
    // 设置实体状态
    DynamicObject[] bills = e.getDataEntities();
    // Every bill is marked, with no check of its current status.
    for (DynamicObject bill : bills) {
      bill.set("parttimestatus", "-1");
    }
    // 更新兼职申请单
    ParttimeApplyRepository.getInstance().update(bills);

    // 丢弃兼职记录
    List<Long> partBillIds = Arrays.stream(bills).map(bill -> bill.getLong("id")).collect(Collectors.toList());
    // Discarding follows the update, inside the same begin-transaction step.
    IParttimeBillService.getInstance().discardAffRecord(partBillIds);
  }
}
