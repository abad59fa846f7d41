/*
 * Tests the form change editor with its service setting and row style dialogs, and the service
 * tips list. LOCK_FIELDS opens the editor on close's Change property, picks page$demo_salesorder
 * as target and gives row 0 the LockField service, then opens its setting dialog. On the way it
 * makes three early steps, each yielding one tip. The setting dialog shows a field tree per layout
 * tab; confirming returns each ticked field as key$layout. Reopening must tick the same nodes
 * again.
 */
package kd.bos.kflow.designer.property;

import static kd.bos.host.Script.clear;
import static kd.bos.host.Script.play;
import static kd.bos.kflow.designer.property.PropertyPickersTest.inDesigner;
import static kd.bos.kflow.designer.property.PropertyPickersTest.property;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The form change editor with its service setting and row style dialogs, and the service tips. */
class FormChangeEditorsTest {
    /**
     * Adding a row before the target, clicking setservice before the target and clicking it again
     * with no service chosen give the three tips, in that order.
     */
    private static final String[] LOCK_FIELDS = {property("close", "Change", "kf_formchangecontent"), "item newentry", "click setservice",
        "set targetpage page$demo_salesorder", "item newentry", "row changeformentry 0", "click setservice", "set service 0 LockField",
        "click setservice"};

    @BeforeEach
    void clearTables() {
        clear("t_kf_instance", "t_kf_instance_l", "t_devp_firstlogin");
    }

    /**
     * Returns first followed by more in a new array, so the test's own lines run after the shared
     * opening steps.
     */
    private static String[] with(String[] first, String... more) {
        String[] all = Arrays.copyOf(first, first.length + more.length);
        System.arraycopy(more, 0, all, first.length, more.length);
        return all;
    }

    @Test
    void theServiceSettingTicksFieldsOnEachLayoutAndRestoresThem() {
        // Ticks billno and amount on the PC bill tree and billno on the mobile list tab, then
        // unticks amount, so confirming returns billno once for each of the two layouts.
        List<String> out = inDesigner(with(LOCK_FIELDS, "show", "check pcbilltree billno", "check pcbilltree amount", "tab tabap mobilelist",
                "check moblisttree billno", "check pcbilltree amount false", "show", "click ok", "click setservice", "show", "close", "item newentry",
                "set service 1 DisplayStyle", "click setservice", "tab tabap mobilebill", "show"));
        assertEquals(List.of("tip: 请先选择一个目标视图。", "tip: 请先选择一个目标页面。", "tip: 请先设置服务。"),
                out.stream().filter(l -> l.startsWith("tip: ")).toList());
        assertTrue(out.containsAll(List.of("    demo_salesorder 演示订单", "      urgent 加急", "    demo_salesorder_moblist 演示订单列表(移动)",
                "      amount 金额(amount)", "  label terms: 2", "  hidden: mobbillflex")), out.toString());
        assertTrue(out.contains("returned data: {\"text\":\"单据编号;单据编号(billno);\",\"value\":[\"billno$pcbill\",\"billno$mobilelist\"]}"), out.toString());
        // The third print of the PC tree comes from the dialog reopened after confirming, and must
        // show billno ticked again without amount.
        assertEquals("  tree pcbilltree: ticked [billno]", out.stream().filter(l -> l.startsWith("  tree pcbilltree:")).toList().get(2));
        assertTrue(out.contains("    [1] seq=2, name=单据编号(billno), value=billno$mobilelist, owningview=mobilelist, fontsize=0, forecolor=, backcolor="),
                out.toString());
    }

    @Test
    void deletingARowUnticksItsNode() {
        // Deleting the first row of the dialog's list unticks billno in the tree and drops the
        // term count to 1.
        List<String> out = inDesigner(with(LOCK_FIELDS, "check pcbilltree billno", "check pcbilltree amount", "row entryentity 0",
                "item deleteentry", "show"));
        assertTrue(out.contains("  tree pcbilltree: ticked [amount]") && out.contains("  label terms: 1"), out.toString());
    }

