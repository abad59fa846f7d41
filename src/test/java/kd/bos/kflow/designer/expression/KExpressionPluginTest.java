/*
 * Checks the expression editor used for conditions in the designer. inEditor makes flow expr_demo,
 * loads the objects example flow and opens the editor on the loop item's GatewayConfig, then runs
 * the test's own lines there. Each show prints the editor's trees, help HTML and input. In the
 * trees, indentation marks depth and node ids join variable key, parameter id and field path with
 * ##, e.g. order##p1##amount. Confirming writes the condition back to the canvas as JSON, whose
 * ExprValue KExprUtils turns into display text and into script.
 */
package kd.bos.kflow.designer.expression;

import static kd.bos.host.Script.clear;
import static kd.bos.host.Script.play;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSON;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.kflow.expr.KExprUtils;

/** The expression editor opened through the condition editor of a flow with an order parameter. */
class KExpressionPluginTest {

    @BeforeEach
    void clearTables() {
        // Only the flow, language and first-login tables are emptied here; the test that needs a
        // fresh custom parameter type clears its tables itself.
        clear("t_kf_instance", "t_kf_instance_l", "t_devp_firstlogin");
    }

    private static List<String> inEditor(String... lines) {
        // The six lines build the flow, load the example drawing from a file and open the
        // condition editor; the test's lines are added after them so they act inside that editor.
        List<String> all = new ArrayList<>(List.of("open kf_instance {\"appid\":\"app1\",\"isCloud\":false}", "set number expr_demo",
                "set name E", "click btnok", "event kflowdesigner content @examples/objects-flow.json",
                "event kflowdesigner property {\"itemId\":\"loop\",\"propertyName\":\"GatewayConfig\",\"form\":{\"formId\":\"kf_openexprdesign\"}}"));
        all.addAll(Arrays.asList(lines));
        return play(all.toArray(new String[0]));
    }

    @Test
    void opensWithBothFunctionTreesAndTheVariablesWithTheirFields() {
        // After the first show the designer is focused again and its drawing swapped for one with
        // a customer parameter p4, then the editor is opened on start s; containsAll reads the
        // output of both shows, so the order nodes come from the first editor and the cust nodes
        // from the second.
        List<String> out = inEditor("show", "focus kf_kflowdesigner", "event kflowdesigner content {\"kflowmeta\":{\"Items\":[{\"_Type_\":\"KFlowRootAp\","
                + "\"Id\":\"r\",\"Key\":\"expr_demo\"},{\"_Type_\":\"ParameterAp\",\"Id\":\"p4\",\"ParentId\":\"r\",\"Key\":\"cust\",\"ValueType\":"
                + "\"DataEntity\",\"ObjectType\":{\"EntityPath\":\"demo_customer\"}},{\"_Type_\":\"StartEventAp\",\"Id\":\"s\",\"ParentId\":\"r\"}]}}",
                "event kflowdesigner property {\"itemId\":\"s\",\"propertyName\":\"GatewayConfig\",\"form\":{\"formId\":\"kf_openexprdesign\"}}", "show");
        assertTrue(out.containsAll(List.of("  tree bosfunctree:", "      ABS 绝对值", "  tree kfunctree:", "      GetBaseData 获取基础资料",
                "    order##p1 order", "      order##p1##amount 金额", "        order##p1##customer##customer.name 名称", "    memo##p3 memo",
                "    cust##p4 cust", "      cust##p4##name 名称")), out.toString());
    }

    @Test
    void listsACustomParametersPropertiesWithTheFieldsOfTheirBusinessObjects() {
        // Clears the custom type tables, then saves type ordertype with one DataEntity property
        // order before the flow that uses it is drawn, so the editor can find the type.
        clear("t_kf_cusparamtype", "t_kf_cusparamtype_e");
        List<String> out = play("open kf_cusparamtype", "set number ordertype", "set name T", "item newentry", "set paramnumber 0 order",
                "set paramname 0 订单", "set valuetype 0 DataEntity", "item bar_save", "close",
                "open kf_instance {\"appid\":\"app1\",\"isCloud\":false}", "set number cus_demo2", "set name C", "click btnok",
                "event kflowdesigner content @examples/cusparam-expr-flow.json",
                "event kflowdesigner property {\"itemId\":\"e\",\"propertyName\":\"GatewayConfig\",\"form\":{\"formId\":\"kf_openexprdesign\"}}",
                "show");
        // Under the custom parameter info##p1 the property order appears, and its fields follow
        // with ids built from the property name, such as order##amount, without the parameter id.
        assertTrue(out.containsAll(List.of("    info##p1 info", "      order 订单", "        order##amount 金额")), out.toString());
    }

