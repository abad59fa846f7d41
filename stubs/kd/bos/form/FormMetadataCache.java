// Stand-in for the host platform: form configurations from the forms' data files.
package kd.bos.form;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.host.FormSpec;

public class FormMetadataCache {
    /** The form's configuration: its caption ("caption" in its data file, else the form id). */
    public static FormConfig getFormConfig(String formId) {
        FormSpec spec = FormSpec.load(formId);
        String caption = spec == null ? null : spec.getJson().getString("caption");
        FormConfig config = getListFormConfig(formId);
        config.setCaption(new LocaleString(caption == null ? formId : caption));
        return config;
    }

    public static FormConfig getListFormConfig(String formId) {
        FormSpec spec = FormSpec.load(formId);
        JSONObject json = spec == null ? new JSONObject() : spec.getJson();
        return new FormConfig(json.getString("listForm") == null ? "bos_list" : json.getString("listForm"),
                json.getString("f7ListForm") == null ? "bos_listf7" : json.getString("f7ListForm"));
    }
}
