package kd.bos.kflow.wrap;

/**
 * One argument of a $common call. A quoted argument is written as a single-quoted string literal,
 * an unquoted one as is (a variable name).
 */
public class WarpParam {
    final String value;
    final boolean quoted;

    public WarpParam(String value, boolean quoted) {
        this.value = value;
        this.quoted = quoted;
    }
}
