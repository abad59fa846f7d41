/*
 * Backs a dialog that edits the settings of a delete-entry step in a flow designer: which entry to
 * delete from, and either a row-number expression or a filter expression. On open it reads a
 * serialized config from the "value" custom parameter and rebuilds flow metadata from the
 * "context" item list to fill the entry combo. Expressions are shown in the form as display text,
 * while the real expression strings live in the page cache. Those cached strings, not the form
 * fields, are what get saved. Clicking an expression field opens a modal expression editor whose
 * close callback updates both the field and the cache. OK serializes the config, adds an alias
 * computed by a converter and returns everything to the parent.
 */
package kd.bos.kflow.designer.property;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.kflow.api.enums.ValueType;
import kd.bos.kflow.designer.expression.KExprSettingHelper;
import kd.bos.kflow.designer.property.alias.DeleteRecordEntryConverter;
import kd.bos.kflow.designer.util.EntryComboInfo;
import kd.bos.kflow.designer.util.KFlowDesignerUtil;
import kd.bos.kflow.designer.util.VariableContextHelper;
import kd.bos.kflow.domain.KFlowMetaSerializer;
import kd.bos.kflow.enums.DeleteEntryCondition;
import kd.bos.kflow.enums.ExprType;
import kd.bos.kflow.expr.KExprUtils;
import kd.bos.kflow.expr.generator.KExprTagGeneratorLib;
import kd.bos.kflow.meta.KFlowMetadata;
import kd.bos.kflow.meta.VariableDescription;
import kd.bos.kflow.meta.activity.DeleteRecordEntryConfig;
import kd.bos.kflow.meta.activity.ExprInfo;

/**
 * 删除分录
 */
public class DeleteRecordEntryPlugin extends AbstractFormPlugin {

	// 类型
	private static final String FIELDKEY_TYPE = "type";
	// 分录
	private static final String FIELDKEY_ENTRYCOMBO = "entrycombo";
	// 行号
	private static final String FIELDKEY_ROWEXPR = "rowexpr";
	// 分录过滤
	private static final String FIELDKEY_FILTEREXPR = "filterexpr";

	// 取消按钮
	private static final String CTLKEY_CANCEL = "btncancel";
	// 确认按钮
	private static final String CTLKEY_OK = "btnok";

	// 分录过滤设置 action
	private static final String FILTERACTIONID = "filteraction";
	// 行号设置 action
	private static final String ROWACTIONID = "rowaction";

	// 缓存可选元素使用的key
	private static final String CACHEKEY_FOCUSITEMS = "availableObjectElments";
	/**
	 * Holds a JSON list of source element ids for every variable in the flow, filled lazily by
	 * getAllVariableItems and reused on later editor openings.
	 */
	private static final String CACHEKEY_ALLITEMS = "allElments";
	// 缓存真实的行号表达式
	private static final String CACHEKEY_REALROWEXPR = "realrowexpr";
	// 缓存真实的过滤表达式
	private static final String CACHEKEY_REALFILTEREXPR = "realfilterexpr";

