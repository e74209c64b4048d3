/*
 * getType returns a boxed Long id, so compare it with equals, not ==.
 */
package kd.hr.hdm.common.transfer.enums;

/**
 * 调动类型（transfertype 基础资料的 id）
 */
public enum TransferTypeEnum {

    /** 批量调动 */
    BATCH(1020L);

    private final Long type;

    TransferTypeEnum(Long type) {
        this.type = type;
    }

    public Long getType() {
        return type;
    }
}
