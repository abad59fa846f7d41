// Stand-in for the host platform: a business exception.
package kd.bos.exception;

public class KDBizException extends KDException {
    public KDBizException(Throwable cause, ErrorCode code, Object... args) {
        super(cause, code, args);
    }

    public KDBizException(String message) {
        super(BosErrorCode.bOS, message);
    }
}
