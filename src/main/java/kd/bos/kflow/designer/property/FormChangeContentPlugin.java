/*
 * Backs the designer dialog that edits a change-form-content action: the user picks a target view
 * variable and fills entry rows, each with a service type and a setting for it. On open,
 * afterCreateNewData builds the target combo from the flow context passed in, then restores any
 * saved value into the entry. Clicking a row records its index and current setting in the page
 * cache. The setting button then opens a modal sub-form, whose close callback writes display text
 * and a true value back into that recorded row. OK validates the rows and returns a
 * VariableName/ServiceInstallList map to the parent; the page cache is the state these steps
 * share.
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
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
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
import kd.bos.kflow.designer.util.KFlowDesignerUtil;
import kd.bos.kflow.designer.util.VariableContextHelper;
import kd.bos.kflow.domain.KFlowMetaSerializer;
import kd.bos.kflow.meta.IteratorLoopAp;
import kd.bos.kflow.meta.KFlowMetadata;
import kd.bos.kflow.meta.VariableDescription;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;

public class FormChangeContentPlugin extends AbstractFormPlugin implements RowClickEventListener {

    /**
     * 改变控件状态实体标识.
     */
    private static final String KEY_CHANGE_FORM_ENTRY = "changeformentry";

    /**
     * 目标页面参数.
     */
    private static final String KEY_TARGET_PAGE = "targetpage";

    /**
     * entityNumber.
     **/
    private static final String KEY_ENTITY_NUMBER = "entityNumber";

    /**
     * entryNumber.
     **/
    private static final String KEY_ENTRY_NUMBER = "entryNumber";

    /**
     * ok 按钮.
     */
    private static final String BTN_OK = "ok";

    /**
     * 服务属性字段.
     */
    private static final String KEY_SERVICE = "service";

    /**
     * ServiceType.
     */
    private static final String SERVICE_TYPE = "serviceType";

    /**
     * 设置属性字段.
     */
    private static final String KEY_SET_SERVICE = "setservice";

    /**
     * 传入参数上下文.
     */
    private static final String CONTEXT = "context";

    /**
     * 真实值.
     */
    private static final String TRUE_VALUE = "truevalue";

    /**
     * 分隔符.
     */
    private static final String VALUESPLITMARK = "$";

    /**
     * Combo values take the form "variableName$entityOrEntryNumber", for example "v1$order".
     * setTargetVariableItems and setService split them on VALUESPLITMARK, so a variable name
     * containing "$" would be cut at that point.
     */
    private static final String FMT_COMBOVALUE = "%s$%s";

    /**
     * 分录单元行缓存.
     */
    private static final String ENTRY_CURRENT_ROW_CACHE = "entry_current_row_cache";

    /**
     * 资源文件.
     */
    private static final String BOS_KFLOW_DESIGNER = "bos-kflow-designer";

    /**
     * The row click listener is what fills ENTRY_CURRENT_ROW_CACHE, which setService and
     * closedCallBack both depend on to know which row they are editing.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK, KEY_SET_SERVICE);
        EntryGrid entryGrid = this.getControl(KEY_CHANGE_FORM_ENTRY);
        entryGrid.addRowClickListener(this);
    }

    /**
     * The combo items must be built before the saved value is restored, so that the restored
     * target page matches one of the items.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        List<Map<String, Object>> context =
            this.getView().getFormShowParameter().getCustomParam(CONTEXT);
        String itemId = this.getView().getFormShowParameter().getCustomParam("itemId");
        this.setTargetVariableItems(context, itemId);
        Object value = this.getView().getFormShowParameter().getCustomParam("value");
        // The saved value may arrive either as a JSON string or as a map that is already
        // deserialized; both are turned into the same map shape.
        if (StringUtils.isNotBlank(value)) {
            Map<String, Object> map = value instanceof String
                ? (Map<String, Object>)SerializationUtils.fromJsonString(value.toString(), Map.class)
                : (Map<String, Object>)value;
            this.showChangeContent(map);
        }
    }

    /**
     * Reads the shape written by returnData. The target page is set before the rows are created,
     * so any entry clearing that propertyChanged does for it runs while the entry is still empty.
     */
    private void showChangeContent(Map<String, Object> value) {
        String variableName = (String)value.get("VariableName");
        this.getModel().setValue(KEY_TARGET_PAGE, variableName);
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> serviceInstallList = (List<Map<String, Object>>)value.get("ServiceInstallList");
        this.getModel().batchCreateNewEntryRow(KEY_CHANGE_FORM_ENTRY, serviceInstallList.size());
        for (Map<String, Object> serviceInstall : serviceInstallList) {
            // Seq is 1-based and may come back as a String or an Integer; Seq "3" or 3 both give
            // model row 2. The rows were created as size() blanks, so the Seqs are expected to be
            // 1..n.
            int row = (serviceInstall.get("Seq") instanceof String)
                ? Integer.parseInt((String)serviceInstall.get("Seq")) - 1 : ((Integer)serviceInstall.get("Seq")) - 1;
            String serviceType = (String)serviceInstall.get("ServiceType");
            @SuppressWarnings("unchecked")
            Map<String, Object> values = (Map<String, Object>)serviceInstall.get("Values");
            // The service must be set before the other two columns, because its change handler
            // blanks setservice and truevalue for the row; reversing the order would wipe the
            // restored setting.
            this.getModel().setValue(KEY_SERVICE, serviceType, row);
            this.getModel().setValue(TRUE_VALUE, values.get("trueValue"), row);
            this.getModel().setValue(KEY_SET_SERVICE, values.get("aliasValue"), row);
        }
    }

    /**
     * A new target page clears every row, since each row's setting refers to fields of the
     * previous view. A new service on a row blanks only that row's setting and true value.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        if (KEY_TARGET_PAGE.equals(propertyName)) {
            this.getModel().deleteEntryData(KEY_CHANGE_FORM_ENTRY);
            this.getView().updateView(KEY_CHANGE_FORM_ENTRY);
        } else if (KEY_SERVICE.equals(propertyName)) {
            // The changed row, also when a saved row is restored before any row was clicked.
            int row = e.getChangeSet()[0].getRowIndex();
            // The two resets run between beginInit and endInit, so they are applied in init mode
            // and not as further user edits.
            this.getModel().beginInit();
            this.getModel().setValue(KEY_SET_SERVICE, "", row);
            this.getModel().setValue(TRUE_VALUE, "", row);
            this.getModel().endInit();
            this.getView().updateView(KEY_CHANGE_FORM_ENTRY);
        }
    }

    /**
     * 填充Combox的内容项.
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
        valueTypes.add(ValueType.View);
        List<VariableDescription> availableObjectNames =
            VariableContextHelper.getAvailableObjectNames(itemId, kFlowMetadata.getItems(), valueTypes);
        if (availableObjectNames.isEmpty()) {
            this.getView().showTipNotification(
                ResManager.loadKDString("无可用目标视图，仅支持选择参数作为对象，且参数类型需为页面。", "FormChangeContentPlugin_0",
                    BOS_KFLOW_DESIGNER));
            return;
        }
        List<ComboItem> comboList = this.buildComboItems(kFlowMetadata, itemId, availableObjectNames);
        ComboEdit combo = this.getControl(KEY_TARGET_PAGE);
        combo.setComboItems(comboList);

        // For each item, the variable part before "$" is matched against the available variables.
        // The variable's entity number is cached under the full combo value, which setService
        // later looks up by the selected value.
        for (ComboItem comboItem : comboList) {
            // The "$" is escaped because String.split takes a regular expression.
            String comboVariableName = comboItem.getValue().split("\\" + VALUESPLITMARK)[0];
            for (VariableDescription variable : availableObjectNames) {
                String variableName = variable.getVariableName();
                if (comboVariableName.equals(variableName)) {
                    String entityNum = variable.getObjectType().getEntityNumber();
                    this.getPageCache().put(comboItem.getValue(), entityNum);
                }
            }
        }
    }

    /**
     * Builds items in one of two modes. With no enclosing loop, each view variable that has an
     * entity number becomes an item titled "name(entity name)" with the value "name$entityNumber".
     * Inside loops, only the innermost loop counts: its iterated entity's entry properties become
     * the items, each with the value "variable$entryPropertyName".
     */
    private List<ComboItem> buildComboItems(KFlowMetadata kFlowMetadata, String itemId,
        List<VariableDescription> viewVariables) {
        List<ComboItem> comboItems = new ArrayList<>(10);

        // 找到Parent Loop
        List<IteratorLoopAp> loopAps = this.getOrderlyParentLoop(kFlowMetadata, itemId);

        if (loopAps.isEmpty()) {
            for (VariableDescription var : viewVariables) {
                if (var.getObjectType() == null || StringUtils.isBlank(var.getObjectType().getEntityNumber())) {
                    continue;
                }
                String entityNumber = var.getObjectType().getEntityNumber();
                EntityMetadata entityMetadata = (EntityMetadata)MetadataDao
                    .readRuntimeMeta(MetadataDao.getIdByNumber(entityNumber, MetaCategory.Entity), MetaCategory.Entity);
                String title = String.format("%s(%s)", var.getVariableName(), entityMetadata.getName().toString());
                String value = String.format(FMT_COMBOVALUE, var.getVariableName(), entityNumber);
                comboItems.add(new ComboItem(new LocaleString(title), value));
            }
        } else {
            // getOrderlyParentLoop returns loops outermost first, so the last one is the loop
            // nearest to the current item.
            IteratorLoopAp iteratorLoopAp = loopAps.get(loopAps.size() - 1);
            String name = iteratorLoopAp.getIteratorObjectName();
            // The iterator object name is expected to have the form "variable.something", for
            // example "v1.entryA", which gives the variable "v1".
            String varName = name.split("\\.")[0];
            String entryNumber = name.split("\\.")[1];
            String entityNumber = "";
            String lastEntityKey = "";
            VariableDescription loopVariable = null;

            for (VariableDescription var : viewVariables) {
                if (var.getObjectType() == null || StringUtils.isBlank(var.getObjectType().getEntityNumber())) {
                    continue;
                }
                if (var.getVariableName().equals(varName)) {
                    // The first segment of the entity path is the root entity and the last segment
                    // picks the entity type whose entries are listed. For example, "bill.entryA"
                    // gives root "bill" and key "entryA". A one-segment path such as "bill" makes
                    // both "bill", so the main entity's entries are listed.
                    String[] props = var.getObjectType().getEntityPath().split("\\.");
                    entityNumber = props[0];
                    lastEntityKey = props[props.length - 1];
                    loopVariable = var;
                }
            }

            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            String entityName = mainEntityType.getDisplayName().toString();
            EntityType curEntityType = mainEntityType.getAllEntities().get(lastEntityKey);
            // Only EntryProp properties produce items, so a loop entity with no entries yields an
            // empty combo.
            for (IDataEntityProperty prop : curEntityType.getProperties()) {
                if (prop instanceof EntryProp) {
                    String entryName = prop.getDisplayName().toString();
                    comboItems.add(new ComboItem(
                        new LocaleString(KFlowDesignerUtil.buildEntityComboTitle(loopVariable != null ? loopVariable.getVariableName() : "",
                            entityName, entryName)),
                        loopVariable != null ? loopVariable.getVariableName() + VALUESPLITMARK + prop.getName() : ""));
                }
            }

        }

        return comboItems;
    }

    /**
     * Walks up through the parent ids from itemId's element and stops at a blank id or an id that
     * is not found. Each IteratorLoopAp met on the way is inserted at the front. For an item in
     * loop B nested in loop A, the result is [A, B].
     */
    private List<IteratorLoopAp> getOrderlyParentLoop(KFlowMetadata kFlowMetadata, String itemId) {
        AbstractElement current = kFlowMetadata.getElement(itemId);
        String pid = current.getParentId();
        List<IteratorLoopAp> list = new ArrayList<>(10);
        while (StringUtils.isNotBlank(pid)) {
            AbstractElement parent = kFlowMetadata.getElement(pid);
            if (parent != null) {
                if (parent instanceof IteratorLoopAp) {
                    list.add(0, (IteratorLoopAp)parent);
                }
                pid = parent.getParentId();
            } else {
                break;
            }
        }
        return list;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        switch (key) {
            case KEY_SET_SERVICE:
                this.setService();
                break;
            case BTN_OK:
                this.returnData();
                break;
            default :
                break;
        }
    }

    /**
     * Requires both a target page and a service on the grid's focus row. RowStyle (any case) opens
     * kf_setstyleservice and every other service opens kf_setservice. The setting passed as
     * "value" comes from the row last recorded by entryRowClick, while the service type is read
     * from the focus row.
     */
    private void setService() {
        String targetPage = (String)this.getModel().getValue(KEY_TARGET_PAGE);
        if (StringUtils.isBlank(targetPage)) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请先选择一个目标页面。", "FormChangeContentPlugin_2", BOS_KFLOW_DESIGNER));
            return;
        }
        EntryGrid entryGrid = this.getControl(KEY_CHANGE_FORM_ENTRY);
        int focusRow = entryGrid.getEntryState().getFocusRow();
        String serviceType = (String)this.getModel().getValue(KEY_SERVICE, focusRow);
        // 设置服务.
        if (StringUtils.isBlank(serviceType)) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请先设置服务。", "FormChangeContentPlugin_3", BOS_KFLOW_DESIGNER));
            return;
        }
        String formNumber = "kf_setservice";
        if ("RowStyle".equalsIgnoreCase(serviceType)) {
            formNumber = "kf_setstyleservice";
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formNumber);
        String rowStyleCache = "rowStyle_" + this.getPageCache().get(ENTRY_CURRENT_ROW_CACHE) + "_cache";
        parameter.setCustomParam("value", this.getPageCache().get(rowStyleCache));
        parameter.setCustomParam(CONTEXT, this.getView().getFormShowParameter().getCustomParam(CONTEXT));
        // This entity number was cached by setTargetVariableItems under the full combo value, so
        // the target page must be one of the items built in this session.
        String entityNum = this.getPageCache().get(targetPage);
        parameter.setCustomParam(KEY_ENTITY_NUMBER, entityNum);
        String entryNum = targetPage.split("\\" + VALUESPLITMARK)[1];
        // In the no-loop case, as in "v1$order", the part after "$" equals the entity number and
        // no entry number is sent. In the loop case, as in "v1$entryA", it differs and is passed
        // as the entry number.
        if (!entityNum.equals(entryNum)) {
            parameter.setCustomParam(KEY_ENTRY_NUMBER, entryNum);
        }
        parameter.setCustomParam(SERVICE_TYPE, serviceType);
        parameter.getOpenStyle().setShowType(ShowType.Modal);

        // The service type becomes the callback's action id, which closedCallBack uses to choose
        // how to read the returned data.
        CloseCallBack callBack = new CloseCallBack(this, serviceType);
        parameter.setCloseCallBack(callBack);
        this.getView().showForm(parameter);
    }

    /**
     * Checks first that a target is chosen and that at least one row exists. Then it collects the
     * seq of every row with a blank service and every row with a blank setting, joined by "、" with
     * the trailing mark removed; rows 2 and 4 give "2、4". Blank services are reported before blank
     * settings.
     */
    private void returnData() {
        String variable = (String)this.getModel().getValue(KEY_TARGET_PAGE);
        if (StringUtils.isBlank(variable)) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("目标视图不允许为空。", "FormChangeContextPlugin_0", BOS_KFLOW_DESIGNER));
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(KEY_CHANGE_FORM_ENTRY);
        if (entryEntity == null || entryEntity.isEmpty()) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("执行动作不允许为空。", "FormChangeContextPlugin_1", BOS_KFLOW_DESIGNER));
            return;
        }
        StringBuilder blankSettingRows = new StringBuilder();
        StringBuilder blankServiceRows = new StringBuilder();
        for (DynamicObject dyn : entryEntity) {
            if (StringUtils.isBlank(dyn.get(KEY_SET_SERVICE))) {
                blankSettingRows.append(dyn.get("seq")).append("、");
            }
            if (StringUtils.isBlank(dyn.get(KEY_SERVICE))) {
                blankServiceRows.append(dyn.get("seq")).append("、");
            }
        }
        if (StringUtils.isNotBlank(blankServiceRows)) {
            this.getView().showErrorNotification(
                String.format(ResManager.loadKDString("第 %s 行服务不允许为空。", "FormChangeContextPlugin_2", BOS_KFLOW_DESIGNER),
                    blankServiceRows.substring(0, blankServiceRows.length() - 1)));
            return;
        }
        if (StringUtils.isNotBlank(blankSettingRows)) {
            this.getView().showErrorNotification(String.format(
                ResManager.loadKDString("第 %s 行服务设置不允许为空。", "FormChangeContextPlugin_3", BOS_KFLOW_DESIGNER),
                blankSettingRows.substring(0, blankSettingRows.length() - 1)));
            return;
        }
        // The output has the same shape that showChangeContent reads back, so a saved action
        // reopens with the same rows in the same order.
        Map<String, Object> value = new HashMap<>(16);
        value.put("VariableName", variable);
        List<Map<String, Object>> serviceInstallList = new ArrayList<>(10);
        for (DynamicObject dyn : entryEntity) {
            String serviceType = (String)dyn.get(KEY_SERVICE);
            Map<String, Object> values = new HashMap<>(2);
            values.put("trueValue", dyn.get(TRUE_VALUE));
            values.put("aliasValue", dyn.get(KEY_SET_SERVICE));
            Map<String, Object> serviceInstall = new HashMap<>(2);
            serviceInstall.put("ServiceType", serviceType);
            serviceInstall.put("Values", values);
            serviceInstall.put("Seq", dyn.get("seq"));
            // A new Id is generated on every confirm, so it is not kept the same across repeated
            // edits.
            serviceInstall.put("Id", Uuid16.create().toString());
            serviceInstallList.add(serviceInstall);
        }
        value.put("ServiceInstallList", serviceInstallList);

        // The returned map is the dialog's incoming custom parameters with "value" replaced, so
        // the other parameters go back to the parent as well.
        Map<String, Object> saveValue = this.getView().getFormShowParameter().getCustomParams();
        saveValue.put("value", value);
        this.getView().returnDataToParent(saveValue);
        this.getView().close();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // If the sub-form closes without data, the row is left unchanged.
        if (e.getReturnData() == null) {
            return;
        }
        String actionId = e.getActionId();
        // 改变控件样式
        if ("RowStyle".equals(actionId)) {
            // For RowStyle, the return data is a JSON string, and its DisplayStyles entry is
            // itself a JSON string holding a list.
            Map<String, Object> valueMap =
                (Map<String, Object>)SerializationUtils.fromJsonString((String)e.getReturnData(), Map.class);
            String rowStyleCache = "rowStyle_" + this.getPageCache().get(ENTRY_CURRENT_ROW_CACHE) + "_cache";
            // The full returned map is stored for the recorded row, so reopening the setting form
            // shows this result.
            this.getPageCache().put(rowStyleCache, SerializationUtils.toJsonString(valueMap));
            List<Map<String, Object>> list = (List<Map<String, Object>>)SerializationUtils
                .fromJsonString((String)valueMap.get("DisplayStyles"), List.class);
            if (list != null && !list.isEmpty()) {
                // Only the first display style is summarised into the row's visible text. The full
                // JSON goes into truevalue, and an empty list changes the cache but not the row.
                Map<String, Object> displayStyle = list.get(0);
                StringBuilder showText = new StringBuilder();
                if (displayStyle.get("FontSize") != null) {
                    showText.append(String.format("字体大小：%s", displayStyle.get("FontSize")));
                }
                if (displayStyle.get("ForeColor") != null) {
                    showText.append(String.format("；前景色：%s", displayStyle.get("ForeColor")));
                }
                if (displayStyle.get("BackgroundColor") != null) {
                    showText.append(String.format("；背景色：%s", displayStyle.get("BackgroundColor")));
                }
                // The row written is the one recorded by entryRowClick, not the grid's current
                // focus.
                int entryFocusRow = Integer.parseInt(this.getPageCache().get(ENTRY_CURRENT_ROW_CACHE));
                this.getModel().setValue(KEY_SET_SERVICE, showText, entryFocusRow);
                this.getModel().setValue(TRUE_VALUE, SerializationUtils.toJsonString(valueMap), entryFocusRow);
            }
        }
        // 改变字段/控件的可用/可读/可见性控件
        else if ("LockField".equals(actionId) || "UnLockField".equals(actionId) || "DisplayField".equals(actionId)
            || "HideField".equals(actionId) || "LockControl".equals(actionId) || "UnLockControl".equals(actionId)
            || "DisplayControl".equals(actionId) || "HideControl".equals(actionId)
            || "DisplayStyle".equals(actionId)) {
            // For field and control actions, the return data is a map: "text" is shown in the row
            // and the "value" list of numbers is stored as JSON in truevalue.
            Map<String, Object> value = (Map<String, Object>)e.getReturnData();
            String rowStyleCache = "rowStyle_" + this.getPageCache().get(ENTRY_CURRENT_ROW_CACHE) + "_cache";
            this.getPageCache().put(rowStyleCache, SerializationUtils.toJsonString(value));
            String showText = (String)value.get("text"); // 显示的字段控件名称
            List<String> numbers = (List<String>)value.get("value"); // controlnumbers
            int entryFocusRow = Integer.parseInt(this.getPageCache().get(ENTRY_CURRENT_ROW_CACHE));
            this.getModel().setValue(TRUE_VALUE, SerializationUtils.toJsonString(numbers), entryFocusRow);
            this.getModel().setValue(KEY_SET_SERVICE, showText, entryFocusRow);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate operate = (AbstractOperate)args.getSource();
        // Blocks adding a row until a target view is chosen, since settings cannot be made without
        // it; the check only tests for null.
        if ("newentry".equals(operate.getOperateKey())) {
            String value = (String)this.getModel().getValue(KEY_TARGET_PAGE);
            if (value == null) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择一个目标视图。", "FormChangeContentPlugin_4", BOS_KFLOW_DESIGNER));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        int evtRow = evt.getRow();
        // A negative row index is ignored.
        if (evtRow < 0) {
            return;
        }
        EntryGrid entryGrid = (EntryGrid)evt.getSource();
        // 缓存点击行的服务设置及当前行号.
        if (KEY_CHANGE_FORM_ENTRY.equalsIgnoreCase(entryGrid.getKey())) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(KEY_CHANGE_FORM_ENTRY, evtRow);
            Map<String, Object> valueMap = new HashMap<>(2);
            String value = entryRowEntity.getString(TRUE_VALUE);
            String text = entryRowEntity.getString(KEY_SET_SERVICE);
            // Caches the clicked row's setting as a JSON map of truevalue and setservice, or as ""
            // when truevalue is blank. The setting form may therefore receive either this shape or
            // the raw result stored by closedCallBack.
            if (StringUtils.isNotBlank(value)) {
                valueMap.put(TRUE_VALUE, value);
                valueMap.put(KEY_SET_SERVICE, text);
            }
            String rowStyleCache = "rowStyle_" + evtRow + "_cache";
            this.getPageCache().put(rowStyleCache, valueMap.isEmpty() ? "" : SerializationUtils.toJsonString(valueMap));
            // Records the clicked row; setService and closedCallBack read this index to choose the
            // cache key and the row to update.
            this.getPageCache().put(ENTRY_CURRENT_ROW_CACHE, String.valueOf(evtRow));
        }
    }
}
