/*
 * Terminates part-time apply bills whose status allows it. Each such bill is marked billstatus F
 * with parttimestatus -1 and saved, and the part-time records tied to their ids are discarded.
 */
package kd.hr.hdm.opplugin.parttime;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hdm.business.application.parttime.service.IParttimeBillService;
import kd.hr.hdm.business.domain.parttime.repository.ParttimeApplyRepository;

/**
 * @Description 终止
 */
public final class ParttimeTerminalDoOp extends HRDataBaseOp {

  @Override
  public void onPreparePropertys(PreparePropertysEventArgs args) {
    // Both fields are read or written in beginOperationTransaction, so they must be loaded.
    List<String> fieldKeys = args.getFieldKeys();
    fieldKeys.add("billstatus");
    fieldKeys.add("parttimestatus");
  }

  @Override
  public void beginOperationTransaction(BeginOperationTransactionArgs args) {
    super.beginOperationTransaction(args);

    DynamicObject[] dataEntities = args.getDataEntities();
    if(dataEntities.length == 0)
      return;
    List<Long> partBillIds = Lists.newArrayListWithCapacity(dataEntities.length);
    for (DynamicObject dataEntity : dataEntities) {
      // Each bill's own status decides whether that bill is terminated.
      String billStatus = dataEntity.getString("billstatus");
      // 仅单据状态为 B、D、G 时允许终止操作
      if(!(billStatus.equals("B")
            ||billStatus.equals("D")
            ||billStatus.equals("G"))) {
        continue;
      }
      partBillIds.add( dataEntity.getLong("id"));
      // 设置单据状态和兼职状态
      dataEntity.set("billstatus", "F");
      dataEntity.set("parttimestatus", "-1");
    }

    // 更新兼职申请单
    ParttimeApplyRepository.getInstance().update(dataEntities);

    // 丢弃兼职记录
    IParttimeBillService.getInstance().discardAffRecord(partBillIds);
  }
}
