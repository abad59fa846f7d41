/*
 * Drives the flow designer through played scripts and checks what the screens printed and what
 * KFlowReader loads back. Each test makes a flow on the new flow screen with newFlow and may swap
 * its drawing with content. It then fires toolbar, focus or property events at the designer. One
 * play call runs its lines in order on one host; a later play call still sees what an earlier one
 * saved in the database, and the guide and duplicate-key tests rely on that.
 */
package kd.bos.kflow.designer;

import static kd.bos.host.Script.clear;
import static kd.bos.host.Script.play;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kflow.meta.KFlowMetadata;
import kd.bos.kflow.meta.ParameterAp;
import kd.bos.kflow.orm.KFlowInstance;
import kd.bos.kflow.orm.KFlowReader;
import kd.bos.kflow.utils.KFlowMetaUtil;

class KFlowDesignerPluginTest {

    /**
     * Emptying the flow, language, first-login and type-reference tables before each test lets
     * every test reuse numbers such as f1. It also keeps saved rows of one test out of the
     * database queries of the next.
     */
    @BeforeEach
    void clearTables() {
        clear("t_kf_instance", "t_kf_instance_l", "t_devp_firstlogin", "t_kf_cusparamtype_ref");
    }

    /** The new flow screen's lines that make a flow and open it in the designer. */
    static String[] newFlow(String number) {
        // The JSON gives the new flow screen its app and cloud flag; clicking btnok both creates
        // the flow and opens the designer on it, so these four lines alone already produce the
        // canvas output the first test checks.
        return new String[] {"open kf_instance {\"appid\":\"app1\",\"isCloud\":false}", "set number " + number, "set name " + number, "click btnok"};
    }

    /**
     * Returns a new array with more after first, keeping the order, e.g. the 4 newFlow lines plus
     * 2 events give 6 lines, so the events reach the designer only after it is open.
     */
    static String[] concat(String[] first, String... more) {
        String[] all = Arrays.copyOf(first, first.length + more.length);
        System.arraycopy(more, 0, all, first.length, more.length);
        return all;
    }

    /** Canvas content: root, start, end, the given extra items, and a line from start to end. */
    static String content(String key, String lineDest, String... extra) {
        // The four fixed items are root (the key serves as both Key and Name), start s, end e and
        // line l from s to lineDest; a destination other than e, such as nowhere, leaves the line
        // without an end item for validation to report.
        StringBuilder items = new StringBuilder("{\"_Type_\":\"KFlowRootAp\",\"Id\":\"root\",\"Key\":\"" + key + "\",\"Name\":\"" + key + "\"},"
                + "{\"_Type_\":\"StartEventAp\",\"Id\":\"s\",\"ParentId\":\"root\"},{\"_Type_\":\"EndEventAp\",\"Id\":\"e\",\"ParentId\":\"root\"},"
                + "{\"_Type_\":\"SequenceAp\",\"Id\":\"l\",\"ParentId\":\"root\",\"OriginId\":\"s\",\"DestId\":\"" + lineDest + "\"}");
        for (String item : extra) {
            items.append(',').append(item);
        }
        // The content event replaces the whole drawing with this metadata, so later bar events
        // save or check these items rather than the four the new flow opened with.
        return "event kflowdesigner content {\"kflowmeta\":{\"_Type_\":\"KFlowMetadata\",\"Items\":[" + items + "]}}";
    }

    @Test
    void opensTheFlowAndShowsTheGuideTheFirstTimeOnly() {
        List<String> first = play(newFlow("f1"));
        long id = new KFlowReader().loadInstanceByNumber("f1").getId();
        // A second play call uses a new host and opens the designer straight from the saved id;
        // the guide must not show again, which means the first opening was recorded outside the
        // host.
        List<String> again = play("open kf_kflowdesigner {\"kflowId\":" + id + ",\"number\":\"f1\",\"name\":\"f1\"}");
        assertTrue(first.contains("canvas opened: 4 items") && first.contains("canvas: guide shown"), first.toString());
        assertTrue(again.contains("canvas opened: 4 items"), again.toString());
        assertFalse(again.contains("canvas: guide shown"), again.toString());
    }

    @Test
    void warnsWhileThePlatformIsDeploying() {
        // The system property is what puts the designer into its deploying state; clearing it in
        // finally keeps the warning out of every later test even when the assertion fails.
        System.setProperty("kflow.deploying", "true");
        try {
            assertTrue(play(newFlow("f1")).contains("message: 平台正在进行系统升级，暂不允许进行此操作，请稍后再试。"));
        } finally {
            System.clearProperty("kflow.deploying");
        }
    }

