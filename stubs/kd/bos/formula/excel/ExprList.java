// Stand-in for the host platform: several expressions in one pair of parentheses, e.g. (a,b).
package kd.bos.formula.excel;

import java.util.List;
import java.util.stream.Collectors;

public class ExprList extends Expr {
    private final List<Expr> items;

    public ExprList(List<Expr> items) {
        this.items = List.copyOf(items);
    }

    public List<Expr> getItems() {
        return items;
    }

    @Override
    public String toString() {
        return items.stream().map(Expr::toString).collect(Collectors.joining(",", "(", ")"));
    }
}
