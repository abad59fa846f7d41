/*
 * Tests the object type editor, the field picker, and the variable pickers, and supplies
 * inDesigner and property, the script builders the other designer property tests import.
 * inDesigner puts the lines that create, confirm and load a flow numbered objects_demo from
 * examples/objects-flow.json ahead of the caller's lines, plays them all through Script.play, and
 * returns the printed output. property builds the event that opens one property editor for one
 * item. Tests then compare output lines, mainly the "canvas:" lines where an editor writes its
 * value and alias back, and the tip and error lines.
 */
package kd.bos.kflow.designer.property;

import static kd.bos.host.Script.clear;
import static kd.bos.host.Script.play;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The object type editor, the field picker and the variable pickers, opened from the designer. */
class PropertyPickersTest {

    @BeforeEach
    void clearTables() {
        // Clearing these tables before each test lets every script create its flow instance on
        // empty tables.
        clear("t_kf_instance", "t_kf_instance_l", "t_devp_firstlogin", "t_kf_cusparamtype_ref");
    }

    /** A flow drawn with examples/objects-flow.json, then the given lines. */
    static List<String> inDesigner(String... lines) {
        // The instance form is filled and confirmed before the content event loads the example
        // flow, so the caller's lines always act on a loaded flow.
        List<String> all = new ArrayList<>(List.of("open kf_instance {\"appid\":\"app1\",\"isCloud\":false}", "set number objects_demo",
                "set name O", "click btnok", "event kflowdesigner content @examples/objects-flow.json"));
        all.addAll(Arrays.asList(lines));
        // play takes varargs, so the list is turned back into an array.
        return play(all.toArray(new String[0]));
    }

    /**
     * Concatenates its arguments into JSON with no escaping, so ids and names must not contain
     * quotes or backslashes. For example, ("p3", "ObjectType", "kf_objecttype") gives
     * {"itemId":"p3","propertyName":"ObjectType","form":{"formId":"kf_objecttype"}} after "event
     * kflowdesigner property ".
     */
    static String property(String itemId, String propertyName, String formId) {
        return "event kflowdesigner property {\"itemId\":\"" + itemId + "\",\"propertyName\":\"" + propertyName + "\",\"form\":{\"formId\":\"" + formId + "\"}}";
    }

    @Test
    void theObjectTypeEditorReturnsTheChosenObjectWithItsAlias() {
        // The same event under the "kflowdesigner alias" name, as PageEditorsTest.alias does for
        // item close.
        String alias = property("p3", "ObjectType", "kf_objecttype").replace("kflowdesigner property", "kflowdesigner alias");
        List<String> out = inDesigner(property("p3", "ObjectType", "kf_objecttype"), "select demo_customer", "click btnok", alias,
                property("p3", "ObjectType", "kf_objecttype"), "select demo_salesorder", "click btnok", alias, property("p3", "ObjectType", "kf_objecttype"), "close");
        // The object type editor opens the list picker in its container, restricted to base and
        // bill form models and with a null value.
        assertTrue(out.contains("open bos_listf7 InContainer {\"selectaction\":\"FieldEdit\",\"modeltype\":\"BaseFormModel,BillFormModel\",\"value\":null}"), out.toString());
        // demo_salesorder must be written once with the bare name as its alias and once with
        // name(number).
        assertTrue(out.contains("canvas: p3.ObjectType = {\"EntityPath\":\"demo_salesorder\",\"Type\":0}, alias \"演示订单\""), out.toString());
        assertTrue(out.contains("canvas: p3.ObjectType = {\"EntityPath\":\"demo_salesorder\",\"Type\":0}, alias \"演示订单(demo_salesorder)\""), out.toString());
        assertTrue(out.contains("canvas: p3.ObjectType = {\"EntityPath\":\"demo_customer\",\"Type\":0}, alias \"客户(demo_customer)\""), out.toString());
        // The third opening is only closed, so its close must be the final output line.
        assertEquals("close kf_objecttype", out.get(out.size() - 1));
    }

    @Test
    void theFieldPickerListsSearchesAndReturnsAField() {
        // The picker is opened directly, with no designer. An unfiltered show, a search and an OK
        // with no row selected come first, then a row is picked. The picker is then opened again
        // on the order's entry and on the customer form.
        List<String> out = play("open kf_selectfield {\"formId\":\"demo_salesorder_id\"}", "show", "search searchap 数", "show", "click ok",
                "row entryentity 0", "click ok", "open kf_selectfield {\"formId\":\"demo_salesorder_id\",\"entityKey\":\"entryentity\"}", "show",
                "open kf_selectfield {\"formId\":\"demo_customer_id\"}", "show");
        // The unfiltered order form lists nine fields, numbered from seq 1, mixing bill and entry
        // fields with their database types.
        assertTrue(out.contains("  entryentity: 9 rows") && out.contains("    [4] seq=5, name=加急, number=urgent, type=bill, id=f_urgent_ap, fielddbtype=布尔值"), out.toString());
        // Searching leaves a single row, the entry field qty.
        assertTrue(out.contains("  entryentity: 1 rows") && out.contains("    [0] seq=1, name=数量, number=qty, type=entry, id=f_qty_ap, fielddbtype=整数"), out.toString());
        assertTrue(out.contains("error: 请选择一个字段。"), out.toString());
        // Confirming a row returns its name, number, id, type and database type as JSON.
        assertTrue(out.contains("returned data: {\"name\":\"数量\",\"number\":\"qty\",\"id\":\"f_qty_ap\",\"type\":\"entry\",\"fielddbtype\":\"整数\"}"), out.toString());
        // In entry mode, name and number are prefixed with the entry, the id equals that dotted
        // number, and the database type is blank.
        assertTrue(out.contains("    [2] seq=3, name=订单明细.单价, number=entryentity.price, type=entry, id=entryentity.price, fielddbtype="), out.toString());
        assertTrue(out.contains("    [1] seq=2, name=名称, number=name, type=bill, id=f_name_ap, fielddbtype=字符串"), out.toString());
    }

