/*
 * Tests the editors for the close item's Create, Retrieve, Change and Add properties and for the
 * dr item's delete entry config. Each test opens one editor with a property event, confirms it
 * early to get its validation error or tip, fills it through lookups, entry rows and the
 * expression editor, and confirms. It then opens the same property again and shows it to check the
 * stored value was loaded back. inDesigner and property come from PropertyPickersTest; messages
 * keeps only tip and error lines so their order can be compared exactly.
 */
package kd.bos.kflow.designer.property;

import static kd.bos.host.Script.clear;
import static kd.bos.kflow.designer.property.PropertyPickersTest.inDesigner;
import static kd.bos.kflow.designer.property.PropertyPickersTest.property;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The create, retrieve, change-object, add-entry and delete-entry editors on the order flow. */
class DataObjectEditorsTest {

    @BeforeEach
    void clearTables() {
        clear("t_kf_instance", "t_kf_instance_l", "t_devp_firstlogin");
    }

    /**
     * Turns a property event line into an alias event for the same item, property and form, so the
     * canvas line it prints can be checked for the alias text.
     */
    private static String alias(String propertyName, String formId) {
        return property("close", propertyName, formId).replace("kflowdesigner property", "kflowdesigner alias");
    }

    private static List<String> messages(List<String> out) {
        return out.stream().filter(l -> l.startsWith("tip: ") || l.startsWith("error: ")).toList();
    }

