package kd.bos.host;

import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** Plays a script on a new stand-in host, as the start does, and returns what the screens showed. */
public final class Script {
    private Script() {
    }

    public static List<String> play(String... lines) {
        Host host = new Host(null);
        Start start = new Start(host);
        for (String line : lines) {
            start.run(line);
        }
        return host.getOutput();
    }

    public static void clear(String... tables) {
        for (String table : tables) {
            DB.execute(DBRoute.base, "DELETE FROM " + table);
        }
    }
}
