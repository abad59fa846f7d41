// Stand-in for the host platform: an operator before one operand in a formula, e.g. -x or not x.
package kd.bos.formula.excel;

public class UnaryExpr extends Expr {
    private final String operator;
    private final Expr operand;

    public UnaryExpr(String operator, Expr operand) {
        this.operator = operator;
        this.operand = operand;
    }

    public String getOperator() {
        return operator;
    }

    @Override
    public String toString() {
        return operator + (Character.isLetter(operator.charAt(0)) ? " " : "") + operand;
    }
}
