/*
 * Lets the user pick the return object of a KFlow item from the variables that are in scope for
 * it. afterBindData rebuilds KFlow metadata from the "context" parameter and keeps the variables
 * visible to "itemId" whose type matches the root's return type. It gives each one a business
 * name, caches the list as JSON in the page cache, and fills the entry grid. Search reads that
 * cache back, so it relies on afterBindData having run first. OK hands the focused row's variable
 * name back to the parent and closes the view.
 */
package kd.bos.kflow.designer.property;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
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
import kd.bos.kflow.meta.ObjectTypeDesc;
import kd.bos.kflow.meta.VariableDescription;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 返回对象选择
 *
 */
public class ReturnObjectPlugin extends AbstractFormPlugin implements SearchEnterListener {

    private static final String KEY_SEARCH_AP = "searchap";
    private static final String KEY_ENTRY_ENTITY = "entryentity";
    private static final String KEY_VARIABLE_NAME = "variablename";
    private static final String KEY_BUS_NAME = "busname";
    private static final String BTN_OK = "ok";
    private static final String MODEL_TYPE = "KFlowModel";
    private static final String BOS_KFLOW_DESIGNER = "bos-kflow-designer";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Search search = this.getControl(KEY_SEARCH_AP);
        // Registering this plugin as the enter listener is what routes the search box's enter
        // event to search().
        search.addEnterListener(this);
        addClickListeners(BTN_OK);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        List<Map<String, Object>> context = this.getView().getFormShowParameter()
                .getCustomParam("context");
        String itemId = this.getView().getFormShowParameter().getCustomParam("itemId");
        // The raw item list is wrapped in a map shaped like serialized KFlowMetadata, with an
        // empty parent and inherit path, so the serializer can rebuild a full metadata object from
        // it.
        Map<String, Object> kflowData = new HashMap<>(4);
        kflowData.put("ParentId", "");
        kflowData.put("_Type_", "KFlowMetadata");
        kflowData.put("InheritPath", "");
        kflowData.put("Items", context);

        KFlowMetaSerializer serializer = new KFlowMetaSerializer(MODEL_TYPE);
        KFlowMetadata kFlowMetadata = serializer.deserializeFromMap(kflowData, null);

        String returnType = kFlowMetadata.getRoot().getReturnType();

        // A blank return type falls back to "Nothing". Any other name that is not a ValueType
        // constant makes valueOf throw.
        if (StringUtils.isBlank(returnType)) {
            returnType = "Nothing";
        }

        List<ValueType> valueTypes = new ArrayList<>();
        valueTypes.add(ValueType.valueOf(returnType));

        // A one-element type list limits the result to variables of the flow's return type that
        // are reachable from itemId.
        List<VariableDescription> availableObjectNames = VariableContextHelper.getAvailableObjectNames(itemId, kFlowMetadata.getItems(), valueTypes);

        List<Map<String, Object>> values = new ArrayList<>(availableObjectNames.size());
        for (VariableDescription variableDescription : availableObjectNames) {
            Map<String, Object> map = new HashMap<>(16);
            map.put("name", variableDescription.getVariableName());
            // KFlow创建是的类型，根据实体号查询对应的业务名称
            ObjectTypeDesc objectType = variableDescription.getObjectType();
            String formName = "";
            // 如果获取不到ObjectTypeDesc，说明是基础类型，根据类型拿到中英字段
            if (objectType != null) {
                String entityNum = objectType.getEntityNumber();
                // For object-typed variables, the business name is the form name whose number
                // equals the entity number, read through the cache; a form no longer there leaves
                // it empty.
                QFilter[] filters = new QFilter[]{new QFilter("number", "=", entityNum)};
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta",
                        "name", filters);
                // The busname column shows the form's name, or an empty string when no form with
                // that number is found in the cache.
                formName = dynamicObject == null ? "" : dynamicObject.get("name").toString();
            } else {
                // A variable without an object type is labelled with the name of the flow's return
                // type, which is the type it was filtered by.
                formName = ValueType.valueOf(returnType).getName().toString();
            }
            map.put(KEY_BUS_NAME, formName);
            values.add(map);
        }
        // The full list is cached even when it is empty. A later search then finds no rows instead
        // of failing on a missing cache entry.
        getPageCache().put("entryValues_cache", SerializationUtils.toJsonString(values));

        // When the list is empty only a tip is shown and the grid is not refilled.
        if (values.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("没有可用的变量。", "ReturnObjectPlugin_0", BOS_KFLOW_DESIGNER));
            return;
        }
        refreshEntryGrid(values);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Button) evt.getSource()).getKey();
        if (BTN_OK.equalsIgnoreCase(key)) {
            this.returnData();
        }
    }

    private void returnData() {
        Map<String, Object> values = this.getView().getFormShowParameter().getCustomParams();
        EntryGrid entryGrid = this.getControl(KEY_ENTRY_ENTITY);
        // A negative focus row means no row is selected, which leads to the error notification
        // instead of a return.
        int rowIndex = entryGrid.getEntryState().getFocusRow();
        if (rowIndex >= 0) {
            // The chosen variable name goes under "value" in the same parameter map the form was
            // opened with, and that map is returned to the parent.
            values.put("value", this.getModel().getValue(KEY_VARIABLE_NAME, rowIndex));
            this.getView().returnDataToParent(values);
            this.getView().close();
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择一个返回对象。", "ReturnObjectPlugin_1", BOS_KFLOW_DESIGNER));
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void search(SearchEnterEvent evt) {
        Search search = (Search) evt.getSource();
        if (StringUtils.equals(KEY_SEARCH_AP, search.getKey())) {
            String searchText = evt.getText();
            doSearch(searchText);
        }
    }

    @SuppressWarnings("unchecked")
    private void doSearch(String searchText) {
        String entryValuesCache = this.getPageCache().get("entryValues_cache");
        List<Map<String, Object>> variables = (List<Map<String, Object>>) SerializationUtils
                .fromJsonString(entryValuesCache, List.class);
        List<Map<String, Object>> newVariables = new ArrayList<>(10);
        for (Map<String, Object> variable : variables) {
            // Matching is a case-sensitive substring test on either the name or the business name.
            // For example, "ord" matches a variable named "order", and empty text matches every
            // row because contains("") is true.
            if (((String) variable.get("name")).contains(searchText) || ((String) variable.get(KEY_BUS_NAME)).contains(searchText)) {
                newVariables.add(variable);
            }
        }
        refreshEntryGrid(newVariables);
    }

    private void refreshEntryGrid(List<Map<String, Object>> values) {
        // Existing rows are always cleared first, so a search with no matches leaves the grid
        // empty instead of showing the previous rows.
        this.getModel().deleteEntryData(KEY_ENTRY_ENTITY);
        if (values.isEmpty()) {
            return;
        }
        this.getModel().beginInit();
        // Rows are created in one batch sized to the list, so row i receives list element i. The
        // values are set between beginInit and endInit, and then the grid is pushed to the client.
        this.getModel().batchCreateNewEntryRow(KEY_ENTRY_ENTITY, values.size());
        for (int i = 0; i < values.size(); i++) {
            this.getModel().setValue(KEY_VARIABLE_NAME, values.get(i).get("name"), i);
            this.getModel().setValue(KEY_BUS_NAME, values.get(i).get(KEY_BUS_NAME), i);
        }
        this.getModel().endInit();
        this.getView().updateView(KEY_ENTRY_ENTITY);
    }

}
