/*
 * Lets the designer configure an "open form" activity and returns it to the opening form as a
 * serialized OpenFormConfig plus a display alias. afterCreateNewData finds the view-type
 * parameters visible from the current item and offers them in the "view" combo. It records the
 * chosen variable in the page cache under VariableEntity and reloads any saved config into the
 * fields. Picking a form fills the parameter-type combo according to the form's model type. The
 * "parameter" button edits entry parameters in a modal dialog whose result is stored as JSON. The
 * confirm button validates the fields, then returnData reads the page cache, builds the config and
 * closes the form.
 */
package kd.bos.kflow.designer.property;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.kflow.api.enums.ValueType;
import kd.bos.kflow.designer.property.alias.KFlowOpenFormConverter;
import kd.bos.kflow.designer.util.VariableContextHelper;
import kd.bos.kflow.domain.KFlowMetaSerializer;
import kd.bos.kflow.meta.KFlowMetadata;
import kd.bos.kflow.meta.ParameterAp;
import kd.bos.kflow.meta.VariableDescription;
import kd.bos.kflow.meta.activity.OpenFormConfig;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OpenFormPlugin extends AbstractFormPlugin implements ClickListener {
	
	private static Log logger = LogFactory.getLog(OpenFormPlugin.class);
	
	public static final String OPENTYPE_MODEL = "Modal";
	public static final String OPENTYPE_MAINNEWTABPAGEL = "MainNewTabPage";
	private static final String VIEW = "view";
	private static final String FORMNAME = "formname";
	private static final String FORMID = "formid";
	private static final String CAPTION = "caption";
	private static final String CONFIRM = "confirm";
	private static final String PARAMETER = "parameter";
	private static final String OPENTYPE = "opentype";
	private static final String PARAMETERTYPE = "parametertype";
	private static final String BOS_FORMMETA = "bos_formmeta";

	private static final String BOS_KFLOW_DESIGNER = "bos-kflow-designer";
	private static final String LISTSHOWPARAMETER = "ListShowParameter";


	/**
	 * Opens the entry-parameter dialog seeded with the map parsed from the current parameter JSON;
	 * the result comes back through closedCallBack under "parameterCallBack".
	 */
	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		if (PARAMETER.equalsIgnoreCase(key)) {
			FormShowParameter fsp = new FormShowParameter();
			fsp.getOpenStyle().setShowType(ShowType.Modal);
			fsp.setFormId("bos_devp_entryparameter");
			fsp.setCaption(ResManager.loadKDString("入口参数列表", "OpenFormPlugin_8", BOS_KFLOW_DESIGNER));
			String params = (String) this.getModel().getValue(PARAMETER);
			// An empty map is passed when no parameters exist yet, so the dialog always receives a
			// non-null "params" value.
			Map<?, ?> mapParams = new HashMap<>();

			if (StringUtils.isNotBlank(params)) {
				mapParams = SerializationUtils.fromJsonString(params, Map.class);
			}
			fsp.setCustomParam("params", mapParams);
			fsp.setCloseCallBack(new CloseCallBack(this, "parameterCallBack"));
			this.getView().showForm(fsp);
		}

	}

	/**
	 * Confirm is handled before the click. Cancelling the event when validation fails leaves the
	 * form open with the error notification shown.
	 */
	@Override
	public void beforeClick(BeforeClickEvent evt) {

		String key = ((Control) evt.getSource()).getKey();
		if (CONFIRM.equalsIgnoreCase(key)) {
			if (!checkNotNull()) {
				evt.setCancel(true);
				return;
			}
			returnData();
		}

	}

	/**
	 * Relies on checkNotNull having ensured that formname is set. It puts alias and value into the
	 * map returned by getCustomParams and sends that map to the parent, so itemId and propertyName
	 * travel back with the result.
	 */
	private void returnData() {
		IDataModel model = this.getModel();
		Map<String, Object> values = this.getView().getFormShowParameter().getCustomParams();

		OpenFormConfig openFormConfig = new OpenFormConfig();
		// The VariableEntity JSON is written by afterCreateNewData. Its "view" entry names the one
		// parameter that was accepted, or is absent when none was, which leaves the config's view
		// null.
		String variableEntity = this.getPageCache().get("VariableEntity");
		Map<String, String> variable = SerializationUtils.fromJsonString(variableEntity, Map.class);
		openFormConfig.setView(variable.get("view"));

		// The F7 field stores a metadata id; the config keeps the form number, and the alias shows
		// that number alongside the form's display name.
		String entityId = (String) ((DynamicObject) model.getValue(FORMNAME)).get("id");
		String formName = MetadataDao.getNumberById(entityId);
		openFormConfig.setFormName(formName);
		openFormConfig.setOpenType((String) model.getValue(OPENTYPE));
		openFormConfig.setCaption(model.getValue(CAPTION).toString());
		openFormConfig.setParameterType((String) model.getValue(PARAMETERTYPE));
		openFormConfig.setParameter((String) model.getValue(PARAMETER));

		Map<String, Object> alias = new HashMap<>();
		alias.put("FormName", formName);
		alias.put("name", ((DynamicObject) model.getValue(FORMNAME)).get("name").toString());
		values.put("alias", (new KFlowOpenFormConverter()).convert(alias));

		// Uses the same single-type serializer that afterCreateNewData uses to read a saved value,
		// so the map round-trips between the two.
		values.put("value", getSer().serializeToMap(openFormConfig, null));
		this.getView().returnDataToParent(values);
		this.getView().close();
	}

	/**
	 * Only the form and the parameter type are required. Both messages are appended into one
	 * string so that a single notification reports every missing field.
	 */
	private boolean checkNotNull() {
		boolean valid = true;
		StringBuilder msg = new StringBuilder();
		IDataModel model = this.getModel();
		if (model.getValue(FORMNAME) == null) {
			msg.append("页面不允许为空。");
			valid = false;
		}
		if (model.getValue(PARAMETERTYPE) == null) {
			msg.append("页面类型不允许为空。");
			valid = false;
		}
		if (!valid) {
			this.getView().showErrorNotification(msg.toString());
		}
		return valid;

	}

	@Override
	public void registerListener(EventObject e) {
		// The form picker's F7 list is redirected to bos_devp_formtreelistf7 each time it opens.
		BasedataEdit ctl = this.getControl(FORMNAME);
		ctl.addBeforeF7SelectListener(evt -> {
			ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
			listShowParameter.setFormId("bos_devp_formtreelistf7");
		});

		this.addClickListeners(FORMNAME, PARAMETER, CONFIRM);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// The context items are wrapped in a minimal KFlowMetadata map so that the serializer can
		// rebuild the item tree. VariableContextHelper then returns the View-typed variables that
		// are visible from itemId.
		List<ComboItem> comboList = new ArrayList<>();
		List<Map<String, Object>> context = this.getView().getFormShowParameter()
				.getCustomParam("context");
		String itemId = this.getView().getFormShowParameter().getCustomParam("itemId");
		Map<String, Object> kflowData = new HashMap<>(4);
		kflowData.put("ParentId", "");
		kflowData.put("_Type_", "KFlowMetadata");
		kflowData.put("InheritPath", "");
		kflowData.put("Items", context);
		KFlowMetaSerializer serializer = new KFlowMetaSerializer("KFlowModel");
		KFlowMetadata kFlowMetadata = serializer.deserializeFromMap(kflowData, null);
		List<ValueType> valueTypes = new ArrayList<>();
		valueTypes.add(ValueType.View);
		List<VariableDescription> availableObjectNames = VariableContextHelper.getAvailableObjectNames(itemId,kFlowMetadata.getItems(), valueTypes);
		int parameters = 0;
		Map<String, String> varEntityMap = new HashMap<>(availableObjectNames.size());
		for (VariableDescription variable : availableObjectNames) {
			// Only variables whose source is a ParameterAp count. The pre-increment makes the
			// first such parameter pass, and every later one disables the fields and shows a tip.
			// For example, with three view parameters the first fills the combo and the tip
			// appears twice.
			if (variable.getSource() instanceof ParameterAp) {


				if (++parameters > 1) {
					this.getView().setEnable(false, FORMNAME, PARAMETERTYPE, CAPTION, OPENTYPE,
							PARAMETER);
					this.getView().showTipNotification(ResManager.loadKDString("存在两个及以上的视图参数，请选择只保留一种。",
							"OpenFormPlugin_10", "bos-kflow-plugin"));
					continue;
				}

				// A parameter without an object type has already been counted, so the
				// zero-parameter check below does not fire for it. If it is the only parameter,
				// the fields end up disabled with an empty combo.
				if (variable.getObjectType() == null) {
					this.getView().setEnable(false, FORMNAME, PARAMETERTYPE, CAPTION, OPENTYPE,
							PARAMETER);
					this.getView().showTipNotification(ResManager.loadKDString("参数业务对象不允许为空，请检查。",
							"OpenFormPlugin_12", "bos-kflow-plugin"));
					continue;
				}

				String entityPath = variable.getObjectType().getEntityPath();
				// Only the first dot-separated segment of the entity path is kept; for example
				// "a.b.c" stores "a" under the variable name. The "view" key records which
				// variable was accepted.
				String[] pathParts = entityPath.split("\\.");
				comboList.add(new ComboItem(new LocaleString(variable.getVariableName()), variable.getVariableName()));
				varEntityMap.put(variable.getVariableName(), pathParts[0]);
				varEntityMap.put("view", variable.getVariableName());
			}
		}
		// With no view parameter at all, every configurable field is disabled and the combo stays
		// empty.
		if (parameters == 0) {
			this.getView().setEnable(false,
					FORMNAME, PARAMETERTYPE, CAPTION, OPENTYPE, PARAMETER);
			this.getView().showTipNotification(ResManager.loadKDString("无可用对象，仅支持选择参数作为对象，且参数类型需为页面。",
					"OpenFormPlugin_11", "bos-kflow-plugin"));
		}
		ComboEdit combo = this.getControl(VIEW);
		combo.setComboItems(comboList);
		// Preselects the accepted parameter; this is null when none was accepted.
		this.getModel().setValue(VIEW, varEntityMap.get("view"));
		this.getPageCache().put("VariableEntity", SerializationUtils.toJsonString(varEntityMap));
		Object value = this.getView().getFormShowParameter().getCustomParam("value");
		IDataModel model = this.getModel();
		// A saved value is parsed from its string form, so a JSON string is expected here. The
		// form number is mapped back to its Entity-category metadata id for the F7 field.
		if (StringUtils.isNotBlank(value)) {
			Map<String, Object> map = SerializationUtils.fromJsonString(value.toString(), Map.class);
			OpenFormConfig openFormConfig = (OpenFormConfig) this.getSer().deserializeFromMap(map, null);
			model.setValue(FORMNAME, MetadataDao.getIdByNumber(openFormConfig.getFormName(), MetaCategory.Entity));
			model.setValue(OPENTYPE, openFormConfig.getOpenType());
			model.setValue(CAPTION, openFormConfig.getCaption());
			model.setValue(PARAMETERTYPE, openFormConfig.getParameterType());
			model.setValue(PARAMETER, openFormConfig.getParameter());
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propertyName = e.getProperty().getName();
		if (FORMNAME.equalsIgnoreCase(propertyName)) {
			DynamicObject formName = (DynamicObject) this.getModel().getValue(FORMNAME);
			if (formName != null) {
					String id = (String) formName.getPkValue();

					if (StringUtils.isNotBlank(id)) {
					DynamicObject form = BusinessDataServiceHelper.loadSingleFromCache(id, BOS_FORMMETA,
							"modeltype,name");
					if (form != null) {
						String modelType = form.getString("modeltype");
						// Widget, mobile bill, mobile user guide and print models hide the
						// parameter type. Any other model type shows it and resets its value to
						// the first option that setComboEdit offers.
						if (!"WidgetFormModel".equals(modelType) && !"MobileBillFormModel".equals(modelType)
								&& !"MobUserGuideFormModel".equals(modelType) && !"PrintModel".equals(modelType)) {
							this.getView().setVisible(true, PARAMETERTYPE);
							// For a model type that setComboEdit does not list, this is null: the
							// field is cleared, stays visible and keeps its previous combo items.
							String defaultValue = setComboEdit(modelType);
							this.getModel().setValue(PARAMETERTYPE, defaultValue);
						} else {
							this.getView().setVisible(false, PARAMETERTYPE);
						}
						}

					}
				}


		}
	}

	/**
	 * Fills the parameter-type combo for three model types and returns the first option's value;
	 * for example, BillFormModel yields "BillShowParameter". Other model types leave the combo
	 * untouched and return null.
	 */
	private String setComboEdit(final String modelType) {
		ComboEdit parameterTypeCombo = this.getView().getControl(PARAMETERTYPE);
		List<ComboItem> comboItems = new ArrayList<>();
		switch (modelType) {
		case "DynamicFormModel":
			comboItems.add(new ComboItem(new LocaleString(
					ResManager.loadKDString("表单", "OpenFormPlugin_1", BOS_KFLOW_DESIGNER)),
					"FormShowParameter"));
			parameterTypeCombo.setComboItems(comboItems);
			break;
		case "BillFormModel":

			comboItems.add(new ComboItem(new LocaleString(
					ResManager.loadKDString("表单", "OpenFormPlugin_1", BOS_KFLOW_DESIGNER)),
					"BillShowParameter"));
			comboItems.add(new ComboItem(new LocaleString(
					ResManager.loadKDString("列表", "OpenFormPlugin_3", BOS_KFLOW_DESIGNER)),
					LISTSHOWPARAMETER));
			comboItems.add(new ComboItem(new LocaleString(
					ResManager.loadKDString("移动表单", "OpenFormPlugin_7", BOS_KFLOW_DESIGNER)),
					"MobileFormShowParameter"));
			comboItems.add(new ComboItem(new LocaleString(
					ResManager.loadKDString("移动列表", "OpenFormPlugin_9", BOS_KFLOW_DESIGNER)),
					"MobileListShowParameter"));
			parameterTypeCombo.setComboItems(comboItems);
			break;
		case "BaseFormModel":
			comboItems.add(new ComboItem(new LocaleString(
					ResManager.loadKDString("表单", "OpenFormPlugin_4", BOS_KFLOW_DESIGNER)),
					"BaseShowParameter"));
			comboItems.add(new ComboItem(new LocaleString(
					ResManager.loadKDString("列表", "OpenFormPlugin_3", BOS_KFLOW_DESIGNER)),
					LISTSHOWPARAMETER));
			comboItems.add(new ComboItem(new LocaleString(
					ResManager.loadKDString("移动表单", "OpenFormPlugin_7", BOS_KFLOW_DESIGNER)),
					"MobileFormShowParameter"));
			comboItems.add(new ComboItem(new LocaleString(
					ResManager.loadKDString("移动列表", "OpenFormPlugin_9", BOS_KFLOW_DESIGNER)),
					"MobileListShowParameter"));
			parameterTypeCombo.setComboItems(comboItems);
			break;
		default:
			break;
		}
		if (comboItems != null && comboItems.size() > 0) {
			return comboItems.get(0).getValue();
		}
		return null;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		// A null return means the dialog closed without confirming, so the stored parameter value
		// is kept.
		if (event.getReturnData() == null) {
			return;
		}
		String callBackID = event.getActionId();
		if("parameterCallBack".equalsIgnoreCase(callBackID)) {
			@SuppressWarnings("unchecked")
			Map<String, Object> ret = (Map<String, Object>) event.getReturnData();
			if(ret != null) {
				// Parameters are stored as a JSON string; click parses this string to seed the
				// dialog, and returnData copies it into the config.
				String sRet = SerializationUtils.toJsonString(ret);
				this.getModel().setValue(PARAMETER, sRet);
				
			}
		}
	}

	/**
	 * A new serializer is built on each call and registers only OpenFormConfig's entity type,
	 * which is all that returnData and afterCreateNewData need to convert.
	 */
	private DcJsonSerializer getSer() {
		List<IDataEntityType> list = new ArrayList<>();
		IDataEntityType dataEntityType = OrmUtils.getDataEntityType(OpenFormConfig.class);
		list.add(dataEntityType);
		return new DcJsonSerializer(list);
	}

}
