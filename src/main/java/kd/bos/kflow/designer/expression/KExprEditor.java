/*
 * Drives a custom expression-editing control on a form, keeping its state as JSON in the form's
 * page cache under two keys: one for edit data (text, position, configs) and one for the tag
 * config list. postBack stores what the client sends, and insert and initValue push text to the
 * control at the cached position. The add*TagConfig methods collect tag entries, which sendConfig
 * both pushes to the control and caches. transToKExpr and getDesignKExpr read the cached edit text
 * and return it either converted to script or unchanged.
 */
package kd.bos.kflow.designer.expression;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.kflow.expr.KExprUtils;

class KExprEditor {
    /**
     * Page cache key for the JSON of the edit data, written by postBack and initValue.
     */
    private static final String KEY_EXPR_DATA = "key_expr_data";
    private static final String KEY_EXPR_CONFIG = "key_expr_config";
    private static final String KEYWORD_POS = "pos";
    //编辑区域字符串
    private static final String KEYWORD_VALUE = "value";
    //标签配置
    private static final String KEYWORD_CONFIG = "config";
    public static final String TAGCONFIG_LABEL = "label";
    public static final String TAGCONFIG_TYPE = "type";
    public static final String TAGCONFIG_APPLY = "apply";

    public static final String TAGCONFIG_BOSFUNCID = "bosFuncId";

    public static final String TAGCONFIG_KFFUNCID = "kfFuncId";


    private IFormView formView;
    private CustomControl ctl;
    /**
     * Read from the page cache on first use and then reused by this instance, so a later postBack
     * on the same instance is not seen by transToKExpr or getDesignKExpr.
     */
    private String clientData;
    /**
     * Loaded lazily by getTagConfigs; null means it has not been loaded yet or has been cleared.
     */
    private List<Map<String, Object>> configs;

    public KExprEditor(IFormView view, CustomControl ctl) {
        this.formView = view;
        this.ctl = ctl;
    }

    /**
     * Returns blank or null cached data unchanged; otherwise takes the value entry, or an empty
     * string if it is absent, and converts it with KExprUtils.parser2KDScript.
     */
    public String transToKExpr() {
        String json = getClientData();
        if (StringUtils.isBlank(json)) {
            return json;
        }
        Map<String, Object> map = (Map<String, Object>)SerializationUtils.fromJsonString(json, Map.class);
        return KExprUtils.parser2KDScript(map.getOrDefault(KEYWORD_VALUE, "").toString());
    }

    public String getDesignKExpr(){
        String json = getClientData();
        if (StringUtils.isBlank(json)) {
            return json;
        }
        Map<String, Object> map = (Map<String, Object>)SerializationUtils.fromJsonString(json, Map.class);
        return map.getOrDefault(KEYWORD_VALUE, "").toString();
    }

    public void postBack(Map<String, Object> data) {
        cacheCodeContent(data);
    }

    private Map<String, Object> getCodeContent() {
        String json = formView.getPageCache().get(KEY_EXPR_DATA);
        if (StringUtils.isNotBlank(json)) {
            return  (Map<String, Object>)SerializationUtils.fromJsonString(json, Map.class);
        }
        return new HashMap<>();
    }

    private void cacheCodeContent(Map<String, Object> data) {
        formView.getPageCache().put(KEY_EXPR_DATA, SerializationUtils.toJsonString(data));
    }

    /**
     * Takes the position from the last cached data, defaulting to 0, and sends only that position
     * and the text; nothing is cached here.
     */
    public void insert(String text) {
        Map<String, Object> data = getCodeContent();
        Integer pos = (Integer)data.getOrDefault(KEYWORD_POS, 0);
        Map<String, Object> insertData = new HashMap<>();
        insertData.put(KEYWORD_POS, pos);
        insertData.put(KEYWORD_VALUE, text);
        ctl.setData(insertData);
    }

