package kd.bos.kflow.func;

import kd.bos.kflow.expr.generator.KExprTagGeneratorLib;

/**
 * The operator buttons of the expression editor. Each inserts a value tag whose title is the
 * symbol shown and whose value is the script operator; "()" and "[]" insert an opening and a
 * closing tag.
 */
public enum OpExpr {
    PLUS("plus", "+", "+"),
    SUBTRACT("subtract", "-", "-"),
    MULTIPLE("multiple", "*", "*"),
    DIVIDE("divide", "/", "/"),
    EQUAL("equal", "==", "=="),
    SQUAREBRACKETS("squarebrackets", "[]", "[]"),
    LESS("less", "<", "<"),
    LESSEQUAL("lessequal", "<=", "<="),
    GREATER("greater", ">", ">"),
    GREATEREQUAL("greaterequal", ">=", ">="),
    LEFTPARENTHESES("leftparentheses", "(", "("),
    RIGHTPARENTHESES("rightparentheses", ")", ")"),
    PARENTHESES("parentheses", "()", "()"),
    AND("and", "and", "&&"),
    OR("or", "or", "||");

    private final String key;
    private final String value;
    private final String script;

    OpExpr(String key, String value, String script) {
        this.key = key;
        this.value = value;
        this.script = script;
    }

    /** The operator of a button key, or null if the key is unknown. */
    public static OpExpr get(String key) {
        for (OpExpr op : values()) {
            if (op.key.equals(key)) {
                return op;
            }
        }
        return null;
    }

    public String getValue() {
        return value;
    }

    public String buildExprTag() {
        if (this == PARENTHESES || this == SQUAREBRACKETS) {
            return tag(value.substring(0, 1), script.substring(0, 1)) + tag(value.substring(1), script.substring(1));
        }
        return tag(value, script);
    }

    private static String tag(String title, String script) {
        return KExprTagGeneratorLib.variableGenerator().setValue(script).setTitle(title).build();
    }
}
