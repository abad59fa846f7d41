/*
 * Drives the custom parameter type bill, its tree list and the type setting editor through
 * scripted commands passed to play, then checks the tip, error and success lines and the table
 * rows. Before each test, clearTables empties the type, entry, reference and flow tables, so every
 * test starts with no types. NEW_TYPE is the fixture that saves one type. Built-in behaviour is
 * reached by setting FRESERVED straight in the database rather than through the form.
 */
package kd.bos.kflow.management;

import static kd.bos.host.Script.clear;
import static kd.bos.host.Script.play;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** The custom parameter type bill, its tree list and the type setting editor. */
class CusParamTypeTest {
    /**
     * Saves type ordertype with two property rows: order of value type DataEntity at entry index
     * 0, and memo of value type String at index 1. The third test relies on memo being index 1,
     * which the form shows as seq=2.
     */
    private static final String[] NEW_TYPE = {"open kf_cusparamtype", "set number ordertype", "set name 订单类型", "item newentry",
        "set paramnumber 0 order", "set paramname 0 订单", "set valuetype 0 DataEntity", "item newentry", "set paramnumber 1 memo",
        "set paramname 1 备注", "set valuetype 1 String", "item bar_save"};

    @BeforeEach
    void clearTables() {
        // Emptying these tables lets typeId treat the single row of t_kf_cusparamtype as the type
        // just saved.
        clear("t_kf_cusparamtype", "t_kf_cusparamtype_e", "t_kf_cusparamtype_ref", "t_kf_instance", "t_kf_instance_l", "t_devp_firstlogin");
    }

    private static long typeId() {
        // Returns the FID of the first row, or 0 when the table is empty; the tests only call it
        // while exactly one type exists.
        return DB.query(DBRoute.base, "SELECT FID FROM t_kf_cusparamtype", null, rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    private static List<String> messages(List<String> out) {
        // Drops the echoed commands and any other output, so the message lists can be compared in
        // exact order.
        return out.stream().filter(l -> l.startsWith("tip: ") || l.startsWith("error: ") || l.startsWith("success: ")).toList();
    }

    @Test
    void savesATypeWithItsPropertiesAfterTheChecks() {
        // The script walks the checks in order: a save with no entry rows gives the empty-settings
        // tip; a blank row 1 gives the missing code tip, then the missing name tip, then the
        // missing type tip, one tip per save. Row 2 then repeats code order, which gives the
        // duplicate-code error. Once row 2's code becomes memo and the number is set, the save
        // succeeds.
        List<String> out = play("open kf_cusparamtype", "item bar_save", "item newentry", "item bar_save", "set paramnumber 0 order",
                "item bar_save", "set paramname 0 订单", "item bar_save", "set valuetype 0 DataEntity", "item newentry",
                "set paramnumber 1 order", "set paramname 1 订单", "set valuetype 1 String", "item bar_save", "set paramnumber 1 memo",
                "set number ordertype", "item bar_save");
        assertEquals(List.of("tip: 属性设置不能为空。", "tip: 第1行属性编码不能为空。", "tip: 第1行属性名称不能为空。", "tip: 第1行属性类型不能为空。",
                "error: 第1行与第2行属性编码重复，请重新填写。", "success: 保存成功。"), messages(out));
        // Exactly two entry rows are stored, so none of the refused saves left rows behind.
        assertEquals(2, (int) DB.query(DBRoute.base, "SELECT COUNT(*) FROM t_kf_cusparamtype_e", null, rs -> rs.next() ? rs.getInt(1) : 0));
        // A new bill that reuses the number ordertype is refused with the duplicate error, even
        // though its own property row is complete.
        List<String> again = play("open kf_cusparamtype", "set number ordertype", "item newentry", "set paramnumber 0 a",
                "set paramname 0 a", "set valuetype 0 String", "item bar_save");
        assertEquals(List.of("error: 编码重复，请重新填写。"), messages(again));
        // With the type marked built-in, opening it from its number link in the list opens it in
        // VIEW status, and saving gives the built-in-cannot-be-modified tip.
        DB.execute(DBRoute.base, "UPDATE t_kf_cusparamtype SET FRESERVED = '1'", null);
        List<String> reserved = play("list kf_cusparamtype", "link number " + typeId(), "item bar_save");
        assertTrue(reserved.contains("open kf_cusparamtype MainNewTabPage {} pk " + typeId() + " VIEW"), reserved.toString());
        assertEquals(List.of("tip: 系统内置自定义参数类型不允许修改。"), messages(reserved));
    }

    @Test
    void theTreeListCountsReferencesAndGuardsEnableDisableAndDelete() {
        play(NEW_TYPE);
        long id = typeId();
        // A reference from type number ordertype to flow number f1 gives the type refcount 1,
        // which blocks deleting it later in this test.
        DB.execute(DBRoute.base, "INSERT INTO t_kf_cusparamtype_ref (FID, FCPTNUMBER, FINSNUMBER) VALUES (1, 'ordertype', 'f1')", null);
        // Expected flow: enable with nothing selected gives the select-data tip. A freshly saved
        // type is already enabled, so enable tips and delete errors. The first disable runs and
        // the second tips. Delete, once confirmed, is refused because of the reference. The
        // refcount link then opens the reference list with one row.
        List<String> out = play("list kf_cusparamtype", "show", "item tblenable", "select " + id, "item tblenable", "item tbldel",
                "item tbldisable", "item tbldisable", "item tbldel", "confirm Yes", "link refcount " + id, "show");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("  " + id + ": ") && l.contains("refcount=1 (link)")), out.toString());
        assertEquals(List.of("tip: 请选择要执行的数据。", "tip: 数据已为启用状态。", "error: 已启用自定义参数类型不允许删除。", "tip: 数据已为禁用状态。",
                "tip: ordertype存在引用，请解除引用后再删除。"), messages(out));
        assertTrue(out.contains("operation disable: disable done"), out.toString());
        assertTrue(out.contains("list bos_list of kf_cusparamtype_ref: 1 rows"), out.toString());

        // The type is disabled at this point, yet enable and disable both give the built-in tips
        // rather than a state tip, so the built-in check runs first.
        DB.execute(DBRoute.base, "UPDATE t_kf_cusparamtype SET FRESERVED = '1'", null);
        List<String> reserved = play("list kf_cusparamtype", "select " + id, "item tblenable", "item tbldisable", "item tbldel");
        assertEquals(List.of("tip: 系统内置自定义参数类型不允许启用。", "tip: 系统内置自定义参数类型不允许禁用。", "tip: 系统内置自定义参数类型不允许删除。"),
                messages(reserved));
        DB.execute(DBRoute.base, "UPDATE t_kf_cusparamtype SET FRESERVED = '0'", null);
        DB.execute(DBRoute.base, "DELETE FROM t_kf_cusparamtype_ref", null);
        play(Arrays.stream(NEW_TYPE).map(l -> l.replace("ordertype", "othertype")).toArray(String[]::new));
        // With othertype enabled and ordertype disabled, one enabled row in the selection refuses
        // the whole delete with a single error.
        List<String> both = play("list kf_cusparamtype", "select othertype ordertype", "item tbldel");
        assertEquals(List.of("error: 已启用自定义参数类型不允许删除。"), messages(both));
        // Only othertype is built-in, and one built-in row in a mixed selection is enough for each
        // tip.
        DB.execute(DBRoute.base, "UPDATE t_kf_cusparamtype SET FRESERVED = '1' WHERE FNUMBER = 'othertype'", null);
        List<String> bothReserved = play("list kf_cusparamtype", "select othertype ordertype", "item tblenable", "item tbldisable");
        assertEquals(List.of("tip: 系统内置自定义参数类型不允许启用。", "tip: 系统内置自定义参数类型不允许禁用。"), messages(bothReserved));
        // Unreferenced, disabled and not built-in, ordertype is now deleted, leaving one row under
        // node -1.
        List<String> deleted = play("list kf_cusparamtype", "select " + id, "item tbldel", "confirm Yes", "show");
        assertTrue(deleted.contains("success: 刪除成功。") && deleted.contains("list bos_templatetreelist of kf_cusparamtype: 1 rows, node -1"), deleted.toString());
        // Two types had four entry rows; two remain, so the delete also removed the deleted type's
        // properties.
        assertEquals(2, (int) DB.query(DBRoute.base, "SELECT COUNT(*) FROM t_kf_cusparamtype_e", null, rs -> rs.next() ? rs.getInt(1) : 0));
    }

