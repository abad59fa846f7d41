// Stand-in for the host platform: inserts pre-inserted data from its XML (PreInsData): each row
// replaces the row with the same key.
package kd.bos.sqlscript;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

public class PreInsDataScriptWriter {
    public void insertPreInsData(InputStream in) throws JAXBException {
        PreInsData data = (PreInsData) JAXBContext.newInstance(PreInsData.class).createUnmarshaller().unmarshal(in);
        try (TXHandle tx = TX.required("PreInsDataScriptWriter")) {
            try {
                for (PreInsData.Table table : data.tables) {
                    for (PreInsData.Row row : table.rows) {
                        insert(table, row);
                    }
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /** The column's SQL type, so that a value read as text is cast to it. */
    private static String type(String table, String column) {
        return DB.query(DBRoute.base, "SELECT data_type FROM information_schema.columns WHERE table_name = ? AND column_name = ?",
                new Object[] {table.toLowerCase(), column.toLowerCase()}, rs -> rs.next() ? rs.getString(1) : "text");
    }

    private static void insert(PreInsData.Table table, PreInsData.Row row) {
        List<String> names = new ArrayList<>();
        List<String> placeholders = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        Object key = null;
        for (PreInsData.Column column : row.columns) {
            names.add(column.name);
            placeholders.add("CAST(? AS " + type(table.name, column.name) + ")");
            Object value = Boolean.TRUE.equals(column.isNull) ? null : column.value;
            values.add(value);
            if (column.name.equalsIgnoreCase(table.pk)) {
                key = value;
            }
        }
        DB.update(DBRoute.base, "DELETE FROM " + table.name + " WHERE " + table.pk + " = CAST(? AS " + type(table.name, table.pk) + ")",
                new Object[] {key});
        DB.update(DBRoute.base, "INSERT INTO " + table.name + " (" + String.join(", ", names) + ") VALUES ("
                + String.join(", ", placeholders) + ")", values.toArray());
    }
}
