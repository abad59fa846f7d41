// Stand-in for the host platform: a constant in a formula: a number (BigDecimal) or a string.
package kd.bos.formula.excel;

import java.math.BigDecimal;

public class Literal extends Expr {
    public static final int NUMBER = 1;
    public static final int STRING = 2;

    private final Object value;
    private final int type;

    public Literal(Object value, int type) {
        this.value = value;
        this.type = type;
    }

    public Object getValueObject() {
        return value;
    }

    /** {@link #STRING} for a string, {@link #NUMBER} for a number. */
    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        if (type == STRING) {
            return "\"" + String.valueOf(value).replace("\"", "\"\"") + "\"";
        }
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value);
    }
}
