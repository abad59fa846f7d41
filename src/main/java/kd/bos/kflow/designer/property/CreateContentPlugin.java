/*
 * A modal dialog that edits a "create content" setting: a business object type, an object name,
 * and a grid of rows that each hold a field, its identifier, its type and an assignment
 * expression. On open, the "value" custom param is loaded into the header and the rows. Clicking a
 * field or value cell opens a field picker or an expression editor, and the result lands in the
 * row that entryRowClick last stored in the page cache. OK validates the form, then packs it into
 * a map under "value" and returns it to the parent. The hidden "truevalue" column mirrors the
 * shown expression, and that column is what gets returned.
 */
package kd.bos.kflow.designer.property;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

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
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.kflow.designer.expression.KExprSettingHelper;
import kd.bos.kflow.enums.ExprType;
import kd.bos.metadata.dao.MetadataDao;

/**
 * 创建新内容插件
 */
public class CreateContentPlugin extends AbstractFormPlugin implements RowClickEventListener {

	/**
	 * Key of the grid with one row per field assignment, used both as a control key and as the
	 * entry name in model calls.
	 */
	private static final String CREATE_CONTENT_ENTRY = "createcontententry";
	private static final String KEY_OBJECT_TYPE = "objecttype";
	private static final String KEY_OBJECT_NAME = "objectname";
	private static final String KEY_FIELD = "field";
	private static final String KEY_TYPE = "type";
	private static final String KEY_VALUE = "value";
	private static final String KEY_NAME = "name";
	private static final String KEY_NUMBER = "number";
	private static final String KEY_ID = "id";
	// 按钮控件
	private static final String BTN_OK = "ok";
	/**
	 * Column with the expression text that is actually returned; showChangeContent,
	 * propertyChanged and closedCallBack keep it equal to the visible "value" column.
	 */
	private static final String TRUE_VALUE = "truevalue";
	// 插件缓存
	private static final String ENTRY_CURRENT_ROW_CACHE = "entry_current_row_cache";
	private static final String BOS_KFLOW_DESIGNER = "bos-kflow-designer";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 绑定按钮点击事件
		this.addClickListeners(BTN_OK, KEY_VALUE, KEY_FIELD);
		EntryGrid entryGrid = this.getControl(CREATE_CONTENT_ENTRY);
		// 绑定单据体行点击事件
		entryGrid.addRowClickListener(this);
	}

	// 完成创建新数据的操作
	@Override
	public void afterCreateNewData(EventObject e) {
		// The parent may pass the saved setting as a JSON string or as a ready map, so both are
		// accepted; a blank value leaves the form empty.
		Object value = this.getView().getFormShowParameter().getCustomParam(KEY_VALUE);
		if (StringUtils.isNotBlank(value)) {
			Map<String, Object> map;
			if (value instanceof String) {
				map = (Map<String, Object>) SerializationUtils.fromJsonString(value.toString(), Map.class);
			} else {
				map = (Map<String, Object>) value;
			}
			this.showChangeContent(map);
		}
	}

	// 绑定数据
	private void showChangeContent(Map<String, Object> value) {
		// The keys read here are the same ones returnData writes, so a setting saved by this
		// dialog loads back into the same fields.
		String objectNum = (String) value.get("ObjectNum");
		this.getModel().setValue(KEY_OBJECT_TYPE, objectNum);

		String objectName = (String) value.get("ObjectName");
		this.getModel().setValue(KEY_OBJECT_NAME, objectName);

		List<Map<String, Object>> fieldSettingList = (List<Map<String, Object>>) value.get("FieldSettingList");
		if (fieldSettingList.size() < 1) {
			return;
		}
		// All rows are created first so that each setting can be written straight to the row its
		// Seq names.
		this.getModel().batchCreateNewEntryRow(CREATE_CONTENT_ENTRY, fieldSettingList.size());
		for (Map<String, Object> fieldProp : fieldSettingList) {
			// "Seq" is one-based and may arrive as a string (returnData stores it with getString)
			// or as an integer; for example, Seq "3" maps to row index 2.
			int row = (fieldProp.get("Seq") instanceof String)
					? Integer.parseInt((String) fieldProp.get("Seq")) - 1
					: (int) fieldProp.get("Seq") - 1;
			String fieldNumber = (String) fieldProp.get("PropName");
			String fieldName = (String) fieldProp.get("FieldName");
			String fieldType = (String) fieldProp.get("FieldType");
			Map<String, Object> exprInfo = (Map<String, Object>) fieldProp.get("ExprInfo");
			String exprValue = (String) exprInfo.get("ExprValue");

			// The loaded values are written inside beginInit/endInit, the same bracket
			// propertyChanged uses for its own resets, so loading is not handled like a user edit
			// of the field.
			this.getModel().beginInit();
			this.getModel().setValue(KEY_FIELD, fieldName, row);
			this.getModel().setValue(KEY_ID, fieldNumber, row);
			this.getModel().setValue(KEY_TYPE, fieldType, row);
			this.getModel().setValue(KEY_VALUE, exprValue, row);
			this.getModel().setValue(TRUE_VALUE, exprValue, row);
			this.getModel().endInit();
		}
	}

	// 属性变化事件
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propertyName = e.getProperty().getName();
		// A new object type empties the whole grid, because fields picked for the previous object
		// no longer apply, and the grid is then refreshed explicitly.
		if (KEY_OBJECT_TYPE.equals(propertyName)) {
			// 业务对象
			this.getModel().beginInit();
			// 清空字段设置内容
			this.getModel().deleteEntryData(CREATE_CONTENT_ENTRY);
			this.getView().updateView(CREATE_CONTENT_ENTRY);
			this.getModel().endInit();
		} else if (KEY_FIELD.equals(propertyName)) {
			// 字段设置内容
			String oldValue = (String) e.getChangeSet()[0].getOldValue();
			// A blank old value means the field is being set for the first time, so the row keeps
			// its type, id and values; only replacing an existing field resets them.
			if (StringUtils.isBlank(oldValue)) {
				return;
			}
			// 清空字段的字段类型、赋值表达式及字段标识
			// The changed row is the one cleared, even when another row holds the same field.
			int row = e.getChangeSet()[0].getRowIndex();
			this.getModel().beginInit();
			this.getModel().setValue(KEY_TYPE, "", row);
			this.getModel().setValue(KEY_VALUE, "", row);
			this.getModel().setValue(TRUE_VALUE, "", row);
			this.getModel().setValue(KEY_ID, "", row);
			this.getModel().endInit();
			this.getView().updateView(CREATE_CONTENT_ENTRY);
		} else if (KEY_VALUE.equals(propertyName)) {
			// 赋值表达式
			String newValue = (String) e.getChangeSet()[0].getNewValue();
			// Keeps the hidden expression column in step with a direct edit of the visible value.
			this.getModel().setValue(TRUE_VALUE, newValue);
		}

	}

	// 按钮事件
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// Dispatches on the key of the clicked control: the field cell, the value cell or the OK
		// button.
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
		case KEY_FIELD:
			// 选择字段
			this.selectField();
			break;
		case KEY_VALUE:
			// 编辑赋值表达式
			this.openExpression();
			break;
		case BTN_OK:
			// 确定
			this.returnData();
			break;
		}
	}

	// 编辑赋值表达式
	private void openExpression() {
		// The object type is a base data reference, and its "dentityid" is the entity id that both
		// proves a type was chosen and scopes the pickers.
		String entityId = (String) ((DynamicObject) this.getModel().getValue(KEY_OBJECT_TYPE)).get("dentityid");
		if (StringUtils.isBlank(entityId)) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择一个对象类型。",
					"CreateContentPlugin_0", BOS_KFLOW_DESIGNER));
			return;
		}
		// The target row comes from the page cache, so a row must have been clicked
		// (entryRowClick) before the value cell is used.
		int entryFocusRow = Integer.parseInt(this.getPageCache().get(ENTRY_CURRENT_ROW_CACHE));
		String field = (String) this.getModel().getValue(KEY_FIELD, entryFocusRow);
		if (StringUtils.isBlank(field)) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择字段。", "CreateContentPlugin_1",
					BOS_KFLOW_DESIGNER));
			return;
		}
		String value = (String) this.getModel().getValue(TRUE_VALUE);
		// 获取来源的配置content
		String itemId = this.getView().getFormShowParameter().getCustomParam("itemId");
		List<Map<String, Object>> items = this.getView().getFormShowParameter()
				.getCustomParam("context");
		FormShowParameter parameter = KExprSettingHelper.createShowParameter(itemId, items, value);
		// 弹出表达式编辑框
		parameter.setCaption(ResManager.loadKDString("编辑值", "CreateContentPlugin_2", BOS_KFLOW_DESIGNER));
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		// This action id routes the editor's result to the openExpressionClose branch of
		// closedCallBack.
		CloseCallBack callBack = new CloseCallBack(this, "openExpressionClose");
		parameter.setCloseCallBack(callBack);
		this.getView().showForm(parameter);
	}

	// 选择字段
	private void selectField() {
		String entityId = (String) ((DynamicObject) this.getModel().getValue(KEY_OBJECT_TYPE)).get("dentityid");
		if (StringUtils.isBlank(entityId)) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择一个对象类型。",
					"CreateContentPlugin_3", BOS_KFLOW_DESIGNER));
			return;
		}
		FormShowParameter parameter = new FormShowParameter();
		// Opens the kf_selectfield picker scoped to the chosen entity; its result comes back
		// through selectFieldClose.
		parameter.setFormId("kf_selectfield");
		parameter.setCustomParam("formId", entityId);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		CloseCallBack callBack = new CloseCallBack(this, "selectFieldClose");
		parameter.setCloseCallBack(callBack);
		this.getView().showForm(parameter);
	}

	// 确定
	private void returnData() {
		// Checks run in order and stop at the first failure: object type, rows without a field,
		// empty name, name characters, then a leading digit.
		Object entity = this.getModel().getValue(KEY_OBJECT_TYPE);
		if (StringUtils.isBlank(entity)) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("业务对象不允许为空。", "CreateContentPlugin_4", BOS_KFLOW_DESIGNER));
			return;
		}
		// 字段不允许为空
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(CREATE_CONTENT_ENTRY);
		// Collects the seq of each row with no field, joined by "、", and later drops the trailing
		// separator; for example, blank rows 2 and 5 give "2、5".
		StringBuilder rows = new StringBuilder();
		for (DynamicObject dyn : entryEntity) {
			if (StringUtils.isBlank(dyn.get(KEY_FIELD))) {
				rows.append(dyn.get("seq")).append("、");
			}
		}
		if (StringUtils.isNotBlank(rows)) {
			this.getView().showErrorNotification(String.format(
					ResManager.loadKDString("第 %s 行字段不允许为空。", "CreateContentPlugin_5", BOS_KFLOW_DESIGNER),
					rows.substring(0, rows.length() - 1)));
			return;
		}
		String objectName = (String) this.getModel().getValue(KEY_OBJECT_NAME);
		if (StringUtils.isBlank(objectName)) {
			// 对象名不允许为空
			this.getView().showErrorNotification(
					ResManager.loadKDString("对象名不能为空。", "CreateContentPlugin_6", BOS_KFLOW_DESIGNER));
			return;
		}
		// The name must use only ASCII letters, digits or underscores and must not start with a
		// digit; "order_1" passes, "订单" fails the pattern, and "1order" fails the digit check.
		String regex = "[a-z0-9A-Z_]+";
		if (!Pattern.matches(regex, objectName)) {
			// 对象名必须由字母、数字或下划线构成
			this.getView().showErrorNotification(
					ResManager.loadKDString("对象名必须由字母、数字或下划线构成。", "CreateContentPlugin_7", BOS_KFLOW_DESIGNER));
			return;
		}
		if (Character.isDigit(objectName.charAt(0))) {
			// 对象名必须以字母开头
			this.getView().showTipNotification(
					ResManager.loadKDString("对象名必须以字母开头。", "CreateContentPlugin_8", BOS_KFLOW_DESIGNER));
			return;
		}

		// 开始组装数据
		Map<String, Object> value = new HashMap<String, Object>(16);
		String entityId = (String) ((DynamicObject) this.getModel().getValue(KEY_OBJECT_TYPE)).get("dentityid");
		// The object is stored by its metadata number rather than its id, and this number is what
		// showChangeContent writes back into the object type field.
		value.put("ObjectNum", MetadataDao.getNumberById(entityId));
		value.put("ObjectName", objectName);
		List<Map<String, Object>> fieldPropSetList = new ArrayList<>(10);
		if (entryEntity != null) {
			for (DynamicObject dyn : entryEntity) {
				Map<String, Object> fieldProp = new HashMap<>(4);
				// Each row gets a new random Id on every save, so Ids change from one save to the
				// next; the expression saved comes from the truevalue column and is tagged as a
				// plain expression.
				fieldProp.put("Seq", dyn.getString("seq"));
				fieldProp.put("PropName", dyn.getString(KEY_ID));
				fieldProp.put("FieldName", dyn.getString(KEY_FIELD));
				fieldProp.put("FieldType", dyn.getString(KEY_TYPE));
				fieldProp.put("Id", Uuid16.create().toString());

				Map<String, Object> exprInfo = new HashMap<>(2);
				exprInfo.put("ExprValue", dyn.getString(TRUE_VALUE));
				exprInfo.put("ExprType", ExprType.Expr.toString());
				fieldProp.put("ExprInfo", exprInfo);
				fieldPropSetList.add(fieldProp);
			}
		}
		value.put("FieldSettingList", fieldPropSetList);
		// The caller's custom params are returned with the new setting under "value", so params
		// such as itemId travel back to the parent alongside it.
		Map<String, Object> saveValue = this.getView().getFormShowParameter().getCustomParams();
		saveValue.put(KEY_VALUE, value);
		this.getView().returnDataToParent(saveValue);
		this.getView().close();

	}

	// 回调
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// Nothing is written when the popup returns no data.
		if (e.getReturnData() == null) {
			return;
		}
		String actionId = e.getActionId();
		int entryFocusRow = Integer.parseInt(this.getPageCache().get(ENTRY_CURRENT_ROW_CACHE));
		if ("selectFieldClose".equalsIgnoreCase(actionId)) {
			// selectField
			Map<String, Object> value = (Map<String, Object>) e.getReturnData();
			String location = (String) value.get("type");
			this.getPageCache().put("field_location_cache", location);
			// The shown field text is "name(number)", for example "Amount(amount)", while the bare
			// number becomes the row id.
			String field = (String) value.get(KEY_NAME) + "(" + (String) value.get(KEY_NUMBER) + ")";
			String number = (String) value.get(KEY_NUMBER);
			// The field is written before the id and type, so when propertyChanged clears a
			// replaced field's row, that happens before the new id and type are written.
			this.getModel().setValue(KEY_FIELD, field, entryFocusRow);
			this.getModel().setValue(KEY_ID, number, entryFocusRow);

			String fieldDbType = (String) value.get("fielddbtype");
			this.getModel().setValue(KEY_TYPE, fieldDbType, entryFocusRow);
		} else if ("openExpressionClose".equalsIgnoreCase(actionId)) {
			String expStr = (String) e.getReturnData();
			this.getModel().setValue(KEY_VALUE, expStr, entryFocusRow);
			this.getModel().setValue(TRUE_VALUE, expStr, entryFocusRow);
		}
	}

	/**
	 * Adding a row through the "newentry" operation is cancelled until an object type is chosen,
	 * since fields can only be picked within an object.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		AbstractOperate operate = (AbstractOperate) args.getSource();
		if ("newentry".equals(operate.getOperateKey())) {
			Object value = this.getModel().getValue(KEY_OBJECT_TYPE);
			if (value == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择一个对象类型。",
						"CreateContentPlugin_9", BOS_KFLOW_DESIGNER));
				args.setCancel(true);
			}
		}
	}

	// 行点击事件
	@Override
	public void entryRowClick(RowClickEvent evt) {
		// Only clicks on the content grid are recorded, which gives openExpression and
		// closedCallBack their target row.
		EntryGrid entryGrid = (EntryGrid) evt.getSource();
		if (CREATE_CONTENT_ENTRY.equalsIgnoreCase(entryGrid.getKey())) {
			// 获取点击单据的行索引
			int row = evt.getRow();
			// 将当前行添加到缓存
			this.getPageCache().put(ENTRY_CURRENT_ROW_CACHE, String.valueOf(row));
		}
	}

}
