package kd.bos.kflow.expr.generator;

/**
 * Builds a value tag: a variable or field read method, or a keyword or operator. The title is
 * shown to the user; the value is the script written in its place.
 */
public class VariableTagGenerator {
    private String value;
    private String title;

    public VariableTagGenerator setValue(String value) {
        this.value = value;
        return this;
    }

    public VariableTagGenerator setTitle(String title) {
        this.title = title;
        return this;
    }

    public String build() {
        return KExprTagGeneratorLib.tag(KExprTagGeneratorLib.KIND_VALUE, title, value);
    }
}
