// Stand-in for the host platform: an expression in parentheses in a formula.
package kd.bos.formula.excel;

public class Paren extends Expr {
    private final Expr inner;

    public Paren(Expr inner) {
        this.inner = inner;
    }

    @Override
    public String toString() {
        return "(" + inner + ")";
    }
}