    @Test
    void theSettingEditorReturnsTheTypeAndTheSavedFlowReferencesIt() {
        // After the type is saved, the script creates flow cus_demo and opens the setting form
        // from the designer. Pressing ok before picking a type gives the choose-a-parameter tip.
        // Picking ordertype shows its properties. Setting order without an entity gives the
        // no-business-object tip. After demo_salesorder is chosen, the value returns and the flow
        // is saved.
        List<String> lines = new ArrayList<>(Arrays.asList(NEW_TYPE));
        lines.addAll(List.of("open kf_instance {\"appid\":\"app1\",\"isCloud\":false}", "set number cus_demo", "set name C", "click btnok",
                "event kflowdesigner content @examples/cusparam-flow.json",
                "event kflowdesigner property {\"itemId\":\"p1\",\"propertyName\":\"CusParamType\",\"form\":{\"formId\":\"kf_cusparamtypesetting\"}}",
                "click ok", "lookup cusparamtype", "select ordertype", "click btnok", "show", "item newsetting", "set param_value 0 order",
                "click ok", "click entitynumber", "select demo_salesorder", "click btnok", "click ok",
                "event kflowdesigner alias {\"itemId\":\"p1\",\"propertyName\":\"CusParamType\",\"form\":{\"formId\":\"kf_cusparamtypesetting\"}}",
                "event kflowdesigner bar {\"key\":\"save\"}"));
        List<String> out = play(lines.toArray(new String[0]));
        assertTrue(out.contains("    [1] seq=2, paramnumber=memo, paramname=备注, valuetype=String, paramdesc="), out.toString());
        assertEquals(List.of("success: 保存成功。", "tip: 请先选择一个自定义参数。", "tip: 属性[order]未设置业务对象。", "success: 保存成功。"), messages(out));
        // The returned value maps the DataEntity property order to the chosen entity and names the
        // type; the alias joins the type's name and number.
        String value = "{\"ParamSetting\":{\"order\":\"demo_salesorder\"},\"TypeName\":\"ordertype\"}";
        assertTrue(out.contains("canvas: p1.CusParamType = " + value + ", alias \"订单类型(ordertype)\""), out.toString());
        // The identical canvas line must appear exactly twice in the output.
        assertEquals(2, out.stream().filter(l -> l.equals("canvas: p1.CusParamType = " + value + ", alias \"订单类型(ordertype)\"")).count());
        // Saving the flow records a reference from type ordertype to flow cus_demo; with no row
        // the lambda gives null and the assert fails.
        assertEquals("ordertype/cus_demo", DB.query(DBRoute.base, "SELECT FCPTNUMBER, FINSNUMBER FROM t_kf_cusparamtype_ref", null,
                rs -> rs.next() ? rs.getString(1) + "/" + rs.getString(2) : null));
    }
}
