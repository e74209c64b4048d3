/*
 * Contract for the regularization effect step. Before the operation it finds bills whose recorded
 * pre-change department, position or job differs from the current assignment. Inside the
 * transaction it writes the detected values back into those bills, and then it writes personnel
 * change records. beforeDetectEntityChanges runs first, and its result is handed to
 * syncPositionJobInfo.
 */
package kd.hr.hdm.business.domain.reg.service.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hdm.common.reg.model.RegEntityChangeResult;

/**
 * 转正生效：任职变化检测与同步、人员变动记录（hpfs_chgrecord）的推送
 */
public interface IRegEffectService {

    static IRegEffectService getInstance() {
        return RegEffectServiceImpl.INSTANCE;
    }

    /**
     * 找出单据记录的变动前任职（部门、岗位、职位）与员工当前任职不一致的单据
     */
    RegEntityChangeResult beforeDetectEntityChanges(BeforeOperationArgs args);

    /**
     * 把检测到的当前任职写回事务中单据的变动前任职
     */
    void syncPositionJobInfo(BeginOperationTransactionArgs args, RegEntityChangeResult changeResult);

    /**
     * 按单据写入（或重写）人员变动记录，单据关联该记录并进入同步中
     */
    void assembleHpfsParam(DynamicObject[] bills);
}
