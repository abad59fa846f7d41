/*
 * Drives the flow designer through scripted user actions to check the editors for page properties:
 * opening a form, running an operation, showing a message, changing page data, and adding or
 * deleting page entries. Each test builds a script with inDesigner and property from
 * PropertyPickersTest, appends clicks, sets and events, plays it, and asserts on the printed
 * output. The key output lines are the "canvas:" lines, which record the value an editor wrote
 * back to a flow item and the alias it returned for it. Flows other than the default example come
 * from RENAMED_FLOW, VIEWS_FLOW, or inline JSON sent as a "kflowdesigner content" event.
 */
package kd.bos.kflow.designer.property;

import static kd.bos.host.Script.clear;
import static kd.bos.host.Script.play;
import static kd.bos.kflow.designer.property.DataObjectEditorsTest.RENAMED_FLOW;
import static kd.bos.kflow.designer.property.FormChangeEditorsTest.VIEWS_FLOW;
import static kd.bos.kflow.designer.property.PropertyPickersTest.inDesigner;
import static kd.bos.kflow.designer.property.PropertyPickersTest.property;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The page editors on the order flow, whose "page" parameter is a view of the sample order. */
class PageEditorsTest {

    @BeforeEach
    void clearTables() {
        // These tables are emptied before every test, so each script's new flow instance starts
        // from tables with no rows left by an earlier test.
        clear("t_kf_instance", "t_kf_instance_l", "t_devp_firstlogin");
    }

    /**
     * Builds the same JSON event as property() but under the event name "kflowdesigner alias",
     * which asks the designer for the alias of the value just stored. For example,
     * property("close", "Open", "kf_openformconfig") becomes "event kflowdesigner alias
     * {\"itemId\":\"close\",...}".
     */
    private static String alias(String propertyName, String formId) {
        return property("close", propertyName, formId).replace("kflowdesigner property", "kflowdesigner alias");
    }

    /**
     * True when some output line records item "close" as "canvas: close.<propertyName> = ...",
     * contains the given fragment of the stored JSON, and ends with exactly that alias in quotes.
     * It only checks item "close"; the tests on item dp match their lines inline.
     */
    private static boolean stored(List<String> out, String propertyName, String part, String alias) {
        return out.stream().anyMatch(l -> l.startsWith("canvas: close." + propertyName + " = ") && l.contains(part) && l.endsWith("alias \"" + alias + "\""));
    }

    @Test
    void theOpenFormEditorReturnsTheFormAndItsParametersAndRestoresThem() {
        // The first confirm runs with nothing chosen. Next the script picks demo_salesorder, adds
        // one parameter row (billno = SO-001) and stores the result. It then reopens the editor to
        // show the restored state and swaps the form to demo_customer.
        List<String> out = inDesigner(property("close", "Open", "kf_openformconfig"), "click confirm", "lookup formname", "select demo_salesorder",
                "click btnok", "show", "click parameter", "item newentry", "set paramkey 0 billno", "set paramvalue 0 SO-001", "click btnok",
                "click confirm", alias("Open", "kf_openformconfig"), property("close", "Open", "kf_openformconfig"), "show",
                "lookup formname", "select demo_customer", "click btnok", "click confirm", alias("Open", "kf_openformconfig"));
        // Confirming an empty editor reports the missing page and the missing page type together
        // in one error line.
        assertTrue(out.contains("error: 页面不允许为空。页面类型不允许为空。"), out.toString());
        assertTrue(out.contains("  combo parametertype: BillShowParameter 表单, ListShowParameter 列表, MobileFormShowParameter 移动表单, "
                + "MobileListShowParameter 移动列表"), out.toString());
        // The parameter map is stored as a JSON string inside the config, which is why its quotes
        // appear escaped twice here. OpenType is Modal even though the script never sets it.
        assertTrue(stored(out, "Open", "\"FormName\":\"demo_salesorder\",\"OpenType\":\"Modal\",\"Parameter\":\"{\\\"billno\\\":\\\"SO-001\\\"}\"",
                "演示订单(demo_salesorder)"), out.toString());
        // After reopening, "show" must print the restored parameter JSON and the form with its id,
        // so the stored value is read back into the editor.
        assertTrue(out.contains("  parameter = {\"billno\":\"SO-001\"}") && out.contains("  formname = demo_salesorder (id demo_salesorder_id)"), out.toString());
        // Picking a second form replaces both the stored FormName and the alias.
        assertTrue(stored(out, "Open", "\"FormName\":\"demo_customer\"", "客户(demo_customer)"), out.toString());
    }

