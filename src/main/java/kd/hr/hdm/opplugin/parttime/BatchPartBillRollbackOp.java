/*
 * Voids batch part-time transfer bills by running the "rollback" operation on every part-time
 * application bill listed in their rows, then reworking that child result. Errors from
 * applications whose synresult is "0" or "2" are dropped and those ids count as successes. The
 * remaining messages show the employee number in place of the bill number. If nothing fails, the
 * batch bills are set to F with termination fields; otherwise the serialized child result goes
 * into custom data. Either way, the filtered applications get termination values and their
 * affiliation records discarded.
 */
package kd.hr.hdm.opplugin.parttime;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ValidateResult;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hdm.business.application.parttime.service.IParttimeBillService;
import kd.hr.hdm.business.domain.parttime.repository.ParttimeApplyRepository;
import kd.hr.hdm.business.domain.parttime.repository.ParttimeBatchRepository;
import kd.hr.hdm.business.domain.utils.OperationServiceUtil;
import kd.hr.hdm.common.parttime.service.ParttimeApplyBillHelper;
import kd.hr.hdm.opplugin.parttime.validator.BatchPartBillRollbackValidator;

/**
 * 批量兼职转任单作废
 *
 */
public final class BatchPartBillRollbackOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The base fields are kept, and these keys are added because the transaction writes
        // billstatus and the term fields on the batch bills and reads row status.
        super.onPreparePropertys(e);

        List<String> fieldKeys = Lists.newArrayList("entryentity.parttimestatus", "entryentity.synresult",
                "billstatus", "termreason", "termuser", "termdate");
        e.getFieldKeys().addAll(fieldKeys);
    }

    /**
     * 校验器
     * @param e    addValidators event
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        // 作废前校验数据
        e.addValidator(new BatchPartBillRollbackValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operationKey = e.getOperationKey();
        // 仅做校验的操作，不执行作废
        if ("rollback_validator".equals(operationKey)) {
            // "rollback_validator" only runs the validators. Cancelling here stops the child
            // rollback and all later updates.
            e.setCancelOperation(true);
            return;
        }
        // The user and date are captured once, so every batch bill and every terminated
        // application gets identical termuser and termdate values.
        long currUserId = RequestContext.get().getCurrUserId();
        Date termDate = new Date();
        // 获取自定义参数
        OperateOption option = this.getOption();
        // If the caller passed no "termreason" variable, an empty string is written as the reason.
        String termReason = option.getVariableValue("termreason", "");
        // 获取待作废的兼职转任单集合
        DynamicObject[] batchPartBills = e.getDataEntities();
        // Row ids are used directly as application bill ids. For example, two batch bills with 3
        // and 2 rows give 5 ids.
        Long[] partBillIds =  Arrays.stream(batchPartBills)
                .map(dyn -> dyn.getDynamicObjectCollection("entryentity"))
                .flatMap(Collection::stream)
                .map(entryRow -> entryRow.getLong("id"))
                .toArray(Long[]::new);

        // 查询兼职申请单
        DynamicObject[] partBillInDb = ParttimeApplyRepository.getInstance().queryByIds(
                "id,billno,bb_em_tid,termreason,termdate,termuser,parttimestatus," +
                        "billstatus,synresult", Arrays.asList(partBillIds));
        // This id lookup is used to find each error's billno and employee number when messages are
        // rewritten.
        Map<Long, DynamicObject> partBillIdToDynMap = Arrays.stream(partBillInDb)
                .collect(Collectors.toMap(dyn -> dyn.getLong("id"), Function.identity()));

        // These are the applications whose rollback errors are ignored and which are terminated
        // directly further down.
        Set<Long> statusFailIdSet = Arrays.stream(partBillInDb)
                .filter(BatchPartBillRollbackOp::statusFailFilter)
                .map(dyn -> dyn.getLong("id"))
                .collect(Collectors.toSet());

        // The same option is passed on, so the child rollback sees the caller's variables,
        // including termreason.
        OperationResult localOperationResult = OperationServiceUtil.localInvokeOperation(partBillIds,
                "hdm_parttimeapplybill", "rollback", option);

        if (!localOperationResult.isSuccess()) {
            List<OperateErrorInfo> allErrorInfo =  localOperationResult.getAllErrorInfo();
            List<ValidateResult> validateErrors =  localOperationResult.getValidateResult().getValidateErrors();

            // Errors for the ignored ids are removed from both the operation errors and every
            // validator's errors, so those bills cannot block the batch.
            allErrorInfo.removeIf(info -> statusFailIdSet.contains((Long) info.getPkValue()));
            validateErrors.forEach(validateError -> {

                validateError.getAllErrorInfo().removeIf(info -> statusFailIdSet.contains((Long) info.getPkValue()));
            });

            allErrorInfo.forEach(info -> {
                DynamicObject partBill =  partBillIdToDynMap.get((Long) info.getPkValue());
                // The first match of the billno is replaced with the employee number. For example,
                // a message naming bill PT001 then names that applicant's employee number instead.
                info.setMessage(info.getMessage().replaceFirst(partBill.getString("billno"),
                        partBill.getString("bb_em_tid.empnumber")));
            });

            List<OperateErrorInfo> validateErrorInfos = validateErrors.stream()
                    .flatMap(validateError -> validateError.getAllErrorInfo().stream())
                    .collect(Collectors.toList());
            validateErrorInfos.forEach(info -> {
                DynamicObject partBill =  partBillIdToDynMap.get((Long) info.getPkValue());
                info.setMessage(info.getMessage().replaceFirst(partBill.getString("billno"),
                        partBill.getString("bb_em_tid.empnumber")));
            });
            // The ignored ids are reported as successes, and success is recomputed from what
            // remains. For example, three errors that all came from bills with synresult "2" leave
            // nothing, so the result becomes successful.
            localOperationResult.getSuccessPkIds().addAll(statusFailIdSet);
            localOperationResult.setSuccess(localOperationResult.getAllErrorOrValidateInfo().size() == 0);

            // The batch result follows the filtered child result. It is only changed here when the
            // child rollback failed.
            this.getOperationResult().setSuccess(localOperationResult.getAllErrorOrValidateInfo().size() == 0);

        }

        if (!this.getOperationResult().isSuccess()) {
            OperationResult batchOpResult = this.getOperationResult();
            Map<String, String> resultMap = batchOpResult.getCustomData();
            resultMap.put("allSuccess", "false");
            // The whole child result is stored as Base64 so the caller can rebuild it and show the
            // errors for each application.
            resultMap.put("result", SerializationUtils.serializeToBase64(localOperationResult));
        } else {
            // Only when everything succeeded are the batch bills marked F, given the term fields
            // and saved together.
            Arrays.stream(batchPartBills).forEach(dyn -> {
                dyn.set("billstatus", "F");
                dyn.set("termreason", termReason);
                dyn.set("termuser", currUserId);
                dyn.set("termdate", termDate);
            });
            ParttimeBatchRepository.getInstance().batchUpdate(Lists.newArrayList(batchPartBills));
            OperationResult batchOpResult = this.getOperationResult();
            Map<String, String> resultMap = batchOpResult.getCustomData();
            resultMap.put("allSuccess", "true");
        }


        // This runs whatever the outcome. peek sets the term fields on each filtered application
        // as the array is built, and the array is then saved.
        DynamicObject[] toBeUpdateBills = Arrays.stream(partBillInDb)
                .filter(BatchPartBillRollbackOp::statusFailFilter)
                .peek(dyn -> ParttimeApplyBillHelper.setTermFieldValue(dyn, currUserId, termDate, termReason))
                .toArray(DynamicObject[]::new);
        ParttimeApplyRepository.getInstance().update(toBeUpdateBills);

        List<Long> billIds = Arrays.stream(toBeUpdateBills)
                .map(bill -> bill.getLong("id"))
                .collect(Collectors.toList());
        // Affiliation records are discarded only for the applications terminated just above.
        IParttimeBillService.getInstance().discardAffRecord(billIds);
    }

    /**
     * True only for synresult "0" or "2". A null or any other value gives false.
     */
    private static boolean statusFailFilter(DynamicObject dyn) {
        String synResult = dyn.getString("synresult");
        return "0".equals(synResult) || "2".equals(synResult);
    }
}
