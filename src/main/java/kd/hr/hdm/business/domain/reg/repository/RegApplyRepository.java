package kd.hr.hdm.business.domain.reg.repository;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * 转正申请（hdm_regbasebill）按 id 的查询
 */
public final class RegApplyRepository {

    private static final RegApplyRepository REPOSITORY = new RegApplyRepository();

    private RegApplyRepository() {
    }

    public static RegApplyRepository getRepository() {
        return REPOSITORY;
    }

    /**
     * 单据 id → 单据；整单加载，所选字段（含引用的属性，如 person.number）都可读
     */
    public Map<Long, DynamicObject> queryByIds(String[] fields, List<Long> ids) {
        return Arrays.stream(ORM.create().load("hdm_regbasebill", new QFilter[]{new QFilter("id", "in", ids)}))
                .collect(Collectors.toMap(bill -> bill.getLong("id"), Function.identity()));
    }
}
