// Stand-in for the host platform: business objects' metadata, read from their data files
// (metadata/<number>.json on the class path: id, number, name, modeltype and the entities with
// their fields). Runtime and design metadata are the same here.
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

public class MetadataDao {
    public static String getIdByNumber(String number, MetaCategory category) {
        JSONObject json = BusinessObjects.byNumber(number);
        return json == null ? null : json.getString("id");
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
            item.setId(entity.getString("id"));
            item.setKey(entity.getString("key"));
            item.setName(new LocaleString(entity.getString("name")));
            meta.getItems().add(item);
        }
        return meta;
    }
}
