/*
 * Turns a platform function definition into a function tag for the expression editor. The
 * definition text is parsed with the formula engine, and the function name and argument texts are
 * fed to a tag generator whose built text becomes the apply value. The constructor then replaces
 * the label and id with the function type's own name and id. toMap packs the label, the function
 * tag type, apply and the platform function id into the keys the editor's tag configs use.
 */
package kd.bos.kflow.designer.expression;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.function.FunctionType;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.BinaryExpr;
import kd.bos.formula.excel.CompoundId;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.ExprList;
import kd.bos.formula.excel.FunCall;
import kd.bos.formula.excel.Literal;
import kd.bos.formula.excel.Macro;
import kd.bos.formula.excel.NamedExpr;
import kd.bos.formula.excel.Paren;
import kd.bos.formula.excel.UnaryExpr;
import kd.bos.kflow.expr.generator.BosUDFTagGenerator;
import kd.bos.kflow.expr.generator.KExprTagGeneratorLib;

/**
 * 功能组件函数转换
 */

public class BosUDFExprDesc {
    private String label;
    private String apply;
    private String funcName;
    private String id = "";

    /**
     * Uses the function type's definition text as the formula to convert.
     */
    BosUDFExprDesc(FunctionType functionType) {
        this(functionType.getDef(), functionType);
    }

    /**
     * init must run first: it sets label to the parsed function name, which the next line then
     * replaces with the function type's display name.
     */
    BosUDFExprDesc(String funcValue, FunctionType functionType) {
        init(funcValue);
        this.id = functionType.getId();
        this.label = functionType.getName().toString();
    }

    private void init(String funcValue) {
        Expr expr = FormulaEngine.parseFormula(funcValue);
        BosUDFTagGenerator gen = KExprTagGeneratorLib.bosUDFGenerator();
        // For a parsed call, the call's name becomes title and function name, and each argument is
        // rendered by getParamStringValue; a call with no arguments gives the generator no params.
        if (expr instanceof FunCall) {
            funcName = ((FunCall)expr).getName();
            gen.setFuncName(funcName).setTitle(funcName);
            Expr[] exp = ((FunCall)expr).getParams();
            if (exp != null && exp.length>0){
                List<String> paramNames = new ArrayList<>(exp.length);
                for (Expr e:exp){
                    paramNames.add(getParamStringValue(e));
                }
                gen.setParams(paramNames);
            }
            this.apply = gen.build();
        } else {
            // Text that does not parse as a call is used raw. If it has parentheses, e.g. NOW(),
            // every "(" and ")" is removed to give NOW; if it has none, the generator is told to
            // hide the parameter part.
            funcName = funcValue;
            if (funcName.contains("(")) {
                funcName = funcName.replace("(", "").replace(")", "").trim();
            } else {
                gen.hideParam(true);
            }
            gen.setTitle(funcName);
            gen.setFuncName(funcName);
        }
        this.label = funcName;
        this.apply = gen.build();
    }

    /**
     * Renders one argument as text using the expression's own toString, except for literals, whose
     * raw value is used; string literals get their quotes put back.
     */
    private String getParamStringValue(Expr expr) {
        String value = expr.toString();
        if (expr instanceof BinaryExpr) {
        } else if (expr instanceof CompoundId) {
        } else if (expr instanceof ExprList) {
        } else if (expr instanceof FunCall) {
        } else if (expr instanceof Literal) {
            Object literalValue = ((Literal)expr).getValueObject();
            switch (((Literal)expr).getType()) {
                // string literal: keep it quoted
                case Literal.STRING:
                    value = "\"" + literalValue.toString() + "\"";
                    break;
                default:
                    value = literalValue.toString();
            }

        } else if (expr instanceof Macro) {
        } else if (expr instanceof NamedExpr) {
        } else if (expr instanceof Paren) {
        } else if (expr instanceof UnaryExpr) {
        }
        return value;
    }

    public String getExpr() {
        return this.apply;
    }

    public Map<String, String> toMap() {
        return toMap(new HashMap<>());
    }

    /**
     * Writes the four entries into the given map, replacing any values already under those keys,
     * and returns that same map.
     */
    public Map<String, String> toMap(HashMap<String, String> result) {
        result.put(KExprEditor.TAGCONFIG_LABEL, this.label);
        result.put(KExprEditor.TAGCONFIG_TYPE, KExprEditor.TagType.FUNCTION.getValue());
        result.put(KExprEditor.TAGCONFIG_APPLY, this.apply);
        result.put(KExprEditor.TAGCONFIG_BOSFUNCID, this.id);
        return result;
    }
}
