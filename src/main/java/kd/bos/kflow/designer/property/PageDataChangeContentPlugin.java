/*
 * Backs a dialog that edits one "change page data" setting: a target variable whose type is a
 * page, plus grid rows that each pair a field of that page with an expression. On creation it
 * builds the target choices from the flow context passed in by the caller and restores any saved
 * setting into the grid. Clicking a grid row stores its index in the page cache, and the field
 * picker, the expression editor and their close callbacks all write to that row. The page cache
 * also maps each variable name to its entity path for the field picker. On confirm the rows are
 * checked and returned as a map with ObjectName and PropSettingList.
 */
package kd.bos.kflow.designer.property;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.kflow.api.enums.ValueType;
import kd.bos.kflow.designer.expression.KExprSettingHelper;
import kd.bos.kflow.designer.util.VariableContextHelper;
import kd.bos.kflow.domain.KFlowMetaSerializer;
import kd.bos.kflow.enums.ExprType;
import kd.bos.kflow.expr.KExprUtils;
import kd.bos.kflow.meta.KFlowMetadata;
import kd.bos.kflow.meta.VariableDescription;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;

/**
 * 修改页面数据插件。
 */
public class PageDataChangeContentPlugin extends AbstractFormPlugin implements RowClickEventListener {
    private final static String KEY_CHANGE_OBJ_ENTRY = "changeobjentry";
    private final static String KEY_TARGET_VARIABLE = "targetvariable";
    private final static String KEY_FIELD = "field";
    private final static String KEY_TYPE = "type";
    private final static String KEY_VALUE = "value";
    private final static String KEY_NAME = "name";
    private final static String KEY_NUMBER = "number";
    private static final String KEY_ID = "id";
    private final static String BTN_OK = "btnok";
    private final static String CONTEXT = "context";
    /**
     * Hidden column holding the raw expression, while the value column only shows its display
     * text; this column is what gets saved and checked.
     */
    private final static String TRUE_VALUE = "truevalue";
    /**
     * Page cache key for a JSON list of one-entry maps from variable name to entity path, written
     * when the combo is filled and read by selectField.
     */
    private final static String VARIABLE_NUM_CACHE = "variable_entityNumber_cache";
    /**
     * Page cache key for the index of the last clicked grid row, stored as a string.
     */
    private final static String ENTRY_CURRENT_ROW_CACHE = "entry_current_row_cache";
    private final static String BOS_KFLOW_DESIGNER = "bos-kflow-designer";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The field and value cells are clickable so they can open the picker and the expression
        // editor.
        addClickListeners(BTN_OK, KEY_VALUE, KEY_FIELD);
        EntryGrid entryGrid = this.getControl(KEY_CHANGE_OBJ_ENTRY);
        // Row clicks are the only thing that sets the current row cache.
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        List<Map<String, Object>> context = this.getView().getFormShowParameter().getCustomParam(CONTEXT);
        String itemId = this.getView().getFormShowParameter().getCustomParam("itemId");
        // The combo is filled before the saved value is restored, so the restored ObjectName can
        // match one of its items.
        this.setTargetVariableItems(context, itemId);

