/*
 * Runs a dialog that sets up adding a row to a page entry: a target entry taken from the View
 * variables in the flow context, an add location ("0", "1" or a custom expression), and a grid of
 * field/value pairs. Fields are picked in the kf_selectfield form and values in the expression
 * editor; both return through closedCallBack. Visible cells hold display text, while truevalue and
 * truecustom hold the raw expressions that are saved, and propertyChanged blanks the raw value
 * whenever the visible one changes. The page cache maps each combo value to its form number and
 * keeps the last clicked grid row. On OK the setting is checked, built as a map and returned to
 * the parent under "value", in the same shape showAddContent reads back.
 */
package kd.bos.kflow.designer.property;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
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
import kd.bos.kflow.designer.util.KFlowDesignerUtil;
import kd.bos.kflow.designer.util.VariableContextHelper;
import kd.bos.kflow.domain.KFlowMetaSerializer;
import kd.bos.kflow.enums.ExprType;
import kd.bos.kflow.expr.KExprUtils;
import kd.bos.kflow.meta.KFlowMetadata;
import kd.bos.kflow.meta.VariableDescription;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;

/**
 * 添加页面分录插件
 *
 * @ClassName:  AddPageEntryContentPlugin
 * @PackageName:  kd.bos.kflow.designer.property
 */
public class AddPageEntryContentPlugin extends AbstractFormPlugin implements RowClickEventListener {

    /**
     * Keys of the field grid, the target-entry combo and the location fields; the grid cells are
     * field, number, type and value.
     */
    private static final String KEY_ENTRY_FIELD_ENTRY = "entryfield";
    private static final String KEY_TARGET_ENTRY = "targetentry";
    private static final String KEY_ADD_LOCATION = "addlocation";
    private static final String KEY_CUSTOM = "custom";
    private static final String KEY_TRUE_CUSTOM = "truecustom";
    private static final String KEY_FIELD = "field";
    private static final String KEY_FIELD_DB_TYPE = "fielddbtype";
    private static final String KEY_TYPE = "type";
    private static final String KEY_VALUE = "value";
    //弹窗选择实体元素名称标识
    private static final String KEY_NAME = "name";
    //弹窗选择实体元素标识标识
    private static final String KEY_NUMBER = "number";

