/*
 * Declares transfer bill operations: saving, filling the out-side and in-side main organizations,
 * setting approval status on submit, looking up organization chargers and querying bills.
 * getInstance returns the one shared implementation.
 */
package kd.hr.hdm.business.domain.transfer.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 调动单领域服务
 */
public interface ITransferBillService {

    static ITransferBillService getInstance() {
        return TransferBillServiceImpl.INSTANCE;
    }

    /**
     * 保存调动单
     */
    void update(List<DynamicObject> transferBills);

    /**
     * 调出方主组织（bmainorg）：员工当前的人事管理组织，未填时取单据组织
     */
    void setBMainOrg(DynamicObject transferBill);

    /**
     * 调入方主组织（amainorg）：单据的人事管理组织
     */
    void setAMainOrg(List<DynamicObject> transferBills);

    /**
     * 提交时进入审批的一方置为审批中：第二阶段或调出方发起为调出方，调入方发起为调入方，其余双方
     */
    void setTransferInAndOutApproveStatus(DynamicObject transferBill);

    /**
     * 组织（boid）→ 组织负责人
     */
    Map<Long, List<DynamicObject>> getOrgChargersWithOrgId(List<Long> orgBoIds);

    /**
     * 查询调动单，结果含 id 与所选字段
     */
    DynamicObject[] query(String selectFields, QFilter[] filters);
}
