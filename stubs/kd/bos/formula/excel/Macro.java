// Stand-in for the host platform: a macro reference in a formula. The stand-in's parser never
// produces one; the class exists for callers that test a node's kind.
package kd.bos.formula.excel;

public class Macro extends NamedExpr {
    public Macro(String name) {
        super(name);
    }
}
