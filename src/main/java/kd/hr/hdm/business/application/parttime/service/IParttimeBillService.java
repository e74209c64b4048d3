/*
 * Contract for part-time application bills: discarding pending change records, approving bills,
 * and swapping department, position and job references between version rows and business-object
 * rows. getInstance returns the one ParttimeBillService, and the two swap methods leave saving to
 * the caller.
 */
package kd.hr.hdm.business.application.parttime.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 兼职申请单应用服务
 */
public interface IParttimeBillService {

    static IParttimeBillService getInstance() {
        return ParttimeBillService.INSTANCE;
    }

    /**
     * 作废兼职申请单（主键可以是批量单明细行的主键）生成的待生效变动记录（affrecord）
     */
    void discardAffRecord(List<Long> partBillIds);

    /**
     * 审批通过：单据置为已审核并保存，返回需要执行生效的单据
     */
    DynamicObject[] auditPassEvent(DynamicObject[] partBills);

    /**
     * 兼职部门、岗位、职位由版本引用换成业务对象（boid）引用，由调用方的操作保存
     */
    void changeToBoId(DynamicObject[] partBills);

    /**
     * 兼职部门、岗位、职位由业务对象引用换回当前版本（sourcevid）引用，由调用方的操作保存
     */
    void changeBoIdToVId(List<DynamicObject> partBills);
}
