// Stand-in for the host platform: a form's data model over one data entity; a change fires the
// plug-ins' propertyChanged unless the model is between beginInit and endInit.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;

/**
 * Keeps one data entity and resolves each field key either to the header or to the first entry
 * whose row type declares it; getValue and setValue then use the header, the given row, or the
 * entry's current row when no row is given. setValue converts the value by the field's kind before
 * storing it. It notifies each plug-in of the view only when no beginInit is open and the value
 * really changed, with base data compared by primary key. Creating or deleting rows renumbers seq
 * from 1, and deletion sits between before- and after-delete events. getDataEntity(boolean)
 * returns the same object whatever the argument.
 */
public class FormDataModel implements IDataModel {
    private final DynamicObjectType type;
    private final FormView view;
    private DynamicObject dataEntity;
    private int initDepth;
    private final Map<String, Integer> currentRows = new HashMap<>();

    public FormDataModel(DynamicObjectType type, FormView view) {
        this.type = type;
        this.view = view;
        this.dataEntity = new DynamicObject(type);
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public void createNewData() {
        dataEntity = new DynamicObject(type);
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    /** The entry that holds the field, or null for a header field. */
    public String entryOf(String key) {
        for (DynamicProperty property : type.getProperties()) {
            if (property.isEntry() && property.getItemType().getProperty(key) != null) {
                return property.getName();
            }
        }
        return null;
    }

    private DynamicProperty property(String key) {
        String entry = entryOf(key);
        DynamicProperty property = entry == null ? type.getProperty(key) : type.getProperty(entry).getItemType().getProperty(key);
        if (property == null) {
            throw new IllegalArgumentException("no field " + key + " on " + type.getName());
        }
        return property;
    }

    private DynamicObject owner(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return dataEntity;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    /** The row of the entry that the user is on (the first until a row is clicked). */
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    private int currentRow(String key) {
        String entry = entryOf(key);
        return entry == null ? 0 : getEntryCurrentRowIndex(entry);
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, currentRow(key));
    }

    @Override
    public Object getValue(String key, int row) {
        property(key);
        DynamicObject owner = owner(key, row);
        return owner == null ? null : owner.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, currentRow(key));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicProperty property = property(key);
        DynamicObject owner = owner(key, row);
        if (owner == null) {
            throw new IndexOutOfBoundsException("no row " + row + " for " + key);
        }
        Object oldValue = owner.get(key);
        Object newValue = convert(property, value);
        owner.set(key, newValue);
        if (initDepth == 0 && !same(oldValue, newValue)) {
            PropertyChangedArgs args = new PropertyChangedArgs(this, property,
                    new ChangeData[] {new ChangeData(row, oldValue, newValue)});
            for (AbstractFormPlugin plugin : view.getPlugins()) {
                plugin.propertyChanged(args);
            }
        }
    }

    /** Values are the same when equal, or base data with the same primary key. */
    private static boolean same(Object oldValue, Object newValue) {
        if (oldValue instanceof DynamicObject && newValue instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) oldValue).getPkValue(), ((DynamicObject) newValue).getPkValue());
        }
        return Objects.equals(oldValue, newValue);
    }

    static Object convert(DynamicProperty property, Object value) {
        if (value == null) {
            return property.defaultValue(null);
        }
        switch (property.getKind()) {
            case "text":
            case "combo":
                return value.toString();
            case "long":
                return "".equals(value) ? 0L : Long.valueOf(value.toString());
            case "int":
                return "".equals(value) ? 0 : Integer.valueOf(value.toString());
            case "boolean":
                return value instanceof Boolean ? value : Boolean.valueOf("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
            case "decimal":
                return new BigDecimal(value.toString());
            case "locale":
                return value instanceof LocaleString ? value : new LocaleString(value.toString());
            case "basedata":
                return value instanceof DynamicObject || "".equals(value) ? (value instanceof DynamicObject ? value : null)
                        : EntityStore.loadById(property.getRefEntity(), value);
            default:
                return value;
        }
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            rows.addNew();
            indexes[i] = rows.size() - 1;
        }
        numberRows(entryKey);
        return indexes;
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return property(key);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        getEntryEntity(entryKey).addNew();
        numberRows(entryKey);
        return getEntryRowCount(entryKey) - 1;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[] {row});
    }

    /** Deletes the rows, firing the plug-ins' before- and after-delete-row events. */
    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(this, entryKey, rows);
        view.getPlugins().forEach(p -> p.beforeDeleteRow(before));
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        List<DynamicObject> deleted = new ArrayList<>();
        for (int row : rows) {
            deleted.add(entry.get(row));
        }
        entry.removeAll(deleted);
        numberRows(entryKey);
        AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(this, entryKey, rows);
        view.getPlugins().forEach(p -> p.afterDeleteRow(after));
    }

    /** Rows carry their 1-based position in seq. */
    private void numberRows(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).containsProperty("seq")) {
                rows.get(i).set("seq", i + 1);
            }
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    /** The form's properties: its header fields and its entries. */
    public List<DynamicProperty> properties() {
        return new ArrayList<>(type.getProperties());
    }
}
