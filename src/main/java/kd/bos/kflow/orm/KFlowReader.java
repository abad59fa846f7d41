/*
 * Loads a flow header from t_kf_instance by id or by number. When the header is found, a second
 * query loads its language rows from t_kf_instance_l. Every query uses the sys route, which
 * KFlowWriter also uses. A missing flow yields null, and no language query runs.
 */
package kd.bos.kflow.orm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Reads stored flows with their language rows.
 */
public class KFlowReader {
    /**
     * Package-visible, so KFlowWriter writes to the same route the reader loads from.
     */
    static final DBRoute ROUTE = DBRoute.of("sys");

    public KFlowInstance loadInstance(long id) {
        return load("FID = ?", id);
    }

    /**
     * Only the first returned row is used, so if numbers repeat, the database's row order decides
     * which flow is loaded.
     */
    public KFlowInstance loadInstanceByNumber(String number) {
        return load("FNUMBER = ?", number);
    }

    /**
     * How many references each referenced flow has, by flow id; unreferenced flows are absent.
     */
    public Map<Long, Integer> getInsRefCount() {
        // Example: three references to flow 7 and one to flow 9 give {7=3, 9=1}.
        return DB.query(ROUTE, "SELECT FKFID, COUNT(*) FROM t_kf_reference GROUP BY FKFID", null, rs -> {
            Map<Long, Integer> counts = new HashMap<>();
            while (rs.next()) {
                counts.put(rs.getLong(1), rs.getInt(2));
            }
            return counts;
        });
    }

    /**
     * condition is a fixed fragment chosen by one of the two callers, and the looked-up value is
     * bound as a parameter.
     */
    private KFlowInstance load(String condition, Object value) {
        KFlowInstance instance = DB.query(ROUTE, "SELECT FID, FNUMBER, FNAME, FDESC, FDATA, FENABLED, FMODIFIERID, FMODIFYDATE "
                + "FROM t_kf_instance WHERE " + condition, new Object[] {value}, rs -> {
                    // No matching row gives null, which also skips the language load.
                    if (!rs.next()) {
                        return null;
                    }
                    KFlowInstance row = new KFlowInstance();
                    row.setId(rs.getLong("FID"));
                    row.setNumber(rs.getString("FNUMBER"));
                    row.setName(rs.getString("FNAME"));
                    row.setDesc(rs.getString("FDESC"));
                    row.setData(rs.getString("FDATA"));
                    // The flag is stored as "1" or "0"; any other value, null included, reads as
                    // disabled.
                    row.setEnable("1".equals(rs.getString("FENABLED")));
                    row.setModifier(rs.getLong("FMODIFIERID"));
                    row.setModifyDate(rs.getTimestamp("FMODIFYDATE"));
                    return row;
                });
        if (instance != null) {
            instance.setLocaleCollection(loadLocales(instance.getId()));
        }
        return instance;
    }

    private List<KFlowInstanceL> loadLocales(long id) {
        // Rows are ordered by locale id so the list order is the same on every load. Each row gets
        // the flow's id, because FID is the link column.
        return DB.query(ROUTE, "SELECT FLOCALEID, FNAME, FDESC, FDATA FROM t_kf_instance_l WHERE FID = ? ORDER BY FLOCALEID",
                new Object[] {id}, rs -> {
                    List<KFlowInstanceL> rows = new ArrayList<>();
                    while (rs.next()) {
                        KFlowInstanceL row = new KFlowInstanceL();
                        row.setId(id);
                        row.setLocaleId(rs.getString("FLOCALEID"));
                        row.setName(rs.getString("FNAME"));
                        row.setDesc(rs.getString("FDESC"));
                        row.setData(rs.getString("FDATA"));
                        rows.add(row);
                    }
                    return rows;
                });
    }
}
