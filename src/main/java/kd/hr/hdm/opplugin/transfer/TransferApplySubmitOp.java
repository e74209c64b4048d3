package kd.hr.hdm.opplugin.transfer;

/**
 * 调动申请，提交操作插件
 */
public final class TransferApplySubmitOp extends TransferSubmitOp {

}
