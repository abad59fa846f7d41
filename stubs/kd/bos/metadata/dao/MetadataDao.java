// Stand-in for the host platform: business objects' metadata, read from their data files
// (metadata/<number>.json on the class path: id, number, name, modeltype and the entities with
// their fields; the main entity's id is the metadata's id). Runtime and design metadata are the
// same here.
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.designer.dao.FormMetadataUtil;
import kd.bos.host.BusinessObjects;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.SubEntryEntity;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.metadata.form.FormMetadata;

public class MetadataDao {
    public static String getIdByNumber(String number, MetaCategory category) {
        JSONObject json = BusinessObjects.byNumber(number);
        return json == null ? null : json.getString("id");
    }

    public static String getNumberById(String id) {
        return getEntityNumberById(id);
    }

    public static String getEntityNumberById(String id) {
        JSONObject json = BusinessObjects.byId(id);
        return json == null ? null : json.getString("number");
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        return readMeta(id, category);
    }

    public static Object readMeta(String id, MetaCategory category) {
        JSONObject json = BusinessObjects.byId(id);
        if (json == null) {
            throw new IllegalArgumentException("no metadata " + id);
        }
        return category == MetaCategory.Form ? formMeta(json) : entityMeta(json);
    }

    private static EntityMetadata entityMeta(JSONObject json) {
        EntityMetadata meta = new EntityMetadata();
        meta.setId(json.getString("id"));
        meta.setKey(json.getString("number"));
        meta.setName(new LocaleString(json.getString("name")));
        meta.setModelType(json.getString("modeltype"));
        JSONArray entities = json.getJSONArray("entities");
        for (int i = 0; i < entities.size(); i++) {
            JSONObject entity = entities.getJSONObject(i);
            EntityItem<?> item;
            if (i == 0) {
                item = new MainEntity();
            } else if (entity.getString("parent") != null) {
                item = new SubEntryEntity();
                ((SubEntryEntity) item).setParentEntryId(entity.getString("parent"));
                item.setParentId(entity.getString("parent"));
            } else {
                item = new EntryEntity();
            }
            set(item, entity);
            meta.getItems().add(item);
            if (item instanceof MainEntity && json.containsKey("operations")) {
                for (JSONObject operationJson : json.getJSONArray("operations").toJavaList(JSONObject.class)) {
                    Operation operation = new Operation();
                    set(operation, operationJson);
                    ((MainEntity) item).getOperations().add(operation);
                }
            }
            for (JSONObject fieldJson : entity.getJSONArray("fields").toJavaList(JSONObject.class)) {
                Field<?> field = "CheckBoxField".equals(fieldJson.getString("type")) ? new CheckBoxField() : new Field<>();
                set(field, fieldJson);
                field.setParentId(item.getId());
                field.setFieldDBType(BusinessObjects.dbType(fieldJson.getString("type")));
                field.setBaseEntityId(fieldJson.getString("basedata"));
                meta.getItems().add(field);
            }
        }
        return meta;
    }

    /** The bill's layout: its root (with the list and mobile layouts of the data file's "layouts"),
     * a control for each header field, a grid for each entry (with the entry's id) and the grid's columns. */
    private static FormMetadata formMeta(JSONObject json) {
        List<Map<String, Object>> items = new ArrayList<>();
        Map<String, Object> root = design("BillFormModel".equals(json.getString("modeltype")) ? "BillFormAp" : "FormAp",
                json.getString("id"), json.getString("number"), json.getString("name"), null);
        JSONObject layouts = json.getJSONObject("layouts");
        for (String layout : layouts == null ? List.<String>of() : layouts.keySet()) {
            root.put(layout, Map.of("Items", layouts.getJSONArray(layout).toJavaList(Map.class)));
        }
        items.add(root);
        List<Map<String, Object>> entityItems = new ArrayList<>();
        JSONArray entities = json.getJSONArray("entities");
        for (int i = 0; i < entities.size(); i++) {
            JSONObject entity = entities.getJSONObject(i);
            String gridId = entity.getString("id");
            if (i > 0) {
                items.add(design("EntryAp", gridId, entity.getString("key"), entity.getString("name"), json.getString("id")));
            }
            entityItems.add(design(i == 0 ? "MainEntity" : entity.containsKey("parent") ? "SubEntryEntity" : "EntryEntity",
                    entity.getString("id"), entity.getString("key"), entity.getString("name"), i == 0 ? null : entity.getString("parent")));
            for (JSONObject field : entity.getJSONArray("fields").toJavaList(JSONObject.class)) {
                Map<String, Object> ap = design(i == 0 ? "FieldAp" : "EntryFieldAp", field.getString("id") + "_ap", field.getString("key"),
                        field.getString("name"), i == 0 ? json.getString("id") : gridId);
                ap.put("FieldId", field.getString("id"));
                items.add(ap);
                entityItems.add(design(field.getString("type"), field.getString("id"), field.getString("key"), field.getString("name"),
                        entity.getString("id")));
            }
        }
        FormMetadata meta = FormMetadataUtil.getFormMetadata(items);
        meta.createIndex();
        meta.setId(json.getString("id"));
        meta.setKey(json.getString("number"));
        meta.setEntityItems(entityItems);
        return meta;
    }

    private static Map<String, Object> design(String type, String id, String key, String name, String parentId) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("_Type_", type);
        map.put("Id", id);
        map.put("Key", key);
        map.put("Name", name);
        map.put("ParentId", parentId);
        return map;
    }

    private static void set(AbstractElement element, JSONObject json) {
        element.setId(json.getString("id"));
        element.setKey(json.getString("key"));
        element.setName(new LocaleString(json.getString("name")));
    }
}
