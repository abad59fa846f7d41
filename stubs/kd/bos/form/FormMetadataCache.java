// Stand-in for the host platform: form configurations from the forms' data files.
package kd.bos.form;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.FormSpec;

public class FormMetadataCache {
    public static FormConfig getListFormConfig(String formId) {
        FormSpec spec = FormSpec.load(formId);
        JSONObject json = spec == null ? new JSONObject() : spec.getJson();
        return new FormConfig(json.getString("listForm") == null ? "bos_list" : json.getString("listForm"),
                json.getString("f7ListForm") == null ? "bos_listf7" : json.getString("f7ListForm"));
    }
}
