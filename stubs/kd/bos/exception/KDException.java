// Stand-in for the host platform: the platform's exception; its message is the code's pattern
// formatted with the arguments.
package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(String.format(code.getMessage(), args), cause);
    }

    public KDException(ErrorCode code, Object... args) {
        super(String.format(code.getMessage(), args));
    }
}
