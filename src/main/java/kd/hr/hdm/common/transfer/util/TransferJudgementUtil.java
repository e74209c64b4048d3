/*
 * Decides from a bill's fields which transfer side acts. The predicate tests transferoutstatus
 * against the out-approving letter, and isOriginator maps an origin word to the originator value
 * it must equal.
 */
package kd.hr.hdm.common.transfer.util;

import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hdm.common.transfer.enums.TransferOutStatusEnum;
import kd.sdk.hr.hdm.common.enums.transfer.TransferOriginatorEnum;

/**
 * 调动判断
 */
public final class TransferJudgementUtil {

    /**
     * 是否更新调出方状态：调出方审批进行中（调出审批状态为审批中）时为调出方，否则为调入方
     */
    public static final Predicate<DynamicObject> whetherUpdateOutStatus = bill ->
            TransferOutStatusEnum.transferOutApproving.getApproveStatus().equals(bill.getString("transferoutstatus"));

    private TransferJudgementUtil() {
    }

    /**
     * 操作方（out / in / my）是否为单据的发起方
     */
    public static boolean isOriginator(String origin, String originator) {
        TransferOriginatorEnum side;
        // The literal is the receiver of each comparison, so a null origin reaches the else branch
        // instead of throwing.
        if ("out".equals(origin)) {
            side = TransferOriginatorEnum.OUT;
        } else if ("in".equals(origin)) {
            side = TransferOriginatorEnum.IN;
        } else if ("my".equals(origin)) {
            side = TransferOriginatorEnum.MY;
        } else {
            // An unknown origin, such as "all" or null, returns false without consulting
            // TransferOriginatorEnum.
            return false;
        }
        // The result depends on the originator code that TransferOriginatorEnum stores for the
        // chosen side.
        return side.getOriginator().equals(originator);
    }
}
