// Stand-in for the host platform: a form's data file (forms/<formId>.json on the class path) with its
// plug-in classes, controls (key -> type), header fields and entries (key -> field -> "kind[:reference]
// [default]"), and the
// entity whose data file (entities/<name>.json) gives further fields and the table.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;

/**
 * Reads a form's JSON from the class path with its field order kept, and load gives null when
 * there is no such file. buildType starts from the named entity's type, or from a new type named
 * after the form. It adds the header fields, then one entry per key, whose row type starts with an
 * int seq field. Each field string splits at its first whitespace into kind[:reference] and a
 * default, which is converted by the same rules as setValue; for a combo, the reference lists
 * value=name options.
 */
public class FormSpec {
    private final String formId;
    private final JSONObject json;

    private FormSpec(String formId, JSONObject json) {
        this.formId = formId;
        this.json = json;
    }

    public static FormSpec load(String formId) {
        JSONObject json = readJson("forms/" + formId + ".json");
        return json == null ? null : new FormSpec(formId, json);
    }

    public static FormSpec empty(String formId) {
        return new FormSpec(formId, new JSONObject());
    }

    static JSONObject readJson(String resource) {
        try (InputStream in = FormSpec.class.getClassLoader().getResourceAsStream(resource)) {
            return in == null ? null : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(resource, e);
        }
    }

    public String getFormId() {
        return formId;
    }

    public JSONObject getJson() {
        return json;
    }

    public List<String> getPlugins() {
        List<String> plugins = new ArrayList<>();
        if (json.containsKey("plugins")) {
            plugins.addAll(json.getJSONArray("plugins").toJavaList(String.class));
        }
        return plugins;
    }

    public Map<String, String> getControls() {
        return strings(json.getJSONObject("controls"));
    }

    /** The data type of the form: its own fields and entries. */
    public DynamicObjectType buildType() {
        String entity = json.getString("entity");
        DynamicObjectType type = entity == null ? new DynamicObjectType(formId) : EntityStore.type(entity);
        addFields(type, json.getJSONObject("fields"));
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (String entryKey : entries.keySet()) {
                DynamicProperty entry = new DynamicProperty(entryKey, "entry", null);
                DynamicObjectType rowType = new DynamicObjectType(entryKey);
                rowType.addProperty(new DynamicProperty("seq", "int", null));
                addFields(rowType, entries.getJSONObject(entryKey));
                entry.setItemType(rowType);
                type.addProperty(entry);
            }
        }
        return type;
    }

    static void addFields(DynamicObjectType type, JSONObject fields) {
        for (Map.Entry<String, String> field : strings(fields).entrySet()) {
            String[] kindAndDefault = field.getValue().split("\\s+", 2);
            String[] kind = kindAndDefault[0].split(":", 2);
            DynamicProperty property = "combo".equals(kind[0]) ? comboProp(field.getKey(), kind.length > 1 ? kind[1] : null)
                    : new DynamicProperty(field.getKey(), kind[0], kind.length > 1 ? kind[1] : null);
            if (kindAndDefault.length > 1) {
                property.setDefaultValue(FormDataModel.convert(property, kindAndDefault[1]));
            }
            type.addProperty(property);
        }
    }

    /** A combo with its options: "combo:value=name,value=name". */
    private static ComboProp comboProp(String name, String options) {
        ComboProp property = new ComboProp(name);
        for (String option : options == null ? new String[0] : options.split(",")) {
            String[] valueAndName = option.split("=", 2);
            property.getComboItems().add(new ValueMapItem(valueAndName[0],
                    new LocaleString(valueAndName.length > 1 ? valueAndName[1] : valueAndName[0])));
        }
        return property;
    }

    public static Map<String, String> strings(JSONObject object) {
        Map<String, String> result = new LinkedHashMap<>();
        if (object != null) {
            for (String key : object.keySet()) {
                result.put(key, object.getString(key));
            }
        }
        return result;
    }
}
