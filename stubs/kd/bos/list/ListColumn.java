// Stand-in for the host platform: a list column over a field of the list's entity, or, when no
// field has its key, a computed column of whole numbers.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.list.column.IntegerColumnDesc;

public class ListColumn implements IListColumn {
    private LocaleString caption;
    private String key;
    private String listFieldKey;
    private String parentViewKey;
    private boolean hyperlink;
    private int visible = 1;

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public void setParentViewKey(String parentViewKey) {
        this.parentViewKey = parentViewKey;
    }

    public boolean isHyperlink() {
        return hyperlink;
    }

    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }

    public ColumnDesc createColumnDesc(DynamicObjectType type) {
        return type.getProperty(listFieldKey) == null && !listFieldKey.contains(".") ? new IntegerColumnDesc(key) : new ColumnDesc(key);
    }
}
