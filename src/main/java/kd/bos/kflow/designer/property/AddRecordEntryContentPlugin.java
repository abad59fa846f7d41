/*
 * Drives a dialog that configures adding a row to an entry of a flow variable: the target entry,
 * where the row goes, and the field values as expressions. On open, the flow context items are
 * rebuilt into KFlowMetadata to fill the target entry combo, and any earlier setting is shown
 * again. Field and value cells open modal dialogs, and closedCallBack writes their results back
 * into the row whose index entryRowClick last stored in the page cache. Display text and raw
 * expressions are kept in paired fields, and propertyChanged clears the raw one when the display
 * one changes. The OK button checks the input and returns one map under "value" to the parent.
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
import kd.bos.kflow.designer.util.EntryComboInfo;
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
 * 添加分录记录内容
 */
public class AddRecordEntryContentPlugin extends AbstractFormPlugin implements RowClickEventListener {

	/**
	 * Entry grid whose rows hold field, number, type, value and truevalue; each row becomes one
	 * entry of FieldSettingList.
	 */
	private static final String KEY_ENTRY_FIELD_ENTRY = "entryfield";

	private static final String KEY_TARGET_ENTRY = "targetentry";
	/**
	 * Add location "0" or "1" is returned as it is, while "2" means custom, and the returned
	 * location is then the raw expression held in truecustom.
	 */
	private static final String KEY_ADD_LOCATION = "addlocation";
	private static final String KEY_CUSTOM = "custom";
	private static final String KEY_TRUE_CUSTOM = "truecustom";

	private static final String KEY_FIELD = "field";
	private static final String KEY_FIELD_DB_TYPE = "fielddbtype";
	private static final String KEY_TYPE = "type";
	/**
	 * value holds display text from KExprUtils.getDisplayValue, while truevalue holds the raw
	 * expression that is returned.
	 */
	private static final String KEY_VALUE = "value";
	private static final String KEY_NAME = "name";
	private static final String KEY_NUMBER = "number";// 属性id
	private static final String BTN_OK = "ok";
	private static final String CONTEXT = "context";
	private static final String TRUE_VALUE = "truevalue";
	/**
	 * Page cache key for the index of the last clicked entry row, stored as a string and read by
	 * the field and value callbacks.
	 */
	private static final String ENTRY_CURRENT_ROW_CACHE = "entry_current_row_cache";
	private static final String BOS_KFLOW_DESIGNER = "bos-kflow-designer";
	/**
	 * Combo values take the form "variable$entryKey". String.split takes a regex, where $ is an
	 * anchor, so every split prefixes it with a backslash.
	 */
	private static final String VALUESPLITMARK = "$";

