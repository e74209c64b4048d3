/*
 * Undo plug-in for part-time apply bills. After the base class finishes its transaction step, the
 * part-time records tied to every bill id are discarded.
 */
package kd.hr.hdm.opplugin.parttime;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hdm.business.application.parttime.service.IParttimeBillService;

/**
 * @Description 撤销操作插件
 */
public final class UnSubmitOp extends PartBaseOp {

  /**
   * 撤销完毕后
   * 丢弃虚拟兼职经历
   */
  @Override
  public void endOperationTransaction(EndOperationTransactionArgs event) {
    // The base step runs first, so discarding always follows it.
    super.endOperationTransaction(event);

    DynamicObject[] bills = event.getDataEntities();
    List<Long> partBillIds = Arrays.stream(bills).map(bill -> bill.getLong("id")).collect(Collectors.toList());
    IParttimeBillService.getInstance().discardAffRecord(partBillIds);
  }
}