    @Test
    void eachVariablePickerListsTheVariablesInScopeAndReturnsOne() {
        // Four pickers each take row 0 of their list; the loop-object picker is filtered with
        // "order" first.
        List<String> out = inDesigner(property("loop", "IteratorObjectName", "kf_loopobject"), "search searchap order", "row entryentity 0", "click ok",
                property("e", "ReturnObject", "kf_returnobject"), "row entryentity 0", "click ok",
                property("close", "TargetObject", "kf_selecttargetobject"), "row entryentity 0", "click ok",
                property("loop", "Memo", "kf_selectvariable"), "row entryentity 0", "click ok");
        // Each picker stores the chosen variable as a plain JSON string, and the loop-object
        // picker uses the dotted path into the entry.
        assertTrue(out.contains("canvas: loop.IteratorObjectName = \"order.entryentity\""), out.toString());
        assertTrue(out.contains("canvas: e.ReturnObject = \"order\""), out.toString());
        assertTrue(out.contains("canvas: close.TargetObject = \"page\""), out.toString());
        assertTrue(out.contains("canvas: loop.Memo = \"memo\""), out.toString());
    }

    @Test
    void theReturnObjectPickerListsAnObjectVariableWhoseFormIsGone() {
        // Inline flow whose only parameter is a data object of form demo_gone, with an end event
        // whose return object is picked.
        List<String> out = play("open kf_instance {\"appid\":\"app1\",\"isCloud\":false}", "set number gone_flow", "set name G", "click btnok",
                "event kflowdesigner content {\"kflowmeta\":{\"_Type_\":\"KFlowMetadata\",\"Items\":[{\"_Type_\":\"KFlowRootAp\",\"Id\":\"r\","
                        + "\"ReturnType\":\"DataEntity\"},{\"_Type_\":\"StartEventAp\",\"Id\":\"s\",\"ParentId\":\"r\"},{\"_Type_\":\"ParameterAp\",\"Id\":\"p\","
                        + "\"ParentId\":\"r\",\"Key\":\"old\",\"ValueType\":\"DataEntity\",\"ObjectType\":{\"EntityPath\":\"demo_gone\"}},"
                        + "{\"_Type_\":\"EndEventAp\",\"Id\":\"e\",\"ParentId\":\"r\"},{\"_Type_\":\"SequenceAp\",\"ParentId\":\"r\",\"OriginId\":\"s\",\"DestId\":\"e\"}]}}",
                property("e", "ReturnObject", "kf_returnobject"), "show");
        // The variable is still listed, with an empty business name.
        assertTrue(out.contains("    [0] seq=1, variablename=old, busname="), out.toString());
    }

    @Test
    void eachPickerTellsWhenNoVariableIsInScope() {
        // The flow has only a root, a start event and a close-form action. Each picker is opened
        // and closed in turn.
        List<String> out = play("open kf_instance {\"appid\":\"app1\",\"isCloud\":false}", "set number empty_flow", "set name E", "click btnok",
                "event kflowdesigner content {\"kflowmeta\":{\"_Type_\":\"KFlowMetadata\",\"Items\":[{\"_Type_\":\"KFlowRootAp\",\"Id\":\"r\","
                        + "\"Key\":\"empty_flow\",\"ReturnType\":\"String\"},{\"_Type_\":\"StartEventAp\",\"Id\":\"s\",\"ParentId\":\"r\"},"
                        + "{\"_Type_\":\"CloseFormActionAp\",\"Id\":\"c\",\"ParentId\":\"r\"}]}}",
                property("s", "A", "kf_loopobject"), "close", property("s", "B", "kf_returnobject"), "close",
                property("s", "C", "kf_selecttargetobject"), "close", property("c", "D", "kf_selecttargetobject"), "close",
                property("s", "E", "kf_selectvariable"), "close");
        // Exactly these five tips in this order. The target-object picker gives a general tip on
        // the start item but the page-only tip on the close-form item.
        assertEquals(List.of("tip: 没有可用的循环对象。", "tip: 没有可用的变量。", "tip: 无可用目标对象，请先新增一个对象类型参数或创建一个对象。",
                "tip: 无可用对象，仅支持选择参数作为对象，且参数类型需为页面。", "tip: 没有可用的变量。"),
                out.stream().filter(l -> l.startsWith("tip: ")).toList());
    }
}
