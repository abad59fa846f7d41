/*
 * Pairs an expression kind with its text.
 */
package kd.bos.kflow.meta.activity;

import kd.bos.kflow.enums.ExprType;

/**
 * An expression of a setting: its kind and its design text.
 */
public class ExprInfo {
    private ExprType exprType;
    private String value;

    /**
     * Leaves both fields null until the setters fill them, so a reader may meet a missing kind or
     * value.
     */
    public ExprInfo() {
    }

    public ExprInfo(ExprType exprType, String value) {
        this.exprType = exprType;
        this.value = value;
    }

    public ExprType getExprType() {
        return exprType;
    }

    public void setExprType(ExprType exprType) {
        this.exprType = exprType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
