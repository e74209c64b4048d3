// Stand-in for the HR SDK's PerChgStatusEnum: the steps of a person-change (hpfs) sync whose codes a
// bill collects in its comma-separated "perchgstatus" field (see PerChgStatusUtils).
package kd.sdk.hr.hpfs.common.enums;

public enum PerChgStatusEnum {

    /** The person-change record itself was written (smallest success). */
    SMALLEST_SUCCESS("1", "人员变动记录同步"),
    /** The business status of the bill was synced. */
    SYNC_STATUS_CHG_S("2", "业务状态同步"),
    /** The org versions of the bill were synced. */
    SYNC_ORG_VER_CHG_S("3", "组织版本同步"),
    /** Every step is done; the bill needs no further sync (a terminated bill is set to it directly). */
    SUCCESS("10", "异动同步成功");

    private final String code;

    private final String name;

    PerChgStatusEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
