/*
 * Covers exporting a flow from the flow list and importing the zip through kf_import. Before each
 * test, savedFlow stores flow_x through the designer, which gives it language rows, and keeps its
 * id in the shared field. export() drives the list export and turns the download URL into a local
 * path. The tests then check the zip's entries, a re-import after the rows are deleted, the
 * refusal when the flow exists, a truncated zip, and an empty zip.
 */
package kd.bos.kflow.management;

import static kd.bos.host.Script.clear;
import static kd.bos.host.Script.play;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kflow.orm.KFlowInstance;
import kd.bos.kflow.orm.KFlowReader;

/** Export from the flow list and import through kf_import. */
class KFImportPluginTest {
    /**
     * Id of flow_x, set before each test; used to select it in the list and to reload it after an
     * import.
     */
    private long id;

    /** A flow saved in the designer, so that it has its language rows. */
    @BeforeEach
    void savedFlow() {
        clear("t_kf_instance", "t_kf_instance_l", "t_kf_reference", "t_devp_firstlogin");
        play("open kf_instance {\"appid\":\"app1\",\"isCloud\":false}", "set number flow_x", "set name X", "click btnok",
                "event kflowdesigner bar {\"key\":\"save\"}");
        // The id is read back by number because the form's output does not print it.
        id = new KFlowReader().loadInstanceByNumber("flow_x").getId();
    }

    private Path export() {
        // The confirmed export must end with the success line. The URL is taken from the first
        // "download: " line, and Paths.get(URI) needs it to be a file: URI.
        List<String> out = play("list kf_instance", "select " + id, "item btn_export", "confirm Yes");
        assertEquals("success: 文件导出成功。", out.get(out.size() - 1));
        String url = out.stream().filter(l -> l.startsWith("download: ")).findFirst().orElseThrow().substring("download: ".length());
        return Paths.get(URI.create(url));
    }

    @Test
    void exportsTheFlowAndItsLanguagesAsAZip() throws IOException {
        // Export with nothing selected only tips and produces no file.
        assertTrue(play("list kf_instance", "item btn_export").contains("tip: 请选择需要导出的K流。"));
        List<String> entries = new ArrayList<>();
        try (ZipFile zip = new ZipFile(export().toFile())) {
            // Suffixes of underscore and digits are stripped from entry names, so the names
            // compare without their generated numbers; the sql entry must come before the xml
            // entry.
            zip.stream().forEach(e -> entries.add(e.getName().replaceAll("_\\d+", "")));
        }
        assertEquals(List.of("flow_x.sql", "flow_x.xml"), entries);
    }

    @Test
    void importsTheZipBackAndRefusesItWhenTheFlowExists() throws IOException {
        Path zip = export();
        // Both tables are emptied so the import is not refused as a duplicate; the language table
        // must also be empty for the locale count below to be exactly 3.
        DB.execute(DBRoute.base, "DELETE FROM t_kf_instance", null);
        DB.execute(DBRoute.base, "DELETE FROM t_kf_instance_l", null);
        // The first confirm, before any upload, gives the upload-first tip; the second imports the
        // file and returns success to the list.
        List<String> out = play("list kf_instance", "item btn_import", "click confirm", "upload attachmentpanelap " + zip,
                "click confirm");
        assertTrue(out.contains("tip: 请先上传附件。"), out.toString());
        assertTrue(out.contains("returned data: {\"success\":true}") && out.contains("success: 导入成功。"), out.toString());
        KFlowInstance flow = new KFlowReader().loadInstance(id);
        assertNotNull(flow);
        // Three locale rows come back from the zip's SQL, matching what the designer save wrote.
        assertEquals(3, flow.getLocaleCollection().size());

        // Importing while the flow exists counts 1 file, 0 succeeded and 1 failed; Yes opens the
        // details, whose row carries the number-exists message.
        List<String> again = play("list kf_instance", "item btn_import", "upload attachmentpanelap " + zip, "click confirm", "confirm Yes", "show");
        assertTrue(again.contains("confirm: 导入详情 - 共导入1个文件，成功：0个，失败：1个。 [Yes \"查看详情\", Cancel \"我知道了\"]"), again.toString());
        assertTrue(again.stream().anyMatch(l -> l.contains("errorinfo=[\"所导入的K流编码已存在，请修改后重试。")), again.toString());
    }

    @Test
    void aZipThatBreaksOffRunsNoneOfItsSql() throws IOException {
        // Copies the sql entry of a real export, so the first entry of the broken zip is valid on
        // its own.
        byte[] sql;
        try (ZipFile exported = new ZipFile(export().toFile())) {
            sql = exported.getInputStream(exported.stream().filter(e -> e.getName().endsWith(".sql")).findFirst().orElseThrow()).readAllBytes();
        }
        // Only t_kf_instance is emptied, so a null load at the end shows the first entry's SQL was
        // not run.
        DB.execute(DBRoute.base, "DELETE FROM t_kf_instance", null);
        // Random bytes barely compress, so this entry stays near 64 KiB. Seed 1 makes the file the
        // same on every run.
        byte[] noise = new byte[65536];
        new Random(1).nextBytes(noise);
        Path broken = Files.createTempFile("broken", ".zip");
        try (OutputStream out = Files.newOutputStream(broken); ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("flow_x.sql"));
            zip.write(sql);
            zip.putNextEntry(new ZipEntry("more.sql"));
            zip.write(noise);
        }
        byte[] bytes = Files.readAllBytes(broken);
        // Cutting 32768 bytes ends the file inside the noise entry and drops the central
        // directory. The import fails as a whole, and the flow row stays absent.
        Files.write(broken, Arrays.copyOf(bytes, bytes.length - 32768));
        List<String> out = play("list kf_instance", "item btn_import", "upload attachmentpanelap " + broken, "click confirm");
        assertTrue(out.contains("confirm: 导入详情 - 共导入1个文件，成功：0个，失败：1个。 [Yes \"查看详情\", Cancel \"我知道了\"]"), out.toString());
        assertNull(new KFlowReader().loadInstance(id));
    }

    @Test
    void reportsAnEmptyZipAndClosesOnCancel() throws IOException {
        // A zip holding only a directory entry is counted as one failed file.
        Path empty = Files.createTempFile("empty", ".zip");
        try (OutputStream out = Files.newOutputStream(empty); ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("dir/"));
        }
        List<String> out = play("list kf_instance", "item btn_import", "upload attachmentpanelap " + empty, "click confirm", "confirm Cancel");
        assertTrue(out.contains("confirm: 导入详情 - 共导入1个文件，成功：0个，失败：1个。 [Yes \"查看详情\", Cancel \"我知道了\"]"), out.toString());
        // Cancel on the import summary closes the kf_import form as the last step.
        assertEquals("close kf_import", out.get(out.size() - 1));
        // Removing the uploaded file before confirming leaves nothing to import, so confirm gives
        // the upload-first tip again.
        List<String> removed = play("list kf_instance", "item btn_import", "upload attachmentpanelap " + empty,
                "remove attachmentpanelap " + empty.getFileName(), "click confirm");
        assertEquals("tip: 请先上传附件。", removed.get(removed.size() - 1));
    }
}
