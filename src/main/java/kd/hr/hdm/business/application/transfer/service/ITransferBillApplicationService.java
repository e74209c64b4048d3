/*
 * Defines transfer-bill application operations and supplies their single implementation through
 * getInstance. The implementation discards the change records referenced by bills. It loads
 * employees' in-flight transfer bills, either whole or by chosen fields, through one shared
 * filter. It also looks up an appoint/remove relation by dispatch number and employee.
 */
package kd.hr.hdm.business.application.transfer.service;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hdm.business.domain.transfer.repository.TransferBillRepository;
import kd.hr.hdm.business.domain.utils.OperationServiceUtil;

/**
 * 调动单应用服务
 */
public interface ITransferBillApplicationService {

    static ITransferBillApplicationService getInstance() {
        return TransferBillApplicationServiceImpl.INSTANCE;
    }

    /**
     * 废弃调动单生成的变动记录（affrecord）
     */
    void discardAffRecord(List<Long> transferBillIds);

    /**
     * 员工的在途调动单（调动状态为“调动中”或“待生效”），整单读取
     */
    DynamicObject[] listOnTheWayBillsByEmpId(List<Object> empIds);

    /**
     * 员工的在途调动单，只取所选字段（含 id）
     */
    DynamicObject[] listOnTheWayBillsByEmpId(String selectFields, List<Object> empIds);

    /**
     * 按发文号与员工取任免关系，无发文号或未找到时为 null
     */
    DynamicObject getAppointRemoveRelObj(String appDispatchNum, Long employeeId);
}

final class TransferBillApplicationServiceImpl implements ITransferBillApplicationService {

    /**
     * Shared stateless instance returned by the interface's getInstance.
     */
    static final ITransferBillApplicationService INSTANCE = new TransferBillApplicationServiceImpl();

    /** 在途：调动中、待生效 */
    private static final List<String> ON_THE_WAY_STATUS = Arrays.asList("1", "4");

    /** 任免关系：appdispatchnum（发文号）、employee（员工） */
    private static final String APPOINT_REMOVE_REL_ENTITY = "hrpi_appremoverel";

    @Override
    public void discardAffRecord(List<Long> transferBillIds) {
        // Reads only the affrecord field of the given bills and keeps the nonzero values, so bills
        // without a change record drop out; for example, bills holding 501, 0 and 502 yield [501,
        // 502].
        Long[] chgRecordIds = Arrays.stream(TransferBillRepository.getInstance().query("affrecord", transferBillIds))
                .map(transferBill -> transferBill.getLong("affrecord"))
                .filter(chgRecordId -> chgRecordId != 0L)
                .toArray(Long[]::new);
        // When nothing is left, the method returns without invoking the discard operation on an
        // empty batch.
        if (chgRecordIds.length == 0) {
            return;
        }
        // Runs the hpfs_chgrecord discard operation locally on the collected change-record ids.
        OperationServiceUtil.localInvokeOperation(chgRecordIds, "hpfs_chgrecord", "discard", false);
    }

    @Override
    public DynamicObject[] listOnTheWayBillsByEmpId(List<Object> empIds) {
        // ORM load returns full bill objects, unlike the overload below, which goes through the
        // repository with a field list.
        return ORM.create().load(TransferBillRepository.ENTITY, onTheWayFilters(empIds));
    }

    @Override
    public DynamicObject[] listOnTheWayBillsByEmpId(String selectFields, List<Object> empIds) {
        return TransferBillRepository.getInstance().query(selectFields, onTheWayFilters(empIds));
    }

    /**
     * Both filters go into one array, so a bill must belong to one of the employees and also have
     * transfer status 1 or 4.
     */
    private QFilter[] onTheWayFilters(List<Object> empIds) {
        return new QFilter[]{new QFilter("bb_em_tid", "in", empIds),
                new QFilter("transferstatus", "in", ON_THE_WAY_STATUS)};
    }

    @Override
    public DynamicObject getAppointRemoveRelObj(String appDispatchNum, Long employeeId) {
        // A null or empty dispatch number returns null before any query runs.
        if (appDispatchNum == null || appDispatchNum.isEmpty()) {
            return null;
        }
        // Only the id column is selected, so the returned object carries just the relation's id.
        List<DynamicObject> rows = ORM.create().query(APPOINT_REMOVE_REL_ENTITY, "id",
                new QFilter("appdispatchnum", "=", appDispatchNum).and("employee", "=", employeeId).toArray())
                .stream().collect(Collectors.toList());
        // When several relations match, the first row returned by the query is used.
        return rows.isEmpty() ? null : rows.get(0);
    }
}