    @Test
    void theFormChangeEditorStoresItsServicesWithTheAliasAndRestoresThem() {
        // Row 1 gets the RowStyle service with a background colour and font size; reopening its
        // setting must show both again.
        List<String> out = inDesigner(with(LOCK_FIELDS, "check pcbilltree billno", "click ok", "item newentry", "row changeformentry 1",
                "set service 1 RowStyle", "click setservice", "set backgroudcolor #FFF2CC", "set fontsize 14", "click ok", "click ok",
                property("close", "Change", "kf_formchangecontent").replace("kflowdesigner property", "kflowdesigner alias"),
                property("close", "Change", "kf_formchangecontent"), "show", "row changeformentry 1", "click setservice", "show"));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("canvas: close.Change = {\"VariableName\":\"page$demo_salesorder\"")
                && l.contains("\"ServiceType\":\"RowStyle\"") && l.endsWith("alias \"page(演示订单)\"")), out.toString());
        assertTrue(out.contains("    [0] seq=1, service=LockField, setservice=单据编号;, truevalue=[\"billno$pcbill\"]"), out.toString());
        assertTrue(out.contains("  backgroudcolor = #FFF2CC") && out.contains("  fontsize = 14"), out.toString());
    }

    /** The drawing replaced by a flow whose views view1 and view2 show the sample order and pg its entry. */
    static final String VIEWS_FLOW = "event kflowdesigner content {\"kflowmeta\":{\"_Type_\":\"KFlowMetadata\",\"Items\":["
            + "{\"_Type_\":\"KFlowRootAp\",\"Id\":\"r\"},{\"_Type_\":\"StartEventAp\",\"Id\":\"s\",\"ParentId\":\"r\"},"
            + "{\"_Type_\":\"ParameterAp\",\"Id\":\"p1\",\"ParentId\":\"r\",\"Key\":\"view1\",\"ValueType\":\"View\",\"ObjectType\":{\"EntityPath\":\"demo_salesorder\"}},"
            + "{\"_Type_\":\"ParameterAp\",\"Id\":\"p2\",\"ParentId\":\"r\",\"Key\":\"view2\",\"ValueType\":\"View\",\"ObjectType\":{\"EntityPath\":\"demo_salesorder\"}},"
            + "{\"_Type_\":\"ParameterAp\",\"Id\":\"p3\",\"ParentId\":\"r\",\"Key\":\"pg\",\"ValueType\":\"View\",\"ObjectType\":{\"EntityPath\":\"demo_salesorder.entryentity\"}},"
            + "{\"_Type_\":\"CloseFormActionAp\",\"Id\":\"c1\",\"ParentId\":\"r\",\"FormChange\":{\"VariableName\":\"view1$entryentity\"}},"
            + "{\"_Type_\":\"CloseFormActionAp\",\"Id\":\"c2\",\"ParentId\":\"r\",\"FormChange\":{\"VariableName\":\"pg$subentryentity\"}},"
            + "{\"_Type_\":\"DeletePageEntryAp\",\"Id\":\"dp\",\"ParentId\":\"r\"},"
            + "{\"_Type_\":\"SequenceAp\",\"ParentId\":\"r\",\"OriginId\":\"s\",\"DestId\":\"c1\"},"
            + "{\"_Type_\":\"SequenceAp\",\"ParentId\":\"r\",\"OriginId\":\"s\",\"DestId\":\"c2\"},"
            + "{\"_Type_\":\"SequenceAp\",\"ParentId\":\"r\",\"OriginId\":\"s\",\"DestId\":\"dp\"}]}}";

    /**
     * c1 targets an entry of view view1, and c2 the subentry of pg, whose object is already the
     * order entry, so its alias names object, entry and subentry.
     */
    @Test
    void theAliasOfAnEntryTargetNamesItsEntryAndTheParentEntry() {
        List<String> out = inDesigner(VIEWS_FLOW, property("c1", "FormChange", "kf_formchangecontent").replace("kflowdesigner property", "kflowdesigner alias"),
                property("c2", "FormChange", "kf_formchangecontent").replace("kflowdesigner property", "kflowdesigner alias"));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("canvas: c1.") && l.endsWith("alias \"view1(演示订单.订单明细)\"")), out.toString());
        assertTrue(out.stream().anyMatch(l -> l.startsWith("canvas: c2.") && l.endsWith("alias \"pg(演示订单.订单明细.批次)\"")), out.toString());
    }

    @Test
    void theServiceTipsListTheSixServices() {
        // The tips form lists six services, the sixth being the row style service with both PC
        // form and PC list as its range.
        List<String> out = play("open kf_servicetips", "show");
        assertTrue(out.contains("  entryentity: 6 rows") && out.contains("    [5] seq=6, service=设置行样式, supportrange=PC端表单、PC端列表"), out.toString());
    }
}
