/*
 * Runs after a part-time termination takes effect and moves each bill's personnel-change status
 * toward SUCCESS. Bills already at SUCCESS are skipped. The rest are locked per bill, and only the
 * locked ones are processed. Locked bills still without SYNC_STATUS_CHG_S go through
 * BizStatusSyncPerChgHandler, which copies bb_po_enddate into partenddate on the matching
 * part-time apply records for bills at SMALLEST_SUCCESS. Then a promotion to SUCCESS is attempted,
 * bills that reach it get isend set, and the locks are released in finally.
 */
package kd.hr.hdm.opplugin.parttime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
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
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hdm.business.domain.parttime.repository.ParttimeApplyRepository;
import kd.sdk.hr.hpfs.business.internal.AbstractSyncPerChgHandler;
import kd.sdk.hr.hpfs.common.enums.PerChgStatusEnum;
import kd.sdk.hr.hpfs.utils.ChgDLockUtils;
import kd.sdk.hr.hpfs.utils.PerChgStatusUtils;

/**
 * 兼职终止生效后操作
 */
public final class PartTimeEndAfterEffectOp extends HRDataBaseOp {

    private static final Log LOGGER = LogFactory.getLog(PartTimeEndAfterEffectOp.class);

    /**
     * Passed to tryUpdatePerChgStatusSuccess as the status codes required for promotion. The set
     * is unmodifiable, so this shared constant can't be changed between calls.
     */
    private static final Set<String> SUCCESS_PER_CHG_STATUS = Collections
        .unmodifiableSet(new HashSet<>(Arrays.asList(PerChgStatusEnum.SMALLEST_SUCCESS.getCode(),
            PerChgStatusEnum.SYNC_STATUS_CHG_S.getCode())));

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        List<String> fieldKeys = evt.getFieldKeys();
        // bb_po_tid.id is the key used to find the part-time apply records in customBizSync, and
        // bb_po_enddate is the date copied to them.
        fieldKeys.add("bb_po_tid.id");
        fieldKeys.add("isend");
        fieldKeys.add("perchgstatus");
        fieldKeys.add("bb_po_enddate");
        fieldKeys.add("errmsg_tag");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        LOGGER.info("PartTimeEndAfterEffectOp beginOperationTransaction start");
        DynamicObject[] dataEntities = args.getDataEntities();
        int length = dataEntities.length;
        if (length == 0) {
            return;
        }
        // 非 SUCCESS 且未执行同步状态变动的
        List<DynamicObject> statusUnSuccessBills = new ArrayList<>(length);
        // 非 SUCCESS 的
        List<DynamicObject> unSuccessBills = new ArrayList<>(length);
        Arrays.stream(dataEntities).forEach(dataEntity -> {
            // A bill can hold several status codes at once, so each check below is a contains test
            // on this list.
            List<String> perChgStatusList = PerChgStatusUtils.getStatus(dataEntity);
            // 已结束，暂不处理
            if (perChgStatusList.contains(PerChgStatusEnum.SUCCESS.getCode())) {
                return;
            }
            unSuccessBills.add(dataEntity);
            // 未执行同步状态变动的
            if (!perChgStatusList.contains(PerChgStatusEnum.SYNC_STATUS_CHG_S.getCode())) {
                statusUnSuccessBills.add(dataEntity);
            }

        });
        if (CollectionUtils.isEmpty(unSuccessBills)) {
            LOGGER.warn("unSuccessBills is empty");
            return;
        }
        // Bills whose lock could not be taken are missing from the map's keys. If none were
        // locked, nothing is processed.
        Map<Long, DLock> dLockMap = ChgDLockUtils.lock(unSuccessBills);
        if (dLockMap.isEmpty()) {
            LOGGER.warn("dLockMap is empty");
            return;
        }
        Set<Long> lockIds = dLockMap.keySet();
        LOGGER.info("lockIds:{}", lockIds);
        try {
            // 过滤已加锁
            List<DynamicObject> lockedBills = ChgDLockUtils.getLockedBills(unSuccessBills, lockIds);
            // The sync runs before the promotion attempt, so the statuses the handler sets in this
            // pass are already on the entities when promotion reads them.
            new BizStatusSyncPerChgHandler()
                .sync(ChgDLockUtils.getLockedBills(statusUnSuccessBills, lockIds), new Object []{});

            // 尝试更新异动单状态为 SUCCESS
            PerChgStatusUtils.tryUpdatePerChgStatusSuccess(lockedBills, SUCCESS_PER_CHG_STATUS);

            lockedBills.forEach(dataEntity -> {
                // The status is read again after the attempt, and only bills that now hold SUCCESS
                // get isend set.
                List<String> chgStatus = PerChgStatusUtils.getStatus(dataEntity);
                // 是否结束，如果异动状态为 SUCCESS
                if (chgStatus.contains(PerChgStatusEnum.SUCCESS.getCode())) {
                    dataEntity.set("isend", Boolean.TRUE);
                }
            });
        } finally {
            // Unlock runs even when the sync or the update throws, so the locks taken above are
            // released before this method exits.
            ChgDLockUtils.unlock(dLockMap);
        }