    @Test
    void theOperationEditorListsTheViewsOperations() {
        // The first "click btnok" runs before an operation is chosen. This gives the
        // empty-operation error before audit is set and stored.
        List<String> out = inDesigner(property("close", "Operate", "kf_operate"), "show", "click btnok", "set varop audit", "click btnok",
                alias("Operate", "kf_operate"), property("close", "Operate", "kf_operate"), "show");
        // The combo offers the operations of the view's object, each as key plus display name.
        assertTrue(out.contains("  combo varop: save 保存, submit 提交, audit 审核") && out.contains("error: 对象操作不允许为空。"), out.toString());
        // The stored config keeps the operation key and its localized name. The alias combines the
        // view variable name with the operation name.
        assertTrue(stored(out, "Operate", "\"Operate\":\"audit\",\"OperateName\":{\"zh_CN\":\"审核\"}", "page(审核)"), out.toString());
        assertTrue(out.contains("  varop = audit"), out.toString());
    }

    @Test
    void theShowMessageEditorReturnsTheMessageOfItsEmbeddedEditor() {
        // The message text arrives through the embedded expression input's setValue event. The
        // focus line then returns input to the show-message form before its own OK is clicked.
        List<String> out = inDesigner(property("close", "Msg", "kf_showmessage"), "event exprinput setValue {\"value\":\"\\\"保存成功\\\"\"}",
                "focus kf_showmessage", "click btnok", "set notification success", "click btnok", alias("Msg", "kf_showmessage"));
        // The first OK comes before a notification kind is set, so only the missing-kind error is
        // expected.
        assertTrue(out.contains("error: 消息种类不允许为空。"), out.toString());
        // View resolves to "page" although the script never sets it. The alias is the message
        // expression itself, escaped quotes included.
        assertTrue(stored(out, "Msg", "\"Message\":\"\\\"保存成功\\\"\",\"Notification\":\"success\",\"View\":\"page\"", "\\\"保存成功\\\""), out.toString());
    }

    @Test
    void thePageDataEditorReturnsTheValuesOfThePagesFields() {
        // Adding a row before choosing a target gives the select-a-target tip, and the following
        // OK gives the empty-target error. After that the script sets target page, picks row 3 of
        // the field list, enters 100 through the expression editor, and confirms both the inner
        // and outer editors.
        List<String> out = inDesigner(property("close", "Change", "kf_changepagedata"), "item newentry", "click btnok", "set targetvariable page",
                "item newentry", "row changeobjentry 0", "click field", "row entryentity 3", "click ok", "click value",
                "event exprinput setValue {\"value\":\"100\"}", "click btnok", "click btnok", alias("Change", "kf_changepagedata"),
                property("close", "Change", "kf_changepagedata"), "show");
        // Only these two messages may appear, in this order, so every later step must pass
        // validation silently.
        assertEquals(List.of("tip: 请先选择一个目标对象。", "error: 目标对象不允许为空。"),
                out.stream().filter(l -> l.startsWith("tip: ") || l.startsWith("error: ")).toList());
        assertTrue(stored(out, "Change", "\"PropName\":\"amount\"", "page(演示订单)"), out.toString());
        // On reopening, the change row lists the field's label and key, its type, and both the
        // entered value and its true value.
        assertTrue(out.contains("    [0] seq=1, field=金额(amount), id=amount, type=小数, value=100, truevalue=100"), out.toString());
    }

