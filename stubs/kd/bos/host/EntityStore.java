// Stand-in for the host platform: an entity's data file (entities/<name>.json on the class path)
// gives its table, display name and fields ("COLUMN kind"), and the ORM maps between its objects
// and rows through it. Booleans are stored as '1'/'0', base data as the referenced id.
package kd.bos.host;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public final class EntityStore {
    private EntityStore() {
    }

    public static MainEntityType newType(String entityName) {
        JSONObject json = FormSpec.readJson("entities/" + entityName + ".json");
        if (json == null) {
            return businessObjectType(entityName);
        }
        MainEntityType type = json.getBooleanValue("basedata") ? new BasedataEntityType(entityName) : new MainEntityType(entityName);
        type.setAlias(json.getString("table"));
        type.setDisplayName(new LocaleString(json.getString("name")));
        addColumns(type, json.getJSONObject("fields"));
        JSONObject entries = json.getJSONObject("entries");
        for (String entryKey : entries == null ? Set.<String>of() : entries.keySet()) {
            EntryType rowType = new EntryType(entryKey);
            rowType.setAlias(entries.getJSONObject(entryKey).getString("table"));
            rowType.setParent(type);
            addColumns(rowType, entries.getJSONObject(entryKey).getJSONObject("fields"));
            EntryProp entry = new EntryProp(entryKey);
            entry.setItemType(rowType);
            type.addProperty(entry);
            type.getAllEntities().put(entryKey, rowType);
        }
        return type;
    }

    /** Fields "COLUMN kind[:reference] [default]". */
    private static void addColumns(DynamicObjectType type, JSONObject fields) {
        for (Map.Entry<String, String> field : FormSpec.strings(fields).entrySet()) {
            String[] columnAndKind = field.getValue().split("\\s+");
            String[] kind = columnAndKind[1].split(":", 2);
            DynamicProperty property = new DynamicProperty(field.getKey(), kind[0], kind.length > 1 ? kind[1] : null);
            property.setAlias(columnAndKind[0]);
            if (columnAndKind.length > 2) {
                property.setDefaultValue(FormDataModel.convert(property, columnAndKind[2]));
            }
            type.addProperty(property);
        }
    }

    /** The stored entries (tables with the parent's id in FID and the row order in seq). */
    private static List<DynamicProperty> storedEntries(DynamicObjectType type) {
        return type.getProperties().stream().filter(p -> p.isEntry() && p.getItemType().getAlias() != null).toList();
    }

    /** The type of a business object of the platform, with its entries. */
    private static MainEntityType businessObjectType(String numberOrId) {
        JSONObject json = BusinessObjects.byNumber(numberOrId) != null ? BusinessObjects.byNumber(numberOrId) : BusinessObjects.byId(numberOrId);
        if (json == null) {
            return null;
        }
        MainEntityType type = new MainEntityType(json.getString("number"));
        type.setDisplayName(new LocaleString(json.getString("name")));
        Map<String, EntityType> byId = new HashMap<>();
        JSONArray entities = json.getJSONArray("entities");
        for (int i = 0; i < entities.size(); i++) {
            JSONObject entity = entities.getJSONObject(i);
            EntityType entityType = type;
            if (i > 0) {
                entityType = new EntryType(entity.getString("key"));
                entityType.setDisplayName(new LocaleString(entity.getString("name")));
                EntityType parent = byId.get(entity.getString("parent") == null ? entities.getJSONObject(0).getString("id") : entity.getString("parent"));
                entityType.setParent(parent);
                EntryProp entryProp = new EntryProp(entity.getString("key"));
                entryProp.setDisplayName(entityType.getDisplayName());
                entryProp.setItemType(entityType);
                parent.addProperty(entryProp);
                type.getAllEntities().put(entityType.getName(), entityType);
            }
            byId.put(entity.getString("id"), entityType);
            for (JSONObject field : entity.getJSONArray("fields").toJavaList(JSONObject.class)) {
                DynamicProperty property = new DynamicProperty(field.getString("key"), "field", field.getString("basedata"));
                property.setDisplayName(new LocaleString(field.getString("name")));
                entityType.addProperty(property);
            }
        }
        return type;
    }

    public static MainEntityType type(String entityName) {
        MainEntityType type = newType(entityName);
        if (type == null) {
            throw new IllegalArgumentException("no entity " + entityName);
        }
        return type;
    }

    static String column(DynamicObjectType type, String property) {
        DynamicProperty field = type.getProperty(property.endsWith(".id") ? property.substring(0, property.length() - 3) : property);
        if (field == null || field.getAlias() == null) {
            throw new IllegalArgumentException("no field " + property + " on " + type.getName());
        }
        return field.getAlias();
    }

    static String where(DynamicObjectType type, QFilter[] filters, List<Object> params) {
        StringBuilder sql = new StringBuilder();
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                sql.append(sql.length() == 0 ? " WHERE " : " AND ").append(filter.toSql(p -> column(type, p), params));
            }
        }
        return sql.toString();
    }

    public static List<DynamicObject> load(MainEntityType type, QFilter[] filters, String orderBy) {
        List<Object> params = new ArrayList<>();
        String sql = "SELECT * FROM " + type.getAlias() + where(type, filters, params)
                + (orderBy == null || orderBy.isBlank() ? "" : " ORDER BY " + orderBy(type, orderBy));
        List<Map<String, Object>> rows = DB.query(DBRoute.base, sql, params.toArray(), EntityStore::rows);
        List<DynamicObject> objects = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            DynamicObject object = new DynamicObject(type);
            for (DynamicProperty property : type.getProperties()) {
                if (property.getAlias() != null) {
                    object.set(property.getName(), read(property, row.get(property.getAlias().toLowerCase())));
                }
            }
            for (DynamicProperty entry : storedEntries(type)) {
                DynamicObjectCollection entryRows = object.getDynamicObjectCollection(entry.getName());
                DynamicObjectType rowType = entry.getItemType();
                String order = rowType.getProperty("seq") == null ? "" : " ORDER BY " + rowType.getProperty("seq").getAlias();
                for (Map<String, Object> entryRow : DB.query(DBRoute.base, "SELECT * FROM " + rowType.getAlias() + " WHERE FID = ?" + order,
                        new Object[] {object.getPkValue()}, EntityStore::rows)) {
                    DynamicObject rowObject = entryRows.addNew();
                    for (DynamicProperty property : rowType.getProperties()) {
                        rowObject.set(property.getName(), read(property, entryRow.get(property.getAlias().toLowerCase())));
                    }
                }
            }
            objects.add(object);
        }
        return objects;
    }

    private static String orderBy(DynamicObjectType type, String orderBy) {
        StringBuilder sql = new StringBuilder();
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            sql.append(sql.length() == 0 ? "" : ", ").append(column(type, words[0]))
                    .append(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? " DESC" : "");
        }
        return sql.toString();
    }

    public static DynamicObject loadSingle(MainEntityType type, QFilter[] filters) {
        List<DynamicObject> objects = load(type, filters, null);
        return objects.isEmpty() ? null : objects.get(0);
    }

    public static DynamicObject loadById(String entityName, Object pk) {
        MainEntityType type = type(entityName);
        return loadSingle(type, new QFilter[] {new QFilter("id", "=", id(type, pk))});
    }

    static List<Map<String, Object>> rows(ResultSet rs) throws Exception {
        List<Map<String, Object>> rows = new ArrayList<>();
        ResultSetMetaData meta = rs.getMetaData();
        while (rs.next()) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                row.put(meta.getColumnLabel(i).toLowerCase(), rs.getObject(i));
            }
            rows.add(row);
        }
        return rows;
    }

    private static Object read(DynamicProperty property, Object value) {
        switch (property.getKind()) {
            case "boolean":
                return value != null && "1".equals(value.toString().trim());
            case "basedata":
                return value == null || "".equals(value) || "0".equals(value.toString()) ? null : loadById(property.getRefEntity(), value);
            case "date":
                return value == null ? null : new Date(((Timestamp) value).getTime());
            case "locale":
                return new LocaleString(value == null ? null : value.toString());
            default:
                return value == null ? property.defaultValue(null) : FormDataModel.convert(property, value);
        }
    }

    private static Object write(DynamicProperty property, Object value) {
        switch (property.getKind()) {
            case "boolean":
                return Boolean.TRUE.equals(value) || "1".equals(String.valueOf(value)) || "true".equals(String.valueOf(value)) ? "1" : "0";
            case "basedata":
                return value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue()) : value == null ? null : value.toString();
            case "locale":
                return value == null ? null : value.toString();
            case "date":
                return value == null ? null : new Timestamp(((Date) value).getTime());
            default:
                return value;
        }
    }

    private static Object id(DynamicObjectType type, Object pk) {
        boolean longId = "long".equals(type.getPrimaryKey().getKind());
        return longId && !(pk instanceof Long) ? Long.valueOf(pk.toString()) : longId ? pk : pk.toString();
    }

    public static long newId() {
        return DB.query(DBRoute.base, "SELECT nextval('t_host_id')", new Object[0], rs -> {
            rs.next();
            return rs.getLong(1);
        });
    }

    /** Updates the object's row, or inserts it (with a new id when it has none). */
    public static void save(DynamicObject object) {
        DynamicObjectType type = object.getDataEntityType();
        DynamicProperty pk = type.getPrimaryKey();
        Object id = object.getPkValue();
        if (id == null || "".equals(id) || Long.valueOf(0L).equals(id)) {
            id = "long".equals(pk.getKind()) ? newId() : Long.toString(newId(), 36);
            object.set(pk.getName(), id);
        }
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (DynamicProperty property : type.getProperties()) {
            if (property.getAlias() != null && property != pk) {
                columns.add(property.getAlias());
                values.add(write(property, object.get(property.getName())));
            }
        }
        List<Object> params = new ArrayList<>(values);
        params.add(id);
        String set = String.join(" = ?, ", columns) + " = ?";
        int updated = DB.update(DBRoute.base, "UPDATE " + type.getAlias() + " SET " + set + " WHERE " + pk.getAlias() + " = ?", params.toArray());
        if (updated == 0) {
            columns.add(pk.getAlias());
            values.add(id);
            insert(type.getAlias(), columns, values);
        }
        for (DynamicProperty entry : storedEntries(type)) {
            DynamicObjectType rowType = entry.getItemType();
            DB.update(DBRoute.base, "DELETE FROM " + rowType.getAlias() + " WHERE FID = ?", new Object[] {id});
            DynamicObjectCollection rows = object.getDynamicObjectCollection(entry.getName());
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                if (Long.valueOf(0L).equals(row.getPkValue()) || row.getPkValue() == null) {
                    row.set("id", newId());
                }
                if (rowType.getProperty("seq") != null) {
                    row.set("seq", i + 1);
                }
                List<String> rowColumns = new ArrayList<>(List.of("FID"));
                List<Object> rowValues = new ArrayList<>(List.of(id));
                for (DynamicProperty property : rowType.getProperties()) {
                    rowColumns.add(property.getAlias());
                    rowValues.add(write(property, row.get(property.getName())));
                }
                insert(rowType.getAlias(), rowColumns, rowValues);
            }
        }
    }

    private static void insert(String table, List<String> columns, List<Object> values) {
        DB.update(DBRoute.base, "INSERT INTO " + table + " (" + String.join(", ", columns) + ") VALUES ("
                + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")", values.toArray());
    }

    public static int delete(MainEntityType type, QFilter[] filters) {
        for (DynamicProperty entry : storedEntries(type)) {
            List<Object> params = new ArrayList<>();
            DB.update(DBRoute.base, "DELETE FROM " + entry.getItemType().getAlias() + " WHERE FID IN (SELECT " + type.getPrimaryKey().getAlias()
                    + " FROM " + type.getAlias() + where(type, filters, params) + ")", params.toArray());
        }
        List<Object> params = new ArrayList<>();
        return DB.update(DBRoute.base, "DELETE FROM " + type.getAlias() + where(type, filters, params), params.toArray());
    }

    public static boolean exists(MainEntityType type, QFilter[] filters) {
        List<Object> params = new ArrayList<>();
        return DB.query(DBRoute.base, "SELECT 1 FROM " + type.getAlias() + where(type, filters, params) + " LIMIT 1",
                params.toArray(), ResultSet::next);
    }

    /** Plain rows of the selected fields ("a, b" or "*"), as the query helpers return them. */
    public static DynamicObjectCollection query(MainEntityType type, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectType rowType = new DynamicObjectType(type.getName());
        List<String> names = new ArrayList<>();
        for (String name : selectFields == null || selectFields.isBlank() || "*".equals(selectFields.trim())
                ? type.getProperties().stream().map(DynamicProperty::getName).toList() : List.of(selectFields.split(","))) {
            names.add(name.trim());
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (DynamicObject object : load(type, filters, orderBy)) {
            DynamicObject row = new DynamicObject(rowType);
            for (String name : names) {
                if (type.getProperty(name) != null && type.getProperty(name).isEntry()) {
                    continue;
                }
                Object value = object;
                for (String part : (name.endsWith(".id") ? name.substring(0, name.length() - 3) : name).split("\\.")) {
                    value = value instanceof DynamicObject ? ((DynamicObject) value).get(part) : null;
                }
                row.set(name, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            result.add(row);
        }
        return result;
    }
}
