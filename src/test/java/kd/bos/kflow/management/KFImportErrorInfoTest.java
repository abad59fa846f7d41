/*
 * Opens the import error form with an errorInfo parameter and checks its entry grid. The parameter
 * is a JSON object, stored as a string, whose keys map to a file name and a message list. The grid
 * holds one row per key, in order, and no rows when the string is empty.
 */
package kd.bos.kflow.management;

import static kd.bos.host.Script.play;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class KFImportErrorInfoTest {

    @Test
    void listsOneRowPerFailedFile() {
        // errorInfo is itself a JSON string inside the form's JSON parameter, so its inner quotes
        // are escaped twice.
        List<String> out = play(
                "open kf_importerrorinfo {\"errorInfo\":\"{\\\"a\\\":{\\\"fileName\\\":\\\"a.zip\\\",\\\"errorMsgList\\\":[\\\"dup\\\"]},"
                        + "\\\"b\\\":{\\\"fileName\\\":\\\"b.zip\\\",\\\"errorMsgList\\\":[\\\"empty\\\"]}}\"}",
                "show");
        assertTrue(out.contains("  entryentity: 2 rows"), out.toString());
        assertTrue(out.contains("    [0] seq=1, filename=a.zip, errorinfo=[\"dup\"]"), out.toString());
        assertTrue(out.contains("    [1] seq=2, filename=b.zip, errorinfo=[\"empty\"]"), out.toString());
    }

    @Test
    void emptyErrorInfoLeavesTheEntry() {
        List<String> out = play("open kf_importerrorinfo {\"errorInfo\":\"\"}", "show");
        // The last output line is the grid header, and no row lines follow it.
        assertEquals("  entryentity: 0 rows", out.get(out.size() - 1));
    }
}
