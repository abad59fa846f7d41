// Stand-in for the host platform: a property of a dynamic object. The kind is the host's field type
// (text, long, int, boolean, decimal, date, locale, basedata, entry); refEntity names the base-data
// entity or, for an entry, its row type.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String kind;
    private final String refEntity;
    private DynamicObjectType itemType;
    private String alias;
    private Object defaultValue;
    private LocaleString displayName;

    public DynamicProperty(String name, String kind, String refEntity) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public String getKind() {
        return kind;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public boolean isEntry() {
        return "entry".equals(kind);
    }

    public Object defaultValue(DynamicObject owner) {
        if (defaultValue != null) {
            return defaultValue;
        }
        switch (kind) {
            case "text":
                return "";
            case "long":
                return 0L;
            case "int":
                return 0;
            case "boolean":
                return Boolean.FALSE;
            case "decimal":
                return BigDecimal.ZERO;
            case "locale":
                return new LocaleString();
            case "entry":
                return new DynamicObjectCollection(itemType, owner);
            default:
                return null;
        }
    }
}
