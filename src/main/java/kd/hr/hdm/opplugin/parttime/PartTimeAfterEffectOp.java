/*
 * Effect operation for part-time bills that, inside the operation transaction, moves each bill's
 * personnel-change status forward and records the result in synresult. Bills are sorted by their
 * current status codes, and all not-yet-successful ones are locked through ChgDLockUtils. Only
 * locked bills reach the two handlers: one sets the part-time status, the other converts
 * business-object ids to version ids. Overall success is then attempted and synresult set per
 * bill, with locks released in finally.
 */
package kd.hr.hdm.opplugin.parttime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hdm.business.application.parttime.service.IParttimeBillService;
import kd.sdk.hr.hdm.common.enums.parttime.PartTimeStatusEnum;
import kd.sdk.hr.hpfs.business.internal.AbstractSyncPerChgHandler;
import kd.sdk.hr.hpfs.common.enums.PerChgStatusEnum;
import kd.sdk.hr.hpfs.utils.ChgDLockUtils;
import kd.sdk.hr.hpfs.utils.PerChgStatusUtils;

/**
 * 生效操作
 */
public final class PartTimeAfterEffectOp extends HRDataBaseOp {

    private static final Log LOGGER = LogFactory.getLog(PartTimeAfterEffectOp.class);

    /**
     * The step codes passed to tryUpdatePerChgStatusSuccess as the set that counts toward overall
     * success.
     */
    private static final Set<String> SUCCESS_PER_CHG_STATUS = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(PerChgStatusEnum.SMALLEST_SUCCESS.getCode(),
                    PerChgStatusEnum.SYNC_STATUS_CHG_S.getCode(), PerChgStatusEnum.SYNC_ORG_VER_CHG_S.getCode())));

    /**
     * 生效操作之前,事务外的准备
     */
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs evt) {
        // Adds the fields the transaction step reads or writes so they are loaded with the bills.
        final List<String> fieldKeys = evt.getFieldKeys();
        fieldKeys.add("parttimestatus");
        fieldKeys.add("synresult");
        fieldKeys.add("perchgstatus");
        fieldKeys.add("errmsg_tag");
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs args) {
        LOGGER.info("PartTimeAfterEffectOp beginOperationTransaction start");
        final DynamicObject[] dataEntities = args.getDataEntities();
        final int length = dataEntities.length;
        if (length == 0) {
            return;
        }
        final List<DynamicObject> vidUnSuccessBills = new ArrayList<>(length);
        final List<DynamicObject> statusUnSuccessBills = new ArrayList<>(length);
        final List<DynamicObject> unSuccessBills = new ArrayList<>(length); // 所有未成功的单据
        // Bills already holding SUCCESS are ignored. Bills lacking SYNC_STATUS_CHG_S join the
        // status list. Bills with SMALLEST_SUCCESS but no SYNC_ORG_VER_CHG_S join the version
        // list. So a bill with only SMALLEST_SUCCESS enters both lists, and one that also has
        // SYNC_STATUS_CHG_S enters only the version list.
        Arrays.stream(dataEntities).forEach(dataEntity -> {
            final List<String> perChgStatusList = PerChgStatusUtils.getStatus(dataEntity);
            if (perChgStatusList.contains(PerChgStatusEnum.SUCCESS.getCode())) { // 忽略已成功
                return;
            }
            unSuccessBills.add(dataEntity);  //待加锁的单据
            if (!perChgStatusList.contains(PerChgStatusEnum.SYNC_STATUS_CHG_S.getCode())) {
                statusUnSuccessBills.add(dataEntity);
            }
            if (perChgStatusList.contains(PerChgStatusEnum.SMALLEST_SUCCESS.getCode()) && !perChgStatusList
                    .contains(PerChgStatusEnum.SYNC_ORG_VER_CHG_S.getCode())) {
                vidUnSuccessBills.add(dataEntity);
            }

        });
        if (CollectionUtils.isEmpty(unSuccessBills)) {
            LOGGER.warn("unSuccessBills is empty");
            return;
        }
        // 加锁
        final Map<Long, DLock> dLockMap = ChgDLockUtils.lock(unSuccessBills);
        // With no lock taken, every unsuccessful bill gets synresult 2 and nothing is synced.
        if (dLockMap.isEmpty()) {
            LOGGER.warn("dLockMap is empty");
            unSuccessBills.forEach(bill -> bill.set("synresult", "2"));
            return;
        }
        final Set<Long> lockIds = dLockMap.keySet();
        LOGGER.info("lockIds:{}", lockIds);
        try {
            // Each list is filtered to locked bills, so bills whose lock failed stay untouched.
            // The status step runs before the version step.
            new BizStatusSyncPerChgHandler()
                    .sync(ChgDLockUtils.getLockedBills(statusUnSuccessBills, lockIds));
            new VidSyncPerChgHandler().sync(ChgDLockUtils.getLockedBills(vidUnSuccessBills, lockIds));

            final List<DynamicObject> lockedBills = ChgDLockUtils.getLockedBills(unSuccessBills, lockIds);
            // Status is re-read after the update attempt: bills now holding SUCCESS get synresult
            // 3, all others 2.
            PerChgStatusUtils.tryUpdatePerChgStatusSuccess(lockedBills, SUCCESS_PER_CHG_STATUS);

            lockedBills.forEach(dataEntity -> {
                final List<String> chgStatus = PerChgStatusUtils.getStatus(dataEntity);
                if (chgStatus.contains(PerChgStatusEnum.SUCCESS.getCode())) {
                    dataEntity.set("synresult", "3");
                } else {
                    dataEntity.set("synresult", "2");
                }

            });
        } finally {
            // 解锁
            ChgDLockUtils.unlock(dLockMap);
        }
        LOGGER.info("PartTimeAfterEffectOp beginOperationTransaction end");
    }

    /**
     * Status step: only bills that reached SMALLEST_SUCCESS get parttimestatus ALREADY and
     * SYNC_STATUS_CHG_S recorded as true. isSetSuccessStatus answers false, and the status is set
     * per bill in customBizSync instead.
     */
    private static class BizStatusSyncPerChgHandler extends AbstractSyncPerChgHandler {

        @Override
        public PerChgStatusEnum getPerChgStatusEnum() {
            return PerChgStatusEnum.SYNC_STATUS_CHG_S;
        }

        @Override
        public boolean isSetSuccessStatus() {
            return false;
        }

        @Override
        public void customBizSync(final List<DynamicObject> dataEntities, Object... objects) {
            dataEntities.forEach(dataEntity -> {
                final List<String> chgStatus = PerChgStatusUtils.getStatus(dataEntity);
                if (chgStatus.contains(PerChgStatusEnum.SMALLEST_SUCCESS.getCode())) {
                    dataEntity.set("parttimestatus", PartTimeStatusEnum.ALREADY.getCode());
                    PerChgStatusUtils.setStatusAndMsgByEnum(dataEntity, PerChgStatusEnum.SYNC_STATUS_CHG_S, true);
                }
            });
        }

    }

    /**
     * Version step: hands the whole list to IParttimeBillService.changeBoIdToVId and keeps the
     * base isSetSuccessStatus behaviour.
     */
    private static class VidSyncPerChgHandler extends AbstractSyncPerChgHandler {

        @Override
        public PerChgStatusEnum getPerChgStatusEnum() {
            return PerChgStatusEnum.SYNC_ORG_VER_CHG_S;
        }

        @Override
        public void customBizSync(final List<DynamicObject> dataEntities, Object... objects) {
            IParttimeBillService.getInstance().changeBoIdToVId(dataEntities);
        }
    }

}
