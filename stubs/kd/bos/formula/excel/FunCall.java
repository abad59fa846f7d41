// Stand-in for the host platform: a function call in a formula, e.g. ROUND(number,2).
package kd.bos.formula.excel;

import java.util.Arrays;
import java.util.stream.Collectors;

public class FunCall extends Expr {
    private final String name;
    private final Expr[] params;

    public FunCall(String name, Expr[] params) {
        this.name = name;
        this.params = params;
    }

    public String getName() {
        return name;
    }

    public Expr[] getParams() {
        return params;
    }

    @Override
    public String toString() {
        return name + "(" + Arrays.stream(params).map(Expr::toString).collect(Collectors.joining(",")) + ")";
    }
}
