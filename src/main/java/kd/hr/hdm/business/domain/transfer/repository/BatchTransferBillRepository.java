/*
 * Loads and saves batch transfer bills in hdm_transferbatch through one shared instance.
 * queryEntryEntityStatus reads a batch's entry rows and queries transfer bills with the same ids
 * through TransferBillRepository, relying on each entry row id being equal to its transfer bill
 * id.
 */
package kd.hr.hdm.business.domain.transfer.repository;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 批量调动单（hdm_transferbatch）仓储；其分录行即调动单，行 id 与调动单 id 相同
 */
public final class BatchTransferBillRepository {

    public static final String ENTITY = "hdm_transferbatch";

    private static final BatchTransferBillRepository INSTANCE = new BatchTransferBillRepository();

    private BatchTransferBillRepository() {
    }

    public static BatchTransferBillRepository getInstance() {
        return INSTANCE;
    }

    public static HRBaseServiceHelper getServiceHelper() {
        // Each call builds a new helper bound to the batch entity.
        return new HRBaseServiceHelper(ENTITY);
    }

    /**
     * 保存批量调动单（表头与分录）
     */
    public void update(DynamicObject batchBill) {
        ORM.create().save(new DynamicObject[]{batchBill});
    }

    /**
     * 批量调动单各分录对应调动单的已保存状态：id 与修改时间（modifytime）
     */
    public DynamicObject[] queryEntryEntityStatus(long batchId) {
        DynamicObject batchBill = ORM.create().loadSingle(batchId, ENTITY);
        List<Long> entryIds = batchBill.getDynamicObjectCollection("entryentity").stream()
                .map(entry -> entry.getLong("id")).collect(Collectors.toList());
        // Results hold only id and modifytime; an entry id with no saved transfer bill is absent
        // from the result.
        return TransferBillRepository.getInstance().query("modifytime", entryIds);
    }
}
