/*
 * Rolls back the registration bills listed in one batch registration bill. Entry rows with
 * regstatus 1040 or 1050 and syncstatus 1 go through the hdm_regbasebill rollback operation. Other
 * rows with syncstatus -2 or 0 are terminated directly: regstatus becomes 1035, trace and process
 * are synced, and their change records are discarded. Errors from the rollback are narrowed to the
 * rollbackable rows, and bill numbers in the messages are replaced with employee numbers. The
 * batch bill gets billstatus F and the termination reason, user and date only when this
 * operation's result ends as successful.
 */
package kd.hr.hdm.opplugin.web.reg.batch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.util.CollectionUtils;
import kd.hr.hdm.business.domain.reg.service.bill.IRegBillService;
import kd.hr.hdm.business.domain.utils.OperationServiceUtil;
import kd.hr.hdm.opplugin.web.reg.batch.validate.BatchRegRollbackValidator;
import kd.sdk.hr.hdm.common.enums.reg.RegBillStatusEnum;
import kd.sdk.hr.hdm.common.enums.reg.RegBusinessStatusEnum;

/**
 * @description: 批量登记-撤销插件（根据批量登记表详情中的登记单据进行撤销）
 */
public final class BatchRegRollbackOp extends BatchRegEventOp {

    private static final Log LOG = LogFactory.getLog(BatchRegRollbackOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        super.onAddValidators(e);
        // Adds the rollback validator after whatever validators the parent registers.
        e.addValidator(new BatchRegRollbackValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Works on exactly one batch bill; with zero or several bills it logs a warning and
        // changes nothing.
        if (dataEntities.length != 1) {
            LOG.warn("BatchRegRollbackOp.beginOperationTransaction,data.length：{}", dataEntities.length);
            return;
        }

        Date currDate = new Date();
        long currUserId = RequestContext.get().getCurrUserId();
        OperateOption option = getOption();

        DynamicObject batchBillDy = dataEntities[0];

        DynamicObjectCollection entryDyCollection = batchBillDy.getDynamicObjectCollection("entryentity");
        // Holds all entry ids; they are used later both for the rollback call and to fill the
        // success list.
        List<Long> billIds = entryDyCollection.stream()
                .map(regBill -> regBill.getLong("id"))
                .collect(Collectors.toList());

        // 筛选出可以通过撤销操作撤销的单据
        List<Long> canRollbackBillIds = entryDyCollection.stream()
                .filter(regBill -> (regBill.getString("regstatus").equals(RegBusinessStatusEnum.ALREADY_REGED.getCode())
                        || regBill.getString("regstatus").equals(RegBusinessStatusEnum.REJECT_REG.getCode()))
                        && regBill.getString("syncstatus").equals("1"))
                .map(regBill -> regBill.getLong("id"))
                .collect(Collectors.toList());

        // 不能通过撤销操作撤销的单据中，同步状态为-2或0的直接终止
        List<DynamicObject> terminateRegBills = new ArrayList<>();
        for (DynamicObject regBill : entryDyCollection) {
            long regBillId = regBill.getLong("id");
            if (canRollbackBillIds.contains(regBillId)) {
                continue;
            }
            if (regBill.getString("syncstatus").equals("-2")
                    || regBill.getString("syncstatus").equals("0")) {
                // The new status is set on the entry row itself, and those same objects are what
                // syncRegTrace and syncRegProcess receive.
                regBill.set("regstatus", RegBusinessStatusEnum.TERMINATE_REG.getCode());
                terminateRegBills.add(regBill);
            }
        }
        if (!terminateRegBills.isEmpty()) {
            // The terminations happen before the rollback call and regardless of its result.
            IRegBillService.getInstance().syncRegTrace(terminateRegBills.toArray(new DynamicObject[0]), "1080");
            IRegBillService.getInstance().syncRegProcess(terminateRegBills.toArray(new DynamicObject[0]), RegBusinessStatusEnum.TERMINATE_REG.getCode());
            // 作废单据作废变更记录
            discardAffRecord(terminateRegBills);
        }

        // When nothing is rollbackable, the method returns before billstatus, termreason, termuser
        // and termdate are set on the batch bill.
        if (canRollbackBillIds.isEmpty()) {
            return;
        }

        // 撤销
        OperateOption operateOption = OperateOption.create();
        String reason = option.getVariableValue("termreason");
        operateOption.setVariableValue("termreason", reason);
        operateOption.setVariableValue("ishasright", "true");
        // Every entry id is passed, not just the rollbackable ones; errors for the other ids are
        // filtered out below.
        OperationResult result = new OperationServiceImpl().localInvokeOperation("rollback",
                "hdm_regbasebill",
                billIds.toArray(),
                operateOption);

        LOG.info("BatchRegRollbackOp.invoke.result={}", result);
        if (!result.isSuccess()) {
            // The merge function keeps the first row when an id repeats, so toMap does not throw
            // on duplicates.
            Map<Long, DynamicObject> regBillMap = entryDyCollection.stream()
                    .collect(Collectors.toMap(regBill -> regBill.getLong("id"), Function.identity(), (first, second) -> first));
            // 只保留可撤销单据的异常信息
            List<OperateErrorInfo> allErrorInfo = result.getAllErrorInfo();
            // Drops every error whose pk is not rollbackable, from the operation-level list and
            // then from each validator's list.
            allErrorInfo.removeIf(operateInfo -> !canRollbackBillIds.contains((Long) operateInfo.getPkValue()));
            for (ValidateResult validateError : result.getValidateResult().getValidateErrors()) {
                validateError.getAllErrorInfo().removeIf(operateInfo -> !canRollbackBillIds.contains((Long) operateInfo.getPkValue()));
            }
            // 将不可撤销的单据补充到结果的成功集合中
            billIds.removeAll(canRollbackBillIds);
            result.getSuccessPkIds().addAll(billIds);
            // 异常信息中的单据编号替换为工号
            allErrorInfo.forEach(info -> {
                DynamicObject regBill = regBillMap.get((Long) info.getPkValue());
                String empNumber = regBill.getString("bb_em_tid.empnumber");
                // replaceFirst treats the bill number as a regular expression and replaces its
                // first match with the employee number.
                info.setMessage(info.getMessage().replaceFirst(regBill.getString("ebillno"), empNumber));
            });

            // Repeats the replacement on the combined error and validation list, so validation
            // messages also show the employee number.
            for (IOperateInfo operateInfo : result.getAllErrorOrValidateInfo()) {
                DynamicObject regBill = regBillMap.get((Long) operateInfo.getPkValue());
                String empNumber = regBill.getString("bb_em_tid.empnumber");
                ((OperateInfo) operateInfo).setMessage(operateInfo.getMessage().replaceFirst(regBill.getString("ebillno"), empNumber));
            }

            // Success is recomputed from the errors left after filtering and copied onto this
            // operation's own result.
            result.setSuccess(result.getAllErrorOrValidateInfo().size() == 0);
            getOperationResult().setSuccess(result.getAllErrorOrValidateInfo().size() == 0);
            Map<String, String> customData = getOperationResult().getCustomData();
            if (customData == null) {
                customData = new HashMap<>(16);
            }
            // The serialized nested result is stored under invoke_result in the custom data, and a
            // new map is created if there was none.
            customData.put("invoke_result", SerializationUtils.toJsonString(result));
            getOperationResult().setCustomData(customData);
        }


        // Depends on this operation's result, which the block above sets when the rollback call
        // reported failure.
        if (this.getOperationResult().isSuccess()) {
            batchBillDy.set("billstatus", RegBillStatusEnum.ABANDONED.getCode());
            batchBillDy.set("termreason", reason);
            batchBillDy.set("termuser", currUserId);
            batchBillDy.set("termdate", currDate);
        }

    }

    /**
     * 作废终止的登记单据关联的变更记录
     *
     * @param terminateRegBills 登记业务单集合
     */
    private void discardAffRecord(List<DynamicObject> terminateRegBills) {

        // Returns at once for a null or empty list.
        if (CollectionUtils.isEmpty(terminateRegBills)) {
            return;
        }
        int length = terminateRegBills.size();
        if (length == 0) {
            return;
        }
        List<Object> idList = terminateRegBills.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
        // Reloads the affrecord field of the terminated bills by id, because the entry rows do not
        // carry it.
        DynamicObject[] regBills = IRegBillService.getInstance().query("affrecord",
                new QFilter[]{new QFilter("id", "in", idList)});
        // 需要作废的变更记录集合，关联对应的变更记录单
        List<Long> exeDiscardChgRecordIds = new ArrayList<>(length);
        Arrays.stream(regBills).forEach(regBill -> {
            // Collects one change record id for each reloaded bill.
            long affRecordId = regBill.getLong("affrecord");
            exeDiscardChgRecordIds.add(affRecordId);
        });
        if (CollectionUtils.isEmpty(exeDiscardChgRecordIds)) {
            LOG.warn("exeDiscardChgRecordIds is empty");
            return;
        }
        LOG.info("exeDiscardChgRecordIds：{}", exeDiscardChgRecordIds);
        // Discards those change records through the hpfs_chgrecord discard operation.
        OperationServiceUtil.localInvokeOperation(exeDiscardChgRecordIds.toArray(new Long[0]),
                "hpfs_chgrecord", "discard", false);
    }

}
