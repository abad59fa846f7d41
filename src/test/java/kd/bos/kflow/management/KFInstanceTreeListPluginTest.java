/*
 * Tests the flow tree list against two flows from twoFlows: flow_a in app1, which has one
 * reference row, and flow_b in app2. The tests cover the application tree and node filtering, the
 * reference count and its link, the forms opened for new, modify and view, and the enable, disable
 * and delete guards. They also cover the import and export permissions and the lookup list's
 * new-flow button. Guard states are mostly set by updating t_kf_instance and t_kf_reference
 * directly.
 */
package kd.bos.kflow.management;

import static kd.bos.host.Script.clear;
import static kd.bos.host.Script.play;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kflow.orm.KFlowReader;

class KFInstanceTreeListPluginTest {
    private long a;
    private long b;

    /** Flow a in app1 with one reference, flow b in app2. */
    @BeforeEach
    void twoFlows() {
        clear("t_kf_instance", "t_kf_instance_l", "t_kf_reference", "t_devp_firstlogin");
        play("open kf_instance {\"appid\":\"app1\",\"isCloud\":false}", "set number flow_a", "set name A", "click btnok", "close",
                "open kf_instance {\"appid\":\"app2\",\"isCloud\":false}", "set number flow_b", "set name B", "click btnok");
        a = new KFlowReader().loadInstanceByNumber("flow_a").getId();
        b = new KFlowReader().loadInstanceByNumber("flow_b").getId();
        // The reference row points at a, so a's referencedcount is 1 and b's is 0.
        DB.execute(DBRoute.base, "INSERT INTO t_kf_reference (FID, FKFID, FRESOURCEID) VALUES (1, ?, 'demo_salesorder_id')", new Object[] {a});
    }

    /**
     * Counts data lines of the form "  <digits>: ...", starting at the first line equal to after
     * and stopping at the next echoed command. In the first test, the first "> show" is followed
     * by the lines for a and b and then "> node app2", which gives 2.
     */
    private static long rows(List<String> out, String after) {
        return out.subList(out.indexOf(after), out.size()).stream().takeWhile(l -> !l.startsWith("> ") || l.equals(after))
                .filter(l -> l.matches("  \\d+: .*")).count();
    }

    @Test
    void showsTheTreeAndFiltersByNode() {
        List<String> out = play("list kf_instance", "show", "node app2", "show", "node cloud1", "show", "expand cloud1");
        assertTrue(out.containsAll(List.of("  tree   cloud1 演示云", "  tree     app1 演示应用(demoapp)", "  tree     app2 销售应用(salesapp)")), out.toString());
        // Two rows, because the first show runs before any node is chosen.
        assertEquals(2, rows(out, "> show"));
        // Node app2 keeps only flow_b, while parent node cloud1 holds both apps and so both flows.
        assertTrue(out.contains("list bos_templatetreelist of kf_instance: 1 rows, node app2"), out.toString());
        assertTrue(out.contains("list bos_templatetreelist of kf_instance: 2 rows, node cloud1"), out.toString());
        assertTrue(out.contains("node cloud1: app1 演示应用(demoapp), app2 销售应用(salesapp)"), out.toString());
    }

