package kd.bos.kflow.expr.parser;

/**
 * Thrown when a design-time expression text holds a malformed tag or unbalanced brackets or
 * quotes, so it cannot be turned into a script.
 */
public class KExprException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KExprException(String message) {
        super(message);
    }
}
