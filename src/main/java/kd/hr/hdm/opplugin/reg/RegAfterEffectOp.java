/*
 * Syncs the change-history status of registration bills after they take effect. Bills whose change
 * status list lacks the success code are locked through ChgDLockUtils. Only the locked subset goes
 * to a nested AbstractSyncPerChgHandler, and the locks are released in a finally block. The
 * handler's customBizSync sets syncstatus and regstatus for each bill from its change status. For
 * failed bills, it reloads them from the repository and restarts their registration process as
 * registering.
 */
package kd.hr.hdm.opplugin.reg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hdm.business.domain.reg.repository.RegBaseBillRepository;
import kd.hr.hdm.business.domain.reg.service.bill.IRegBillService;
import kd.sdk.hr.hdm.common.enums.reg.RegBusinessStatusEnum;
import kd.sdk.hr.hdm.common.enums.reg.RegCommentEnum;
import kd.sdk.hr.hpfs.business.internal.AbstractSyncPerChgHandler;
import kd.sdk.hr.hpfs.common.enums.PerChgStatusEnum;
import kd.sdk.hr.hpfs.utils.ChgDLockUtils;
import kd.sdk.hr.hpfs.utils.PerChgStatusUtils;

/**
 * <p/>  人员异动登记-同步变更历史-后处理插件
 */
public final class RegAfterEffectOp extends HRDataBaseOp {

    private static final Log LOGGER = LogFactory.getLog(RegAfterEffectOp.class);

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs evt) {
        // regcomment.id is read in customBizSync, and regstatus and syncstatus are written there,
        // so they must be loaded with the bill.
        List<String> fieldKeys = evt.getFieldKeys();
        fieldKeys.add("regstatus");
        fieldKeys.add("syncstatus");
        fieldKeys.add("regcomment.id");
        //变更同步状态
        fieldKeys.add("perchgstatus");
        // 异常信息
        fieldKeys.add("errmsg_tag");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        LOGGER.info("RegAfterEffectOp beginOperationTransaction start");
        DynamicObject[] dataEntities = args.getDataEntities();
        int length = dataEntities.length;
        // An empty batch returns before any status is read or any lock is taken.
        if (length == 0) {
            return;
        }
        //筛选出变更同步状态尚未成功的单据
        List<DynamicObject> unSuccessBills = new ArrayList<>(length);
        Arrays.stream(dataEntities).forEach(dataEntity -> {
            //变更同步状态
            List<String> perChgStatusList = PerChgStatusUtils.getStatus(dataEntity);
            //不包含成功状态的单据需要同步
            if (!perChgStatusList.contains(PerChgStatusEnum.SUCCESS.getCode())) {
                unSuccessBills.add(dataEntity);
            }
        });
        if (CollectionUtils.isEmpty(unSuccessBills)) {
            LOGGER.warn("unSuccessBills is empty");
            return;
        }
        // Locks are keyed by bill id. An empty map means no bill could be locked, so every
        // candidate is marked syncstatus 0 and nothing is synced.
        Map<Long, DLock> dLockMap = ChgDLockUtils.lock(unSuccessBills);
        if (dLockMap.isEmpty()) {
            LOGGER.warn("dLockMap is empty");
            unSuccessBills.forEach(bill -> bill.set("syncstatus", "0"));
            return;
        }
        Set<Long> lockIds = dLockMap.keySet();
        LOGGER.info("lockIds:{}", lockIds);
        try {
            // Only bills whose ids got a lock are synced; with candidates 1, 2 and 3 and locks on
            // 1 and 3, bill 2 is left untouched in this run.
            new BizStatusSyncPerChgHandler().sync(ChgDLockUtils.getLockedBills(unSuccessBills, lockIds));
        } finally {
            // Unlocking in finally releases the locks even when the sync throws.
            ChgDLockUtils.unlock(dLockMap);
        }
        LOGGER.info("RegAfterEffectOp beginOperationTransaction end");
    }

    /**
     * 工作异动历史-人员异动登记业务状态-处理
     */
    private static class BizStatusSyncPerChgHandler extends AbstractSyncPerChgHandler {

        /**
         * Returns SYNC_STATUS_CHG_S as this handler's change status. isSetSuccessStatus returns
         * false, and customBizSync writes the SUCCESS status itself for synced bills.
         */
        @Override
        public PerChgStatusEnum getPerChgStatusEnum() {
            return PerChgStatusEnum.SYNC_STATUS_CHG_S;
        }

        @Override
        public boolean isSetSuccessStatus() {
            return false;
        }



        /**
         * 自定义业务状态同步
         * 0- 同步失败，1- 同步成功
         */
        @Override
        public void customBizSync(List<DynamicObject> dataEntities, Object... objects) {
            List<DynamicObject> failDys = new ArrayList<>(16);
            dataEntities.forEach(dataEntity -> {
                List<String> chgStatus = PerChgStatusUtils.getStatus(dataEntity);
                // SMALLEST_SUCCESS in the status list marks the bill as synced: syncstatus becomes
                // 1 and SUCCESS is set. regstatus becomes already registered only when the
                // regcomment id equals 1010; otherwise it is left as it was.
                if (chgStatus.contains(PerChgStatusEnum.SMALLEST_SUCCESS.getCode())) {
                    long commentId = dataEntity.getLong("regcomment.id");
                    if (commentId == RegCommentEnum.AGREE.getId()) {
                        dataEntity.set("regstatus", RegBusinessStatusEnum.ALREADY_REGED.getCode());
                    }
                    dataEntity.set("syncstatus", "1");
                    //成功不走补偿
                    PerChgStatusUtils.setStatusAndMsgByEnum(dataEntity, PerChgStatusEnum.SUCCESS, true);
                } else {
                    // A bill without that code is set back to registering with syncstatus 0 and
                    // collected for a new registration run.
                    dataEntity.set("syncstatus", "0");
                    dataEntity.set("regstatus", RegBusinessStatusEnum.REGING.getCode());
                    failDys.add(dataEntity);
                }
            });
            // 同步失败的单据按登记中重新同步登记流程
            if (CollectionUtils.isEmpty(failDys)) {
                return;
            }
            // Failed bills are reloaded by id through the repository, so syncRegProcess gets
            // records loaded from storage rather than the entities changed above. If none are
            // found, nothing is restarted.
            List<Long> ids = failDys.stream().map(failDy -> failDy.getLong("id")).collect(Collectors.toList());
            QFilter[] qFilters = {new QFilter("id", "in", ids)};
            DynamicObject[] dbFailDys = RegBaseBillRepository.getInstance().loadDynamicObjectArray(qFilters);
            if (HRArrayUtils.isEmpty(dbFailDys)) {
                return;
            }
            IRegBillService.getInstance().syncRegProcess(dbFailDys, RegBusinessStatusEnum.REGING.getCode());
        }
    }

}
