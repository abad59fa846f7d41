// Stand-in for the host platform: the business objects' data files (metadata/<number>.json), by
// number or by id (the ids are listed in metadata/index.json).
package kd.bos.host;

import java.sql.Types;

import com.alibaba.fastjson.JSONObject;

public final class BusinessObjects {
    private BusinessObjects() {
    }

    public static JSONObject byNumber(String number) {
        return number == null ? null : FormSpec.readJson("metadata/" + number + ".json");
    }

    /** The database type (a java.sql.Types code) of a field type. */
    public static int dbType(String fieldType) {
        switch (fieldType) {
            case "DateField":
                return Types.TIMESTAMP;
            case "BasedataField":
                return Types.BIGINT;
            case "DecimalField":
                return Types.DECIMAL;
            case "IntegerField":
                return Types.INTEGER;
            case "CheckBoxField":
                return Types.CHAR;
            default:
                return Types.VARCHAR;
        }
    }

    public static JSONObject byId(String id) {
        JSONObject index = FormSpec.readJson("metadata/index.json");
        return id == null || index == null ? null : byNumber(index.getString(id));
    }
}
