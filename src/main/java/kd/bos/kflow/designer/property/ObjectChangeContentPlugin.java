/*
 * Backs a designer dialog for editing a flow step's object-change setting. The user picks a target
 * object variable from those the step can see, then fills an entry grid in which each row pairs a
 * field of that object's entity with a value expression. On open, the flow context passed in by
 * the caller is rebuilt into metadata to fill the target combo, and any saved setting is replayed
 * into the grid. Clicks on the field and value cells open modal pickers whose close callbacks
 * write into the row last clicked; that row index and each variable's entity path are kept in the
 * page cache. The OK button validates the grid and returns a map with ObjectName and
 * PropSettingList to the parent form.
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

public class ObjectChangeContentPlugin extends AbstractFormPlugin implements RowClickEventListener {

    /**
     * Keys of the form's controls and row columns: the id column holds the field number
     * (PropName), while the field column holds the text shown to the user.
     */
    private static final String KEY_CHANGE_OBJ_ENTRY = "changeobjentry";
    private static final String KEY_TARGET_VARIABLE = "targetvariable";
    private static final String KEY_FIELD = "field";
    private static final String KEY_TYPE = "type";
    private static final String KEY_VALUE = "value";
    private static final String KEY_NAME = "name";
    private static final String KEY_NUMBER = "number";
    private static final String KEY_ID = "id";


    private static final String BTN_OK = "ok";
    private static final String CONTEXT = "context";
    /**
     * Column holding the raw expression; the value column only shows its display text from
     * KExprUtils.getDisplayValue.
     */
    private static final String TRUE_VALUE = "truevalue";

    
    /**
     * JSON list of one-entry maps, each from variable name to entity path. setTargetVariableItems
     * writes it and selectField reads it.
     */
    private static final String VARIABLE_NUM_CACHE = "variable_entityNumber_cache";
    /**
     * Index of the grid row last clicked, kept as a string. openExpression and both close
     * callbacks parse it to find the row to edit.
     */
    private static final String ENTRY_CURRENT_ROW_CACHE = "entry_current_row_cache";
    private static final String BOS_KFLOW_DESIGNER = "bos-kflow-designer";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The OK button and the two grid cells all route through click(). The row-click listener
        // keeps the focused row up to date for the callbacks.
        addClickListeners(BTN_OK, KEY_VALUE, KEY_FIELD);
        EntryGrid entryGrid = this.getControl(KEY_CHANGE_OBJ_ENTRY);
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The context is the list of flow item maps, and itemId names the step being edited. Both
        // are also passed on to the expression editor.
        List<Map<String, Object>> context = this.getView().getFormShowParameter()
                .getCustomParam(CONTEXT);
        String itemId = this.getView().getFormShowParameter().getCustomParam("itemId");
        // 获取对象变量
        this.setTargetVariableItems(context, itemId);
        // 获取当前修改的值
        Object value = this.getView().getFormShowParameter().getCustomParam("value");
        // A blank value means a new setting, so the grid stays empty. A saved setting may arrive
        // either as a JSON string or as a map already.
        if (StringUtils.isNotBlank(value)) {
            Map<String, Object> map = value instanceof String ? SerializationUtils.fromJsonString(value.toString(), Map.class) : (Map<String, Object>) value;
            this.showChangeContent(map);
        }
    }

    /**
     * Replays a saved setting. The target is set before any row exists, because a target change
     * clears the grid in propertyChanged. All rows are created at once, then each row is filled at
     * its Seq minus one; this assumes the Seq values run 1..n.
     */
    private void showChangeContent(Map<String, Object> value) {
        String objectName = (String) value.get("ObjectName");
        this.getModel().setValue(KEY_TARGET_VARIABLE, objectName);
        List<Map<String, Object>> propSettingList = (List<Map<String, Object>>) value.get("PropSettingList");
        this.getModel().batchCreateNewEntryRow(KEY_CHANGE_OBJ_ENTRY, propSettingList.size());
        for (Map<String, Object> propSetting : propSettingList) {
            // Seq may come back as a string (returnData writes it that way) or as an integer; for
            // example, "3" or 3 both go to row 2.
            int row = (propSetting.get("Seq") instanceof String) ? Integer.parseInt((String) propSetting.get("Seq")) - 1 : ((Integer) propSetting.get("Seq")) - 1;
            String fieldNumber = (String) propSetting.get("PropName");
            String fieldName = (String) propSetting.get("FieldName");
            String fieldType = (String) propSetting.get("FieldType");
            Map<String, Object> exprInfo = (Map<String, Object>) propSetting.get("ExprInfo");
            String exprValue = (String) exprInfo.get("ExprValue");
            // The row writes are guarded by init mode, like propertyChanged's own writes, so
            // loading a row does not go through the field and value branches that would clear it.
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
        // Fields belong to the previously chosen entity, so changing the target drops every row.
        // updateView then refreshes the grid.
        String propertyName = e.getProperty().getName();
        if (KEY_TARGET_VARIABLE.equals(propertyName)) {
            this.getModel().beginInit();
            this.getModel().deleteEntryData(KEY_CHANGE_OBJ_ENTRY);
            this.getModel().endInit();
            this.getView().updateView(KEY_CHANGE_OBJ_ENTRY);
            
        } else if (KEY_FIELD.equals(propertyName)) {
            // 回删数据
            String oldValue = (String) e.getChangeSet()[0].getOldValue();
            // A blank old value means the field is being filled for the first time, so there is
            // nothing stale to clear.
            if (StringUtils.isBlank(oldValue)) {
                return;
            }
            // The changed row is the one cleared, even when another row holds the same field.
            int row = e.getChangeSet()[0].getRowIndex();
            // The row's type, expression and id are cleared when its field is replaced.
            // closedCallBack writes the new id and type after setting the field, so only the old
            // expression is lost.
            this.getModel().beginInit();
            this.getModel().setValue(KEY_TYPE, "", row);
            this.getModel().setValue(KEY_VALUE, "", row);
            this.getModel().setValue(TRUE_VALUE, "", row);
            this.getModel().setValue(KEY_ID, "", row);
            this.getModel().endInit();
            this.getView().updateView(KEY_CHANGE_OBJ_ENTRY);
            
        } else if (KEY_VALUE.equals(propertyName)) {
            // Typing into the value cell drops the saved expression; returnData then reports the
            // row as having no value.
            this.getModel().setValue(TRUE_VALUE, "");
        }
    }

    /**
     * Wraps the context into a map shaped like serialized KFlowMetadata so the serializer can
     * rebuild the items. It then asks for the DataEntity-typed variables visible to itemId. It
     * stops at the first variable with a blank name or no object type; in that case the combo
     * items are not set and the cache is not written.
     */
    private void setTargetVariableItems(List<Map<String, Object>> context, String itemId) {
        Map<String, Object> kflowData = new HashMap<>(4);
        kflowData.put("ParentId", "");
        kflowData.put("_Type_", "KFlowMetadata");
        kflowData.put("InheritPath", "");
        kflowData.put("Items", context);

        KFlowMetaSerializer serializer = new KFlowMetaSerializer("KFlowModel");
        KFlowMetadata kFlowMetadata = serializer.deserializeFromMap(kflowData, null);

        List<ValueType> valueTypes = new ArrayList<>();
        valueTypes.add(ValueType.DataEntity);

        List<VariableDescription> availableObjectNames = VariableContextHelper.getAvailableObjectNames(itemId,
                kFlowMetadata.getItems(), valueTypes);
        // With no usable variable the combo gets no items, and the user is only told to create an
        // object first.
        if (availableObjectNames.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("无可用目标对象，请先新增一个对象类型参数或创建一个对象。", "ObjectChangeContentPlugin_0", BOS_KFLOW_DESIGNER));
            return;
        }

        List<Map<String, Object>> caches = new ArrayList<>(availableObjectNames.size());
        List<ComboItem> comboList = new ArrayList<>(availableObjectNames.size());
        for (VariableDescription variable : availableObjectNames) {
            String variableName = variable.getVariableName();
            if (StringUtils.isBlank(variableName)) {
                this.getView().showErrorNotification(ResManager.loadKDString(String.format("请先填写[%s]的参数名属性。", variable.getTitle()), "ObjectChangeContentPlugin_1", BOS_KFLOW_DESIGNER));
                return;
            }
            // 检查下属性，entitynumber没取到
            if (variable.getObjectType() == null) {
                // A variable without an object type also locks the target combo, so no target can
                // be chosen until the flow is corrected.
                this.getView().setEnable(Boolean.FALSE, KEY_TARGET_VARIABLE);
                this.getView().showTipNotification(ResManager.loadKDString(String.format("[%s]参数业务对象不允许为空，请检查。", variable.getTitle()), "ObjectChangeContentPlugin_11", BOS_KFLOW_DESIGNER));
                return;
            }
            String entityNum = variable.getObjectType().getEntityNumber();
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNum);
            String entityName = mainEntityType.getDisplayName().toString();
            // For example, a variable named order whose entity displays as Sales Order is shown as
            // "order(Sales Order)", while the stored combo value is just "order".
            String title = String.format("%1$s(%2$s)", variable.getVariableName(), entityName);
            comboList.add(new ComboItem(new LocaleString(title), variable.getVariableName()));
            // Each variable gets its own one-entry map, so selectField has to scan the list to
            // find the chosen name.
            Map<String, Object> cache = new HashMap<>(1);
            cache.put(variable.getVariableName(), variable.getObjectType().getEntityPath());
            caches.add(cache);
        }
        // The cache is written only after every variable has passed the checks.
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

    /**
     * Needs a chosen target and a field on the focused row. It opens the expression editor
     * modally, seeded with the current raw expression and the flow context, and the result comes
     * back in closedCallBack as openExpressionClose.
     */
    private void openExpression() {
        String entity = (String) this.getModel().getValue(KEY_TARGET_VARIABLE);
        // This only catches an unset target; the combo value is compared with null, not checked
        // for blank.
        if (entity == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择一个目标对象。", "ObjectChangeContentPlugin_2", BOS_KFLOW_DESIGNER));
            return;
        }
        int entryFocusRow = Integer.parseInt(this.getPageCache().get(ENTRY_CURRENT_ROW_CACHE));
        String field = (String) this.getModel().getValue(KEY_FIELD, entryFocusRow);
        if (StringUtils.isBlank(field)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择字段。", "ObjectChangeContentPlugin_3", BOS_KFLOW_DESIGNER));
            return;
        }
        String value = (String) this.getModel().getValue(TRUE_VALUE);
        String itemId = this.getView().getFormShowParameter().getCustomParam("itemId");
        List<Map<String, Object>> items = this.getView().getFormShowParameter().getCustomParam(CONTEXT);
        final FormShowParameter parameter = KExprSettingHelper.createShowParameter(itemId, items, value);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(ResManager.loadKDString("编辑值", "ObjectChangeContentPlugin_4", BOS_KFLOW_DESIGNER));
        CloseCallBack callBack = new CloseCallBack(this, "openExpressionClose");
        parameter.setCloseCallBack(callBack);
        this.getView().showForm(parameter);
    }

    /**
     * Finds the chosen variable's entity path in the cache, turns its entity number into a form
     * id, and opens kf_selectfield with it. If the cache was never written, formId stays an empty
     * string.
     */
    private void selectField() {
        String entity = (String) this.getModel().getValue(KEY_TARGET_VARIABLE);
        if (entity == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择一个目标对象。", "ObjectChangeContentPlugin_5", BOS_KFLOW_DESIGNER));
            return;
        }
        String formId = "";
        String cacheJson = this.getPageCache().get(VARIABLE_NUM_CACHE);
        String variableName = (String) this.getModel().getValue(KEY_TARGET_VARIABLE);
        if (StringUtils.isNotBlank(cacheJson)) {
            String entityPath = "";
            List<Map<String, Object>> cache = SerializationUtils.fromJsonStringToList(cacheJson, Map.class);
            for (Map<String, Object> cacheEntry : cache) {
                entityPath = (String) cacheEntry.get(variableName);
                if (StringUtils.isNotBlank(entityPath)) {
                    break;
                }
            }
            // A saved target no longer among the variables has no entity, as if none were chosen.
            if (StringUtils.isBlank(entityPath)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择一个目标对象。", "ObjectChangeContentPlugin_5", BOS_KFLOW_DESIGNER));
                return;
            }
            // Only the part before the first dot is used as the entity number; for example, a path
            // like bill.entry gives bill.
            String[] pathParts = entityPath.split("\\.");
            formId = MetadataDao.getIdByNumber(pathParts[0], MetaCategory.Form);
        }

        final FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("kf_selectfield");
        parameter.setCustomParam("formId", formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack callBack = new CloseCallBack(this, "selectFieldClose");
        parameter.setCloseCallBack(callBack);
        this.getView().showForm(parameter);
    }

    /**
     * Validates in this order: target, non-empty grid, blank fields, blank expressions. Field
     * errors are reported before value errors, and each message lists every offending row.
     */
    private void returnData() {
        String variable = (String) this.getModel().getValue(KEY_TARGET_VARIABLE);
        if (StringUtils.isBlank(variable)) {
            this.getView().showErrorNotification(ResManager.loadKDString("目标对象不允许为空。", "ObjectChangeContentPlugin_6", BOS_KFLOW_DESIGNER));
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(KEY_CHANGE_OBJ_ENTRY);
        if (entryEntity == null || entryEntity.isEmpty()) {
            this.getView().showErrorNotification(ResManager.loadKDString("字段与值不允许为空。", "ObjectChangeContentPlugin_7", BOS_KFLOW_DESIGNER));
            return;
        }
        // Row seqs are joined with 、 and the trailing separator is cut off, so blank rows 2 and 4
        // are reported as "2、4".
        StringBuilder blankFieldRows = new StringBuilder();
        StringBuilder blankValueRows = new StringBuilder();
        for (DynamicObject dyn : entryEntity) {
            if (StringUtils.isBlank(dyn.get(KEY_FIELD))) {
                blankFieldRows.append(dyn.get("seq")).append("、");
            }
            // The saved expression is checked; typing into the cell clears it.
            if (StringUtils.isBlank(dyn.get(TRUE_VALUE))) {
                blankValueRows.append(dyn.get("seq")).append("、");
            }
        }
        if (StringUtils.isNotBlank(blankFieldRows)) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("第 %s 行字段不允许为空。", "ObjectChangeContentPlugin_8", BOS_KFLOW_DESIGNER), blankFieldRows.substring(0, blankFieldRows.length() - 1)));
            return;
        } else if (StringUtils.isNotBlank(blankValueRows)) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("第 %s 行值不允许为空。", "ObjectChangeContentPlugin_9", BOS_KFLOW_DESIGNER), blankValueRows.substring(0, blankValueRows.length() - 1)));
            return;
        }
        // Builds the same structure that showChangeContent reads, so a saved setting can be
        // reopened. Each row gets a fresh Id on every save, and its ExprType is always Expr.
        Map<String, Object> value = new HashMap<>(16);
        value.put("ObjectName", variable);
        List<Map<String, Object>> propSettings = new ArrayList<>(10);
        for (DynamicObject dyn : entryEntity) {
            Map<String, Object> objectPropSetting = new HashMap<>(4);
            objectPropSetting.put("Seq", dyn.getString("seq"));
            objectPropSetting.put("PropName", dyn.getString(KEY_ID));
            objectPropSetting.put("FieldName", dyn.getString(KEY_FIELD));
            objectPropSetting.put("FieldType", dyn.getString(KEY_TYPE));
            objectPropSetting.put("Id", Uuid16.create().toString());
            Map<String, Object> exprInfo = new HashMap<>(2);
            exprInfo.put("ExprValue", dyn.getString(TRUE_VALUE));
            exprInfo.put("ExprType", ExprType.Expr.toString());
            objectPropSetting.put("ExprInfo", exprInfo);
            propSettings.add(objectPropSetting);
        }
        value.put("PropSettingList", propSettings);
        // The caller's custom params are sent back with value replaced by the new setting, so keys
        // such as itemId reach the parent unchanged.
        Map<String, Object> saveValue = this.getView().getFormShowParameter().getCustomParams();
        saveValue.put(KEY_VALUE, value);
        this.getView().returnDataToParent(saveValue);
        this.getView().close();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // No return data means the picker was closed without a choice, so the row is left as it
        // was.
        if (e.getReturnData() == null) {
            return;
        }
        String actionId = e.getActionId();
        if ("selectFieldClose".equalsIgnoreCase(actionId)) {
            int entryFocusRow = Integer.parseInt(this.getPageCache().get(ENTRY_CURRENT_ROW_CACHE));
            Map<String, Object> value = (Map<String, Object>) e.getReturnData();
            // The picker's name and number are combined for display; for example, Amount and
            // amount give "Amount(amount)". The bare number goes to the id column.
            String field = (String) value.get(KEY_NAME) + "(" + (String) value.get(KEY_NUMBER) + ")";
            String number = (String) value.get(KEY_NUMBER);
            // This write runs outside init mode, so propertyChanged first clears a previously
            // filled row. The id and type written next are therefore kept.
            this.getModel().setValue(KEY_FIELD, field, entryFocusRow);
            this.getModel().setValue(KEY_ID, number, entryFocusRow);
            String fieldDbType = (String) value.get("fielddbtype");
            this.getModel().setValue(KEY_TYPE, fieldDbType, entryFocusRow);
        } else if ("openExpressionClose".equalsIgnoreCase(actionId)) {
            int entryFocusRow = Integer.parseInt(this.getPageCache().get(ENTRY_CURRENT_ROW_CACHE));
            String expStr = (String) e.getReturnData();
            // Init mode keeps the value-cell branch of propertyChanged from wiping the expression
            // that is being stored right after it.
            this.getModel().beginInit();
            this.getModel().setValue(KEY_VALUE, KExprUtils.getDisplayValue(expStr), entryFocusRow);
            this.getModel().setValue(TRUE_VALUE, expStr, entryFocusRow);
            this.getModel().endInit();
            this.getView().updateView(KEY_CHANGE_OBJ_ENTRY);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate operate = (AbstractOperate) args.getSource();
        // Adding a grid row is blocked until a target is chosen, since field selection needs the
        // target's entity.
        if ("newentry".equals(operate.getOperateKey())) {
            String value = (String) this.getModel().getValue(KEY_TARGET_VARIABLE);
            if (value == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择一个目标对象。", "ObjectChangeContentPlugin_10", BOS_KFLOW_DESIGNER));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        if (KEY_CHANGE_OBJ_ENTRY.equalsIgnoreCase(entryGrid.getKey())) {
            int row = evt.getRow();
            this.getPageCache().put(ENTRY_CURRENT_ROW_CACHE, String.valueOf(row));
        }
    }
}
