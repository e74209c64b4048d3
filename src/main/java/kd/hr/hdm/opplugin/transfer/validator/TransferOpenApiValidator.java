/*
 * Turns the per-item outcomes of OpenAPI save-parameter processing into operation errors. The
 * caller hands in the list of ProcessResult at construction, and validate pairs each result with
 * the data entity at the same index, logging each failed result and marking its entity fatal.
 */
package kd.hr.hdm.opplugin.transfer.validator;

import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hdm.business.helper.transfer.TransferOpenApiSaveParamsHelper;

/**
 * hr-hdm-opplugin
 * 调动保存OpenApi入参处理校验器处理结果校验插件
 */
public class TransferOpenApiValidator extends AbstractValidator {

    private static final Log LOGGER = LogFactory.getLog(TransferOpenApiValidator.class);

    private final List<TransferOpenApiSaveParamsHelper.ProcessResult> processResults;

    public TransferOpenApiValidator(List<TransferOpenApiSaveParamsHelper.ProcessResult> processResults) {

        this.processResults = processResults;
    }


    @Override
    public void validate() {

        // 校验处理结果
        ExtendedDataEntity[] entities = getDataEntities();
        // There is nothing to pair if either side is null or empty.
        if (entities == null || entities.length == 0 || processResults == null || processResults.isEmpty()) {
            return;
        }

        // Pairing is by position and stops at the shorter list. With 3 results and 2 entities only
        // the first two are checked.
        for (int i = 0; i < processResults.size() && i < entities.length; i++) {
            TransferOpenApiSaveParamsHelper.ProcessResult result = processResults.get(i);
            if (!result.isSuccess()) {
                LOGGER.error("TransferOpenApiSaveParamsHelper***setTransferOpenApiSaveParams***fail: " + result.getErrorMessage());
                addFatalErrorMessage(entities[i], result.getErrorMessage());
            }
        }
    }

}
