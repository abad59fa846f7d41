// Stand-in for the host platform: a plain name in a formula, e.g. number.
package kd.bos.formula.excel;

public class NamedExpr extends Expr {
    private final String name;

    public NamedExpr(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
