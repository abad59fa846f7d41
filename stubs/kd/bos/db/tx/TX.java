// Stand-in for the host platform: the transaction bound to the thread; an inner required joins it.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.host.Database;

public class TX {
    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);
    private static final ThreadLocal<boolean[]> ROLLBACK = ThreadLocal.withInitial(() -> new boolean[1]);

    public static TXHandle required() {
        return required("tx");
    }

    public static TXHandle required(String name) {
        if (DEPTH.get()[0]++ == 0) {
            ROLLBACK.get()[0] = false;
            try {
                Database.connection().setAutoCommit(false);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        return new TXHandle();
    }

    public static void markRollback() {
        ROLLBACK.get()[0] = true;
    }

    static void leave() {
        if (--DEPTH.get()[0] > 0) {
            return;
        }
        Connection connection = Database.connection();
        try {
            if (ROLLBACK.get()[0]) {
                connection.rollback();
            } else {
                connection.commit();
            }
            connection.setAutoCommit(true);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
