/*
 * Singleton repository for part-time apply bills. Every read goes through ORM load, which returns
 * complete bill objects, and update saves bills back through the ORM.
 */
package kd.hr.hdm.business.domain.parttime.repository;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * 兼职申请单（hdm_parttimeapplybill）仓储
 */
public final class ParttimeApplyRepository {

    private static final String ENTITY = "hdm_parttimeapplybill";

    private static final ParttimeApplyRepository INSTANCE = new ParttimeApplyRepository();

    private ParttimeApplyRepository() {
    }

    public static ParttimeApplyRepository getInstance() {
        return INSTANCE;
    }

    /**
     * 加载完整的兼职申请单
     */
    public DynamicObject[] load(QFilter[] filters) {
        return ORM.create().load(ENTITY, filters);
    }

    /**
     * 更新已有单据；每个对象按它自己的实体保存（兼职单基类的对象也会经过这里）
     */
    public void update(DynamicObject[] bills) {
        // A null or empty array returns without touching the ORM.
        if (bills == null || bills.length == 0) {
            return;
        }
        ORM.create().save(bills);
    }

    /**
     * 按主键查询；返回的是可再次更新的单据对象，至少带有 selectFields 中的字段
     */
    public DynamicObject[] queryByIds(String selectFields, List<Long> ids) {
        // Delegates with a null orderBy, so the result follows load's order.
        return query(selectFields, new QFilter[]{new QFilter("id", "in", ids)}, null);
    }

    /**
     * 按条件查询；返回的是可再次更新的单据对象，至少带有 selectFields 中的字段。
     * 调用方不要求排序（orderBy 传 null），按存储顺序返回
     */
    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        // Only filters is used: bills come back fully loaded, so they hold any fields listed in
        // selectFields, and orderBy is not applied.
        return load(filters);
    }
}