    private static final String BTN_OK = "ok";
    private static final String CONTEXT = "context";
    /**
     * Hidden grid cell holding the raw expression behind the display text in the value cell.
     */
    private static final String TRUE_VALUE = "truevalue";
    /**
     * Page-cache key for the index of the grid row last clicked.
     */
    private static final String ENTRY_CURRENT_ROW_CACHE = "entry_current_row_cache";
    //资源文件对应的位置标识
    private static final String BOS_KFLOW_DESIGNER = "bos-kflow-designer";
    //目标分录值中变量名与分录标识之间的分隔符
    private static final String VALUESPLITMARK = "$";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK, KEY_VALUE, KEY_FIELD, KEY_CUSTOM);
        EntryGrid entryGrid = this.getControl(KEY_ENTRY_FIELD_ENTRY);
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        List<Map<String, Object>> context = this.getView().getFormShowParameter().getCustomParam(CONTEXT);
        String itemId = this.getView().getFormShowParameter().getCustomParam("itemId");
        this.setTargetEntryItems(context, itemId);
        Object value = this.getView().getFormShowParameter().getCustomParam("value");
        if (StringUtils.isNotBlank(value)) {
            Map<String, Object> map;
            if (value instanceof String) {
                map = SerializationUtils.fromJsonString(value.toString(), Map.class);
            } else {
                map = (Map) value;
            }
            this.showAddContent(map);
        }
    }

    /**
     * Wraps the context item list in the map shape of serialized flow metadata so the flow
     * serializer can rebuild it, then offers the View-typed variables available at itemId as
     * target entries. If no variable or no combo item results, a tip is shown and the combo stays
     * empty.
     */
    private void setTargetEntryItems(List<Map<String, Object>> context, String itemId) {
        Map<String, Object> kflowData = new HashMap<>(4);
        kflowData.put("ParentId", "");
        kflowData.put("_Type_", "KFlowMetadata");
        kflowData.put("InheritPath", "");
        kflowData.put("Items", context);
        KFlowMetaSerializer serializer = new KFlowMetaSerializer("KFlowModel");
        KFlowMetadata kFlowMetadata = serializer.deserializeFromMap(kflowData, null);
        List<ValueType> valueTypes = new ArrayList<>();
        valueTypes.add(ValueType.View);
        List<VariableDescription> availableObjectNames = VariableContextHelper.getAvailableObjectNames(itemId, kFlowMetadata.getItems(), valueTypes);
        if (availableObjectNames.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("无可用目标分录，请先新增一个有分录的页面视图参数。", "AddPageEntryContentPlugin_0", BOS_KFLOW_DESIGNER));
            return;
        }
        List<ComboItem> comboList = KFlowDesignerUtil.buildComboItems(kFlowMetadata, itemId, availableObjectNames);
        if (comboList.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("无可用目标分录，请先新增一个有分录的页面视图参数。", "AddPageEntryContentPlugin_2", BOS_KFLOW_DESIGNER));
            return;
        }

        ComboEdit combo = this.getControl(KEY_TARGET_ENTRY);
        combo.setComboItems(comboList);

        //按下拉项缓存对应视图变量的实体标识
        for (ComboItem comboItem : comboList) {
            // Combo values look like variable$entryKey; "$" is a regex anchor and must be escaped,
            // so "view1$entryentity" gives "view1".
            String comboVariableName = comboItem.getValue().split("\\" + VALUESPLITMARK)[0];
            for (VariableDescription variable : availableObjectNames) {
                String variableName = variable.getVariableName();
                if (comboVariableName.equals(variableName)) {
                    // Keeps the entity path up to its first dot, so "a.b" gives "a"; selectField
                    // later reads this form number back by combo value.
                    String entityNum = variable.getObjectType().getEntityPath().split("\\.")[0];
                    this.getPageCache().put(comboItem.getValue(), entityNum);
                }
            }
        }
    }

    /**
     * 显示添加内容
     *
     * @param value 原值对象
     */
    private void showAddContent(Map<String, Object> value) {
        String targetEntry = (String) value.get("TargetEntry");
        // The target entry goes first because its change handler wipes the grid and the custom
        // location; rows and custom text written after it survive.
        this.getModel().setValue(KEY_TARGET_ENTRY, targetEntry);
        String addLocation = (String) value.get("AddLocation");

        // Locations "0" and "1" are kept as is; anything else is a custom expression shown as
        // option "2". Setting addlocation clears both custom fields, so it must come before them.
        if (!"0".equals(addLocation) && !"1".equals(addLocation)) {
            this.getModel().setValue(KEY_ADD_LOCATION, "2");
            // The display text goes first, since a change to custom blanks truecustom.
            this.getModel().setValue(KEY_CUSTOM, KExprUtils.getDisplayValue(addLocation));
            this.getModel().setValue(KEY_TRUE_CUSTOM, addLocation);
            this.getView().setVisible(Boolean.TRUE, KEY_CUSTOM);
        } else {
            this.getModel().setValue(KEY_ADD_LOCATION, addLocation);
        }

        List<Map<String, Object>> fieldSettingList = (List) value.get("FieldSettingList");
        // All rows are created first so each setting can be written to its row by index.
        this.getModel().batchCreateNewEntryRow(KEY_ENTRY_FIELD_ENTRY, fieldSettingList.size());

        for (Map<String, Object> fieldSetting : fieldSettingList) {
            int row;
            // Seq is one-based and may be a string, as returnData saves it with getString; Seq "3"
            // goes to row index 2.
            if (fieldSetting.get("Seq") instanceof String) {
                row = Integer.parseInt((String) fieldSetting.get("Seq")) - 1;
            } else {
                row = (Integer) fieldSetting.get("Seq") - 1;
            }
            String fieldNumber = (String) fieldSetting.get("PropName");
            String fieldName = (String) fieldSetting.get("FieldName");
            String fieldType = (String) fieldSetting.get("FieldType");
            Map<String, Object> exprInfo = (Map) fieldSetting.get("ExprInfo");
            String exprValue = (String) exprInfo.get("ExprValue");
            // The writes are wrapped in beginInit/endInit so propertyChanged does not run its
            // clearing, which would blank the number, type and raw value just set.
            this.getModel().beginInit();
            this.getModel().setValue(KEY_FIELD, fieldName, row);
            this.getModel().setValue(KEY_NUMBER, fieldNumber, row);
            this.getModel().setValue(KEY_TYPE, fieldType, row);
            this.getModel().setValue(KEY_VALUE, KExprUtils.getDisplayValue(exprValue), row);
            this.getModel().setValue(TRUE_VALUE, exprValue, row);
            this.getModel().endInit();
        }

    }

    @Override
    public void click(EventObject evt) {
        // Custom and value both open the expression editor; the key picks the seed value and the
        // callback id.
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case KEY_FIELD:
                this.selectField();
                break;
            case KEY_CUSTOM:
            case KEY_VALUE:
                this.openExpression(key);
                break;
            case BTN_OK:
                this.returnData();
                break;
            default:
                break;
        }

    }

    /**
     * 返回数据
     */
    private void returnData() {
        String targetEntry = (String) this.getModel().getValue(KEY_TARGET_ENTRY);
        if (StringUtils.isBlank(targetEntry)) {
            this.getView().showErrorNotification(ResManager.loadKDString("目标分录不允许为空。", "AddPageEntryContentPlugin_3", BOS_KFLOW_DESIGNER));
        } else {
            String location = (String) this.getModel().getValue(KEY_ADD_LOCATION);
            String custom = "";
            // For option "2" the saved location is the raw custom expression, not "2", so
            // showAddContent can tell it apart from "0" and "1" on reopen.
            if ("2".equals(location)) {
                custom = (String) this.getModel().getValue(KEY_TRUE_CUSTOM);
                location = custom;
                if (StringUtils.isBlank(custom)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("自定义行号不允许为空。", "AddPageEntryContentPlugin_4", BOS_KFLOW_DESIGNER));
                    return;
                }
            }

            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(KEY_ENTRY_FIELD_ENTRY);
            if (entryEntity != null && !entryEntity.isEmpty()) {
                // Collects one-based seq numbers, each followed by "、"; blank rows 1 and 3 give
                // "1、3、", and the last mark is cut off before display.
                StringBuilder blankFieldRows = new StringBuilder();
                StringBuilder blankValueRows = new StringBuilder();
                for (DynamicObject dyn : entryEntity) {
                    if (StringUtils.isBlank(dyn.get(KEY_FIELD))) {
                        blankFieldRows.append(dyn.get("seq")).append("、");
                    }
                    // This checks the saved expression. A value typed into the cell clears it, so
                    // such a row is reported until its value is chosen in the editor.
                    if (StringUtils.isBlank(dyn.get(TRUE_VALUE))) {
                        blankValueRows.append(dyn.get("seq")).append("、");
                    }
                }

                // Blank fields are reported before blank values, so fixing the fields can still
                // leave a value error.
                if (StringUtils.isNotBlank(blankFieldRows)) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("第 %s 行字段不允许为空。", "AddPageEntryContentPlugin_6", BOS_KFLOW_DESIGNER), blankFieldRows.substring(0, blankFieldRows.length() - 1)));
                    return;
                }

                if (StringUtils.isNotBlank(blankValueRows)) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("第 %s 行值不允许为空。", "AddPageEntryContentPlugin_7", BOS_KFLOW_DESIGNER), blankValueRows.substring(0, blankValueRows.length() - 1)));
                    return;
                }

                Map<String, Object> value = new HashMap<>(16);
                //视图变量取目标分录值分割后的第一部分
                String viewVariable = targetEntry.split("\\" + VALUESPLITMARK)[0];
                value.put("ViewVariable", viewVariable);
                value.put("TargetEntry", targetEntry);
                value.put("AddLocation", location);
                List<Map<String, Object>> propSettings = new ArrayList<>(10);

                for (DynamicObject dyn : entryEntity) {
                    Map<String, Object> objectPropSetting = new HashMap<>(4);
                    objectPropSetting.put("Seq", dyn.getString("seq"));
                    objectPropSetting.put("PropName", dyn.getString(KEY_NUMBER));
                    objectPropSetting.put("FieldName", dyn.getString(KEY_FIELD));
                    objectPropSetting.put("FieldType", dyn.getString(KEY_TYPE));
                    // Each save gives every row a new random Id; showAddContent does not read it
                    // back.
                    objectPropSetting.put("Id", Uuid16.create().toString());
                    Map<String, Object> exprInfo = new HashMap<>(2);
                    exprInfo.put("ExprValue", dyn.getString(TRUE_VALUE));
                    // Every value is saved with expression type Expr.
                    exprInfo.put("ExprType", ExprType.Expr.toString());
                    objectPropSetting.put("ExprInfo", exprInfo);
                    propSettings.add(objectPropSetting);
                }

                value.put("FieldSettingList", propSettings);
                // The result goes under "value" in the dialog's own custom parameters, and that
                // map is returned to the parent.
                Map<String, Object> saveValue = this.getView().getFormShowParameter().getCustomParams();
                saveValue.put("value", value);
                this.getView().returnDataToParent(saveValue);
                this.getView().close();
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("字段与值不允许为空。", "AddPageEntryContentPlugin_5", BOS_KFLOW_DESIGNER));
            }
        }
    }

    /**
     * 打开字段选择器
     */
    private void selectField() {
        // A target entry is required. The page cache gives its form number, which resolves to a
        // form id, and the part after "$" is the entry key passed to the picker. The pick returns
        // as "selectFieldClose".
        String targetEntryName = (String) this.getModel().getValue(KEY_TARGET_ENTRY);
        if (StringUtils.isBlank(targetEntryName)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择一个目标分录。", "AddPageEntryContentPlugin_8", BOS_KFLOW_DESIGNER));
            return;
        }
        String formNum = getPageCache().get(targetEntryName);
        String formId = MetadataDao.getIdByNumber(formNum, MetaCategory.Form);

        String[] targetEntryNameList = targetEntryName.split("\\" + VALUESPLITMARK);
        String targetEntryKey = targetEntryNameList[1];

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("kf_selectfield");
        parameter.setCustomParam("formId", formId);
        parameter.setCustomParam("entityKey", targetEntryKey);

        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack callBack = new CloseCallBack(this, "selectFieldClose");
        parameter.setCloseCallBack(callBack);
        this.getView().showForm(parameter);
    }

    /**
     * 弹出表达式编辑器
     *
     * @param key 触发编辑的控件标识
     */
    private void openExpression(String key) {
        // The editor is seeded with the raw expression and the flow context. Its callback id is
        // "openExpressionClose" plus the key, giving the two ids closedCallBack matches.
        String value = "";
        if (StringUtils.isNotBlank(key)) {
            // The custom box shows display text; the editor is seeded with the raw expression in
            // truecustom.
            value = (String) this.getModel().getValue(KEY_CUSTOM.equals(key) ? KEY_TRUE_CUSTOM : key);
            if (KEY_VALUE.equals(key)) {
                // For the value cell, the seed is the raw truevalue of the row stored by
                // entryRowClick, so a row must have been clicked first.
                String rowRawValue = this.getPageCache().get(ENTRY_CURRENT_ROW_CACHE);
                int entryRow = Integer.parseInt(rowRawValue);
                value = (String) this.getModel().getValue(TRUE_VALUE, entryRow);
            }
        }

        String itemId = this.getView().getFormShowParameter().getCustomParam("itemId");
        List<Map<String, Object>> items = this.getView().getFormShowParameter().getCustomParam(CONTEXT);
        FormShowParameter parameter = KExprSettingHelper.createShowParameter(itemId, items, value);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(ResManager.loadKDString("编辑值", "AddPageEntryContentPlugin_9", BOS_KFLOW_DESIGNER));
        CloseCallBack callBack = new CloseCallBack(this, "openExpressionClose" + key);
        parameter.setCloseCallBack(callBack);
        this.getView().showForm(parameter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Keeps display fields and their raw companions in step: editing a visible field blanks
        // the raw value behind it, and changing the target entry or the location resets what
        // depended on it.
        String propertyName = e.getProperty().getName();

        if (KEY_TARGET_ENTRY.equals(propertyName)) {
            // A new target entry makes every chosen field invalid, so the whole grid and the
            // custom location are cleared.
            this.getModel().deleteEntryData(KEY_ENTRY_FIELD_ENTRY);
            this.getView().updateView(KEY_ENTRY_FIELD_ENTRY);
            this.getModel().setValue(KEY_CUSTOM, "");
            this.getModel().setValue(KEY_TRUE_CUSTOM, "");
        } else if (KEY_FIELD.equals(propertyName)) {
            String oldValue = (String) e.getChangeSet()[0].getOldValue();
            // A first pick on an empty row has nothing to clear.
            if (StringUtils.isBlank(oldValue)) {
                return;
            }

            // The changed row is the one cleared, even when another row uses the same field.
            int row = e.getChangeSet()[0].getRowIndex();

            // Clears the dependent cells of the changed row; for this reason closedCallBack writes
            // the number and type after the field.
            this.getModel().beginInit();
            this.getModel().setValue(KEY_TYPE, "", row);
            this.getModel().setValue(KEY_VALUE, "", row);
            this.getModel().setValue(TRUE_VALUE, "", row);
            this.getModel().setValue(KEY_NUMBER, "", row);
            this.getModel().endInit();
            this.getView().updateView(KEY_ENTRY_FIELD_ENTRY);
        } else if (KEY_VALUE.equals(propertyName)) {
            this.getModel().setValue(TRUE_VALUE, "");
        } else if (KEY_ADD_LOCATION.equals(propertyName)) {
            String value = (String) this.getModel().getValue(KEY_ADD_LOCATION);
            // Only option "2" shows the custom box, and any switch drops the old custom
            // expression.
            if ("2".equals(value)) {
                this.getView().setVisible(Boolean.TRUE, KEY_CUSTOM);
            } else {
                this.getView().setVisible(Boolean.FALSE, KEY_CUSTOM);
            }
            this.getModel().setValue(KEY_CUSTOM, "");
            this.getModel().setValue(KEY_TRUE_CUSTOM, "");
        } else if (KEY_CUSTOM.equals(propertyName)) {
            this.getModel().setValue(KEY_TRUE_CUSTOM, "");
        }

    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Stores the clicked row index as text; openExpression and closedCallBack parse it to know
        // which row to edit.
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        if (KEY_ENTRY_FIELD_ENTRY.equalsIgnoreCase(entryGrid.getKey())) {
            int row = evt.getRow();
            this.getPageCache().put(ENTRY_CURRENT_ROW_CACHE, String.valueOf(row));
        }

    }

    /**
     * @param e 关闭回调
     */
    public void closedCallBack(ClosedCallBackEvent e) {
        // A null return means the child form closed without a result, so nothing changes.
        if (e.getReturnData() == null) return;
        String actionId = e.getActionId();
        if ("selectFieldClose".equalsIgnoreCase(actionId)) {
            //视图实体和分录选择完成
            String rowRawValue = this.getPageCache().get(ENTRY_CURRENT_ROW_CACHE);
            int entryRow = Integer.parseInt(rowRawValue);
            @SuppressWarnings("unchecked") Map<String, Object> value = (Map<String, Object>) e.getReturnData();
            // The field cell shows the name with the number in brackets: name "Qty" and number
            // "qty" give "Qty(qty)". The number also goes to its own cell, which is saved as
            // PropName.
            String field = value.get(KEY_NAME) + "(" + value.get(KEY_NUMBER) + ")";
            String number = (String) value.get(KEY_NUMBER);

            // Setting the field runs the clearing in propertyChanged when the row already had one,
            // so the number and type are set after it.
            this.getModel().setValue(KEY_FIELD, field, entryRow);
            this.getModel().setValue(KEY_NUMBER, number, entryRow);

            String fieldDbType = (String) value.get(KEY_FIELD_DB_TYPE);
            this.getModel().setValue(KEY_TYPE, fieldDbType, entryRow);
        } else if ("openExpressionClosecustom".equalsIgnoreCase(actionId)) {
            String expStr = (String) e.getReturnData();
            // Display text and raw expression are written inside beginInit/endInit so the custom
            // change does not blank truecustom.
            this.getModel().beginInit();
            this.getModel().setValue(KEY_CUSTOM, KExprUtils.getDisplayValue(expStr));
            this.getModel().setValue(KEY_TRUE_CUSTOM, expStr);
            this.getModel().endInit();
            this.getView().updateView(KEY_CUSTOM);
        } else if ("openExpressionClosevalue".equalsIgnoreCase(actionId)) {
            // Writes the display text and the raw expression to the row cached at the last row
            // click, then refreshes the grid.
            String rowRawValue = this.getPageCache().get(ENTRY_CURRENT_ROW_CACHE);
            int entryRow = Integer.parseInt(rowRawValue);
            String expStr = (String) e.getReturnData();
            this.getModel().beginInit();
            this.getModel().setValue(KEY_VALUE, KExprUtils.getDisplayValue(expStr), entryRow);
            this.getModel().setValue(TRUE_VALUE, expStr, entryRow);
            this.getModel().endInit();
            this.getView().updateView(KEY_ENTRY_FIELD_ENTRY);
        }

    }

    /**
     * 页面操作监听
     *
     * @param args 事件参数
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Cancels adding a grid row until a target entry is chosen, since the field picker needs
        // that entry's form.
        AbstractOperate operate = (AbstractOperate) args.getSource();
        if ("newentry".equals(operate.getOperateKey())) {
            String value = (String) this.getModel().getValue(KEY_TARGET_ENTRY);
            if (StringUtils.isBlank(value)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择一个目标分录。", "AddPageEntryContentPlugin_10", BOS_KFLOW_DESIGNER));
                args.setCancel(true);
            }
        }

    }

}
