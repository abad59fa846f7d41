package kd.bos.kflow.expr.generator;

import java.util.List;

/**
 * Builds a function tag for a platform formula function.
 */
public class BosUDFTagGenerator {
    private String funcName;
    private String title;
    private List<String> params;
    private boolean hideParam;

    public BosUDFTagGenerator setFuncName(String funcName) {
        this.funcName = funcName;
        return this;
    }

    public BosUDFTagGenerator setTitle(String title) {
        this.title = title;
        return this;
    }

    public BosUDFTagGenerator setParams(List<String> params) {
        this.params = params;
        return this;
    }

    public BosUDFTagGenerator hideParam(boolean hide) {
        this.hideParam = hide;
        return this;
    }

    public String build() {
        return KExprTagGeneratorLib.functionTag(title, funcName, params, hideParam);
    }
}
