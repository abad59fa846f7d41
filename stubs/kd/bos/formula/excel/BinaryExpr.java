// Stand-in for the host platform: two operands joined by an operator in a formula, e.g. a>1.
package kd.bos.formula.excel;

public class BinaryExpr extends Expr {
    private final String operator;
    private final Expr left;
    private final Expr right;

    public BinaryExpr(String operator, Expr left, Expr right) {
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    public String getOperator() {
        return operator;
    }

    /** Symbols are written tight (a+1), word operators with spaces (a and b). */
    @Override
    public String toString() {
        boolean word = Character.isLetter(operator.charAt(0));
        return left + (word ? " " + operator + " " : operator) + right;
    }
}
