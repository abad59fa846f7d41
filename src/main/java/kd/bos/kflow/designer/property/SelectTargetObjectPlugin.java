/*
 * Lets the user choose a target object variable for one flow element and returns the choice to the
 * parent view. On data binding it rebuilds flow metadata from the context custom parameter and
 * asks VariableContextHelper which variables are available to the element named by itemId. These
 * are data-entity variables, except that a close-form action gets only view variables. The names
 * fill a grid and are cached as JSON for searching. The OK button returns the view's custom
 * parameters with the focused row's name added under value.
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
import kd.bos.kflow.meta.AbstractKFlowElement;
import kd.bos.kflow.meta.KFlowMetadata;
import kd.bos.kflow.meta.VariableDescription;
import kd.bos.kflow.meta.activity.CloseFormActionAp;

public class SelectTargetObjectPlugin extends AbstractFormPlugin implements SearchEnterListener
{

    private final static String KEY_SEARCH_AP = "searchap";// 查询控件

    private final static String KEY_ENTRY_ENTITY = "entryentity";// 条目标识

    private final static String KEY_VARIABLE_NAME = "objectname";// 名称标识
    
    private final static String BTN_OK = "ok";// 确定按钮
    
    private final static String MODEL_TYPE="KFlowModel";

    private static final String BOS_KFLOW_DESIGNER = "bos-kflow-designer";

    @Override
    public void registerListener(EventObject e)
    {
        super.registerListener(e);
        Search search = this.getControl(KEY_SEARCH_AP);
        search.addEnterListener(this);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void afterBindData(EventObject e)
    {
        super.afterBindData(e);
        List<Map<String, Object>> context =
            this.getView().getFormShowParameter().getCustomParam("context");
        String itemId = this.getView().getFormShowParameter().getCustomParam("itemId");

        // Wraps the context element list as the Items of a minimal metadata map, so that
        // KFlowMetaSerializer can rebuild a KFlowMetadata whose items the helper can scan.
        Map<String, Object> kflowData = new HashMap<>(4);
        kflowData.put("ParentId", "");
        kflowData.put("_Type_", "KFlowMetadata");
        kflowData.put("InheritPath", "");
        kflowData.put("Items", context);
        KFlowMetaSerializer serializer=new KFlowMetaSerializer(MODEL_TYPE);
        KFlowMetadata kFlowMetadata=serializer.deserializeFromMap(kflowData, null);
        
        // By default only DataEntity variables are offered.
        List<ValueType> valueTypes = new ArrayList<>();
        valueTypes.add(ValueType.DataEntity);
        
        // 关闭页面动作只能选择页面类型的参数
        boolean isCloseForm=false;
        List<AbstractKFlowElement> items=kFlowMetadata.getItems();
        // The first element whose id equals itemId and is a close-form action replaces the filter
        // with View only. The flag set here later chooses which tip to show when nothing is
        // available.
        for(AbstractKFlowElement item:items) {
            if(StringUtils.equals(itemId, item.getId())&&item instanceof CloseFormActionAp ) {
                isCloseForm=true;
                valueTypes.clear();
                valueTypes.add(ValueType.View);
                break;
            }
        }
        List<VariableDescription> availableObjectNames = VariableContextHelper.getAvailableObjectNames(itemId, kFlowMetadata.getItems(),valueTypes);
        List<Map<String, Object>> values = new ArrayList<>(availableObjectNames.size());

        for (VariableDescription variableDescription : availableObjectNames)
        {
            // Each variable becomes a map with the single key name, which both the grid and
            // doSearch read.
            Map<String, Object> map = new HashMap<String, Object>(16);
            map.put("name", variableDescription.getVariableName());
            values.add(map);
        }

        // The list is cached even when empty, so doSearch always finds a cached value. When it is
        // empty, the grid is left unfilled and the tip explains which kind of object is missing.
        getPageCache().put("entryValues_cache", SerializationUtils.toJsonString(values));
        if (values.isEmpty())
        {
            if(isCloseForm) {
                this.getView().showTipNotification(ResManager.loadKDString("无可用对象，仅支持选择参数作为对象，且参数类型需为页面。", "SelectTargetObjectPlugin_1", BOS_KFLOW_DESIGNER));
            }else{
                this.getView().showTipNotification(ResManager.loadKDString("无可用目标对象，请先新增一个对象类型参数或创建一个对象。", "SelectTargetObjectPlugin_0", BOS_KFLOW_DESIGNER));
            }
        }
        else
        {
            refreshEntryGrid(values);
        }
    }

    @Override
    public void click(EventObject evt)
    {
        super.click(evt);
        String key = ((Button) evt.getSource()).getKey();
        if (BTN_OK.equalsIgnoreCase(key))
        {
            returnData();
        }
    }

    /**
     * Returns the map from getCustomParams, so the parent gets the parameters it passed in, plus
     * value when a row is focused. With no focused row, it still returns and closes, and value is
     * not added.
     */
    private void returnData()
    {
        Map<String, Object> values = this.getView().getFormShowParameter().getCustomParams();
        EntryGrid entryGrid = this.getControl(KEY_ENTRY_ENTITY);
        int rowIndex = entryGrid.getEntryState().getFocusRow();
        if (rowIndex >= 0)
        {
            values.put("value", this.getModel().getValue(KEY_VARIABLE_NAME,rowIndex));
        }
        this.getView().returnDataToParent(values);
        this.getView().close();
    }

    @Override
    public void search(SearchEnterEvent evt)
    {
        Search search = (Search) evt.getSource();
        if (StringUtils.equals(KEY_SEARCH_AP, search.getKey()))
        {
            String searchText = evt.getText();
            doSearch(searchText);
        }
    }

    /**
     * Keeps cached variables whose name contains the text as a case-sensitive substring; empty
     * text keeps them all.
     */
    private void doSearch(String searchText)
    {
        
        String entryValuesCache = this.getPageCache().get("entryValues_cache");
        List<Map<String, Object>> variables =
            (List<Map<String, Object>>) SerializationUtils.fromJsonString(entryValuesCache, List.class);
        List<Map<String, Object>> newVariables = new ArrayList<Map<String, Object>>(10);
        for (Map<String, Object> variable : variables)
        {
            if (((String) variable.get("name")).contains(searchText))
            {
                newVariables.add(variable);
            }
        }
        refreshEntryGrid(newVariables);
    }

    /**
     * Clears all rows and stops if the list is empty. Otherwise it creates one row per variable,
     * sets only the objectname column from each map's name, and redraws the grid.
     */
    private void refreshEntryGrid(List<Map<String, Object>> values)
    {
        this.getModel().deleteEntryData(KEY_ENTRY_ENTITY);
        if(values.isEmpty()) {
            return;
        }
        this.getModel().beginInit();
        this.getModel().batchCreateNewEntryRow(KEY_ENTRY_ENTITY, values.size());
        for (int i = 0; i < values.size(); i++)
        {
            this.getModel().setValue(KEY_VARIABLE_NAME, values.get(i).get("name"), i);
        }
        this.getModel().endInit();
        this.getView().updateView(KEY_ENTRY_ENTITY);
    }

}
