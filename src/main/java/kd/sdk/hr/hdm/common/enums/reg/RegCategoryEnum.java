/*
 * Ties each regularization category to the Long id of its preset record, returned by getId, from
 * 1010 to 1030.
 */
package kd.sdk.hr.hdm.common.enums.reg;

/**
 * 转正分类（基础资料 hdm_regcategory 的预置数据）：提前转正、正常转正属于“同意转正”分组，延期转正属于“不同意转正”分组
 */
public enum RegCategoryEnum {

    INADVANCE(1010L),
    NOMAL(1020L),
    POSTPHONE(1030L);

    private final Long id;

    RegCategoryEnum(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
