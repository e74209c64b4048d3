/*
 * Extends the embedded-panel bill template operation for transfers. It supplies the transaction
 * code "transfer_inner_save". After the base return handling, it strips warnings from the result
 * whenever the result also carries an error. Errors are searched in the result's own error list
 * and in each validation result, and only Error or FatalError count. When one is found, Warning
 * entries are dropped from the validation results and from the interaction context's custom infos,
 * and the dropped messages are logged. When no error is found, warnings stay as they are.
 */
package kd.hr.hdm.opplugin.transfer;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.hr.common.plugin.embed.EmbedPanelBillTplOp;

public final class TransferEmbedPanelBillTplOp extends EmbedPanelBillTplOp {

    private static final Log LOGGER = LogFactory.getLog(TransferEmbedPanelBillTplOp.class);

    protected String getTccTxCode() {
        return "transfer_inner_save";
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        // super runs first so the filtering works on the result after the base class has finished
        // with it.
        super.onReturnOperation(e);
        suppressSecondConfirmWhenError(e);
    }

    /**
     * 如果操作结果存在错误或异常，则移除校验结果和 InteractionContext 中的 warning 信息，避免产生二次确认弹框。
     */
    private void suppressSecondConfirmWhenError(ReturnOperationArgs e) {
        IOperationResult opResult = e.getOperationResult();
        // instanceof is false for null as well, so a null result also returns here after logging
        // the type as "null".
        if (!(opResult instanceof OperationResult)) {
            LOGGER.debug("suppressSecondConfirm skip: not OperationResult, type={}",
                opResult == null ? "null" : opResult.getClass().getName());
            return;
        }

        OperationResult operationResult = (OperationResult)opResult;
        boolean hasError = containsErrorLevel(operationResult.getAllErrorInfo());

        ValidateResultCollection validateResult = operationResult.getValidateResult();
        // A missing validation collection gives a null list, which both the error search and the
        // removal loop skip.
        List<ValidateResult> validateErrors = validateResult == null ? null : validateResult.getValidateErrors();

        if (validateErrors != null) {
            for (ValidateResult vr : validateErrors) {
                if (containsErrorLevel(vr.getAllErrorInfo())) {
                    hasError = true;
                }
            }
        }

        LOGGER.info("suppressSecondConfirm: hasError={}, validateSize={}", hasError, validateErrors == null ? 0 : validateErrors.size());

        if (!hasError) {
            LOGGER.info("suppressSecondConfirm: no error, keep warning.");
            return;
        }

        // The removed messages are collected only for the final log line and are not returned.
        List<String> removedMsgs = new ArrayList<>(10);
        if (validateErrors != null) {
            for (ValidateResult vr : validateErrors) {
                List<OperateErrorInfo> before = vr.getAllErrorInfo();
                collectWarningMessages(before, removedMsgs);
                // Each list is replaced by a new filtered copy that keeps the non-warning entries
                // in their original order. For example, [Warning, Error] becomes [Error].
                vr.setAllErrorInfo(filterOutWarning(before));
            }
        }

        InteractionContext interactionContext = operationResult.getInteractionContext();
        // If either the context or its list is null, this step is skipped, and removedMsgs holds
        // only the validation warnings.
        if (interactionContext != null && interactionContext.getCustOperateInfos() != null) {
            List<OperateErrorInfo> before = interactionContext.getCustOperateInfos();
            collectWarningMessages(before, removedMsgs);
            interactionContext.setCustOperateInfos(filterOutWarning(before));
        }

        LOGGER.info("suppressSecondConfirm: removed {} warning(s): {}", removedMsgs.size(), removedMsgs);
    }

    private void collectWarningMessages(List<OperateErrorInfo> infos, List<String> messages) {
        if (infos == null || infos.isEmpty()) {
            return;
        }
        for (OperateErrorInfo info : infos) {
            if (info.getLevel() == ErrorLevel.Warning) {
                messages.add(info.getMessage());
            }
        }
    }

    private boolean containsErrorLevel(List<OperateErrorInfo> infos) {
        if (infos == null || infos.isEmpty()) {
            return false;
        }
        for (OperateErrorInfo info : infos) {
            ErrorLevel level = info.getLevel();
            // Only Error and FatalError count, so a list made up only of warnings returns false.
            if (level == ErrorLevel.Error || level == ErrorLevel.FatalError) {
                return true;
            }
        }
        return false;
    }

    private List<OperateErrorInfo> filterOutWarning(List<OperateErrorInfo> infos) {
        if (infos == null || infos.isEmpty()) {
            // Null or empty input returns a new empty list, so the setters above never receive
            // null from this method.
            return new ArrayList<>(0);
        }
        List<OperateErrorInfo> kept = new ArrayList<>(infos.size());
        for (OperateErrorInfo info : infos) {
            if (info.getLevel() != ErrorLevel.Warning) {
                kept.add(info);
            }
        }
        return kept;
    }

}
