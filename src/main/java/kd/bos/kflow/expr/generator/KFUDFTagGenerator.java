package kd.bos.kflow.expr.generator;

import java.util.List;

/**
 * Builds a function tag for a K function of the flow.
 */
public class KFUDFTagGenerator {
    private String funcName;
    private String title;
    private List<String> params;
    private boolean hideParam;

    public KFUDFTagGenerator setFuncName(String funcName) {
        this.funcName = funcName;
        return this;
    }

    public KFUDFTagGenerator setTitle(String title) {
        this.title = title;
        return this;
    }

    public KFUDFTagGenerator setParams(List<String> params) {
        this.params = params;
        return this;
    }

    public KFUDFTagGenerator hideParam(boolean hide) {
        this.hideParam = hide;
        return this;
    }

    public String build() {
        return KExprTagGeneratorLib.functionTag(title, funcName, params, hideParam);
    }
}
