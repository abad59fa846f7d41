/*
 * Lets the user pick one flow variable of a scalar type from a filterable grid and hands its name
 * back to the form that opened this one. afterBindData rebuilds flow metadata from the "context"
 * custom parameter and asks VariableContextHelper for the variables available at "itemId" for five
 * value types. It stores their name and type pairs as JSON in the page cache and fills the grid.
 * Each search reads that cache back and refills the grid with the matching entries. The OK button
 * puts the focused row's variable name under "value" and returns the custom params to the parent.
 */
package kd.bos.kflow.designer.property;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.kflow.api.enums.ValueType;
import kd.bos.kflow.designer.util.VariableContextHelper;
import kd.bos.kflow.domain.KFlowMetaSerializer;
import kd.bos.kflow.meta.KFlowMetadata;
import kd.bos.kflow.meta.VariableDescription;

public class SelectVariablePlugin extends AbstractFormPlugin implements SearchEnterListener {
    private static final String KEY_SEARCH_AP = "searchap";
    private static final String KEY_ENTRY_ENTITY = "entryentity";
    private static final String KEY_VARIABLE_NAME = "variablename";
    private static final String KEY_TYPE = "type";
    private static final String BTN_OK = "ok";
    //标识当前model类型，即KFlowModel
    private static final String MODEL_TYPE = "KFlowModel";
    /**
     * Resource project name passed to ResManager.loadKDString for this form's tip text.
     */
    private static final String BOS_KFLOW_DESIGNER = "bos-kflow-designer";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Typed text from this search box reaches search(); the "ok" click reaches click().
        Search search = this.getControl(KEY_SEARCH_AP);
        search.addEnterListener(this);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        List<Map<String, Object>> context = this.getView().getFormShowParameter().getCustomParam("context");
        String itemId = this.getView().getFormShowParameter().getCustomParam("itemId");
        // Wraps the caller's item maps in a root map typed as KFlowMetadata, so deserializeFromMap
        // can rebuild them as metadata items.
        Map<String, Object> kflowData = new HashMap<>(4);
        kflowData.put("ParentId", "");
        kflowData.put("_Type_", "KFlowMetadata");
        kflowData.put("InheritPath", "");
        kflowData.put("Items", context);
        KFlowMetaSerializer serializer = new KFlowMetaSerializer(MODEL_TYPE);
        KFlowMetadata kFlowMetadata = serializer.deserializeFromMap(kflowData, null);
        // Allowed value types passed to getAvailableObjectNames: decimal, string, date-time,
        // boolean and long.
        List<ValueType> valueTypes = new ArrayList<>();
        valueTypes.add(ValueType.Decimal);
        valueTypes.add(ValueType.String);
        valueTypes.add(ValueType.DateTime);
        valueTypes.add(ValueType.Boolean);
        valueTypes.add(ValueType.Long);
        List<VariableDescription> availableObjectNames = VariableContextHelper.getAvailableObjectNames(itemId,
                kFlowMetadata.getItems(), valueTypes);
        //将可用的变量名称和类型映射为Map
        List<Map<String, Object>> values = new ArrayList<>(availableObjectNames.size());
        for (VariableDescription variableDescription : availableObjectNames) {
            Map<String, Object> map = new HashMap<>(16);
            map.put("name", variableDescription.getVariableName());
            map.put(KEY_TYPE, variableDescription.getType().getName().toString());
            values.add(map);
        }
        // Cached so that later searches filter the full list rather than the grid rows, which
        // shrink after each search.
        getPageCache().put("entryValues_cache", SerializationUtils.toJsonString(values));

        // With no variables, the grid is left unfilled and only a tip is shown; the cache still
        // holds the empty list, so searches find nothing.
        if (values.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("没有可用的变量。", "SelectVariablePlugin_0", BOS_KFLOW_DESIGNER));
            return;
        }
        refreshEntryGrid(values);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The cast to Button relies on "ok" being the only click source registered here.
        String key = ((Button) evt.getSource()).getKey();
        if (BTN_OK.equalsIgnoreCase(key)) {
            returnData();
        }
    }

    /**
     * Sends the caller's own custom params back, adding "value" only when a row has focus. With no
     * focused row the index is below zero, and any "value" already present is left as it was.
     */
    private void returnData() {
        Map<String, Object> values = this.getView().getFormShowParameter().getCustomParams();
        EntryGrid entryGrid = this.getControl(KEY_ENTRY_ENTITY);
        int rowIndex = entryGrid.getEntryState().getFocusRow();
        if (rowIndex >= 0)
            values.put("value", this.getModel().getValue(KEY_VARIABLE_NAME, rowIndex));
        this.getView().returnDataToParent(values);
        this.getView().close();
    }

    @Override
    public void search(SearchEnterEvent evt) {
        Search search = (Search) evt.getSource();
        // Only the "searchap" box triggers filtering.
        if (StringUtils.equals(KEY_SEARCH_AP, search.getKey())) {
            String searchText = evt.getText();
            doSearch(searchText);
        }
    }

    /**
     * Case-sensitive substring match on the name. For example, "amt" does not match "totalAmt",
     * while an empty text matches every name and restores the full list.
     */
    private void doSearch(String searchText) {
        String entryValuesCache = getPageCache().get("entryValues_cache");
        // Entries come back as maps holding the "name" and "type" strings written in
        // afterBindData.
        List<Map<String, Object>> variables = SerializationUtils.fromJsonString(entryValuesCache, List.class);
        List<Map<String, Object>> newVariables = new ArrayList<>(10);
        for (Map<String, Object> variable : variables) {
            if (((String) variable.get("name")).contains(searchText)) {
                newVariables.add(variable);
            }
        }
        refreshEntryGrid(newVariables);
    }

    private void refreshEntryGrid(List<Map<String, Object>> values) {
        // Existing rows are removed first, so an empty list leaves the grid empty.
        this.getModel().deleteEntryData(KEY_ENTRY_ENTITY);
        if (values.isEmpty()) {
            return;
        }
        // The setValue calls are made between beginInit and endInit, and updateView then sends the
        // rebuilt entry to the client.
        this.getModel().beginInit();
        // Rows are created in one batch before the loop, so row i is filled from values.get(i).
        this.getModel().batchCreateNewEntryRow(KEY_ENTRY_ENTITY, values.size());
        for (int i = 0; i < values.size(); i++) {
            this.getModel().setValue(KEY_VARIABLE_NAME, values.get(i).get("name"), i);
            this.getModel().setValue(KEY_TYPE, values.get(i).get(KEY_TYPE), i);
        }
        this.getModel().endInit();
        this.getView().updateView(KEY_ENTRY_ENTITY);
    }
}
