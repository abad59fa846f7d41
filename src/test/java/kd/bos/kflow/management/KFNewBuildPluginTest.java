/*
 * Tests the new-flow form: a saved flow is stored and the designer opens; the code checks run in a
 * fixed order; a failed save keeps the form open; and the application is preset from the root
 * page's cache. Before each test, the flow tables are emptied.
 */
package kd.bos.kflow.management;

import static kd.bos.host.Script.clear;
import static kd.bos.host.Script.play;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.kflow.meta.KFlowMetadata;
import kd.bos.kflow.orm.KFlowInstance;
import kd.bos.kflow.orm.KFlowReader;
import kd.bos.kflow.utils.KFlowMetaUtil;

class KFNewBuildPluginTest {

    @BeforeEach
    void clearFlows() {
        clear("t_kf_instance", "t_kf_instance_l");
    }

    @Test
    void createsTheFlowAndOpensTheDesigner() {
        List<String> out = play("open kf_instance {\"appid\":\"app1\",\"isCloud\":false}", "set number demo_flow",
                "set name Demo", "set desc first", "click btnok");
        KFlowInstance flow = new KFlowReader().loadInstanceByNumber("demo_flow");
        assertNotNull(flow);
        // startsWith allows more text after the id in the logged parameter.
        String designer = "open kf_kflowdesigner NewWindow {\"number\":\"demo_flow\",\"name\":\"Demo\",\"kflowId\":" + flow.getId() + "}";
        assertTrue(out.stream().anyMatch(l -> l.startsWith(designer)), out.toString());
        KFlowMetadata meta = KFlowMetaUtil.convertInstance2Meta(flow);
        assertEquals("demo_flow", meta.getRoot().getKey());
        assertEquals("first", meta.getRoot().getDescription().toString());
        // A new flow is stored with four metadata items.
        assertEquals(4, meta.getItems().size());
    }

    @Test
    void checksInTheCodesOrder() {
        play("open kf_instance {\"appid\":\"app1\",\"isCloud\":false}", "set number taken", "set name T", "click btnok");
        // Each save meets the next check in order: everything empty gives the combined error; only
        // the code empty; the name cleared; no application; a-b has invalid characters; _ab starts
        // with an underscore; 26 letters exceed the limit of 25; and taken already exists. The
        // lookup's own btnok closes the app list, so the following click saves.
        List<String> out = play("open kf_instance",
                "click btnok", "set name N", "click btnok", "set number a-b", "set name ", "click btnok",
                "set name N", "click btnok", "lookup appid", "select app1", "click btnok",
                "click btnok", "set number _ab", "click btnok", "set number abcdefghijklmnopqrstuvwxyz", "click btnok",
                "set number taken", "click btnok");
        List<String> errors = out.stream().filter(l -> l.startsWith("error: ")).toList();
        assertEquals(List.of("error: 请填写编码、名称、所属应用。", "error: 请填写编码。", "error: 请填写名称。", "error: 请选择所属应用。",
                "error: 编码需采用字母、数字或下划线进行命名。", "error: 编码不能以下划线开头或结尾。", "error: 编码长度不得超过25。",
                "error: 编码已存在,请重新填写。"), errors);
    }

    @Test
    void aFailedSaveKeepsTheFormOpen() {
        List<String> out = play("open kf_instance {\"appid\":\"app1\",\"isCloud\":false}", "set number long_desc", "set name L",
                "set desc " + "x".repeat(600), "click btnok", "show");
        // The line right after the click must report the failed save operation, and the form must
        // stay open with no designer.
        assertTrue(out.get(out.indexOf("> click btnok") + 1).startsWith("operation save failed: "), out.toString());
        assertTrue(out.contains("form kf_instance") && out.stream().noneMatch(l -> l.startsWith("open kf_kflowdesigner")), out.toString());
    }

    @Test
    void presetsTheAppFromTheRootPageAndLooksUpInTheAppList() {
        // With bizappid cached as app2, the form opens preset to salesapp and its isv; the app
        // lookup opens hiding entries without a code.
        List<String> out = play("cache bizappid app2", "open kf_instance", "show", "lookup appid");
        assertTrue(out.contains("  appid = salesapp (id app2)"), out.toString());
        assertTrue(out.contains("  isv = devisv"), out.toString());
        assertTrue(out.contains("open bos_kflow_applist Modal {\"hideNoCode\":\"hideNoCode\"}"), out.toString());
    }
}
