/*
 * Builds a picker that lists candidate loop objects from the flow variables visible at one flow
 * item. On data binding it wraps the passed items into a metadata map and asks the context helper
 * for variables of view, data entity or data entity list type available at the given item. It
 * turns them into a map from row id to display title, which is cached as JSON in the page cache.
 * Both the initial load and search rebuild the grid from that cached map. Pressing OK returns the
 * show parameters with the focused row's id added under "value" and closes the form.
 */
package kd.bos.kflow.designer.property;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.kflow.api.enums.ValueType;
import kd.bos.kflow.designer.util.KFlowDesignerUtil;
import kd.bos.kflow.designer.util.VariableContextHelper;
import kd.bos.kflow.domain.KFlowMetaSerializer;
import kd.bos.kflow.meta.KFlowMetadata;
import kd.bos.kflow.meta.ObjectType;
import kd.bos.kflow.meta.VariableDescription;

/**
 * 循环对象获取动态表单子单据体插件
 */

public class LoopObjectPlugin extends AbstractFormPlugin implements SearchEnterListener {
    
    private static final String KEY_SEARCH_AP       = "searchap";
    private static final String KEY_ENTRY_ENTITY    = "entryentity";
    private static final String KEY_VARIABLE_NAME   = "variablename";
    private static final String KEY_ID              = "id";
    private static final String KEY_TYPE            = "type";

    private static final String BTN_OK              = "ok";
    private static final String MODEL_TYPE = "KFlowModel";

    private static final String BOS_KFLOW_DESIGNER = "bos-kflow-designer";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Search search = this.getControl(KEY_SEARCH_AP);
        search.addEnterListener(this);

        this.addClickListeners(BTN_OK);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

    	// Both values are custom parameters supplied by whoever opened this form; the context is
    	// the raw list of item maps.
    	List<Map<String, Object>> context = getView().getFormShowParameter().getCustomParam("context");
    	String itemId = getView().getFormShowParameter().getCustomParam("itemId");

        // The map imitates a serialized metadata root with the context as its item list, so the
        // serializer can rebuild typed items for the helper.
        Map<String, Object> kflowData = new HashMap<>(4);
        kflowData.put("ParentId", "");
        kflowData.put("_Type_", "KFlowMetadata");
        kflowData.put("InheritPath", "");
        kflowData.put("Items", context);

    	KFlowMetaSerializer serializer = new KFlowMetaSerializer(MODEL_TYPE);
        KFlowMetadata kFlowMetadata = serializer.deserializeFromMap(kflowData, null);
        List<ValueType> valueTypes = new ArrayList<>();
        valueTypes.add(ValueType.View);
        valueTypes.add(ValueType.DataEntity);
        valueTypes.add(ValueType.DataEntityList);
        List<VariableDescription> availableObjectNames = VariableContextHelper.getAvailableObjectNames(itemId, kFlowMetadata.getItems(), valueTypes);

        Map<String, Object> values = new HashMap<>(16);
        for (VariableDescription variableDescription : availableObjectNames) {
            if (variableDescription.getType().toString().equals(ValueType.View.toString()) || variableDescription.getType().toString().equals(ValueType.DataEntity.toString())) {
                if (variableDescription.getObjectType() == null) {
                    continue;
                }
                String entityPath = variableDescription.getObjectType().getEntityPath();
                // For a path "a.b" the main entity "a" is loaded and sub-entity "b" inspected; for
                // a single-segment path "a" both indexes give "a", so the main entity's own
                // properties are scanned.
                String[] pathParts = entityPath.split("\\.");
                String lastEntityKey = pathParts[pathParts.length-1];
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(pathParts[0]);
                String entityName = mainEntityType.getDisplayName().toString();
                EntityType curEntityType = mainEntityType.getAllEntities().get(lastEntityKey);
                for (IDataEntityProperty prop : curEntityType.getProperties()) {
                    if (prop instanceof EntryProp) {
                        String entryName = prop.getDisplayName().toString();
                        // Each entry property becomes a row keyed "variable.property", for example
                        // "v1.entryA", and its title comes from the helper.
                        values.put(variableDescription.getVariableName()+"."+prop.getName(), KFlowDesignerUtil.buildEntityComboTitle(variableDescription.getVariableName(), entityName, entryName));
                    }
                }
            } else if (variableDescription.getType().toString().equals(ValueType.DataEntityList.toString())) {
                // List variables are offered only when their object type is a dynamic entity;
                // lists of other object types add no row.
                if (variableDescription.getObjectType() != null && variableDescription.getObjectType().getType() == ObjectType.DynamicEntity.getValue()) {
                    String entityNumber = variableDescription.getObjectType().getEntityNumber();
                    MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                    String entityName = mainEntityType.getDisplayName().toString();
                    // The title has the form "name(entity display name)", and refreshEntryGrid
                    // later reads the parenthesized part back as the type column.
                    values.put(variableDescription.getVariableName(), variableDescription.getVariableName() + "(" + entityName + ")");
                }
            }
        }
        // The cache is written even when the map is empty, so a later search still finds a JSON
        // map to filter.
        getPageCache().put("entryValues_cache", SerializationUtils.toJsonString(values));

