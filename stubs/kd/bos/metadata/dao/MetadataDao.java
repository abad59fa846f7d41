// Stand-in for the host platform: business objects' metadata, read from their data files
// (metadata/<number>.json on the class path: id, number, name, modeltype and the entities with
// their fields; the main entity's id is the metadata's id). Runtime and design metadata are the
// same here; the form layout's flat list of controls holds a control for each header field, a grid
// for each entry and the grid's columns (also in the grid's items).
package kd.bos.metadata.dao;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.host.BusinessObjects;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.SubEntryEntity;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;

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

    private static FormMetadata formMeta(JSONObject json) {
        FormMetadata meta = new FormMetadata();
        meta.setId(json.getString("id"));
        meta.setKey(json.getString("number"));
        JSONArray entities = json.getJSONArray("entities");
        for (int i = 0; i < entities.size(); i++) {
            JSONObject entity = entities.getJSONObject(i);
            EntryAp grid = i == 0 ? null : new EntryAp();
            if (grid != null) {
                set(grid, entity);
                meta.getItems().add(grid);
            }
            for (JSONObject fieldJson : entity.getJSONArray("fields").toJavaList(JSONObject.class)) {
                FieldAp ap = grid == null ? new FieldAp() : new EntryFieldAp();
                set(ap, fieldJson);
                ap.setId(fieldJson.getString("id") + "_ap");
                ap.setFieldId(fieldJson.getString("id"));
                meta.getItems().add(ap);
                if (grid != null) {
                    ap.setParentId(grid.getId());
                    grid.getItems().add(ap);
                }
            }
        }
        return meta;
    }

    private static void set(kd.bos.metadata.AbstractElement element, JSONObject json) {
        element.setId(json.getString("id"));
        element.setKey(json.getString("key"));
        element.setName(new LocaleString(json.getString("name")));
    }
}