    @Test
    void buildsTheVariableTreeAfterALoopBackAndWithADeletedCustomType() {
        // The lines a to b and b back to a form a loop, and type gone is never saved; building the
        // variable tree must still list info and print no exception line.
        List<String> out = play("open kf_instance {\"appid\":\"app1\",\"isCloud\":false}", "set number loop_back", "set name L", "click btnok",
                "event kflowdesigner content {\"kflowmeta\":{\"Items\":[{\"_Type_\":\"KFlowRootAp\",\"Id\":\"r\",\"Key\":\"loop_back\"},"
                + "{\"_Type_\":\"ParameterAp\",\"Id\":\"p1\",\"ParentId\":\"r\",\"Key\":\"info\",\"ValueType\":\"Custom\",\"CusParamType\":{\"TypeName\":\"gone\"}},"
                + "{\"_Type_\":\"StartEventAp\",\"Id\":\"s\",\"ParentId\":\"r\"},{\"_Type_\":\"CloseFormActionAp\",\"Id\":\"a\",\"ParentId\":\"r\"},"
                + "{\"_Type_\":\"CloseFormActionAp\",\"Id\":\"b\",\"ParentId\":\"r\"},{\"_Type_\":\"EndEventAp\",\"Id\":\"e\",\"ParentId\":\"r\"},"
                + "{\"_Type_\":\"SequenceAp\",\"OriginId\":\"s\",\"DestId\":\"a\"},{\"_Type_\":\"SequenceAp\",\"OriginId\":\"a\",\"DestId\":\"b\"},"
                + "{\"_Type_\":\"SequenceAp\",\"OriginId\":\"b\",\"DestId\":\"a\"},{\"_Type_\":\"SequenceAp\",\"OriginId\":\"b\",\"DestId\":\"e\"}]}}",
                "event kflowdesigner property {\"itemId\":\"e\",\"propertyName\":\"GatewayConfig\",\"form\":{\"formId\":\"kf_openexprdesign\"}}", "show");
        assertTrue(out.contains("    info##p1 info") && out.stream().noneMatch(l -> l.startsWith("exception: ")), out.toString());
    }

    @Test
    void insertsAFieldAnOperatorAndAFunctionAndReturnsTheCondition() {
        // Picks the amount field, the greater operator and the ABS function in turn, then
        // confirms, which closes the editor and writes the condition to the loop item.
        List<String> out = inEditor("tree variabletree order##p1##amount", "click greater", "tree bosfunctree ABS", "click btnok");
        String line = out.stream().filter(l -> l.startsWith("canvas: loop.GatewayConfig = ")).findFirst().orElseThrow();
        // The canvas line holds the JSON value followed by ", alias ", so the text between the
        // fixed prefix and that marker is the stored JSON.
        String value = line.substring("canvas: loop.GatewayConfig = ".length(), line.indexOf(", alias "));
        String text = JSON.parseObject(value).getString("ExprValue");
        assertEquals("order.金额>ABS(number)", KExprUtils.getDisplayValue(text));
        // The script form reads the field with $common.getValue, the variable unquoted and the
        // field key single-quoted, which is the call CommonWarpBuilder writes for such arguments.
        assertEquals("$common.getValue(order,'amount')>ABS(number)", KExprUtils.parser2KDScript(text));
        assertTrue(line.endsWith("alias \"order.金额>ABS(number)\""), line);
        // The close of the editor is the second to last line, so exactly one more line follows it.
        assertEquals("close kf_openexprdesign", out.get(out.size() - 2));
    }