	@Override
	@SuppressWarnings("unchecked")
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Clicks on these controls reach click(), which dispatches on the control key.
		this.addClickListeners(BTN_OK, KEY_VALUE, KEY_FIELD, KEY_CUSTOM);
		EntryGrid entryGrid = this.getControl(KEY_ENTRY_FIELD_ENTRY);
		// The row index must be cached on row click, because the field and value dialogs later
		// write into that cached row.
		entryGrid.addRowClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		List<Map<String, Object>> context = this.getView().getFormShowParameter()
				.getCustomParam(CONTEXT);
		String itemId = this.getView().getFormShowParameter().getCustomParam("itemId");
		// The combo is filled before the saved setting is shown again, so the echoed TargetEntry
		// can be set against the loaded items.
		setTargetEntryItems(context, itemId);
		// 回显值
		Object value = this.getView().getFormShowParameter().getCustomParam("value");
		// The stored setting may arrive as a JSON string or as a map; both are handled as a map.
		if (StringUtils.isNotBlank(value)) {
			@SuppressWarnings("unchecked")
			Map<String, Object> map = value instanceof String
					? (Map<String, Object>) SerializationUtils.fromJsonString(value.toString(), Map.class)
					: (Map<String, Object>) value;
			showAddContent(map);
		}
	}

	/**
	 * 设置目标分录
	 * 
	 * @param context
	 * @param itemId
	 */
	@SuppressWarnings("unchecked")
	private void setTargetEntryItems(List<Map<String, Object>> context, String itemId) {

		// Wraps the context items in a map shaped like serialized KFlowMetadata, so
		// KFlowMetaSerializer can rebuild the metadata from them.
		Map<String, Object> kflowData = new HashMap<>(4);
		kflowData.put("ParentId", "");
		kflowData.put("_Type_", "KFlowMetadata");
		kflowData.put("InheritPath", "");
		kflowData.put("Items", context);
		KFlowMetaSerializer serializer = new KFlowMetaSerializer("KFlowModel");
		KFlowMetadata kFlowMetadata = serializer.deserializeFromMap(kflowData, null);

		// Only variables of type DataEntity or DataEntityList can supply a target entry.
		List<ValueType> valueTypes = new ArrayList<>();
		valueTypes.add(ValueType.DataEntity);
		valueTypes.add(ValueType.DataEntityList);
		List<VariableDescription> availableObjectNames = VariableContextHelper
				.getAvailableObjectNames(itemId, kFlowMetadata.getItems(), valueTypes);
		// There are two empty checks, one for no variables and one for variables without usable
		// entries; either way a tip is shown and the combo is left without items.
		if (availableObjectNames.isEmpty()) {
			this.getView().showTipNotification(
					ResManager.loadKDString("无可用目标分录，请先新增一个有分录的页面视图参数。",
							"AddRecordEntryContentPlugin_0", BOS_KFLOW_DESIGNER));
			return;
		}

		List<ComboItem> comboList = new ArrayList<>(10);
		List<EntryComboInfo> entryComboInfos = KFlowDesignerUtil.buildEntryComboItems(kFlowMetadata, itemId,
				availableObjectNames);
		if (entryComboInfos.isEmpty()) {
			this.getView().showTipNotification(
					ResManager.loadKDString("无可用目标分录，请先新增一个有分录的页面视图参数。",
							"AddRecordEntryContentPlugin_2", BOS_KFLOW_DESIGNER));
			return;
		}
		for (EntryComboInfo entryComboInfo : entryComboInfos) {
			String variableName = entryComboInfo.getVariableName();
			// With variable "v1", meta caption "Order", entry caption "Lines" and entry key
			// "lines", the item text is "v1(Order.Lines)" and its value is "v1$lines".
			String alias = "(" + entryComboInfo.getMetaCaption() + "." + entryComboInfo.getEntryCaption() + ")";
			String value = variableName + VALUESPLITMARK + entryComboInfo.getEntryKey();
			ComboItem comboItem = new ComboItem(new LocaleString(variableName + alias), value);
			comboList.add(comboItem);
		}
		ComboEdit combo = this.getControl(KEY_TARGET_ENTRY);
		combo.setComboItems(comboList);

		// 缓存目标分录对应的实体编码
		for (ComboItem comboItem : comboList) {
			// The variable name is the part of the combo value before "$". It is used to find the
			// matching variable, whose entity number is the segment of its entity path before the
			// first dot.
			String comboVariableName = comboItem.getValue().split("\\" + VALUESPLITMARK)[0];
			for (VariableDescription variable : availableObjectNames) {
				String variableName = variable.getVariableName();
				if (comboVariableName.equals(variableName)) {
					String entityNum = variable.getObjectType().getEntityPath().split("\\.")[0];
					// Keyed by the full combo value; selectField reads this to find the form of
					// the chosen entry.
					this.getPageCache().put(comboItem.getValue(), entityNum);
				}
			}
		}
	}

	/**
	 * 回显添加分录内容
	 * 
	 * @param value
	 */
	private void showAddContent(Map<String, Object> value) {
		// 目标分录
		String targetEntry = (String) value.get("TargetEntry");
		// Inside beginInit/endInit, propertyChanged is not raised, so setting the target entry
		// here does not clear the rows and the custom location.
		this.getModel().beginInit();
		this.getModel().setValue(KEY_TARGET_ENTRY, targetEntry);
		this.getModel().endInit();
		// 添加位置
		String addLocation = (String) value.get("AddLocation");
		// Only "0" and "1" are stored directly. Any other value is treated as a custom expression,
		// and the location becomes "2".
		if ("0".equals(addLocation) || "1".equals(addLocation)) {
			this.getModel().setValue(KEY_ADD_LOCATION, addLocation);
		} else {
			// This is set outside init, so propertyChanged fires, shows the custom field and
			// blanks custom and truecustom; that is why both are written after it.
			this.getModel().setValue(KEY_ADD_LOCATION, "2");
			// The display text goes first, since a change to the custom field blanks truecustom.
			this.getModel().setValue(KEY_CUSTOM, KExprUtils.getDisplayValue(addLocation));
			this.getModel().setValue(KEY_TRUE_CUSTOM, addLocation);
			this.getView().setVisible(Boolean.TRUE, KEY_CUSTOM);
		}
		// 分录内容
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> fieldSettingList = (List<Map<String, Object>>) value.get("FieldSettingList");

		// All rows are created first, and each setting is placed by its 1-based Seq, so Seq "1"
		// goes to row 0. Seq values must fall within 1 to the list size.
		this.getModel().batchCreateNewEntryRow(KEY_ENTRY_FIELD_ENTRY, fieldSettingList.size());
		for (Map<String, Object> fieldSetting : fieldSettingList) {
			// Seq is a String when written by returnData through getString, but may also come as
			// an Integer.
			int row = (fieldSetting.get("Seq") instanceof String)
					? Integer.parseInt((String) fieldSetting.get("Seq")) - 1
					: ((Integer) fieldSetting.get("Seq")).intValue() - 1;
			String fieldNumber = (String) fieldSetting.get("PropName");
			String fieldName = (String) fieldSetting.get("FieldName");
			String fieldType = (String) fieldSetting.get("FieldType");
			@SuppressWarnings("unchecked")
			Map<String, Object> exprInfo = (Map<String, Object>) fieldSetting.get("ExprInfo");
			String exprValue = (String) exprInfo.get("ExprValue");
			// The init block keeps propertyChanged from running, so setting value here does not
			// blank the truevalue that is set right after.
			this.getModel().beginInit();
			this.getModel().setValue(KEY_FIELD, fieldName, row);// 字段
			this.getModel().setValue(KEY_NUMBER, fieldNumber, row);
			this.getModel().setValue(KEY_TYPE, fieldType, row);// 类型
			this.getModel().setValue(KEY_VALUE, KExprUtils.getDisplayValue(exprValue), row);// 值
			this.getModel().setValue(TRUE_VALUE, exprValue, row); // 原值
			this.getModel().endInit();
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// custom and value share openExpression; the callback id carries the key, so the result
		// can be routed back.
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
		case KEY_FIELD:
			selectField();
			break;
		case KEY_CUSTOM:
		case KEY_VALUE:
			openExpression(key);
			break;
		case BTN_OK:
			returnData();
			break;
		default:
			break;
		}

	}

	/** 返回数据 */
	private void returnData() {
		// The target entry value is the combo value "variable$entryKey".
		String targetEntry = (String) this.getModel().getValue(KEY_TARGET_ENTRY);
		if (StringUtils.isBlank(targetEntry)) {
			this.getView().showErrorNotification(ResManager.loadKDString("目标分录不允许为空。",
					"AddRecordEntryContentPlugin_3", BOS_KFLOW_DESIGNER));
			return;
		}
		// When "2" is chosen, the raw custom expression replaces the location; otherwise "0" or
		// "1" is returned.
		String location = (String) this.getModel().getValue(KEY_ADD_LOCATION);
		if ("2".equals(location)) {
			String custom = (String) this.getModel().getValue(KEY_TRUE_CUSTOM);
			location = custom;
			if (StringUtils.isBlank(custom)) {
				this.getView().showErrorNotification(ResManager.loadKDString("自定义行号不允许为空。",
						"AddRecordEntryContentPlugin_4", BOS_KFLOW_DESIGNER));
				return;
			}
		}
		// 返回分录内容
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(KEY_ENTRY_FIELD_ENTRY);
		if (entryEntity != null && !entryEntity.isEmpty()) {

			// Seq numbers of bad rows are joined with "、", and the trailing mark is cut off later;
			// for example, rows 2 and 4 give "2、4、", which becomes "2、4".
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

			// A blank field is reported before a blank value, and either one stops the return.
			if (StringUtils.isNotBlank(blankFieldRows)) {
				this.getView()
						.showErrorNotification(String.format(ResManager.loadKDString("第 %s 行字段不允许为空。",
								"AddRecordEntryContentPlugin_6", BOS_KFLOW_DESIGNER),
								blankFieldRows.substring(0, blankFieldRows.length() - 1)));
				return;
			}

			if (StringUtils.isNotBlank(blankValueRows)) {
				this.getView().showErrorNotification(String.format(ResManager.loadKDString("第 %s 行值不允许为空。",
						"AddRecordEntryContentPlugin_7", BOS_KFLOW_DESIGNER),
						blankValueRows.substring(0, blankValueRows.length() - 1)));
				return;
			}

			Map<String, Object> value = new HashMap<>(16);
			// ViewVariable is the variable part of the target entry, the text before "$".
			value.put("ViewVariable", targetEntry.split("\\" + VALUESPLITMARK)[0]);
			value.put("TargetEntry", targetEntry);
			value.put("AddLocation", location);

			List<Map<String, Object>> propSettings = new ArrayList<>(10);
			for (DynamicObject dyn : entryEntity) {
				Map<String, Object> objectPropSetting = new HashMap<>(4);
				// Seq is saved as a string, which showAddContent can parse again.
				objectPropSetting.put("Seq", dyn.getString("seq"));
				objectPropSetting.put("PropName", dyn.getString(KEY_NUMBER));
				objectPropSetting.put("FieldName", dyn.getString(KEY_FIELD));
				objectPropSetting.put("FieldType", dyn.getString(KEY_TYPE));
				// A new Id is created for each setting on every return, so ids do not carry over
				// when the dialog is saved again.
				objectPropSetting.put("Id", Uuid16.create().toString());
				Map<String, Object> exprInfo = new HashMap<>(2);
				exprInfo.put("ExprValue", dyn.getString(TRUE_VALUE));
				// Every returned value is marked as ExprType.Expr.
				exprInfo.put("ExprType", ExprType.Expr.toString());
				objectPropSetting.put("ExprInfo", exprInfo);
				propSettings.add(objectPropSetting);
			}
			value.put("FieldSettingList", propSettings);
			// The parent receives this form's own custom params, such as itemId and context, with
			// "value" set to the new setting.
			Map<String, Object> saveValue = this.getView().getFormShowParameter().getCustomParams();
			saveValue.put("value", value);
			this.getView().returnDataToParent(saveValue);
			this.getView().close();
		} else {
			// Reached when the entry has no rows; a setting with no fields is not returned.
			this.getView().showErrorNotification(ResManager.loadKDString("字段与值不允许为空。",
					"AddRecordEntryContentPlugin_5", BOS_KFLOW_DESIGNER));
		}

	}

	/**
	 * 选择字段
	 */
	private void selectField() {
		// 获取目标分录中的字段
		String targetEntryName = (String) this.getModel().getValue(KEY_TARGET_ENTRY);
		if (StringUtils.isBlank(targetEntryName)) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择一个目标分录。",
					"AddRecordEntryContentPlugin_8", BOS_KFLOW_DESIGNER));
			return;
		}
		// The entity number cached by setTargetEntryItems under this combo value is turned into
		// the form's metadata id.
		String formNum = this.getPageCache().get(targetEntryName);
		String formId = MetadataDao.getIdByNumber(formNum, MetaCategory.Form);
		// The entry key is the part of the combo value after "$".
		String targetEntryKey = targetEntryName.split("\\" + VALUESPLITMARK)[1];

		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("kf_selectfield"); // 选择字段表单标志ID
		parameter.setCustomParam("formId", formId); // 表单ID
		parameter.setCustomParam("entityKey", targetEntryKey); // 分录Id
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		// The action id "selectFieldClose" is matched in closedCallBack.
		CloseCallBack callBack = new CloseCallBack(this, "selectFieldClose");
		parameter.setCloseCallBack(callBack);
		this.getView().showForm(parameter);
	}

	/**
	 * 打开表达式设置
	 * 
	 * @param key
	 */
	private void openExpression(String key) {
		String value = "";
		if (StringUtils.isNotBlank(key)) {
			// The custom field shows display text; the editor starts from the raw expression in
			// truecustom.
			value = (String) this.getModel().getValue(KEY_CUSTOM.equals(key) ? KEY_TRUE_CUSTOM : key);
			// 值 字段特殊处理
			if (KEY_VALUE.equals(key)) {
				// The row index comes from the page cache, so a row must have been clicked before
				// its value cell opens the editor.
				int entryRow = Integer
						.parseInt(this.getPageCache().get(ENTRY_CURRENT_ROW_CACHE));
				value = (String) this.getModel().getValue(TRUE_VALUE, entryRow);
			}
		}

		FormShowParameter parameter = KExprSettingHelper.createShowParameter(
				this.getView().getFormShowParameter().getCustomParam("itemId"),
				this.getView().getFormShowParameter().getCustomParam(CONTEXT), value);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCaption(ResManager.loadKDString("编辑值", "AddRecordEntryContentPlugin_9", BOS_KFLOW_DESIGNER));
		// The action id becomes "openExpressionClosecustom" or "openExpressionClosevalue", which
		// closedCallBack compares without regard to case.
		CloseCallBack callBack = new CloseCallBack(this, "openExpressionClose" + key);
		parameter.setCloseCallBack(callBack);
		this.getView().showForm(parameter);

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propertyName = e.getProperty().getName();
		if (KEY_TARGET_ENTRY.equals(propertyName)) {
			// The rows and the custom location belong to the previous entry, so both are cleared
			// when the target entry changes.
			this.getModel().deleteEntryData(KEY_ENTRY_FIELD_ENTRY);
			this.getView().updateView(KEY_ENTRY_FIELD_ENTRY);
			this.getModel().setValue(KEY_CUSTOM, "");
			this.getModel().setValue(KEY_TRUE_CUSTOM, "");
		} else if (KEY_FIELD.equals(propertyName)) {

			// A blank old value means the field is being filled for the first time, so the row's
			// other cells are kept.
			String oldValue = (String) e.getChangeSet()[0].getOldValue();
			if (StringUtils.isBlank(oldValue)) {
				return;
			}

			// The changed row is the one cleared, even when another row uses the same field.
			int row = e.getChangeSet()[0].getRowIndex();

			// Type, value, expression and number all describe the old field, so they are reset.
			// When this comes from the field dialog, its callback then sets the new number and
			// type.
			this.getModel().beginInit();
			this.getModel().setValue(KEY_TYPE, "", row);
			this.getModel().setValue(KEY_VALUE, "", row);
			this.getModel().setValue(TRUE_VALUE, "", row);
			this.getModel().setValue(KEY_NUMBER, "", row);

			this.getModel().endInit();
			this.getView().updateView(KEY_ENTRY_FIELD_ENTRY);
		} else if (KEY_VALUE.equals(propertyName)) {
			// Any change to the value display text drops the stored expression. The value callback
			// avoids this by writing both inside an init block.
			this.getModel().setValue(TRUE_VALUE, "");
		} else if (KEY_ADD_LOCATION.equals(propertyName)) {
			String value = (String) this.getModel().getValue(KEY_ADD_LOCATION);
			// The custom field is shown only for "2", and any change of location clears the custom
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
		EntryGrid entryGrid = (EntryGrid) evt.getSource();
		// The grid key is compared without regard to case; rows of other grids are not cached.
		if (KEY_ENTRY_FIELD_ENTRY.equalsIgnoreCase(entryGrid.getKey())) {
			int row = evt.getRow();
			this.getPageCache().put(ENTRY_CURRENT_ROW_CACHE, String.valueOf(row));
		}

	}

	@SuppressWarnings("unchecked")
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// No return data means the dialog closed without a result, so nothing changes.
		if (e.getReturnData() == null) {
			return;
		}
		String actionId = e.getActionId();
		if ("selectFieldClose".equalsIgnoreCase(actionId)) {
			int entryRow = Integer.parseInt(this.getPageCache().get(ENTRY_CURRENT_ROW_CACHE));
			Map<String, Object> value = (Map<String, Object>) e.getReturnData();
			// The cell text is "name(number)", so name "Amount" with number "amount" gives
			// "Amount(amount)".
			String field = value.get(KEY_NAME) + "(" + value.get(KEY_NUMBER) + ")";
			String number = (String) value.get(KEY_NUMBER);
			this.getModel().setValue(KEY_FIELD, field, entryRow);
			this.getModel().setValue(KEY_NUMBER, number, entryRow);
			String fieldDbType = (String) value.get(KEY_FIELD_DB_TYPE);
			this.getModel().setValue(KEY_TYPE, fieldDbType, entryRow);
		} else if ("openExpressionClosecustom".equalsIgnoreCase(actionId)) {// 自定义行
			String expStr = (String) e.getReturnData();
			this.getModel().beginInit();
			this.getModel().setValue(KEY_CUSTOM, KExprUtils.getDisplayValue(expStr));
			this.getModel().setValue(KEY_TRUE_CUSTOM, expStr);
			this.getModel().endInit();
			this.getView().updateView(KEY_CUSTOM);
		} else if ("openExpressionClosevalue".equalsIgnoreCase(actionId)) {
			int entryRow = Integer.parseInt(this.getPageCache().get(ENTRY_CURRENT_ROW_CACHE));
			String expStr = (String) e.getReturnData();
			this.getModel().beginInit();
			this.getModel().setValue(KEY_VALUE, KExprUtils.getDisplayValue(expStr), entryRow);
			this.getModel().setValue(TRUE_VALUE, expStr, entryRow);
			this.getModel().endInit();
			this.getView().updateView(KEY_ENTRY_FIELD_ENTRY);

		}

	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		AbstractOperate operate = (AbstractOperate) args.getSource();
		// Adding rows is blocked until a target entry is chosen, because field selection needs
		// that entry's form.
		if ("newentry".equals(operate.getOperateKey())) {
			String value = (String) this.getModel().getValue(KEY_TARGET_ENTRY);
			if (StringUtils.isBlank(value)) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择一个目标分录。",
						"AddRecordEntryContentPlugin_10", BOS_KFLOW_DESIGNER));
				args.setCancel(true);
			}
		}

	}

}
