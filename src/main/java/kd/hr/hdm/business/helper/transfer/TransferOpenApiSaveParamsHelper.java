/*
 * Holds ProcessResult, an immutable pair of a success flag and a message for one processed
 * transfer-save OpenApi input.
 */
package kd.hr.hdm.business.helper.transfer;

/**
 * 调动保存 OpenApi 入参处理
 */
public final class TransferOpenApiSaveParamsHelper {

    private TransferOpenApiSaveParamsHelper() {
    }

    /**
     * 单条入参的处理结果：成功，或失败及其原因
     */
    public static final class ProcessResult {

        private final boolean success;

        /**
         * The constructor doesn't check this against success, so it may be null.
         */
        private final String errorMessage;

        public ProcessResult(boolean success, String errorMessage) {
            this.success = success;
            this.errorMessage = errorMessage;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }
}
