// Stand-in for the host platform: the JDBC connection of the thread to PostgreSQL (settings
// kflow.db.url and kflow.db.user), and the tables the project and the stand-in need, created when
// missing from schema.sql (the project's) and platform.sql (the stand-in's, with its seed data).
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public final class Database {
    private static final ThreadLocal<Connection> CONNECTION = new ThreadLocal<>();
    private static boolean schemaReady;

    private Database() {
    }

    public static Connection connection() {
        try {
            Connection connection = CONNECTION.get();
            if (connection == null || connection.isClosed()) {
                connection = DriverManager.getConnection(
                        Settings.get("kflow.db.url", "jdbc:postgresql://localhost:5432/test"),
                        Settings.get("kflow.db.user", "postgres"), Settings.get("kflow.db.password", ""));
                CONNECTION.set(connection);
                createSchema(connection);
            }
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException("database: " + e.getMessage(), e);
        }
    }

    private static synchronized void createSchema(Connection connection) throws SQLException {
        if (schemaReady) {
            return;
        }
        for (String resource : new String[] {"schema.sql", "platform.sql"}) {
            try (InputStream in = Database.class.getClassLoader().getResourceAsStream(resource);
                 Statement statement = connection.createStatement()) {
                if (in != null) {
                    statement.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                throw new IllegalStateException(resource, e);
            }
        }
        schemaReady = true;
    }
}