        LOGGER.info("PartTimeEndAfterEffectOp beginOperationTransaction end");
    }

    /**
     * 业务状态同步处理器
     */
    private static class BizStatusSyncPerChgHandler extends AbstractSyncPerChgHandler {

        @Override
        public PerChgStatusEnum getPerChgStatusEnum() {
            // This handler stands for the status-sync step, the same code the caller uses to
            // decide which bills still need syncing.
            return PerChgStatusEnum.SYNC_STATUS_CHG_S;
        }

        @Override
        public boolean isSetSuccessStatus() {
            // Returns false; in this flow SUCCESS is set through the caller's
            // tryUpdatePerChgStatusSuccess step instead.
            return false;
        }

        /**
         * 同步兼职终止日期到 兼职申请单
         * @param dataEntities 处理数据
         * @param objects 自定义扩展
         */
        @Override
        public void customBizSync(List<DynamicObject> dataEntities, Object... objects) {
            // Keyed by bb_po_tid.id. If two bills share a key, the later bill in the list replaces
            // the earlier one, and its end date is the one copied.
            Map<Long, DynamicObject> effectEmpPosOrgRelIdMap = new HashMap<>(dataEntities.size());
            dataEntities.forEach(dataEntity -> {
                List<String> chgStatus = PerChgStatusUtils.getStatus(dataEntity);
                // 已达到最小成功状态的单据
                if (chgStatus.contains(PerChgStatusEnum.SMALLEST_SUCCESS.getCode())) {
                    long empPosOrgRelId = dataEntity.getLong("bb_po_tid.id");
                    effectEmpPosOrgRelIdMap.put(empPosOrgRelId, dataEntity);
                    // 设置异动状态为已执行
                    PerChgStatusUtils.setStatusAndMsgByEnum(dataEntity, PerChgStatusEnum.SYNC_STATUS_CHG_S, true);
                }
            });
            if (!effectEmpPosOrgRelIdMap.isEmpty()) {
                // 获取兼职记录
                DynamicObject[] partBills = ParttimeApplyRepository.getInstance().query(String.join(",", "partenddate", "ba_po_tid.id"), new QFilter[]{new QFilter("ba_po_tid", "in", effectEmpPosOrgRelIdMap.keySet())}, null);
                for (DynamicObject partBill : partBills) {
                    // 更新兼职终止日期
                    DynamicObject partEndBill = effectEmpPosOrgRelIdMap.get(partBill.getLong("ba_po_tid.id"));
                    Date partEndDate = partEndBill.getDate("bb_po_enddate");
                    partBill.set("partenddate", partEndDate);
                }
                // All matched apply records are saved in one update. Several records on the same
                // relation all get the same end date.
                ParttimeApplyRepository.getInstance().update(partBills);
            }

        }
    }

}
