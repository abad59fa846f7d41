/*
 * Runs two queries on the given route. Rows of the main table become INSERT statement text, and
 * rows of the language table become a PreInsData table that JAXB serializes to XML. The columns,
 * table names and conditions are joined into the SQL text as given, so callers pass them as SQL
 * fragments.
 */
package kd.bos.kflow.orm;

import java.io.StringWriter;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.sqlscript.PreInsData;

/**
 * Builds the scripts that carry rows of a table to another environment: INSERT statements for the
 * table's rows ("sql") and the rows of its language table as pre-inserted data XML ("xml", by
 * table name), both for the rows the condition selects.
 */
public class KFlowDataScriptBuilder {
    /**
     * The primary key column written on the language table in the XML.
     */
    private static final String LOCALE_TABLE_PK = "FPKID";

    /**
     * @param localeTable     the language table; blank means the table's name with "_l"
     * @param localeCondition the condition on the language table; blank means the table's condition
     */
    public Map<String, Object> genInsertSQLScript(DBRoute route, String table, String columns, String condition,
            String localeTable, String localeCondition) throws JAXBException {
        Map<String, Object> result = new HashMap<>(2);
        // Each selected row becomes one INSERT line that uses the same column list as the SELECT,
        // so values line up with columns by position.
        String sql = DB.query(route, "SELECT " + columns + " FROM " + table + " WHERE " + condition, null,
                rs -> insertStatements(table, columns, rs));
        result.put("sql", sql);
        // Example: table t_kf_instance with a blank localeTable reads from t_kf_instance_l.
        String localeTableName = StringUtils.isBlank(localeTable) ? table + "_l" : localeTable;
        PreInsData.Table rows = DB.query(route, "SELECT * FROM " + localeTableName + " WHERE "
                + (StringUtils.isBlank(localeCondition) ? condition : localeCondition), null, rs -> tableRows(localeTableName, rs));
        // When the language query returns no rows, the result holds only the sql entry.
        if (!rows.rows.isEmpty()) {
            PreInsData data = new PreInsData();
            data.tables.add(rows);
            StringWriter xml = new StringWriter();
            // A JAXB context is created on every call; formatted output gives indented XML.
            Marshaller marshaller = JAXBContext.newInstance(PreInsData.class).createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            marshaller.marshal(data, xml);
            // The map is keyed by the language table's name, so the caller knows which table the
            // XML fills.
            HashMap<String, StringWriter> xmls = new HashMap<>(1);
            xmls.put(localeTableName, xml);
            result.put("xml", xmls);
        }
        return result;
    }

    private static String insertStatements(String table, String columns, ResultSet rs) throws Exception {
        StringBuilder sql = new StringBuilder();
        // Values are read by position, from 1 up to the result's column count.
        int count = rs.getMetaData().getColumnCount();
        while (rs.next()) {
            List<String> values = new ArrayList<>(count);
            for (int i = 1; i <= count; i++) {
                values.add(literal(rs.getObject(i)));
            }
            sql.append("INSERT INTO ").append(table).append(" (").append(columns).append(") VALUES (")
                    .append(String.join(", ", values)).append(");\n");
        }
        return sql.toString();
    }

    /**
     * Null becomes the NULL keyword and numbers are written unquoted. Anything else is quoted,
     * with each single quote doubled: for example, it's becomes 'it''s'.
     */
    private static String literal(Object value) {
        if (value == null) {
            return "NULL";
        }
        if (value instanceof Number) {
            return value.toString();
        }
        // Timestamps are formatted to millisecond precision; other values use toString.
        String text = value instanceof Timestamp ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(value) : value.toString();
        return "'" + text.replace("'", "''") + "'";
    }

    private static PreInsData.Table tableRows(String table, ResultSet rs) throws Exception {
        PreInsData.Table rows = new PreInsData.Table();
        rows.name = table;
        rows.pk = LOCALE_TABLE_PK;
        ResultSetMetaData meta = rs.getMetaData();
        while (rs.next()) {
            PreInsData.Row row = new PreInsData.Row();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                PreInsData.Column column = new PreInsData.Column();
                // Column names are upper-cased labels, so a query alias keeps its text but not its
                // case.
                column.name = meta.getColumnLabel(i).toUpperCase();
                Object value = rs.getObject(i);
                // Nulls are flagged with isNull rather than given a value.
                if (value == null) {
                    column.isNull = Boolean.TRUE;
                } else {
                    column.value = value.toString();
                }
                row.columns.add(column);
            }
            rows.rows.add(row);
        }
        return rows;
    }
}
