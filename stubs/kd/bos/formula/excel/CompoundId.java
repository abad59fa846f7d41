// Stand-in for the host platform: a dotted name in a formula, e.g. a.b.
package kd.bos.formula.excel;

import java.util.List;

public class CompoundId extends Expr {
    private final List<String> parts;

    public CompoundId(List<String> parts) {
        this.parts = List.copyOf(parts);
    }

    @Override
    public String toString() {
        return String.join(".", parts);
    }
}
