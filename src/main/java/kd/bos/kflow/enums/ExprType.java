package kd.bos.kflow.enums;

/**
 * Kind of a stored expression value. Only the tagged expression language is used.
 */
public enum ExprType {
    Expr
}
