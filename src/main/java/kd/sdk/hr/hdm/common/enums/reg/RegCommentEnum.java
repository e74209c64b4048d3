/*
 * Ties each regularization opinion to the Long id of its preset record, returned by getId.
 */
package kd.sdk.hr.hdm.common.enums.reg;

/**
 * 转正意见（基础资料预置数据）：同意转正、不同意转正
 */
public enum RegCommentEnum {

    AGREE(1010L),
    DISAGREE(1020L);

    private final Long id;

    RegCommentEnum(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
