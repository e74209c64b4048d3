/*
 * Terminates a batch transfer workflow by marking every entry terminated, saving the bill and
 * undoing the effects of its entries. onPreparePropertys loads all batch fields, so entry rows are
 * available in beginOperationTransaction. That method acts on each bill in status B, D or G: it
 * discards the affiliation records of its entries and releases their staff occupancy.
 */
package kd.hr.hdm.opplugin.transfer;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hdm.business.application.transfer.service.ITransferBillApplicationService;
import kd.hr.hdm.business.domain.transfer.repository.BatchTransferBillRepository;
import kd.hr.hdm.business.infrastructure.client.haos.TransferStaffService;
import kd.hr.hdm.common.transfer.util.TransferPageHelperUtil;

/** 多人调任终止工作流 */
public final class BatchTransferFlowTerminateOp extends HRDataBaseOp {

  @Override
  public void onPreparePropertys(PreparePropertysEventArgs e) {
    List<String> fieldKeys = e.getFieldKeys();
    fieldKeys.addAll(TransferPageHelperUtil.getInstance().getBatchAllFieldsList());
  }

  @Override
  public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    super.beginOperationTransaction(e);
    DynamicObject[] dataEntities = e.getDataEntities();
    if (dataEntities.length == 0) {
      return;
    }
    // 更新任职记录，终止多人调任单
    for (DynamicObject dataEntity : dataEntities) {
      // Each bill's own status decides: a bill in any status other than B, D or G stays unchanged.
      String billStatus = dataEntity.getString("billstatus");
      if (!(billStatus.equals("B")
          || billStatus.equals("D")
          || "G".equals(billStatus))) {
        continue;
      }

      DynamicObjectCollection entryDyCollection = dataEntity.getDynamicObjectCollection("entryentity");
      List<Long> transferBillIds =new ArrayList<>(entryDyCollection.size());
      entryDyCollection.forEach(
          transferBill-> {
            transferBillIds.add(transferBill.getLong("id"));
            transferBill.set("transferstatus", "3");
            transferBill.set("entrybillstatus", "F");

          });
      // Counts the rows now in F. Because the loop above sets every row to F, the header always
      // becomes F too, including a bill with no entries.
      List<DynamicObject> terminatedDyList =entryDyCollection.stream().filter(transferBill->"F".equals(transferBill.getString("entrybillstatus"))).collect(Collectors.toList());
        if (terminatedDyList.size() == entryDyCollection.size()) {
          dataEntity.set("billstatus", "F");
        }
        // The bill is saved before the records are discarded and the occupancy is released.
        BatchTransferBillRepository.getInstance().update(dataEntity);
        // 删除调任申请失效任职记录
        ITransferBillApplicationService service = ITransferBillApplicationService.getInstance();
        service.discardAffRecord(transferBillIds);
        TransferStaffService.getInstance().staffAbortOccupy(entryDyCollection);
    }
  }
}
