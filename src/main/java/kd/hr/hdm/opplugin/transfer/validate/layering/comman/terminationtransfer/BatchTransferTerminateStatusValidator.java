/*
 * Decides whether each batch transfer bill may be terminated by re-reading its billstatus and
 * entry statuses through ITransferBatchService instead of relying on the in-memory data. All ids
 * are queried in one call and indexed by id. Each bill then takes one of three paths by
 * billstatus: C needs at least one entry that is still eligible, B, G and D always pass, and any
 * other status fails with its enum description.
 */
package kd.hr.hdm.opplugin.transfer.validate.layering.comman.terminationtransfer;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hdm.business.domain.transfer.service.ITransferBatchService;
import kd.hr.hdm.common.transfer.enums.BillStatusEnum;
import kd.hr.hdm.common.transfer.util.ObjectUtils;
import kd.hr.hdm.opplugin.transfer.validate.layering.comman.AbstractTransferLayeringBaseValidator;

/**
 * @desc 批量调动终止校验：调动单审批状态/调动状态：调动中/待生效
 */
public class BatchTransferTerminateStatusValidator extends AbstractTransferLayeringBaseValidator {

    @Override
    public Set<String> preparePropertys() {
        return super.preparePropertys();
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        List<Long> ids = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getDataEntity().getLong("id")).collect(Collectors.toList());
        QFilter qfilter = new QFilter("id", "in", ids);
        DynamicObject[] batchBillArr = ITransferBatchService.getInstance().query(
                "billstatus,entryentity.id,entryentity.transfereffectstatus,entryentity.transferstatus", new QFilter[]{qfilter});
        // Indexed by id so each entity finds its stored copy.
        Map<Long, DynamicObject> transferBillMap = Arrays.stream(batchBillArr).collect(Collectors.toMap(bill -> bill.getLong("id"), val -> val));
        Arrays.stream(dataEntities).forEach(dataEntity -> {
            Long billId = dataEntity.getDataEntity().getLong("id");
            DynamicObject batchBillDy = transferBillMap.get(billId);
            // A bill missing from the query result is passed without checks.
            if (HRObjectUtils.isEmpty(batchBillDy)) {
                return;
            }
            DynamicObjectCollection entryDyCollection = batchBillDy.getDynamicObjectCollection("entryentity");
            String billStatus = batchBillDy.getString("billstatus");
            if (HRStringUtils.equals("C", billStatus)) {
                // Under status C an empty entry collection is let through.
                if (ObjectUtils.isEmpty(entryDyCollection)) {
                    return;
                }
                // An entry is eligible when its transferstatus is 4 and its transfereffectstatus
                // is 0 or 3; e.g. an entry with 4 and 1 does not count.
                List<DynamicObject> eligibleEntries = entryDyCollection.stream()
                        .filter(o -> "4".equals(o.getString("transferstatus"))
                                && ("0".equals(o.getString("transfereffectstatus"))
                                || "3".equals(o.getString("transfereffectstatus")))).collect(Collectors.toList());
                // With no eligible entry the bill is rejected.
                if(eligibleEntries.size() == 0){
                    addErrorMessage(dataEntity, ResManager.loadKDString("检测到当前单据状态为“审批通过”，且调动人员的调动状态均为“调动完成”或“调动终止”，不可终止调动。","BatchTransferTerminateStatusValidator_0", "hr-hdm-opplugin", new Object[0]));
                }
            } else if (HRStringUtils.equals("B", billStatus) || HRStringUtils.equals("G", billStatus) || HRStringUtils.equals("D", billStatus)) {

            } else {
                // Any status other than C, B, G or D fails; no arguments go to loadKDString, so
                // String.format fills the %1$s placeholder with the enum description afterward.
                String msg = ResManager.loadKDString("检测到当前单据状态为“%1$s”，不可终止流程。", "BatchTransferTerminateStatusValidator_1", "hr-hdm-opplugin", new Object[0]);
                addErrorMessage(dataEntity, String.format(msg, BillStatusEnum.getEnumByKey(billStatus).getDesc()));
            }
        });
    }
}