        // When nothing qualifies, a tip is shown and the grid is left as bound.
        if (values.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("没有可用的循环对象。",  "LoopObjectPlugin_0", BOS_KFLOW_DESIGNER));
        } else {
            this.refreshEntryGrid(values);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // The cast relies on the OK button being the only click source registered in
        // registerListener.
        String key = ((Button) evt.getSource()).getKey();
        if (BTN_OK.equalsIgnoreCase(key)) {
            this.returnData();
        }
    }

    private void returnData() {
        Map<String, Object> values = this.getView().getFormShowParameter().getCustomParams();
        EntryGrid entryGrid = this.getControl(KEY_ENTRY_ENTITY);
        // With no focused row the index is negative, and the parameters are returned without a
        // "value" entry.
        int rowIndex = entryGrid.getEntryState().getFocusRow();

        if (rowIndex >= 0) {

            // The id column holds the map key, so the result is either "variable.entryProperty" or
            // a bare list variable name.
            values.put("value", this.getModel().getValue(KEY_ID, rowIndex));
        }

        this.getView().returnDataToParent(values);
        this.getView().close();
    }

    @Override
    public void search(SearchEnterEvent evt) {
        Search search = (Search) evt.getSource();
        if (StringUtils.equals(KEY_SEARCH_AP, search.getKey())) {
            String searchText = evt.getText();
            this.doSearch(searchText);
        }
    }

    private void doSearch(String searchText) {
        String entryValuesCache = this.getPageCache().get("entryValues_cache");
        // The cached map was written in afterBindData; its values are the display titles.
        Map<String, Object> variables = SerializationUtils.fromJsonString(entryValuesCache, Map.class);
        Map<String, Object> newVariables = new HashMap<>(16);
        for (Map.Entry<String, Object> entry : variables.entrySet()) {
            // Matching is a case-sensitive substring test on the title, so empty search text keeps
            // every row.
            if (entry.getValue().toString().contains(searchText)) {
                newVariables.put(entry.getKey(), entry.getValue());
            }
        }
        refreshEntryGrid(newVariables);
    }


    private void refreshEntryGrid(Map<String, Object> values) {
        // Old rows are always removed first, so a search with no matches leaves the grid empty.
        this.getModel().deleteEntryData(KEY_ENTRY_ENTITY);
        if (values.isEmpty()) {
            return;
        }
        // Rows are created in one batch and filled between beginInit and endInit, then the grid is
        // pushed to the client with updateView.
        this.getModel().beginInit();
        this.getModel().batchCreateNewEntryRow(KEY_ENTRY_ENTITY, values.size());

        // The counter pairs each map entry, in the map's iteration order, with the row of the same
        // index created above.
        int i = 0;
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            String value = (String) entry.getValue();
            // The type is the text between the first "(" and the first ")", so "list1(Sales
            // Order)" yields "Sales Order".
            String type = value.substring(value.indexOf("(")+1, value.indexOf(")"));
            this.getModel().setValue(KEY_VARIABLE_NAME, value, i);
            this.getModel().setValue(KEY_ID, entry.getKey(), i);
            this.getModel().setValue(KEY_TYPE, type, i);
            i++;
        }
        this.getModel().endInit();
        this.getView().updateView(KEY_ENTRY_ENTITY);
    }
}
