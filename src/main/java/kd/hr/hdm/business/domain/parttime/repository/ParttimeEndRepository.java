/*
 * Singleton repository that loads part-time end bills by filter and saves arrays of them through
 * the ORM.
 */
package kd.hr.hdm.business.domain.parttime.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * 兼职结束申请单（hdm_parttimeendbill）仓储
 */
public final class ParttimeEndRepository {

    private static final String ENTITY = "hdm_parttimeendbill";

    private static final ParttimeEndRepository INSTANCE = new ParttimeEndRepository();

    private ParttimeEndRepository() {
    }

    public static ParttimeEndRepository getInstance() {
        return INSTANCE;
    }

    /**
     * Returns complete bills that match all of the given filters.
     */
    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return ORM.create().load(ENTITY, filters);
    }

    /**
     * 新增（主键已预置）或更新兼职结束申请单
     */
    public void save(DynamicObject[] bills) {
        // Null or empty arrays are ignored, so callers need not check before saving.
        if (bills == null || bills.length == 0) {
            return;
        }
        ORM.create().save(bills);
    }
}