    @Test
    void pickingAFieldForASavedPageThatIsGoneAsksForATarget() {
        // With RENAMED_FLOW loaded, opening the field picker from a fresh row of the PageChange
        // editor must end with the same select-a-target tip as when no target is chosen.
        List<String> out = inDesigner(RENAMED_FLOW, property("close", "PageChange", "kf_changepagedata"), "item newentry", "row changeobjentry 0",
                "click field");
        assertTrue(out.get(out.size() - 1).equals("tip: 请先选择一个目标对象。"), out.toString());
    }

    @Test
    void thePageEntryEditorsReturnTheEntryAndTheDeleteConfig() {
        // The add-entry editor takes its target as "view$entry", while the delete-entry editor on
        // item dp takes "view##entry". Each editor's first OK comes before its entry is chosen.
        // The delete editor is then reopened, shown and cancelled.
        List<String> out = inDesigner(property("close", "Add", "kf_addpageentry"), "click ok", "set targetentry page$entryentity", "item newentry",
                "row entryfield 0", "click field", "row entryentity 0", "click ok", "click value", "event exprinput setValue {\"value\":\"\\\"M01\\\"\"}",
                "click btnok", "click ok", alias("Add", "kf_addpageentry"),
                property("dp", "PageEntryConfig", "kf_deletepageentry"), "click btnok", "set entrycombo page##entryentity", "set type 1",
                "click filterexpr", "show", "event exprinput setValue {\"value\":\"1 > 0\"}", "click btnok", "click btnok",
                property("dp", "PageEntryConfig", "kf_deletepageentry"), "show", "click btncancel");
        // One error comes from each editor's premature OK, add-entry first, and nothing else may
        // be reported.
        assertEquals(List.of("error: 目标分录不允许为空。", "error: 请选择分录。"),
                out.stream().filter(l -> l.startsWith("tip: ") || l.startsWith("error: ")).toList());
        assertTrue(stored(out, "Add", "\"TargetEntry\":\"page$entryentity\"", "page(演示订单.订单明细)"), out.toString());
        // Inside the delete editor's filter expression designer, the activity's own row variable
        // is offered as "entryentity##dp" with the activity name as its title.
        assertTrue(out.contains("    entryentity##dp 删除页面分录"), out.toString());
        // The delete config stores only the entry key in Entry, while the alias still shows view,
        // object and entry.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("canvas: dp.PageEntryConfig = ") && l.contains("\"Entry\":\"entryentity\"")
                && l.endsWith("alias \"page(演示订单.订单明细)\"")), out.toString());
        // The reopened delete editor shows the restored filter, and cancelling must produce the
        // editor's close as the final output line.
        assertTrue(out.contains("  filterexpr = 1 > 0") && out.get(out.size() - 1).equals("close kf_deletepageentry"), out.toString());
    }

    @Test
    void closingTheExpressionEditorUnconfirmedKeepsTheFilter() {
        // The filter is confirmed once. Then the expression editor is reopened and closed without
        // confirming, and the outer OK must still store the original filter.
        List<String> out = inDesigner(property("dp", "PageEntryConfig", "kf_deletepageentry"), "set entrycombo page##entryentity", "set type 1",
                "click filterexpr", "event exprinput setValue {\"value\":\"1 > 0\"}", "click btnok", "click filterexpr", "close", "click btnok");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("canvas: dp.PageEntryConfig = ") && l.contains("\"Filter\":{\"ExprType\":\"Expr\",\"Value\":\"1 > 0\"}")),
                out.toString());
    }

    @Test
    void aValueTypedIntoTheCellIsNotTakenForAnExpression() {
        // "set value 0 M01" types straight into the value cell instead of going through the
        // expression editor. The row therefore counts as having no value, and the message numbers
        // rows from 1.
        List<String> out = inDesigner(property("close", "Add", "kf_addpageentry"), "set targetentry page$entryentity", "item newentry",
                "row entryfield 0", "click field", "row entryentity 0", "click ok", "set value 0 M01", "click ok");
        assertEquals("error: 第 1 行值不允许为空。", out.get(out.size() - 1));
    }

    @Test
    void aSavedCustomLocationIsRestoredAndSavedAgain() {
        // The same event string is played twice, so the second opening reloads what the first one
        // stored.
        String add = property("close", "Add", "kf_addpageentry");
        // Location mode 2 enables the custom location, whose expression "3" is stored as
        // AddLocation. The second opening is confirmed with no edits.
        List<String> out = inDesigner(add, "set targetentry page$entryentity", "item newentry", "row entryfield 0", "click field", "row entryentity 0",
                "click ok", "click value", "event exprinput setValue {\"value\":\"1\"}", "click btnok", "set addlocation 2", "click custom",
                "event exprinput setValue {\"value\":\"3\"}", "click btnok", "click ok", add, "click ok");
        // Exactly two stores carry AddLocation "3": the first save and the unchanged re-save. A
        // restore that dropped the custom value would leave only one.
        assertEquals(2, out.stream().filter(l -> l.startsWith("canvas: close.Add = ") && l.contains("\"AddLocation\":\"3\"")).count(), out.toString());
    }

    @Test
    void theCustomLocationIsEditedFromItsExpression() {
        // A variable tag in the {{v|title|script}} form that the expression utilities build and
        // parse.
        String expression = "{{v|order.金额|$common.getValue(order,'amount')}}";
        List<String> out = inDesigner(property("close", "Add", "kf_addpageentry"), "set targetentry page$entryentity", "set addlocation 2",
                "click custom", "event exprinput setValue {\"value\":\"" + expression + "\"}", "click btnok", "click custom");
        // Clicking custom again must open the expression designer with the stored tag passed back
        // unchanged as exprValue.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("open kf_exprdesign") && l.endsWith("\"exprValue\":\"" + expression + "\"}")), out.toString());
    }

    @Test
    void bothPageEntryEditorsOfferTheEntriesOfEveryViewOfOneObject() {
        // VIEWS_FLOW holds several views of one object. The add editor on c1 and the delete editor
        // on dp are each opened and shown.
        List<String> out = inDesigner(VIEWS_FLOW, property("c1", "Add", "kf_addpageentry"), "show", "close",
                property("dp", "PageEntryConfig", "kf_deletepageentry"), "show");
        // The add editor's combo must include view2's entry, keyed with the "$" separator.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("  combo targetentry: ") && l.contains("view2$entryentity view2(演示订单.订单明细)")), out.toString());
        // The delete editor's combo must include the same entry, keyed with "##".
        assertTrue(out.stream().anyMatch(l -> l.startsWith("  combo entrycombo: ") && l.contains("view2##entryentity view2(演示订单.订单明细)")), out.toString());
    }

    @Test
    void bothPageEntryEditorsOfferTheViewsEntriesInALoopOverTheViewItself() {
        // Inline flow: one view parameter view1, a loop whose iterator object is view1 itself, and
        // the delete activity dp inside that loop.
        List<String> out = inDesigner("event kflowdesigner content {\"kflowmeta\":{\"Items\":[{\"_Type_\":\"KFlowRootAp\",\"Id\":\"r\"},"
                + "{\"_Type_\":\"StartEventAp\",\"Id\":\"s\",\"ParentId\":\"r\"},{\"_Type_\":\"ParameterAp\",\"Id\":\"p1\",\"ParentId\":\"r\","
                + "\"Key\":\"view1\",\"ValueType\":\"View\",\"ObjectType\":{\"EntityPath\":\"demo_salesorder\"}},{\"_Type_\":\"IteratorLoopAp\","
                + "\"Id\":\"loop\",\"ParentId\":\"r\",\"IteratorObjectName\":\"view1\"},{\"_Type_\":\"DeletePageEntryAp\",\"Id\":\"dp\",\"ParentId\":\"loop\"},"
                + "{\"_Type_\":\"SequenceAp\",\"OriginId\":\"s\",\"DestId\":\"loop\"}]}}",
                property("dp", "Add", "kf_addpageentry"), "show", "close", property("dp", "PageEntryConfig", "kf_deletepageentry"), "show");
        // Looping over the view does not hide its entries, so view1's entry is still offered to
        // the add editor.
        assertTrue(out.contains("  combo targetentry: view1$entryentity view1(演示订单.订单明细)"), out.toString());
        // The delete editor offers the same entry, keyed with "##".
        assertTrue(out.contains("  combo entrycombo: view1##entryentity view1(演示订单.订单明细)"), out.toString());
    }

    @Test
    void insideALoopOverTheRowsOfAnOuterLoopBothPageEntryEditorsLeaveOutTheLoopedEntries() {
        // Inline flow: an outer loop over page.entryentity named row, an inner loop over
        // row.subentryentity named lot, and dp inside the inner loop. Both entry editors are
        // opened on dp.
        List<String> out = inDesigner("event kflowdesigner content {\"kflowmeta\":{\"_Type_\":\"KFlowMetadata\",\"Items\":["
                + "{\"_Type_\":\"KFlowRootAp\",\"Id\":\"r\"},{\"_Type_\":\"StartEventAp\",\"Id\":\"s\",\"ParentId\":\"r\"},"
                + "{\"_Type_\":\"ParameterAp\",\"Id\":\"p\",\"ParentId\":\"r\",\"Key\":\"page\",\"ValueType\":\"View\",\"ObjectType\":{\"EntityPath\":\"demo_salesorder\"}},"
                + "{\"_Type_\":\"IteratorLoopAp\",\"Id\":\"l1\",\"ParentId\":\"r\",\"IteratorObjectName\":\"page.entryentity\",\"ItemName\":\"row\"},"
                + "{\"_Type_\":\"IteratorLoopAp\",\"Id\":\"l2\",\"ParentId\":\"l1\",\"IteratorObjectName\":\"row.subentryentity\",\"ItemName\":\"lot\"},"
                + "{\"_Type_\":\"DeletePageEntryAp\",\"Id\":\"dp\",\"ParentId\":\"l2\"},{\"_Type_\":\"SequenceAp\",\"ParentId\":\"r\",\"OriginId\":\"s\",\"DestId\":\"l1\"}]}}",
                property("dp", "PageEntryConfig", "kf_deletepageentry"), "show", "close", property("dp", "Add", "kf_addpageentry"));
        // The delete editor's combo must print with no options at all, and the add editor must
        // show its no-target tip instead.
        assertTrue(out.contains("  combo entrycombo: ") && out.contains("tip: 无可用目标分录，请先新增一个有分录的页面视图参数。"), out.toString());
    }

    @Test
    void eachPageEditorTellsWhenNoPageIsInScope() {
        // A flow with only a root and a start event, built with play directly because the default
        // example flow has a page parameter. Three page editors are opened on the start item in
        // turn.
        List<String> out = play("open kf_instance {\"appid\":\"app1\",\"isCloud\":false}", "set number no_page", "set name N", "click btnok",
                "event kflowdesigner content {\"kflowmeta\":{\"_Type_\":\"KFlowMetadata\",\"Items\":[{\"_Type_\":\"KFlowRootAp\","
                        + "\"Id\":\"r\",\"Key\":\"no_page\"},{\"_Type_\":\"StartEventAp\",\"Id\":\"s\",\"ParentId\":\"r\"}]}}",
                property("s", "A", "kf_openformconfig"), "close",
                property("s", "B", "kf_operate"), "close", property("s", "C", "kf_showmessage"));
        // Each of the three editors prints the same no-page tip, so it appears exactly three
        // times.
        assertEquals(3, out.stream().filter(l -> l.equals("tip: 无可用对象，仅支持选择参数作为对象，且参数类型需为页面。")).count(), out.toString());
    }
}
