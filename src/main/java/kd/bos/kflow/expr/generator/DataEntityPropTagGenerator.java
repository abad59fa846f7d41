package kd.bos.kflow.expr.generator;

/**
 * Builds a data-entity property tag (a variable and one of its property or entry keys), and reads
 * one back with {@link #fromValue(String)}.
 */
public class DataEntityPropTagGenerator {
    private String variable;
    private String prop;
    private String title;

    public DataEntityPropTagGenerator setDataEntityVariableName(String variable) {
        this.variable = variable;
        return this;
    }

    public DataEntityPropTagGenerator setPropName(String prop) {
        this.prop = prop;
        return this;
    }

    public DataEntityPropTagGenerator setTitle(String title) {
        this.title = title;
        return this;
    }

    public String build() {
        return KExprTagGeneratorLib.tag(KExprTagGeneratorLib.KIND_PROP, title, variable, prop);
    }

    /**
     * Fills this generator from a built tag. Text that is not exactly one property tag leaves the
     * variable and property null.
     */
    public DataEntityPropTagGenerator fromValue(String builtTag) {
        String[] fields = KExprTagGeneratorLib.fields(builtTag, KExprTagGeneratorLib.KIND_PROP);
        if (fields != null && fields.length == 3) {
            this.title = fields[0];
            this.variable = fields[1];
            this.prop = fields[2];
        }
        return this;
    }

    public String getVariable() {
        return variable;
    }

    public String getProp() {
        return prop;
    }
}
