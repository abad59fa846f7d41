/*
 * A dialog that binds each parameter of a custom parameter type (kf_cusparamtype base data) to a
 * business object. On open, it looks up the type whose number equals "TypeName" in the passed
 * "value" and copies that type's parameter rows into the paramentry grid; picking another type
 * reloads those rows. Clicking the entity number cell opens a single-select list of bill and base
 * form entities, and the choice is shown as "name(number)". OK requires every setting row to have
 * an entity, then serializes a CusParamTypeDesc (the type number plus a parameter-to-entity map)
 * and returns it to the parent.
 */
package kd.bos.kflow.designer.property;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.kflow.domain.KFlowMetaSerializer;
import kd.bos.kflow.meta.CusParamTypeDesc;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 自定义参数类型设置
 */
public class CusParamTypeSettingPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	/**
	 * Action id that links the entity list opened by selectEntity to closedCallBack.
	 */
	private static final String CALLBACK_ENTITYOBJECT_CLOSE = "entityobject_close";
	private static final String KEY_PARAMSETTINGENTRY = "paramsetting";
	private static final String KEY_OK = "ok";
	private static final String KEY_PARAMENTRY = "entryentity";
	private static final String KEY_ENTITY_NUMBER = "entitynumber";
	private static final String KEY_CUSPARAMTYPE = "cusparamtype";
	private static final String BOS_KFLOW_DESIGNER = "bos-kflow-designer";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(KEY_ENTITY_NUMBER, KEY_OK);
		BasedataEdit basedataEdit = this.getControl(KEY_CUSPARAMTYPE);
		// Lets beforeF7Select preselect the current type when the type list opens.
		basedataEdit.addBeforeF7SelectListener(this);
	}

	// 属性变化事件
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		if (KEY_CUSPARAMTYPE.equals(e.getProperty().getName())) {
			DynamicObject cusTypeData = (DynamicObject) e.getChangeSet()[0].getNewValue();
			if (cusTypeData != null) {
				// 自定义类型
				Object cusTypeId = cusTypeData.getPkValue();
				this.getModel().setValue(KEY_CUSPARAMTYPE, cusTypeId);
				// The chosen type is reloaded in full by primary key so that initParamEntry can
				// read its parameter entry.
				DynamicObject data = BusinessDataServiceHelper.loadSingle(cusTypeId, "kf_cusparamtype");
				this.initParamEntry(data);
			}
		}
	}

	// 窗体打开后赋值
	@Override
	public void afterCreateNewData(EventObject e) {
		// 获取配置的自定义type
		Object value = this.getView().getFormShowParameter().getCustomParam("value");
		if (StringUtils.isNotBlank(value)) {
			Map<String, Object> map;
			if (value instanceof String) {
				map = (Map<String, Object>) SerializationUtils.fromJsonString(value.toString(), Map.class);
			} else {
				map = (Map<String, Object>) value;
			}
			// "TypeName" holds the type number, the same value returnData passes to setTypeName;
			// if no record matches, the form stays unset.
			Object typeName = map.get("TypeName");
			DynamicObject data = BusinessDataServiceHelper.loadSingle("kf_cusparamtype",
					new QFilter[] { new QFilter("number", "=", typeName) });
			if (data == null) {
				return;
			}
			this.getModel().setValue(KEY_CUSPARAMTYPE, data);
			initParamEntry(data);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		if (e.getReturnData() == null) {
			return;
		}
		if (CALLBACK_ENTITYOBJECT_CLOSE.equals(e.getActionId())) {
			// The list is single-select, so only the first selected row is read; its primary key
			// is the entity number used to look up metadata.
			Object number = ((ListSelectedRowCollection) e.getReturnData()).get(0).getPrimaryKeyValue();
			EntryGrid entryGrid = this.getControl(KEY_PARAMSETTINGENTRY);
			MainEntityType entityType = EntityMetadataCache.getDataEntityType(number.toString());
			if (entityType != null) {
				// The hidden entitynumber_value column keeps the raw number that returnData checks
				// and saves, while entitynumber shows "display(number)"; nothing is written when
				// no metadata is found.
				entryGrid.getModel().setValue("entitynumber_value", number);
				entryGrid.getModel().setValue(KEY_ENTITY_NUMBER,
						String.format("%s(%s)", entityType.getDisplayName(), number));
			}
		}
	}

	/**
	 * Replaces the paramentry rows with the type's parameter rows, copying four columns by index;
	 * with no data or no parameters it returns early and the existing rows stay.
	 */
	private void initParamEntry(DynamicObject data) {
		if (data == null) {
			return;
		}
		if (data.getDynamicObjectCollection(KEY_PARAMENTRY).isEmpty()) {
			return;
		}
		DynamicObjectCollection entryData = data.getDynamicObjectCollection(KEY_PARAMENTRY);
		if (entryData.isEmpty()) {
			return;
		}
		EntryGrid entryGrid = this.getControl("paramentry");
		entryGrid.getModel().deleteEntryData("paramentry");
		if (entryData.size() > 0) {
			entryGrid.getModel().batchCreateNewEntryRow("paramentry", entryData.size());
		}
		for (int i = 0; i < entryData.size(); i++) {
			DynamicObject param = entryData.get(i);
			entryGrid.getModel().setValue("paramnumber", param.getString("paramnumber"), i);
			entryGrid.getModel().setValue("paramname", param.getString("paramname"), i);
			entryGrid.getModel().setValue("valuetype", param.getString("valuetype"), i);
			entryGrid.getModel().setValue("paramdesc", param.getString("paramdesc"), i);
		}

	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
		listShowParameter.setShowTitle(true);
		DynamicObject data = (DynamicObject) this.getModel().getValue(KEY_CUSPARAMTYPE);
		if (data == null) {
			return;
		}
		// Preselects the currently chosen type in the F7 list.
		listShowParameter.setSelectedRow(data.getPkValue());
	}

	@Override
	public void click(EventObject evt) {
		Control btn = (Control) evt.getSource();
		String key = btn.getKey();
		switch (key) {
		case KEY_OK:
			this.returnData();
			break;
		case KEY_ENTITY_NUMBER:
			this.selectEntity();
			break;
		}
	}

	private void returnData() {
		DynamicObject data = this.getModel().getDataEntity(true);
		DynamicObject cusParamType = (DynamicObject) data.get(KEY_CUSPARAMTYPE);
		DynamicObjectCollection paramSetting = (DynamicObjectCollection) data.get(KEY_PARAMSETTINGENTRY);
		if (cusParamType == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择一个自定义参数。",
					"CusParamTypeSetting_0", BOS_KFLOW_DESIGNER));
			return;
		}
		// The first setting row without an entity stops the save, and the tip names it by its
		// param_value.
		if (paramSetting != null) {
			for (DynamicObject setting : paramSetting) {
				if (StringUtils.isEmpty(setting.getString("entitynumber_value"))) {
					this.getView().showTipNotification(
							String.format(ResManager.loadKDString("属性[%s]未设置业务对象。", "CusParamTypeSetting_1",
									BOS_KFLOW_DESIGNER), setting.get("param_value")));
					return;
				}
			}
		}
		CusParamTypeDesc desc = new CusParamTypeDesc();
		String typeNumber = cusParamType.getString("number");
		String typeName = cusParamType.getString("name");
		desc.setTypeName(typeNumber);
		// Maps each parameter to its entity number; if a parameter appears twice, the later row
		// wins.
		Map<String, String> settingMap = new HashMap<>(16); // 自定义参数、业务对象
		if (paramSetting != null) {
			for (DynamicObject setting : paramSetting) {
				settingMap.put(setting.getString("param_value"), setting.getString("entitynumber_value"));
			}
		}
		desc.setParamSetting(settingMap);
		// The description is serialized to a map with the KFlowModel serializer, and the alias
		// shown to the parent is "name(number)".
		KFlowMetaSerializer serializer = new KFlowMetaSerializer("KFlowModel");
		Map<String, Object> descMap = serializer.serializeToMap(desc);
		Map<String, Object> map = new HashMap<>(5);
		map.put("itemId", this.getView().getFormShowParameter().getCustomParam("itemId"));
		map.put("propertyName", this.getView().getFormShowParameter().getCustomParam("propertyName")); // 属性名称
		map.put("metaType", "kflowmeta");
		map.put("alias", String.format("%s(%s)", typeName, typeNumber));
		map.put("value", descMap);
		this.getView().returnDataToParent(map);
		this.getView().close();
	}

	private void selectEntity() {
		ListShowParameter showParameter = new ListShowParameter();
		showParameter.setBillFormId("bos_entityobject");
		FormConfig formConfig = FormMetadataCache.getListFormConfig("bos_entityobject");
		showParameter.setFormId(formConfig.getF7ListFormId());
		showParameter.setLookUp(true);
		showParameter.setMultiSelect(false);
		showParameter.setShowTitle(true);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// Limits the lookup list to bill and base form models; it opens modally with single
		// selection.
		showParameter.getListFilterParameter().getQFilters().add(new QFilter("modeltype", "in",
				new String[] { "BillFormModel", "BaseFormModel" }));
		CloseCallBack closeCallBack = new CloseCallBack(this, CALLBACK_ENTITYOBJECT_CLOSE);
		showParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(showParameter);
	}

}