    @Test
    void savesTheFlowWithItsLanguagesAndTypeReferences() {
        // p1 is a Custom parameter naming type ctype, and p2 a String one; both carry an
        // ObjectType, which saving is expected to drop, while p1 keeps its custom type.
        String custom = "{\"_Type_\":\"ParameterAp\",\"Id\":\"p1\",\"ParentId\":\"root\",\"Key\":\"c\",\"ValueType\":\"Custom\","
                + "\"CusParamType\":{\"TypeName\":\"ctype\"},\"ObjectType\":{\"EntityPath\":\"demo_salesorder\"}}";
        String text = "{\"_Type_\":\"ParameterAp\",\"Id\":\"p2\",\"ParentId\":\"root\",\"Key\":\"t\",\"ValueType\":\"String\","
                + "\"ObjectType\":{\"EntityPath\":\"demo_salesorder\"}}";
        List<String> out = play(concat(newFlow("f1"), content("f1", "e", custom, text), "event kflowdesigner bar {\"key\":\"save\"}"));
        assertTrue(out.contains("success: 保存成功。") && out.contains("canvas errors: none"), out.toString());
        KFlowInstance flow = new KFlowReader().loadInstanceByNumber("f1");
        assertEquals(List.of("en_US", "zh_CN", "zh_TW"), flow.getLocaleCollection().stream().map(l -> l.getLocaleId()).toList());
        KFlowMetadata meta = KFlowMetaUtil.convertInstance2Meta(flow);
        // Six items are the four from content plus the two parameters, read back through
        // convertInstance2Meta, which also lays the three language rows over the stored XML.
        assertEquals(6, meta.getItems().size());
        assertNull(((ParameterAp) meta.getElement("p1")).getObjectType());
        assertNull(((ParameterAp) meta.getElement("p2")).getObjectType());
        assertEquals("ctype", ((ParameterAp) meta.getElement("p1")).getCusParamType().getTypeName());
        // The mapper joins the first reference row's type number and flow number as "ctype/f1", or
        // gives null when saving wrote no row.
        assertEquals("ctype/f1", DB.query(DBRoute.base, "SELECT FCPTNUMBER, FINSNUMBER FROM t_kf_cusparamtype_ref", null,
                rs -> rs.next() ? rs.getString(1) + "/" + rs.getString(2) : null));
    }

    @Test
    void refusesAKeyAnotherFlowHas() {
        // This first call saves a flow numbered taken; the second flow then uses taken as its key,
        // so saving is refused while flow f1 itself still loads.
        play(newFlow("taken"));
        List<String> out = play(concat(newFlow("f1"), content("taken", "e"), "event kflowdesigner bar {\"key\":\"save\"}"));
        assertTrue(out.contains("error: K流标识已经存在，请检查。"), out.toString());
        assertEquals("f1", new KFlowReader().loadInstanceByNumber("f1").getNumber());
    }

    @Test
    void publishesOnlyAValidFlow() {
        // A line to the missing item nowhere makes publishing fail with the line-end error and
        // leaves f1 disabled; f2 keeps the designer's own four items, passes, is enabled and
        // closes the designer as its last output.
        List<String> invalid = play(concat(newFlow("f1"), content("f1", "nowhere"), "event kflowdesigner bar {\"key\":\"distribution\"}"));
        assertTrue(invalid.stream().anyMatch(l -> l.startsWith("canvas errors: [") && l.contains("连线的起点或终点不存在")), invalid.toString());
        assertFalse(new KFlowReader().loadInstanceByNumber("f1").isEnable());
        List<String> valid = play(concat(newFlow("f2"), "event kflowdesigner bar {\"key\":\"distribution\"}"));
        assertEquals("close kf_kflowdesigner", valid.get(valid.size() - 1));
        assertTrue(new KFlowReader().loadInstanceByNumber("f2").isEnable());
    }

    @Test
    void exitsAndValidatesWhenAnItemLosesTheFocus() {
        // With an empty key, the focus leaving start s is enough to run validation and report the
        // missing key; exit still closes the designer afterwards.
        List<String> out = play(concat(newFlow("f1"), content("", "e"), "event kflowdesigner focusout {\"itemId\":\"s\"}",
                "event kflowdesigner bar {\"key\":\"exit\"}"));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("canvas errors: [") && l.contains("K流标识不能为空")), out.toString());
        assertEquals("close kf_kflowdesigner", out.get(out.size() - 1));
    }

    @Test
    void opensThePropertysFormOrListAndSendsNoAliasWithoutAConverter() {
        // The property event for p1 opens the object type form as a modal with a null value;
        // closing it without a result must leave p1 untouched on the canvas, as must an alias
        // request for a form with no converter.
        String param = "{\"_Type_\":\"ParameterAp\",\"Id\":\"p1\",\"ParentId\":\"root\",\"Key\":\"c\",\"ValueType\":\"DataEntity\"}";
        List<String> out = play(concat(newFlow("f1"), content("f1", "e", param),
                "event kflowdesigner property {\"itemId\":\"p1\",\"propertyName\":\"ObjectType\",\"form\":{\"formId\":\"kf_objecttype\"}}",
                "close", "event kflowdesigner alias {\"itemId\":\"p1\",\"propertyName\":\"Other\",\"form\":{\"formId\":\"kf_none\"}}",
                "event kflowdesigner property {\"itemId\":\"s\",\"propertyName\":\"Customers\",\"form\":{\"formId\":\"demo_customer\","
                        + "\"showType\":\"ListType\",\"multiSelect\":\"true\"}}", "select 1001 1002", "click btnok"));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("open kf_objecttype Modal {\"itemId\":\"p1\",\"designerPageId\":\"page2\","
                + "\"propertyName\":\"ObjectType\",\"value\":null,\"context\":[")), out.toString());
        assertFalse(out.stream().anyMatch(l -> l.startsWith("canvas: p1.")), out.toString());
        // Choosing two rows in the customer list stores their ids as an array and the alias as
        // their names joined by a comma.
        assertTrue(out.contains("canvas: s.Customers = [1001,1002], alias \"华东客户,华南客户\""), out.toString());
    }
}