        Object value = this.getView().getFormShowParameter().getCustomParam("value");
        if (StringUtils.isNotBlank(value)) {
            // The saved setting may arrive as a JSON string or as a map, and both become the same
            // map.
            Map<String, Object> map = (value instanceof String) ? (Map<String, Object>) SerializationUtils.fromJsonString(value.toString(), Map.class) : (Map<String, Object>) value;
            this.showChangeContent(map);
        }
    }

    private void showChangeContent(Map<String, Object> value) {
        String objectName = (String) value.get("ObjectName");
        this.getModel().setValue(KEY_TARGET_VARIABLE, objectName);

        List<Map<String, Object>> propSettingList = (List<Map<String, Object>>) value.get("PropSettingList");
        // All rows are created up front, then filled by their Seq rather than by list order.
        this.getModel().batchCreateNewEntryRow(KEY_CHANGE_OBJ_ENTRY, propSettingList.size());

        for (Map<String, Object> propSetting : propSettingList) {
            // Seq may be a string or an integer, since returnData writes it as a string; it is
            // 1-based, so Seq "2" fills row index 1.
            int row = (propSetting.get("Seq") instanceof String) ? (Integer.parseInt((String) propSetting.get("Seq")) - 1) : ((Integer) propSetting.get("Seq")) - 1;
            String fieldNumber = (String) propSetting.get("PropName");
            String fieldName = (String) propSetting.get("FieldName");
            String fieldType = (String) propSetting.get("FieldType");
            Map<String, Object> exprInfo = (Map<String, Object>) propSetting.get("ExprInfo");
            String exprValue = (String) exprInfo.get("ExprValue");

            // Wrapping the writes in beginInit/endInit keeps propertyChanged from running for
            // them; otherwise writing the value cell would clear the expression just restored.
            this.getModel().beginInit();
            this.getModel().setValue(KEY_FIELD, fieldName, row);
            this.getModel().setValue(KEY_ID, fieldNumber, row);
            this.getModel().setValue(KEY_TYPE, fieldType, row);
            this.getModel().setValue(KEY_VALUE, KExprUtils.getDisplayValue(exprValue), row);
            this.getModel().setValue(TRUE_VALUE, exprValue, row);
            this.getModel().endInit();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        if (KEY_TARGET_VARIABLE.equals(propertyName)) {
            this.getModel().beginInit();
            // A new target variable has different fields, so every row is dropped.
            this.getModel().deleteEntryData(KEY_CHANGE_OBJ_ENTRY);
            this.getModel().endInit();
            this.getView().updateView(KEY_CHANGE_OBJ_ENTRY);
        } else if (KEY_FIELD.equals(propertyName)) {
            String oldValue = (String) e.getChangeSet()[0].getOldValue();
            // A blank old value means the field was just chosen for the first time, so there is no
            // stale type, value or id to clear.
            if (StringUtils.isBlank(oldValue)) {
                return;
            }
            // The changed row is the one cleared, even when another row shows the same field.
            int row = e.getChangeSet()[0].getRowIndex();
            this.getModel().beginInit();
            this.getModel().setValue(KEY_TYPE, "", row);
            this.getModel().setValue(KEY_VALUE, "", row);
            this.getModel().setValue(TRUE_VALUE, "", row);
            this.getModel().setValue(KEY_ID, "", row);
            this.getModel().endInit();
            this.getView().updateView(KEY_CHANGE_OBJ_ENTRY);
        } else if (KEY_VALUE.equals(propertyName)) {
            // Editing the display text discards the stored expression, so returnData rejects the
            // row until the expression editor sets it again.
            this.getModel().setValue(TRUE_VALUE, "");
        }
    }

    private void setTargetVariableItems(List<Map<String, Object>> context, String itemId) {
        // Wraps the context items in the minimal map the serializer needs to rebuild a
        // KFlowMetadata.
        Map<String, Object> kflowData = new HashMap<>(4);
        kflowData.put("ParentId", "");
        kflowData.put("_Type_", "KFlowMetadata");
        kflowData.put("InheritPath", "");
        kflowData.put("Items", context);

        KFlowMetaSerializer serializer = new KFlowMetaSerializer("KFlowModel");
        KFlowMetadata kFlowMetadata = serializer.deserializeFromMap(kflowData, null);

        List<ValueType> valueTypes = new ArrayList<>();
        valueTypes.add(ValueType.View);
        // Only variables of the page value type that the helper finds for this item are offered as
        // targets.
        List<VariableDescription> availableObjectNames = VariableContextHelper.getAvailableObjectNames(itemId, kFlowMetadata.getItems(), valueTypes);
        // With no page variable, the combo stays empty and nothing is cached.
        if (availableObjectNames.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("无可用对象，仅支持选择参数作为对象，且参数类型需为页面。", "PageDataChangeContentPlugin_0", BOS_KFLOW_DESIGNER));
            return;
        }
        List<Map<String, Object>> caches = new ArrayList<>(availableObjectNames.size());
        List<ComboItem> comboList = new ArrayList<>(availableObjectNames.size());
        for (VariableDescription variable : availableObjectNames) {
            String variableName = variable.getVariableName();
            // A variable without a name cannot be stored as the combo value, so filling stops at
            // the first one with an error.
            if (StringUtils.isBlank(variableName)) {
                this.getView().showErrorNotification(ResManager.loadKDString(String.format("请先填写[%s]的参数名属性。", variable.getTitle()), "PageDataChangeContentPlugin_1", BOS_KFLOW_DESIGNER));
                return;
            }
            // Variables without an object type are skipped and get neither a combo item nor a
            // cache entry.
            if (variable.getObjectType() == null) {
                continue;
            }
            String entityNum = variable.getObjectType().getEntityNumber();
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNum);
            String entityName = mainEntityType.getDisplayName().toString();

            // The combo shows "name(entity display name)", e.g. "page1(Sales order)", while its
            // stored value is just the variable name.
            String title = String.format("%1$s(%2$s)", variable.getVariableName(), entityName);
            comboList.add(new ComboItem(new LocaleString(title), variable.getVariableName()));
            if (variable.getObjectType() == null) {
                this.getView().setEnable(Boolean.FALSE, KEY_TARGET_VARIABLE);
                this.getView().showTipNotification(ResManager.loadKDString("参数业务对象不允许为空，请检查。", "PageDataChangeContentPlugin_9", "bos-kflow-plugin"));
                return;
            }

            Map<String, Object> cache = new HashMap<>(1);
            cache.put(variable.getVariableName(), variable.getObjectType().getEntityPath());
            caches.add(cache);
        }

        this.getPageCache().put(VARIABLE_NUM_CACHE, SerializationUtils.toJsonString(caches));
        ComboEdit combo = this.getControl(KEY_TARGET_VARIABLE);
        combo.setComboItems(comboList);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case KEY_FIELD:
                this.selectField();
                break;
            case KEY_VALUE:
                this.openExpression();
                break;
            case BTN_OK:
                this.returnData();
                break;
        }

    }

    private void openExpression() {
        String entity = (String) this.getModel().getValue(KEY_TARGET_VARIABLE);
        if (entity == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择一个目标对象。", "PageDataChangeContentPlugin_7", BOS_KFLOW_DESIGNER));
            return;
        }

        // A row must have been clicked first so the cache holds its index.
        int entryFocusRow = Integer.parseInt(this.getPageCache().get(ENTRY_CURRENT_ROW_CACHE));
        String field = (String) this.getModel().getValue(KEY_FIELD, entryFocusRow);
        if (StringUtils.isBlank(field)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择字段。", "PageDataChangeContentPlugin_2", BOS_KFLOW_DESIGNER));
            return;
        }

        String value = (String) this.getModel().getValue(TRUE_VALUE);

        String itemId = this.getView().getFormShowParameter().getCustomParam("itemId");

        List<Map<String, Object>> items = this.getView().getFormShowParameter().getCustomParam(CONTEXT);
        // The editor is opened with the item and context so it can offer the same variables, and
        // with the current expression so it opens pre-filled.
        FormShowParameter parameter = KExprSettingHelper.createShowParameter(itemId, items, value);

        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(ResManager.loadKDString("编辑值", "PageDataChangeContentPlugin_8", BOS_KFLOW_DESIGNER));
        // The result comes back through closedCallBack under "openExpressionClose".
        CloseCallBack callBack = new CloseCallBack(this, "openExpressionClose");
        parameter.setCloseCallBack(callBack);
        this.getView().showForm(parameter);
    }

    private void selectField() {
        String entity = (String) this.getModel().getValue(KEY_TARGET_VARIABLE);
        if (entity == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择一个目标对象。", "PageDataChangeContentPlugin_7", BOS_KFLOW_DESIGNER));
            return;
        }
        String formId = "";
        // Without a cache, formId and entityKey stay empty and the picker is opened without them.
        String cacheJson = this.getPageCache().get(VARIABLE_NUM_CACHE);
        String variableName = (String) this.getModel().getValue(KEY_TARGET_VARIABLE);
        String entityKey = "";
        if (StringUtils.isNotBlank(cacheJson)) {
            String entityPath = "";
            List<Map<String, Object>> cache = SerializationUtils.fromJsonStringToList(cacheJson, Map.class);
            // Each cache entry holds one variable, so the search stops at the first entry that has
            // a path for the chosen name.
            for (Map<String, Object> cacheEntry : cache) {
                entityPath = (String) cacheEntry.get(variableName);
                if (StringUtils.isNotBlank(entityPath)) {
                    break;
                }
            }
            // A saved target no longer among the variables has no entity, as if none were chosen.
            if (StringUtils.isBlank(entityPath)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择一个目标对象。", "PageDataChangeContentPlugin_7", BOS_KFLOW_DESIGNER));
                return;
            }

            // 实体路径：首段为表单编码，末段为实体标识
            String[] pathParts = entityPath.split("\\.");
            formId = MetadataDao.getIdByNumber(pathParts[0], MetaCategory.Form);
            entityKey = (pathParts.length > 1) ? pathParts[pathParts.length - 1] : pathParts[0];
        }

        FormShowParameter parameter = new FormShowParameter();
        // The picker reads formId and entityKey from its custom params, and its result arrives
        // under "selectFieldClose".
        parameter.setFormId("kf_selectfield");
        parameter.setCustomParam("formId", formId);
        parameter.setCustomParam("entityKey", entityKey);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack callBack = new CloseCallBack(this, "selectFieldClose");
        parameter.setCloseCallBack(callBack);
        this.getView().showForm(parameter);
    }

    private void returnData() {
        String variable = (String) this.getModel().getValue(KEY_TARGET_VARIABLE);
        if (StringUtils.isBlank(variable)) {
            this.getView().showErrorNotification(ResManager.loadKDString("目标对象不允许为空。", "PageDataChangeContentPlugin_3", BOS_KFLOW_DESIGNER));
            return;
        }

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(KEY_CHANGE_OBJ_ENTRY);
        if (entryEntity == null || entryEntity.isEmpty()) {
            this.getView().showErrorNotification(ResManager.loadKDString("字段与值不允许为空。", "PageDataChangeContentPlugin_4", BOS_KFLOW_DESIGNER));
            return;
        }

        StringBuilder blankFieldRows = new StringBuilder();
        StringBuilder blankValueRows = new StringBuilder();
        // All rows are scanned before anything is reported, so one message lists every bad row.
        for (DynamicObject dyn : entryEntity) {
            if (StringUtils.isBlank(dyn.get(KEY_FIELD))) {
                // Seq numbers are collected with a trailing "、", e.g. rows 1 and 3 give "1、3、",
                // and the last separator is cut before display to read "1、3".
                blankFieldRows.append(dyn.get("seq")).append("、");
            }
            // The saved expression is checked; typing into the cell clears it.
            if (StringUtils.isBlank(dyn.get(TRUE_VALUE))) {
                blankValueRows.append(dyn.get("seq")).append("、");
            }
        }

        // Blank fields are reported before blank values; only one of the two messages is shown per
        // confirm.
        if (StringUtils.isNotBlank(blankFieldRows)) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("第 %s 行字段不允许为空。", "PageDataChangeContentPlugin_5", BOS_KFLOW_DESIGNER), blankFieldRows.substring(0, blankFieldRows.length() - 1)));
            return;
        } else if (StringUtils.isNotBlank(blankValueRows)) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("第 %s 行值不允许为空。", "PageDataChangeContentPlugin_6", BOS_KFLOW_DESIGNER), blankValueRows.substring(0, blankValueRows.length() - 1)));
            return;
        }

        Map<String, Object> value = new HashMap<>(16);
        value.put("ObjectName", variable);

        List<Map<String, Object>> propSettings = new ArrayList<>(10);
        for (DynamicObject dyn : entryEntity) {
            Map<String, Object> objectPropSetting = new HashMap<>(4);

            // Seq is written as a string, one of the two forms showChangeContent accepts when
            // reopening.
            objectPropSetting.put("Seq", dyn.getString("seq"));
            objectPropSetting.put("PropName", dyn.getString(KEY_ID));
            objectPropSetting.put("FieldName", dyn.getString(KEY_FIELD));
            objectPropSetting.put("FieldType", dyn.getString(KEY_TYPE));
            // Every save gives each row a new random Id, so row Ids do not survive a reopen and
            // save.
            objectPropSetting.put("Id", Uuid16.create().toString());

            Map<String, Object> exprInfo = new HashMap<>(2);
            exprInfo.put("ExprValue", dyn.getString(TRUE_VALUE));
            // Every row is saved with the expression type.
            exprInfo.put("ExprType", ExprType.Expr.toString());
            objectPropSetting.put("ExprInfo", exprInfo);
            propSettings.add(objectPropSetting);
        }
        value.put("PropSettingList", propSettings);

        // The form's own custom parameters go back with "value" set to the new setting, so the
        // caller also gets the itemId and context it passed in.
        Map<String, Object> saveValue = this.getView().getFormShowParameter().getCustomParams();
        saveValue.put("value", value);
        this.getView().returnDataToParent(saveValue);
        this.getView().close();
    }

    public void closedCallBack(ClosedCallBackEvent e) {
        // A child form closed without returning data leaves the row unchanged.
        if (e.getReturnData() == null) {
            return;
        }
        String actionId = e.getActionId();
        if ("selectFieldClose".equalsIgnoreCase(actionId)) {
            int entryFocusRow = Integer.parseInt(this.getPageCache().get(ENTRY_CURRENT_ROW_CACHE));
            Map<String, Object> value = (Map<String, Object>) e.getReturnData();
            // The field cell shows "name(number)", e.g. "Amount(amount)", while the number alone
            // goes to the id column and becomes PropName on save.
            String field = ((String) value.get(KEY_NAME)) + "(" + (String) value.get(KEY_NUMBER) + ")";
            String number = (String) value.get(KEY_NUMBER);
            this.getModel().setValue(KEY_FIELD, field, entryFocusRow);
            this.getModel().setValue(KEY_ID, number, entryFocusRow);
            String fieldDbType = (String) value.get("fielddbtype");
            // The picker's database type fills the type column, saved as FieldType.
            this.getModel().setValue(KEY_TYPE, fieldDbType, entryFocusRow);
        } else if ("openExpressionClose".equalsIgnoreCase(actionId)) {
            // Like the picker result, the expression goes to the last clicked row, not to a row
            // chosen in the editor.
            int entryFocusRow = Integer.parseInt(this.getPageCache().get(ENTRY_CURRENT_ROW_CACHE));
            String expStr = (String) e.getReturnData();

            // The init block stops the value write from firing propertyChanged, which would wipe
            // the expression set next.
            this.getModel().beginInit();
            this.getModel().setValue(KEY_VALUE, KExprUtils.getDisplayValue(expStr), entryFocusRow);
            this.getModel().setValue(TRUE_VALUE, expStr, entryFocusRow);
            this.getModel().endInit();
            // Writes made inside the init block are pushed to the grid by refreshing it here.
            this.getView().updateView(KEY_CHANGE_OBJ_ENTRY);
        }
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate operate = (AbstractOperate) args.getSource();
        // Adding a row is cancelled until a target is chosen, since rows can only list that
        // target's fields.
        if ("newentry".equals(operate.getOperateKey())) {
            String value = (String) this.getModel().getValue(KEY_TARGET_VARIABLE);
            if (value == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择一个目标对象。", "PageDataChangeContentPlugin_7", BOS_KFLOW_DESIGNER));
                args.setCancel(true);
            }
        }
    }

    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        // Only clicks on the change entry grid update the current row cache.
        if (KEY_CHANGE_OBJ_ENTRY.equalsIgnoreCase(entryGrid.getKey())) {
            int row = evt.getRow();
            this.getPageCache().put(ENTRY_CURRENT_ROW_CACHE, String.valueOf(row));
        }
    }
}
