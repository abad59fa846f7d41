package kd.bos.kflow.meta;

import java.util.Map;

/**
 * The custom parameter type of a variable: the type's number and, per property number, the
 * business object it holds.
 */
public class CusParamTypeDesc {
    private String typeName;
    private Map<String, String> paramSetting;

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public Map<String, String> getParamSetting() {
        return paramSetting;
    }

    public void setParamSetting(Map<String, String> paramSetting) {
        this.paramSetting = paramSetting;
    }
}