    @Test
    void theCreateEditorReturnsItsFieldsAndRestoresThem() {
        // The first ok comes before any object type and gives the empty-object error; the first
        // newentry, still before the type, gives the choose-type tip, and only the second adds a
        // row.
        List<String> out = inDesigner(property("close", "Create", "kf_createcontent"), "click ok", "item newentry", "lookup objecttype",
                "select demo_salesorder", "click btnok", "item newentry", "row createcontententry 0", "click field", "row entryentity 3",
                "click ok", "click value", "tree variabletree order##p1##amount", "click btnok", "set objectname newOrder", "click ok",
                property("close", "Create", "kf_createcontent"), "show");
        assertEquals(List.of("error: 业务对象不允许为空。", "tip: 请先选择一个对象类型。"), messages(out));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("canvas: close.Create = {\"FieldSettingList\":[{\"PropName\":\"amount\"")
                && l.contains("\"ObjectNum\":\"demo_salesorder\",\"ObjectName\":\"newOrder\"")), out.toString());
        assertTrue(out.contains("  objecttype = demo_salesorder (id demo_salesorder)"), out.toString());
        // Field values are stored as {{v|display|script}}, the display part naming the field by
        // caption and the script part using $common.getValue; value and truevalue hold the same
        // text here.
        assertTrue(out.contains("    [0] seq=1, field=金额(amount), id=amount, type=小数, value={{v|order.金额|$common.getValue(order,'amount')}}, "
                + "truevalue={{v|order.金额|$common.getValue(order,'amount')}}"), out.toString());
    }

    @Test
    void choosingForARowTheFieldOfALaterRowClearsOnlyTheChangedRow() {
        // Two rows get different fields and values; choosing for row 0 the field row 1 already has
        // must clear only row 0's value and leave row 1 at 5.
        List<String> out = inDesigner(property("close", "Create", "kf_createcontent"), "lookup objecttype", "select demo_salesorder", "click btnok",
                "item newentry", "item newentry", "row createcontententry 0", "click field", "row entryentity 0", "click ok", "set value 0 \"A\"",
                "row createcontententry 1", "click field", "row entryentity 3", "click ok", "set value 1 5",
                "row createcontententry 0", "click field", "row entryentity 3", "click ok", "show");
        assertTrue(out.contains("    [0] seq=1, field=金额(amount), id=amount, type=小数, value=, truevalue=")
                && out.contains("    [1] seq=2, field=金额(amount), id=amount, type=小数, value=5, truevalue=5"), out.toString());
    }

    @Test
    void theRetrieveEditorReturnsItsFilterAndSortAndRestoresThem() {
        // Three early confirms give, in order, the empty-object error, the missing start row once
        // retrieverange is 2, and the rule that an object name starts with a letter, here for
        // 1orders.
        List<String> out = inDesigner(property("close", "Retrieve", "kf_retrievecontent"), "click ok", "lookup objecttype", "select demo_salesorder",
                "click btnok", "event filtergridap row {\"FieldName\":\"billno\",\"CompareType\":\"=\"}", "event filtergridap valueclick {\"row\":0}",
                "tree variabletree memo##p3", "click btnok", "set retrieverange 2", "click ok", "item newentry", "row entryentity 0",
                "click field", "row entryentity 1", "click ok", "set sorttype 0 DESC", "set retrieverange 1", "set outputname 1orders", "click ok",
                "set outputname orders", "click ok", alias("Retrieve", "kf_retrievecontent"),
                property("close", "Retrieve", "kf_retrievecontent"), "show");
        assertEquals(List.of("error: 业务对象不允许为空。", "error: 起始行号不允许为空。", "error: 对象名必须以字母开头。"), messages(out));
        // The filter row is stored with its field and compare type as CP, the sort with DESC, and
        // the alias shows the object's name with its number in brackets.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("canvas: close.Retrieve = ") && l.contains("\"FieldName\":\"billno\",\"CP\":\"=\"")
                && l.contains("\"SortType\":\"DESC\"") && l.endsWith("alias \"演示订单(demo_salesorder)\"")), out.toString());
        assertTrue(out.contains("    [0] seq=1, field=单据日期(billdate), fieldnum=billdate, fieldtype=时间戳, sorttype=DESC"), out.toString());
        assertTrue(out.stream().anyMatch(l -> l.startsWith("  filter filtergridap on demo_salesorder") && l.contains("fieldName=billno")), out.toString());
    }

    @Test
    void aFilterRowWithoutOperandIsReturnedAndRestored() {
        // The is null compare needs no operand; the row is still stored and shown again with an
        // empty value list.
        List<String> out = inDesigner(property("close", "Retrieve", "kf_retrievecontent"), "lookup objecttype", "select demo_salesorder", "click btnok",
                "event filtergridap row {\"FieldName\":\"billno\",\"CompareType\":\"is null\"}", "set outputname orders", "click ok",
                property("close", "Retrieve", "kf_retrievecontent"), "show");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("canvas: close.Retrieve = ") && l.contains("\"FieldName\":\"billno\",\"CP\":\"is null\"")), out.toString());
        assertTrue(out.stream().anyMatch(l -> l.startsWith("  filter filtergridap on demo_salesorder") && l.contains("compareType=is null, value=[]")), out.toString());
    }

    @Test
    void theChangeObjectEditorReturnsTheValuesOfItsFields() {
        // The first newentry, before a target variable is set, gives the target tip; the field
        // value is typed in the expression editor as the string literal "SO-001".
        List<String> out = inDesigner(property("close", "Change", "kf_objchangecontent"), "item newentry", "click ok", "set targetvariable order",
                "item newentry", "click ok", "row changeobjentry 0", "click field", "row entryentity 0", "click ok", "click value",
                "event exprinput setValue {\"value\":\"\\\"SO-001\\\"\"}", "click btnok", "click ok", alias("Change", "kf_objchangecontent"),
                property("close", "Change", "kf_objchangecontent"), "show");
        assertEquals("tip: 请先选择一个目标对象。", messages(out).get(0));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("canvas: close.Change = ") && l.contains("\"PropName\":\"billno\"")
                && l.contains("\"ObjectName\":\"order\"") && l.endsWith("alias \"order(演示订单)\"")), out.toString());
        assertTrue(out.contains("    [0] seq=1, field=单据编号(billno), id=billno, type=字符串, value=\"SO-001\", truevalue=\"SO-001\""), out.toString());
    }

    /** The drawing replaced by a flow whose order and page were renamed after close saved its changes of them. */
    static final String RENAMED_FLOW = "event kflowdesigner content {\"kflowmeta\":{\"_Type_\":\"KFlowMetadata\",\"Items\":["
            + "{\"_Type_\":\"KFlowRootAp\",\"Id\":\"r\"},{\"_Type_\":\"StartEventAp\",\"Id\":\"s\",\"ParentId\":\"r\"},"
            + "{\"_Type_\":\"ParameterAp\",\"Id\":\"p1\",\"ParentId\":\"r\",\"Key\":\"order2\",\"ValueType\":\"DataEntity\",\"ObjectType\":{\"EntityPath\":\"demo_salesorder\"}},"
            + "{\"_Type_\":\"ParameterAp\",\"Id\":\"p2\",\"ParentId\":\"r\",\"Key\":\"page2\",\"ValueType\":\"View\",\"ObjectType\":{\"EntityPath\":\"demo_salesorder\"}},"
            + "{\"_Type_\":\"CloseFormActionAp\",\"Id\":\"close\",\"ParentId\":\"r\",\"Change\":{\"ObjectName\":\"order\",\"PropSettingList\":[]},"
            + "\"PageChange\":{\"ObjectName\":\"page\",\"PropSettingList\":[]}},{\"_Type_\":\"SequenceAp\",\"ParentId\":\"r\",\"OriginId\":\"s\",\"DestId\":\"close\"}]}}";

    @Test
    void pickingAFieldForASavedTargetThatIsGoneAsksForATarget() {
        // In this drawing the order parameter is now order2 while the Change setting still names
        // order, so picking a field finds no target and gives the target tip.
        List<String> out = inDesigner(RENAMED_FLOW, property("close", "Change", "kf_objchangecontent"), "item newentry", "row changeobjentry 0",
                "click field");
        assertEquals(List.of("tip: 请先选择一个目标对象。"), messages(out));
    }

    @Test
    void theAddEntryEditorReturnsTheEntryItsRowsAndTheLocation() {
        // The first show lists the target entry choice as variable$entry with an alias; the first
        // ok reports the empty target entry, and with addlocation 2 the second ok reports the
        // missing custom row number.
        List<String> out = inDesigner(property("close", "Add", "kf_adddataentry"), "show", "click ok", "set targetentry order$entryentity",
                "item newentry", "row entryfield 0", "click field", "row entryentity 1", "click ok", "click value",
                "event exprinput setValue {\"value\":\"5\"}", "click btnok", "set addlocation 2", "click ok", "click custom",
                "event exprinput setValue {\"value\":\"3\"}", "click btnok", "click ok", alias("Add", "kf_adddataentry"),
                property("close", "Add", "kf_adddataentry"), "show");
        assertTrue(out.contains("  combo targetentry: order$entryentity order(演示订单.订单明细)"), out.toString());
        assertEquals(List.of("error: 目标分录不允许为空。", "error: 自定义行号不允许为空。"), messages(out));
        // An entry field is stored with the entry key before it, here entryentity.qty, and the
        // alias names the object and its entry.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("canvas: close.Add = ") && l.contains("\"TargetEntry\":\"order$entryentity\"")
                && l.contains("\"PropName\":\"entryentity.qty\"") && l.endsWith("alias \"order(演示订单.订单明细)\"")), out.toString());
        assertTrue(out.contains("  targetentry = order$entryentity") && out.contains("  truecustom = 3"), out.toString());
    }

    @Test
    void theDeleteEntryEditorReturnsItsConfigAndCancelCloses() {
        // The empty confirm reports that no entry is chosen; type 2 with a row expression of 1 is
        // stored as a DeleteRecordEntryConfig, and cancel on the reopened editor only closes it.
        List<String> out = inDesigner(property("dr", "RecordEntryConfig", "kf_deletedataentry"), "click btnok",
                "set entrycombo {{p| |order|entryentity}}", "set type 2", "click rowexpr", "show", "event exprinput setValue {\"value\":\"1\"}",
                "click btnok", "click btnok", property("dr", "RecordEntryConfig", "kf_deletedataentry"), "show", "click btncancel");
        assertEquals(List.of("error: 请选择分录。"), messages(out));
        assertTrue(out.contains("    entryentity##dr 删除订单分录"), out.toString());
        assertTrue(out.contains("canvas: dr.RecordEntryConfig = {\"_Type_\":\"DeleteRecordEntryConfig\",\"Entry\":{\"ExprType\":\"Expr\","
                + "\"Value\":\"{{p| |order|entryentity}}\"},\"RowExpr\":{\"ExprType\":\"Expr\",\"Value\":\"1\"},\"Type\":2}, alias \"order(演示订单.订单明细)\""),
                out.toString());
        assertTrue(out.contains("  rowexpr = 1") && out.get(out.size() - 1).equals("close kf_deletedataentry"), out.toString());
    }

    @Test
    void closingTheExpressionEditorUnconfirmedKeepsTheRowExpression() {
        // Opening the row expression again and closing it without confirming must keep the 1 typed
        // before, as the stored config shows.
        List<String> out = inDesigner(property("dr", "RecordEntryConfig", "kf_deletedataentry"), "set entrycombo {{p| |order|entryentity}}",
                "set type 2", "click rowexpr", "event exprinput setValue {\"value\":\"1\"}", "click btnok", "click rowexpr", "close", "click btnok");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("canvas: dr.RecordEntryConfig = ") && l.contains("\"RowExpr\":{\"ExprType\":\"Expr\",\"Value\":\"1\"}")),
                out.toString());
    }
}
