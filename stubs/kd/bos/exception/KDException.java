// Stand-in for the host platform's KDException: a technical error, its message from the cause or the code.
package kd.bos.exception;

public class KDException extends RuntimeException {

    public KDException(ErrorCode errorCode, Object... args) {
        super(errorCode.getMessage());
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause == null ? errorCode.getMessage() : cause.getMessage(), cause);
    }
}