    /**
     * Unlike insert, this updates the full cached data with the new text and the current tag
     * configs, sends it to the control, and writes it back to the cache.
     */
    public void initValue(String value) {
        Map<String, Object> data = getCodeContent();
        Integer pos = (Integer)data.getOrDefault(KEYWORD_POS, 0);
        data.put(KEYWORD_VALUE, value);
        data.put(KEYWORD_POS, pos);
        data.put(KEYWORD_CONFIG, getTagConfigs());
        ctl.setData(data);
        cacheCodeContent(data);
    }

    private String getClientData() {
        if (clientData == null) {
            clientData = getCache().get(KEY_EXPR_DATA);
        }
        return clientData;
    }

    /**
     * Adds the entry to the in-memory list only; without autoSend it reaches neither the control
     * nor the cache until sendConfig is called.
     */
    public void addTagConfig(String label, TagType type, String tagExpr, boolean autoSend) {
        Map<String, Object> map = new HashMap<>();
        map.put(TAGCONFIG_LABEL, label);
        map.put(TAGCONFIG_TYPE, type.getValue());
        map.put(TAGCONFIG_APPLY, tagExpr);
        getTagConfigs().add(map);
        if (autoSend) {
            sendConfig();
        }
    }

    /**
     * Same as addTagConfig, but also records the platform function id under bosFuncId.
     */
    public void addBosFuncTagConfig(String label, TagType type, String tagExpr, String funcId, boolean autoSend) {
        Map<String, Object> map = new HashMap<>();
        map.put(TAGCONFIG_LABEL, label);
        map.put(TAGCONFIG_TYPE, type.getValue());
        map.put(TAGCONFIG_APPLY, tagExpr);
        map.put(TAGCONFIG_BOSFUNCID, funcId);
        getTagConfigs().add(map);
        if (autoSend) {
            sendConfig();
        }
    }
    /**
     * Same as addTagConfig, but also records the flow function id under kfFuncId.
     */
    public void addKFFuncTagConfig(String label, TagType type, String tagExpr, String funcId, boolean autoSend) {
        Map<String, Object> map = new HashMap<>();
        map.put(TAGCONFIG_LABEL, label);
        map.put(TAGCONFIG_TYPE, type.getValue());
        map.put(TAGCONFIG_APPLY, tagExpr);
        map.put(TAGCONFIG_KFFUNCID, funcId);
        getTagConfigs().add(map);
        if (autoSend) {
            sendConfig();
        }
    }

    /**
     * Sends only the config list to the control and saves it in the page cache, so another editor
     * on the same view reloads it in getTagConfigs.
     */
    public void sendConfig() {
        List<Map<String, Object>> confs = getTagConfigs();
        Map<String, Object> ctlData = new HashMap<>();
        ctlData.put(KEYWORD_CONFIG, confs);
        ctl.setData(ctlData);
        getCache().put(KEY_EXPR_CONFIG, SerializationUtils.toJsonString(confs));
    }

    /**
     * Drops both the in-memory list and its cached copy, so the next getTagConfigs starts empty;
     * the control is not sent anything.
     */
    public void clearConfig() {
        configs =null;
        getCache().remove(KEY_EXPR_CONFIG);
    }

    /**
     * Returns the live list, so a caller's changes to it are what sendConfig later sends.
     */
    public List<Map<String, Object>> getTagConfigs() {
        if(configs==null){
            String json = getCache().get(KEY_EXPR_CONFIG);
            if (StringUtils.isNotBlank(json)) {
                configs = SerializationUtils.fromJsonStringToList(json, Map.class);
            } else {
                configs = new ArrayList<>(10);
            }
        }
        return configs;
    }

    private IPageCache getCache() {
        return this.formView.getPageCache();
    }

    /**
     * Tag kinds, with the strings written under the type key; fromValue returns null for any
     * string that matches no kind.
     */
    enum TagType {
        VARIABLE("variable"),
        FUNCTION("function"),
        KEYWORD("keyword");
        String value;
        TagType(String value) {
            this.value=value;
        }
        public String getValue() {
            return value;
        }
        public static TagType fromValue(String value) {
            for (TagType type : TagType.values()) {
                if (StringUtils.equals(type.getValue(), value)) {
                    return type;
                }
            }
            return null;
        }
    }

}
