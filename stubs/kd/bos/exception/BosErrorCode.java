// Stand-in for the host platform: the platform's error codes.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode bOS = new ErrorCode("bos", "%s");
    public static final ErrorCode sQL = new ErrorCode("sql", "%s");
    public static final ErrorCode downloadFailed = new ErrorCode("downloadFailed", "%s");
}
