// Stand-in for the host platform's KDBizException: an error whose message is shown to the user.
package kd.bos.exception;

public class KDBizException extends KDException {

    public KDBizException(String message) {
        super(new ErrorCode("bos.bizError", message));
    }

    public KDBizException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(new RuntimeException(errorCode.getMessage(), cause), errorCode, args);
    }
}
