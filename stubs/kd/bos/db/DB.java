// Stand-in for the host platform: SQL over JDBC on the thread's connection (inside TX.required, in
// its transaction). Values are passed as parameters.
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.host.Database;

public class DB {
    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        update(route, sql, params);
        return true;
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement statement = prepare(sql, params)) {
            statement.execute();
            return Math.max(statement.getUpdateCount(), 0);
        } catch (SQLException e) {
            throw new KDException(e, BosErrorCode.sQL, e.getMessage());
        }
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement statement = prepare(sql, params); ResultSet rs = statement.executeQuery()) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.sQL, e.getMessage());
        }
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement statement = Database.connection().prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            Object value = params[i] instanceof Date && !(params[i] instanceof Timestamp)
                    ? new Timestamp(((Date) params[i]).getTime()) : params[i];
            statement.setObject(i + 1, value);
        }
        return statement;
    }
}
