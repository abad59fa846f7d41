// Stand-in for the host platform: a form's layout from its design maps (each with _Type_, Id, Key,
// Name, ParentId and, for fields and columns, FieldId or ListFieldId); a bill's root carries its
// list and mobile layouts ("ListMeta", "MobMeta", "MobListMeta": {"Items": [...]}).
package kd.bos.designer.dao;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.filter.FilterContainerAp;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.cardentry.CardEntryFieldAp;
import kd.bos.metadata.form.cardentry.CardEntryRowAp;
import kd.bos.metadata.form.cardentry.CardEntryViewAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.EntryFieldGroupAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.FlatFieldAp;
import kd.bos.metadata.list.CardRowPanelAp;
import kd.bos.metadata.list.ListCardViewAp;
import kd.bos.metadata.list.ListColumnAp;
import kd.bos.metadata.list.ListColumnGroupAp;
import kd.bos.metadata.list.ListGridViewAp;

public class FormMetadataUtil {
    private static final Class<?>[] TYPES = {FormAp.class, BillFormAp.class, ContainerAp.class, FieldAp.class, FlatFieldAp.class,
        EntryAp.class, EntryFieldAp.class, EntryFieldGroupAp.class, TabPageAp.class, FilterContainerAp.class, ListGridViewAp.class,
        ListColumnAp.class, ListColumnGroupAp.class, ListCardViewAp.class, CardRowPanelAp.class, CardEntryViewAp.class,
        CardEntryRowAp.class, CardEntryFieldAp.class};

    public static Class<?> typeOf(String simpleName) {
        for (Class<?> type : TYPES) {
            if (type.getSimpleName().equals(simpleName)) {
                return type;
            }
        }
        throw new IllegalArgumentException("no layout type " + simpleName);
    }

    @SuppressWarnings("unchecked")
    public static FormMetadata getFormMetadata(List<Map<String, Object>> designItems) {
        FormMetadata meta = new FormMetadata();
        meta.setDesignItems(designItems);
        for (Map<String, Object> map : designItems) {
            ControlAp<?> item;
            try {
                item = (ControlAp<?>) typeOf((String) map.get("_Type_")).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            item.setId((String) map.get("Id"));
            item.setKey((String) map.get("Key"));
            item.setName(map.get("Name") == null ? null : new LocaleString(map.get("Name").toString()));
            item.setParentId((String) map.get("ParentId"));
            if (item instanceof FieldAp) {
                ((FieldAp) item).setFieldId((String) map.get("FieldId"));
            }
            if (item instanceof ListColumnAp) {
                ((ListColumnAp) item).setListFieldId((String) map.get("ListFieldId"));
            }
            if (item instanceof BillFormAp) {
                BillFormAp root = (BillFormAp) item;
                root.setListMeta(layout(map.get("ListMeta")));
                root.setMobMeta(layout(map.get("MobMeta")));
                root.setMobListMeta(layout(map.get("MobListMeta")));
            }
            meta.getItems().add(item);
        }
        return meta;
    }

    @SuppressWarnings("unchecked")
    private static FormMetadata layout(Object layout) {
        return layout == null ? null : getFormMetadata((List<Map<String, Object>>) ((Map<String, Object>) layout).get("Items"));
    }
}
