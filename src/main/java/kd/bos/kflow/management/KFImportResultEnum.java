/*
 * Lists the three outcomes a file import can have. Each outcome has a short code that is stored as
 * the result string and a description in several languages.
 */
package kd.bos.kflow.management;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum KFImportResultEnum {
    SUCCESS("success", new MultiLangEnumBridge("成功", "KFImportResultEnum_0", "bos-kflow-plugin")),
    WARN("warn", new MultiLangEnumBridge("成功(有警告)", "KFImportResultEnum_1", "bos-kflow-plugin")),
    FAIL("fail", new MultiLangEnumBridge("失败", "KFImportResultEnum_2", "bos-kflow-plugin"));

    private String code;
    private MultiLangEnumBridge desc;

    KFImportResultEnum(String code, MultiLangEnumBridge desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    /**
     * The localized text is loaded on each call, so the language follows the current request and
     * not the moment the enum was loaded.
     */
    public String getDesc() {
        return desc.loadKDString();
    }
}
