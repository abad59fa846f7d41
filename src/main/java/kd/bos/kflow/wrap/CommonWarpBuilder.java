package kd.bos.kflow.wrap;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Writes a call of the script's $common helper, e.g. {@code $common.getValue(order,'billno')}.
 * Arguments are joined by a bare comma, the same form the field read methods use.
 */
public class CommonWarpBuilder {
    private final String method;
    private final List<WarpParam> params;

    public CommonWarpBuilder(String method, List<WarpParam> params) {
        this.method = method;
        this.params = params;
    }

    public String getScript() {
        String args = params.stream()
                .map(p -> p.quoted ? "'" + p.value + "'" : p.value)
                .collect(Collectors.joining(","));
        return "$common." + method + "(" + args + ")";
    }
}
