// Stand-in for the host platform: a node of a parsed formula; toString() gives the formula text back.
package kd.bos.formula.excel;

public abstract class Expr {
    @Override
    public abstract String toString();
}
