/*
 * Runs the effect operation on transfer bills and then marks the successful ones as complete. The
 * operation result is returned unchanged, so callers still see failures. Only bills reported
 * successful are reloaded, given the completed status values and saved in one batch.
 */
package kd.hr.hdm.business.domain.transfer.service;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hdm.business.domain.transfer.repository.TransferBillRepository;
import kd.hr.hdm.business.domain.utils.OperationServiceUtil;

/**
 * 调动单操作服务
 */
public interface ITransferOperationService {

    static ITransferOperationService getInstance() {
        return TransferOperationServiceImpl.INSTANCE;
    }

    /**
     * 调动单生效：执行调动单的生效操作，生效成功的单据调动状态为“调动完成”、同步状态为“同步成功”
     */
    OperationResult effect(List<Long> transferBillIds);
}

final class TransferOperationServiceImpl implements ITransferOperationService {

    static final ITransferOperationService INSTANCE = new TransferOperationServiceImpl();

    @Override
    public OperationResult effect(List<Long> transferBillIds) {
        OperationResult result = OperationServiceUtil.localInvokeOperation(transferBillIds.toArray(new Long[0]),
                TransferBillRepository.ENTITY, "effect", OperateOption.create());
        // Success keys come back as objects and are converted to Long through their string form.
        List<Long> effectIds = result.getSuccessPkIds().stream()
                .map(pk -> Long.valueOf(pk.toString())).collect(Collectors.toList());
        // When no bill succeeded, nothing is reloaded or saved.
        if (!effectIds.isEmpty()) {
            ORM orm = ORM.create();
            DynamicObject[] transferBills = orm.load(TransferBillRepository.ENTITY,
                    new QFilter[]{new QFilter("id", "in", effectIds)});
            for (DynamicObject transferBill : transferBills) {
                // 调动完成、同步成功
                transferBill.set("transferstatus", "2");
                transferBill.set("transfereffectstatus", "2");
            }
            // The status change is saved after the effect operation, as a separate save of the
            // reloaded bills.
            orm.save(transferBills);
        }
        return result;
    }
}