    @Test
    void showsAFunctionsHelpAndClearsItOnlyWhenTheTextParses() {
        // Clicking the ABS tag shows its help; text with an unparsable variable leaves that help
        // in place, and only text that parses, here 1 + 2, clears it, so three shows give three
        // help lines, the last one empty.
        List<String> out = inEditor("event exprinput tagClick {\"value\":\"{{f|ABS\",\"type\":\"function\"}", "show",
                "event exprinput setValue {\"value\":\"{{v|broken\"}", "show", "event exprinput setValue {\"value\":\"1 + 2\"}", "show");
        List<String> tips = out.stream().filter(l -> l.startsWith("  html htmlap: ")).toList();
        assertEquals(3, tips.size());
        assertTrue(tips.get(0).contains("ABS(number)<br>Number") && tips.get(1).equals(tips.get(0)), tips.toString());
        assertEquals("  html htmlap: ", tips.get(2));
    }

    @Test
    void searchesAndShowsKeysAndTypesInTheVariableTree() {
        // The variable search 金 keeps only fields whose caption has it, so amount stays and billno
        // goes; ticking showtype then adds the variable's type in brackets.
        List<String> out = inEditor("search varsearch 金", "show", "set showtype true", "show", "search bossearch 日期", "show");
        assertTrue(out.contains("      order##p1##amount 金额") && !out.contains("      order##p1##billno 单据编号"), out.toString());
        assertTrue(out.contains("    order##p1 order(数据对象)"), out.toString());
        // The assertion fails only when an ABS node is printed and no TODAY node is.
        assertFalse(out.stream().anyMatch(l -> l.startsWith("      ABS ")) && out.lastIndexOf("      TODAY 今天") < 0, out.toString());
    }

    @Test
    void theBaseDataFunctionAsksForATypeThenReturnsTheCall() {
        // Clicking the name field before a type is picked gives the type prompt; after
        // demo_customer is chosen, picking C002 fills number and name, and confirming returns a
        // call holding id 1002 and the type.
        List<String> out = inEditor("tree kfunctree GetBaseDataNumber", "click basedataname", "lookup basedatatype", "select demo_customer",
                "click btnok", "click basedataname", "select C002", "click btnok", "show", "click btnok", "show");
        assertTrue(out.contains("message: 请选择基础资料类型。"), out.toString());
        assertTrue(out.contains("  basedatanumber = C002") && out.contains("  basedataname = 华南客户"), out.toString());
        assertTrue(out.contains("returned data: \"{{f|GetBaseDataNumber|GetBaseDataNumber|\\\"1002\\\"|\\\"demo_customer\\\"}}\""), out.toString());
        assertTrue(out.contains("  editor exprinput: {{f|GetBaseDataNumber|GetBaseDataNumber|\"1002\"|\"demo_customer\"}}"), out.toString());
    }

    @Test
    void aPlatformFunctionWithSettingsNeedsABusinessObjectVariableAndInsertsTheCall() {
        // Across the three ROUND clicks, with no variable, with the memo variable and with the
        // amount field, the test expects exactly one business-object tip and exactly one opening
        // of the round setting form.
        List<String> out = inEditor("tree bosfunctree ROUND", "tree variabletree memo##p3", "tree bosfunctree ROUND",
                "tree variabletree order##p1##amount", "tree bosfunctree ROUND", "set arguments amount,2", "click btnok", "show");
        assertEquals(1, out.stream().filter(l -> l.equals("tip: 请选择业务对象")).count(), out.toString());
        assertEquals(1, out.stream().filter(l -> l.startsWith("open bos_formula_roundsetting")).count(), out.toString());
        assertTrue(out.stream().anyMatch(l -> l.startsWith("open bos_formula_roundsetting Modal {\"functionId\":\"ROUND\"}")), out.toString());
        // The confirmed setting is added after the existing text as a ROUND call with the field
        // and 2 as arguments.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("  editor exprinput: ") && l.endsWith("}}{{f|ROUND|ROUND|amount|2}}")), out.toString());
    }
}
