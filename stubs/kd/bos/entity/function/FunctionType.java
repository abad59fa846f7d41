// Stand-in for the host platform: a formula function: its call template (def), help text, return
// type, group, and the form that sets its parameters (null when it needs none).
package kd.bos.entity.function;

import kd.bos.dataentity.entity.LocaleString;

public class FunctionType {
    private final String id;
    private final LocaleString name;
    private final String def;
    private final String desc;
    private final String returnType;
    private final int seq;
    private final String groupId;
    private final String settingFormId;

    public FunctionType(String id, LocaleString name, String def, String desc, String returnType, int seq,
                        String groupId, String settingFormId) {
        this.id = id;
        this.name = name;
        this.def = def;
        this.desc = desc;
        this.returnType = returnType;
        this.seq = seq;
        this.groupId = groupId;
        this.settingFormId = settingFormId;
    }

    public String getId() {
        return id;
    }

    public LocaleString getName() {
        return name;
    }

    /** The call's template, e.g. ROUND(number,digits). */
    public String getDef() {
        return def;
    }

    /**
     * The help text in the current language. A plain String, since callers both test it with
     * StringUtils.isBlank(CharSequence) and call toString() on it.
     */
    public String getDesc() {
        return desc;
    }

    public String getReturnType() {
        return returnType;
    }

    public int getSeq() {
        return seq;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getSettingFormId() {
        return settingFormId;
    }
}