    @Test
    void countsReferencesAndOpensTheFilteredReferenceList() {
        // The reference count link opens the reference list filtered by a's id; that list shows
        // the single inserted row.
        List<String> out = play("list kf_instance", "show", "link referencedcount " + a, "show");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("  " + a + ": ") && l.contains("referencedcount=1 (link)")), out.toString());
        assertTrue(out.stream().anyMatch(l -> l.startsWith("  " + b + ": ") && l.contains("referencedcount=0,")), out.toString());
        assertTrue(out.contains("open bos_list MainNewTabPage {\"filter\":" + a + "}"), out.toString());
        assertTrue(out.contains("list bos_list of kf_reference: 1 rows"), out.toString());
        assertTrue(out.contains("  compare types of resourceid.modeltype: [BillFormModel, BaseFormModel]"), out.toString());
    }

    @Test
    void newModifyAndViewOpenTheirFormsAndANewFlowCanBeDeleted() {
        // With nothing selected, modify tips. The new form opened under node app1 is preset to
        // app1. A new flow is disabled and unreferenced, so flow_c can be deleted. Modify on a
        // opens the designer in edit status, while the number link on b opens it in view status.
        List<String> out = play("list kf_instance", "item btn_modify", "node app1", "item btn_addnew", "set number flow_c", "set name C",
                "click btnok", "close", "select flow_c", "item btn_delete", "confirm Yes",
                "select " + a, "item btn_modify", "close", "node -1", "link number " + b);
        assertTrue(out.contains("tip: 请选择要执行的数据。"), out.toString());
        assertTrue(out.contains("open kf_instance Modal {\"isCloud\":false,\"appid\":\"app1\"}"), out.toString());
        assertTrue(out.contains("success: 刪除成功。"), out.toString());
        assertTrue(out.contains("open kf_kflowdesigner NewWindow {\"number\":\"flow_a\",\"name\":\"A\",\"kflowId\":" + a + ",\"operationstatus\":\"edit\"}"), out.toString());
        assertTrue(out.contains("open kf_kflowdesigner NewWindow {\"number\":\"flow_b\",\"name\":\"B\",\"kflowId\":" + b + ",\"operationstatus\":\"view\"}"), out.toString());
    }

    @Test
    void enablesAndDisablesWithTheirGuards() {
        // With an empty item list, b's metadata fails the check run on enable, so enabling b is
        // refused.
        DB.execute(DBRoute.base, "UPDATE t_kf_instance SET FDATA = '<KFlowMetadata><Items/></KFlowMetadata>' WHERE FID = ?", new Object[] {b});
        // Expected path: b in the selection refuses the whole enable. a starts disabled, so
        // disable tips; then enable runs and a second enable tips. Modify is refused while a is
        // enabled. Delete gives the referenced error even though a is enabled, so the reference
        // check comes first. b fails again, and a is finally disabled.
        List<String> out = play("list kf_instance", "select " + b + " " + a, "item btn_enable", "select " + a, "item btn_disable", "item btn_enable", "item btn_enable",
                "item btn_modify", "item btn_delete", "select " + b, "item btn_enable", "select " + a, "item btn_disable");
        assertEquals(List.of("error: 该K流存在错误配置，请修改后再启用。", "tip: 该K流已被禁用。", "operation enable: enable done", "tip: 该K流已经启用。", "error: 该K流已经启用，请禁用后再修改。",
                "error: 该K流已被引用，不允许删除。", "error: 该K流存在错误配置，请修改后再启用。", "operation disable: disable done"),
                out.stream().filter(l -> !l.startsWith("> ") && !l.startsWith("open ")).toList());
        assertFalse(new KFlowReader().loadInstance(a).isEnable());
    }

    @Test
    void deletesOnlyUnreferencedDisabledFlows() {
        // Moving the reference to b leaves a unreferenced, so the enabled check is what refuses
        // a's delete.
        DB.execute(DBRoute.base, "UPDATE t_kf_reference SET FKFID = ?", new Object[] {b});
        DB.execute(DBRoute.base, "UPDATE t_kf_instance SET FENABLED = '1' WHERE FID = ?", new Object[] {a});
        List<String> enabled = play("list kf_instance", "select " + a, "item btn_delete");
        assertTrue(enabled.contains("error: 该K流已经启用，请禁用后再删除。"), enabled.toString());
        DB.execute(DBRoute.base, "UPDATE t_kf_instance SET FENABLED = '0'", null);
        // A referenced flow in the selection refuses the delete for all selected rows.
        List<String> both = play("list kf_instance", "select " + b + " " + a, "item btn_delete");
        assertEquals("error: 该K流已被引用，不允许删除。", both.get(both.size() - 1));
        // A confirmed delete of a alone removes it, and one row, b, is left under node -1.
        List<String> out = play("list kf_instance", "select " + a, "item btn_delete", "confirm Yes", "show");
        assertTrue(out.contains("confirm: 请注意，删除后将无法恢复，是否确认删除？ [Yes, No]") && out.contains("success: 刪除成功。"), out.toString());
        assertNull(new KFlowReader().loadInstance(a));
        assertTrue(out.contains("list bos_templatetreelist of kf_instance: 1 rows, node -1"), out.toString());
    }

    @Test
    void importAndExportNeedTheirOwnPermissions() {
        // Denies the two permission ids in the property. The expected errors show that import is
        // refused without a selection and export with one. The finally block clears the property,
        // so other tests run with full permissions.
        System.setProperty("kflow.permission.denied", "4730fc9f000003ae,4730fc9f000004ae");
        try {
            List<String> out = play("list kf_instance", "item btn_import", "select " + a, "item btn_export");
            assertEquals(List.of("error: 无“kf_instance”的“导入”权限，请联系管理员。", "error: 无“kf_instance”的“导出”权限，请联系管理员。"),
                    out.stream().filter(l -> !l.startsWith("> ") && !l.startsWith("open bos_templatetreelist")).toList());
        } finally {
            System.clearProperty("kflow.permission.denied");
        }
    }

    @Test
    void theLookupListOpensTheNewFlowForm() {
        // From the lookup list, the new flow button opens the new-flow form with an empty
        // parameter.
        List<String> out = play("list kf_instance lookup", "click newkflow");
        assertEquals("open kf_instance Modal {}", out.get(out.size() - 1));
    }
}
