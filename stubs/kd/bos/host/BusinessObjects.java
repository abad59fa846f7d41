// Stand-in for the host platform: the business objects' data files (metadata/<number>.json), by
// number or by id (the ids are listed in metadata/index.json).
package kd.bos.host;

import com.alibaba.fastjson.JSONObject;

public final class BusinessObjects {
    private BusinessObjects() {
    }

    public static JSONObject byNumber(String number) {
        return number == null ? null : FormSpec.readJson("metadata/" + number + ".json");
    }

    public static JSONObject byId(String id) {
        JSONObject index = FormSpec.readJson("metadata/index.json");
        return id == null || index == null ? null : byNumber(index.getString(id));
    }
}