	@Override
	public void registerListener(EventObject e) {
		// The two expression fields get click listeners too, so clicking them opens the expression
		// editor instead of relying on typing into them.
		addClickListeners(CTLKEY_CANCEL, CTLKEY_OK, FIELDKEY_ROWEXPR, FIELDKEY_FILTEREXPR);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The "value" custom parameter is expected to be a serialized DeleteRecordEntryConfig map;
		// anything else, including null, leaves the form with its default values.
		Object value = getView().getFormShowParameter().getCustomParam("value");
		// 设置默认值
		if (value instanceof Map) {
			DeleteRecordEntryConfig config = (DeleteRecordEntryConfig) getSerializer()
					.deserializeFromMap((Map<String, Object>) value, null);
			getModel().setValue(FIELDKEY_TYPE, config.getType());
			if (config.getEntry() != null) {
				getModel().setValue(FIELDKEY_ENTRYCOMBO, config.getEntry().getValue());
			}
			if (config.getFilter() != null) {
				// The field receives only the readable display form; the raw expression goes to
				// the page cache so it can be saved and handed back to the editor unchanged.
				getModel().setValue(FIELDKEY_FILTEREXPR, KExprUtils.getDisplayValue(config.getFilter().getValue()));
				this.getPageCache().put(CACHEKEY_REALFILTEREXPR, config.getFilter().getValue());
			}
			if (config.getRowExpr() != null) {
				getModel().setValue(FIELDKEY_ROWEXPR, KExprUtils.getDisplayValue(config.getRowExpr().getValue()));
				this.getPageCache().put(CACHEKEY_REALROWEXPR, config.getRowExpr().getValue());
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		String itemId = getView().getFormShowParameter().getCustomParam("itemId");

		// 元素类型
		KFlowMetadata kFlowMetadata = this.getMetaFormContext();
		// Only variables of data entity or data entity list type are offered as entry sources.
		List<ValueType> valueTypes = new ArrayList<>();
		valueTypes.add(ValueType.DataEntity);
		valueTypes.add(ValueType.DataEntityList);

		List<VariableDescription> availableObjectNames = VariableContextHelper
				.getAvailableObjectNames(itemId, kFlowMetadata.getItems(), valueTypes);
		List<String> availableElementIds = new ArrayList<>(availableObjectNames.size());
		for (VariableDescription var : availableObjectNames) {
			availableElementIds.add(var.getSource().getId());
		}

		// 设置值
		ComboEdit comboEdit = this.getControl(FIELDKEY_ENTRYCOMBO);
		List<EntryComboInfo> entryComboInfos = KFlowDesignerUtil.buildEntryComboItems(kFlowMetadata, itemId,
				availableObjectNames);
		List<ComboItem> comboItems = new ArrayList<>(10);
		for (EntryComboInfo entryComboInfo : entryComboInfos) {
			ComboItem item = new ComboItem();
			item.setCaption(new LocaleString(KFlowDesignerUtil.buildEntityComboTitle(entryComboInfo.getVariableName(),
					entryComboInfo.getMetaCaption(), entryComboInfo.getEntryCaption())));
			// The combo value is a property-expression tag built from the variable name and entry
			// key, with a blank title. getCurrentPageData later stores it as the entry expression.
			item.setValue(KExprTagGeneratorLib.dataEntityPropGenerator()
					.setDataEntityVariableName(entryComboInfo.getVariableName())
					.setPropName(entryComboInfo.getEntryKey()).setTitle(" ").build());
			comboItems.add(item);
		}
		comboEdit.setComboItems(comboItems);

		String type = (String) getModel().getValue(FIELDKEY_TYPE);
		// The type field must hold a numeric string; Integer.parseInt throws on a blank or
		// non-numeric value.
		DeleteEntryCondition condition = DeleteEntryCondition.forValue(Integer.parseInt(type));
		refreshViewByType(condition);

		this.getPageCache().put(CACHEKEY_FOCUSITEMS, SerializationUtils.toJsonString(availableElementIds));
	}

	/**
	 * 加载 KFlowMetadata 对象
	 * 
	 * @return KFlowMetadata对象
	 */
	private KFlowMetadata getMetaFormContext() {
		// 由上下文构造流程元数据
		Map<String, Object> kflowData = new HashMap<>(4);
		List<Map<String, Object>> context = getView().getFormShowParameter()
				.getCustomParam("context");
		// Wraps the context item list in a minimal KFlowMetadata map so the flow serializer can
		// rebuild the metadata with its Items.
		kflowData.put("ParentId", "");
		kflowData.put("_Type_", "KFlowMetadata");
		kflowData.put("InheritPath", "");
		kflowData.put("Items", context);

		KFlowMetaSerializer serializer = new KFlowMetaSerializer("KFlowModel");
		return serializer.deserializeFromMap(kflowData, null);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Only a change of the type field affects the layout; other property changes are ignored.
		if (!FIELDKEY_TYPE.equals(e.getProperty().getName())) {
			return;
		}

		DeleteEntryCondition condition = DeleteEntryCondition
				.forValue(Integer.parseInt(getModel().getValue(FIELDKEY_TYPE).toString()));
		refreshViewByType(condition);
	}

	/**
	 * 根据类型重新设置界面
	 * 
	 * @param condition 类型
	 */
	private void refreshViewByType(DeleteEntryCondition condition) {
		// ROWS shows just the row-number field, CUSFILTER shows just the filter field, and every
		// other condition hides both.
		switch (condition) {
		case ROWS:
			getView().setVisible(new Boolean(false), FIELDKEY_FILTEREXPR);
			getView().setVisible(new Boolean(true), FIELDKEY_ROWEXPR);
			break;
		case CUSFILTER:
			getView().setVisible(new Boolean(false), FIELDKEY_ROWEXPR);
			getView().setVisible(new Boolean(true), FIELDKEY_FILTEREXPR);
			break;
		default:
			getView().setVisible(new Boolean(false), FIELDKEY_FILTEREXPR);
			getView().setVisible(new Boolean(false), FIELDKEY_ROWEXPR);
			break;
		}
	}

	@Override
	public void click(EventObject evt) {
		final Control ctl = (Control) evt.getSource();
		switch (ctl.getKey()) {
		case CTLKEY_OK:
			this.returnData();
			break;
		case CTLKEY_CANCEL:
			getView().close();
			break;
		case FIELDKEY_FILTEREXPR:
		case FIELDKEY_ROWEXPR:
			// An entry must be chosen before an expression can be edited, because the editor works
			// against the selected entry.
			if (StringUtils.isBlank(getModel().getValue(FIELDKEY_ENTRYCOMBO))) {
				getView().showErrorNotification(ResManager.loadKDString("请选择分录。", "DeletePageEntryPlugin_0",
						"bos-kflow-plugin"));
				return;
			}
			this.openExprEditor();
			break;
		default:
			break;
		}
	}

	/**
	 * 打开表达式编辑框
	 */
	private void openExprEditor() {
		DeleteEntryCondition condition = DeleteEntryCondition
				.forValue(Integer.parseInt(getModel().getValue(FIELDKEY_TYPE).toString()));
		String value = "";
		String actionId = "";
		if (condition == DeleteEntryCondition.CUSFILTER) {
			// The cached value is null if no expression was loaded or set yet, and that null is
			// passed straight to the editor.
			value = this.getPageCache().get(CACHEKEY_REALFILTEREXPR);
			actionId = FILTERACTIONID;
		} else if (condition == DeleteEntryCondition.ROWS) {
			value = this.getPageCache().get(CACHEKEY_REALROWEXPR);
			actionId = ROWACTIONID;
		} else {
			// Conditions other than ROWS and CUSFILTER have no expression, so no editor opens.
			return;
		}

		// 当前节点ID
		String itemId = getView().getFormShowParameter().getCustomParam("itemId");
		// 上下文内容
		List<Map<String, Object>> items = getView().getFormShowParameter()
				.getCustomParam("context");
		// 将当前页面数据写入当前节点的RecordEntryConfig属性
		Map<String, Object> currentPageData = this.getCurrentPageData();
		// Puts the unsaved page data into the item map whose Id matches the current item, compared
		// as strings and ignoring case. The editor therefore sees the entry currently chosen here.
		for (Map<String, Object> itemData : items) {
			if (StringUtils.equalsIgnoreCase(itemId, String.valueOf(itemData.get("Id")))) {
				itemData.put("RecordEntryConfig", currentPageData);
			}
		}
		// 可选元素
		List<String> availableElementIds = this.getAllVariableItems();
		// The current item id is put first in the list of selectable elements. The cache stores
		// JSON, so the returned list is freshly built on each call and adding to it leaves the
		// cache unchanged.
		availableElementIds.add(0, itemId);

		FormShowParameter parameter = KExprSettingHelper.createShowParameter(itemId, items, value, availableElementIds);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		// The action id tells closedCallBack which field and cache key to update once the editor
		// returns.
		parameter.setCloseCallBack(new CloseCallBack(this, actionId));
		getView().showForm(parameter);
	}

	/**
	 * 获取全流程所有变量
	 * 
	 * @return 变量来源元素ID列表
	 */
	private List<String> getAllVariableItems() {
		String cacheStr = this.getPageCache().get(CACHEKEY_ALLITEMS);
		List<String> itemIds = null;
		// A blank cache means this is the first call, so the list is computed from the context and
		// then cached.
		if (StringUtils.isBlank(cacheStr)) {
			// 当前节点ID
			String itemId = getView().getFormShowParameter().getCustomParam("itemId");
			List<Map<String, Object>> context = getView().getFormShowParameter()
					.getCustomParam("context");

			// 由上下文构造流程元数据
			Map<String, Object> kflowData = new HashMap<>(4);
			kflowData.put("ParentId", "");
			kflowData.put("_Type_", "KFlowMetadata");
			kflowData.put("InheritPath", "");
			kflowData.put("Items", context);

			KFlowMetaSerializer serializer = new KFlowMetaSerializer("KFlowModel");
			KFlowMetadata kFlowMetadata = serializer.deserializeFromMap(kflowData, null);

			// 元素类型
			List<ValueType> valueTypes = new ArrayList<>();
			// Unlike afterBindData, this passes an empty value type list.
			List<VariableDescription> variables = VariableContextHelper.getAvailableObjectNames(itemId,
					kFlowMetadata.getItems(), valueTypes);
			// Several variables can come from the same source element, so the ids are
			// de-duplicated before caching.
			itemIds = variables.stream().map(t -> t.getSource().getId()).distinct().collect(Collectors.toList());
			this.getPageCache().put(CACHEKEY_ALLITEMS, SerializationUtils.toJsonString(itemIds));
		} else {
			itemIds = SerializationUtils.fromJsonStringToList(cacheStr, String.class);
		}

		return itemIds;
	}

	/**
	 * 确认按钮点击事件
	 */
	private void returnData() {
		if (StringUtils.isBlank(getModel().getValue(FIELDKEY_ENTRYCOMBO))) {
			getView().showErrorNotification(ResManager.loadKDString("请选择分录。", "DeletePageEntryPlugin_0",
					"bos-kflow-plugin"));
			return;
		}
		// 当前界面数据
		Map<String, Object> saveValue = getView().getFormShowParameter().getCustomParams();
		saveValue.put("value", getCurrentPageData());

		// 解析设计器的值并返回
		DeleteRecordEntryConverter converter = new DeleteRecordEntryConverter();
		List<Map<String, Object>> context = getView().getFormShowParameter()
				.getCustomParam("context");
		String itemId = getView().getFormShowParameter().getCustomParam("itemId");
		// The converter needs the flow context and current item id to resolve the config into its
		// alias form.
		converter.setContext(context, itemId);
		converter.setModelType("KFlowModel");
		Object alias = converter.convert(saveValue.get("value"));
		saveValue.put("alias", alias);
		getView().returnDataToParent(saveValue);
		getView().close();
	}

	/**
	 * 获取当前页面数据
	 * 
	 * @return 字典数据
	 */
	private Map<String, Object> getCurrentPageData() {
		// A fresh config is built on each call and only the expression matching the type is set.
		// For example, switching from ROWS to CUSFILTER saves just the filter, even though the row
		// expression is still cached.
		DeleteRecordEntryConfig config = new DeleteRecordEntryConfig();
		config.setType(Integer.parseInt(getModel().getValue(FIELDKEY_TYPE).toString()));
		String comboValue = (String) getModel().getValue(FIELDKEY_ENTRYCOMBO);
		// The combo value is wrapped as an expression; both callers reject a blank entry before
		// reaching here.
		config.setEntry(new ExprInfo(ExprType.Expr, comboValue));

		switch (config.getConfigType()) {
		case ROWS:
			config.setRowExpr(
					new ExprInfo(ExprType.Expr, this.getPageCache().get(CACHEKEY_REALROWEXPR)));
			break;
		case CUSFILTER:
			config.setFilter(new ExprInfo(ExprType.Expr,
					this.getPageCache().get(CACHEKEY_REALFILTEREXPR)));
			break;
		default:
			break;

		}

		// This is the same single-type serializer used to read "value" in afterCreateNewData, so
		// saved and loaded maps have the same shape.
		return getSerializer().serializeToMap(config, null);
	}

	/**
	 * Builds a serializer that knows only the DeleteRecordEntryConfig entity type; a new instance
	 * is created on each call.
	 */
	private DcJsonSerializer getSerializer() {
		List<IDataEntityType> list = new ArrayList<>();
		IDataEntityType dataEntityType = OrmUtils.getDataEntityType(DeleteRecordEntryConfig.class);
		list.add(dataEntityType);
		return new DcJsonSerializer(list);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent cb) {
		// An editor closed without confirming returns nothing and leaves the expression as it was.
		if (cb.getReturnData() == null) {
			return;
		}
		// The action id was set in openExprEditor to match the field that was being edited.
		String actionId = cb.getActionId();
		switch (actionId) {
		case FILTERACTIONID:
			// As at load time, the field shows the display form, while the raw string returned by
			// the editor goes to the cache for saving.
			getModel().setValue(FIELDKEY_FILTEREXPR,
					KExprUtils.getDisplayValue((String) cb.getReturnData()));
			this.getPageCache().put(CACHEKEY_REALFILTEREXPR,
					cb.getReturnData() == null ? "" : (String) cb.getReturnData());
			break;
		case ROWACTIONID:
			getModel().setValue(FIELDKEY_ROWEXPR,
					KExprUtils.getDisplayValue((String) cb.getReturnData()));
			this.getPageCache().put(CACHEKEY_REALROWEXPR,
					cb.getReturnData() == null ? "" : (String) cb.getReturnData());
			break;
		default:
			break;
		}
	}

}
