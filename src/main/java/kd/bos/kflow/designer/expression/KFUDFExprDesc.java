/*
 * Turns a flow front-end function definition into a function tag by splitting its text by hand
 * rather than parsing it. It then exposes the built tag text and a tag config map that carries the
 * flow function id. As in the platform version, the constructor replaces the label set by init
 * with the function type's name and sets the id.
 */
package kd.bos.kflow.designer.expression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.function.FunctionType;
import kd.bos.formula.excel.Expr;
import kd.bos.kflow.expr.generator.KExprTagGeneratorLib;
import kd.bos.kflow.expr.generator.KFUDFTagGenerator;

/**
 * 流程前端函数转换描述
 */

public class KFUDFExprDesc {
    private String label;
    private String apply;
    private String funcName;
    private String id = "";

    KFUDFExprDesc(FunctionType functionType) {
        this(functionType.getDef(), functionType);
    }

    KFUDFExprDesc(String funcValue, FunctionType functionType) {
        init(funcValue);
        this.id = functionType.getId();
        this.label = functionType.getName().toString();
    }

    private void init(String funcValue) {
        KFUDFTagGenerator gen = KExprTagGeneratorLib.kfUDFGenerator();
        funcName = funcValue;
        List<String> param = new ArrayList<>(10);
        // For example, "fmt(a,b)" gives name fmt and params a and b, keeping any spaces. "f()"
        // gives one empty param, and "f(" gives none. Text without "(" hides the parameter part
        // and keeps the empty list.
        if (funcName.contains("(")) {
            String[] funcNameParam = funcName.split("\\(");
            funcName = funcNameParam[0];

            if(funcNameParam.length>1) {
                param.addAll(Arrays.asList(funcNameParam[1].replace(")", "").split(",")));
            }
        } else {
            gen.hideParam(true);
        }
        gen.setTitle(funcName);
        gen.setFuncName(funcName);
        gen.setParams(param);
        this.label = funcName;
        this.apply = gen.build();
    }

    private String getParamStringValue(Expr expr) {
        String value = expr.toString();
        return value;
    }

    public String getExpr() {
        return this.apply;
    }

    public Map<String, String> toMap() {
        return toMap(new HashMap<>());
    }

    /**
     * Same as the platform version, but stores the id under kfFuncId instead of bosFuncId.
     */
    public Map<String, String> toMap(HashMap<String, String> result) {
        result.put(KExprEditor.TAGCONFIG_LABEL, this.label);
        result.put(KExprEditor.TAGCONFIG_TYPE, KExprEditor.TagType.FUNCTION.getValue());
        result.put(KExprEditor.TAGCONFIG_APPLY, this.apply);
        result.put(KExprEditor.TAGCONFIG_KFFUNCID, this.id);
        return result;
    }
}
