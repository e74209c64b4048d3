/*
 * Reads and saves transfer bills in hdm_transferapply through one shared instance. The id-list
 * query builds an id-in filter and passes it to the filter query, which loads full bills and
 * returns new objects holding only id and the requested fields.
 */
package kd.hr.hdm.business.domain.transfer.repository;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * 调动单（hdm_transferapply）仓储
 */
public final class TransferBillRepository {

    public static final String ENTITY = "hdm_transferapply";

    private static final TransferBillRepository INSTANCE = new TransferBillRepository();

    private TransferBillRepository() {
    }

    public static TransferBillRepository getInstance() {
        return INSTANCE;
    }

    /**
     * 按 id 查询调动单，结果含 id 与所选字段；不存在的 id 不返回
     */
    public DynamicObject[] query(String selectFields, List<Long> ids) {
        return query(selectFields, new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 按条件查询调动单，结果只含 id 与所选字段（字段以逗号分隔，可带空格；引用字段仍为引用对象）
     */
    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        // LinkedHashSet keeps id first and drops repeats and blanks; for example " modifytime,
        // id," yields id, modifytime.
        Set<String> fields = new LinkedHashSet<>();
        fields.add("id");
        for (String field : selectFields.split(",")) {
            if (!field.trim().isEmpty()) {
                fields.add(field.trim());
            }
        }
        // Each result is a new object filled from the loaded bill, so setting values on a result
        // leaves the loaded bill unchanged.
        return Arrays.stream(ORM.create().load(ENTITY, filters)).map(transferBill -> {
            DynamicObject row = new DynamicObject(ENTITY);
            fields.forEach(field -> row.getValues().put(field, transferBill.get(field)));
            return row;
        }).toArray(DynamicObject[]::new);
    }

    /**
     * 保存调动单
     */
    public void batchUpdate(List<DynamicObject> transferBills) {
        // All given bills are saved in one call.
        ORM.create().save(transferBills.toArray(new DynamicObject[0]));
    }
}
