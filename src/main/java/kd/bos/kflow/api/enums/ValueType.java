package kd.bos.kflow.api.enums;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

/**
 * The types of a flow's values: parameters, variables and the flow's return type, each with the
 * name shown for it.
 */
public enum ValueType {
    Nothing("无", "ValueType_0"),
    String("文本", "ValueType_1"),
    Boolean("布尔", "ValueType_2"),
    Integer("整数", "ValueType_3"),
    Long("长整数", "ValueType_4"),
    Decimal("数值", "ValueType_5"),
    DateTime("日期时间", "ValueType_6"),
    DataEntity("数据对象", "ValueType_7"),
    DataEntityList("数据对象集合", "ValueType_8"),
    View("页面", "ValueType_9"),
    Custom("自定义", "ValueType_10");

    private final java.lang.String text;
    private final java.lang.String resourceId;

    ValueType(java.lang.String text, java.lang.String resourceId) {
        this.text = text;
        this.resourceId = resourceId;
    }

    public LocaleString getName() {
        return new LocaleString(ResManager.loadKDString(text, resourceId, "bos-kflow-api"));
    }
}
