/*
 * Tells whether a batch transfer entry changed the headcount-occupying fields compared with its
 * saved transfer bill, through a shared package-private implementation that delegates the
 * comparison.
 */
package kd.hr.hdm.business.domain.transfer.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hdm.business.application.transfer.dto.StaffIsUpdateJudgementVO;

/**
 * 批量调动校验服务
 */
public interface IBatchTransferValidatorService {

    static IBatchTransferValidatorService getInstance() {
        return BatchTransferValidatorServiceImpl.INSTANCE;
    }

    /**
     * 分录的占编字段（调入组织、职位、岗位、生效日期）相对已保存的调动单是否修改
     */
    boolean isMvpFieldChanged(DynamicObject transferBill, DynamicObject oldTransferBill);
}

final class BatchTransferValidatorServiceImpl implements IBatchTransferValidatorService {

    static final IBatchTransferValidatorService INSTANCE = new BatchTransferValidatorServiceImpl();

    @Override
    public boolean isMvpFieldChanged(DynamicObject transferBill, DynamicObject oldTransferBill) {
        // The whole comparison rule lives in StaffIsUpdateJudgementVO.isStaffFieldChanged; this
        // class passes both bills through unchanged.
        return StaffIsUpdateJudgementVO.isStaffFieldChanged(transferBill, oldTransferBill);
    }
}
