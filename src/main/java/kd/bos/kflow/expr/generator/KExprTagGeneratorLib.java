package kd.bos.kflow.expr.generator;

import java.util.ArrayList;
import java.util.List;

/**
 * Entry point for the tag builders of the expression editor, and the writer of the tag markup.
 * <p>
 * A tag is {@code {{kind|field|field...}}}. Inside a field the characters {@code % | { }} are
 * written as {@code %25 %7C %7B %7D}, so a tag always ends at the first {@code }}} and its fields
 * are split at every {@code |}. Kinds: {@code v} value (title, script), {@code f} function (title,
 * name, params...), {@code p} data-entity property (title, variable, property).
 * KExprUtils reads the same markup.
 */
public class KExprTagGeneratorLib {
    static final String TAG_START = "{{";
    static final String TAG_END = "}}";
    static final String SEPARATOR = "|";
    static final String KIND_VALUE = "v";
    static final String KIND_FUNCTION = "f";
    static final String KIND_PROP = "p";

    private KExprTagGeneratorLib() {
    }

    public static VariableTagGenerator variableGenerator() {
        return new VariableTagGenerator();
    }

    public static BosUDFTagGenerator bosUDFGenerator() {
        return new BosUDFTagGenerator();
    }

    public static KFUDFTagGenerator kfUDFGenerator() {
        return new KFUDFTagGenerator();
    }

    public static DataEntityPropTagGenerator dataEntityPropGenerator() {
        return new DataEntityPropTagGenerator();
    }

    /** Writes one tag; a null field is written empty. */
    static String tag(String kind, String... fields) {
        StringBuilder sb = new StringBuilder(TAG_START).append(kind);
        for (String field : fields) {
            sb.append(SEPARATOR).append(encode(field));
        }
        return sb.append(TAG_END).toString();
    }

    /**
     * Writes a function tag. Without param fields the parameter part is hidden; a call shown with
     * no params gets one empty param field, which reads back as {@code name()}.
     */
    static String functionTag(String title, String funcName, List<String> params, boolean hideParam) {
        List<String> fields = new ArrayList<>();
        fields.add(title);
        fields.add(funcName);
        if (!hideParam) {
            if (params == null || params.isEmpty()) {
                fields.add("");
            } else {
                fields.addAll(params);
            }
        }
        return tag(KIND_FUNCTION, fields.toArray(new String[0]));
    }

    /** Splits a single tag of the given kind into its decoded fields, or null if it is not one. */
    static String[] fields(String tag, String kind) {
        String head = TAG_START + kind + SEPARATOR;
        if (tag == null || !tag.startsWith(head) || !tag.endsWith(TAG_END)
                || tag.indexOf(TAG_END) != tag.length() - TAG_END.length()) {
            return null;
        }
        String[] fields = tag.substring(head.length(), tag.length() - TAG_END.length()).split("\\|", -1);
        for (int i = 0; i < fields.length; i++) {
            fields[i] = decode(fields[i]);
        }
        return fields;
    }

    private static String encode(String field) {
        if (field == null) {
            return "";
        }
        return field.replace("%", "%25").replace("|", "%7C").replace("{", "%7B").replace("}", "%7D");
    }

    private static String decode(String field) {
        // %25 last: every other escape starts with "%7", which a decoded "%" never precedes here.
        return field.replace("%7C", "|").replace("%7B", "{").replace("%7D", "}").replace("%25", "%");
    }
}
