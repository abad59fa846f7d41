// Stand-in for the host platform: a filter on an entity's fields, joined with and/or; the host turns
// it into SQL with parameters.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nest = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        nest.add(new Object[] {"AND", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nest.add(new Object[] {"OR", filter});
        return this;
    }

    /** The SQL condition, with the columns the function names and the values added to params. */
    public String toSql(Function<String, String> column, List<Object> params) {
        StringBuilder sql = new StringBuilder("(").append(own(column, params));
        for (Object[] joined : nest) {
            sql.append(' ').append(joined[0]).append(' ').append(((QFilter) joined[1]).toSql(column, params));
        }
        return sql.append(')').toString();
    }

    private String own(Function<String, String> column, List<Object> params) {
        String name = column.apply(property);
        switch (cp) {
            case "is null":
            case "is not null":
                return name + " " + cp.toUpperCase();
            case "in":
            case "not in":
                List<Object> values = values(value);
                if (values.isEmpty()) {
                    return "in".equals(cp) ? "1=0" : "1=1";
                }
                params.addAll(values);
                return name + " " + cp.toUpperCase() + " (" + String.join(",", Collections.nCopies(values.size(), "?")) + ")";
            case "=":
            case "!=":
            case "<>":
            case ">":
            case "<":
            case ">=":
            case "<=":
            case "like":
            case "not like":
                params.add(value);
                return name + " " + cp.toUpperCase() + " ?";
            default:
                throw new IllegalArgumentException("compare type " + cp);
        }
    }

    private static List<Object> values(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            List<Object> list = new ArrayList<>();
            for (long v : (long[]) value) {
                list.add(v);
            }
            return list;
        }
        return new ArrayList<>(List.of(value));
    }
}
