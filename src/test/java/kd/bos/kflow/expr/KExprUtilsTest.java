/*
 * Tests KExprUtils on tagged expression text. getDisplayValue renders each tag's title, and
 * parser2KDScript renders its script form. Tags come from the generator library and OpExpr.
 * Malformed or unbalanced text must make parser2KDScript throw KExprException.
 */
package kd.bos.kflow.expr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.kflow.expr.generator.DataEntityPropTagGenerator;
import kd.bos.kflow.expr.generator.KExprTagGeneratorLib;
import kd.bos.kflow.expr.generator.KFUDFTagGenerator;
import kd.bos.kflow.expr.parser.KExprException;
import kd.bos.kflow.func.OpExpr;

class KExprUtilsTest {

    @Test
    void tagsGiveDisplayValueAndScript() {
        // The title contains "|", braces and "%" to show such characters pass through to the
        // display text untouched.
        String amount = KExprTagGeneratorLib.variableGenerator()
                .setValue("$common.getValue(order,'amount')").setTitle("order.Amount|Total {x}%").build();
        String baseData = new KFUDFTagGenerator().setFuncName("GetBaseData").setTitle("GetBaseData")
                .setParams(Arrays.asList("\"42\"", "\"t\"")).build();
        String today = KExprTagGeneratorLib.bosUDFGenerator().setFuncName("TODAY").setTitle("Today")
                .hideParam(true).build();
        String now = KExprTagGeneratorLib.bosUDFGenerator().setFuncName("NOW").setTitle("Now")
                .setParams(Collections.emptyList()).build();
        String parens = OpExpr.get("parentheses").buildExprTag();
        // split points just past the first "}}", dividing the parentheses tag into its opening and
        // closing parts so other content can sit between them.
        int split = parens.indexOf("}}") + 2;
        String text = amount + OpExpr.get("greater").buildExprTag() + "100 " + OpExpr.get("and").buildExprTag()
                + " " + parens.substring(0, split) + baseData + OpExpr.get("equal").buildExprTag()
                + "\"a)\"" + parens.substring(split) + " || " + today + " < " + now;

        // Display text uses titles, "and" for the operator, and ", " between parameters. With
        // hideParam, TODAY shows no parentheses, while NOW with an empty list shows "Now()". The
        // ")" inside the quoted string does not close the group.
        assertEquals("order.Amount|Total {x}%>100 and (GetBaseData(\"42\", \"t\")==\"a)\") || Today < Now()",
                KExprUtils.getDisplayValue(text));
        // The script form uses values, "&&", parameters joined by "," without a space, and raw
        // function names.
        assertEquals("$common.getValue(order,'amount')>100 && (GetBaseData(\"42\",\"t\")==\"a)\") || TODAY < NOW()",
                KExprUtils.parser2KDScript(text));
        assertNull(KExprUtils.getDisplayValue(null));
        // null gives null for display, and blank text gives an empty script.
        assertEquals("", KExprUtils.parser2KDScript(" "));
    }

    @Test
    void dataEntityPropTagRoundTrips() {
        String tag = KExprTagGeneratorLib.dataEntityPropGenerator()
                .setDataEntityVariableName("order").setPropName("entry|1").setTitle(" ").build();
        DataEntityPropTagGenerator gen = KExprTagGeneratorLib.dataEntityPropGenerator().fromValue(tag);
        assertEquals("order", gen.getVariable());
        assertEquals("entry|1", gen.getProp());
        assertEquals("$common.getValue(order,'entry|1')", KExprUtils.parser2KDScript(tag));
        assertEquals(" ", KExprUtils.getDisplayValue(tag));
        // Two tags joined together do not parse as one tag, so no variable is read.
        assertNull(KExprTagGeneratorLib.dataEntityPropGenerator().fromValue(tag + tag).getVariable());
    }

    @Test
    void malformedOrUnbalancedTextThrows() {
        String var = KExprTagGeneratorLib.variableGenerator().setValue("a").setTitle("A").build();
        // The bad inputs: a truncated tag, an unknown tag kind, a "v" tag with too few parts, an
        // unclosed left parenthesis, a square bracket closed by ")", and an unterminated quote.
        for (String bad : new String[] {
                var.substring(0, var.length() - 1),
                "{{x|A|a}}",
                "{{v|A}}",
                OpExpr.get("leftparentheses").buildExprTag() + var,
                OpExpr.get("squarebrackets").buildExprTag() + ")",
                var + " == 'abc",
        }) {
            assertThrows(KExprException.class, () -> KExprUtils.parser2KDScript(bad), bad);
        }
        // getDisplayValue does not throw on the unknown tag; it leaves that tag as written and
        // renders the variable's title.
        assertEquals("{{x|A|a}} A", KExprUtils.getDisplayValue("{{x|A|a}} " + var));
    }
}
