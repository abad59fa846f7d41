/*
 * Lets the user pick a view-type flow parameter and one operation of that parameter's entity, then
 * returns the choice as a serialized OperateContent. afterCreateNewData rebuilds flow metadata
 * from the "context" custom parameter, fills the variable combo with the accepted parameter and
 * caches a variable-to-entity map in the page cache. resetOpCombo reads that cache to load the
 * entity's operations into the second combo and caches their key-to-name map under "operates"; it
 * runs on data binding and on every variable change. The OK button validates that an operation was
 * chosen, and returnData then builds the result from the model and the "operates" cache.
 */
package kd.bos.kflow.designer.property;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.kflow.api.enums.ValueType;
import kd.bos.kflow.designer.property.alias.KFlowOperationConverter;
import kd.bos.kflow.designer.util.VariableContextHelper;
import kd.bos.kflow.domain.KFlowMetaSerializer;
import kd.bos.kflow.meta.KFlowMetadata;
import kd.bos.kflow.meta.ParameterAp;
import kd.bos.kflow.meta.VariableDescription;
import kd.bos.kflow.meta.activity.OperateContent;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.operation.Operation;

public class OperateContentPlugin extends AbstractFormPlugin {
	private static final String KEY_OBJECT_NAME = "variable";
	private static final String KEY_OBJECT_OPERATE = "varop";
	private static final String BTN_OK = "btnok";

	@Override
	public void afterCreateNewData(EventObject e) {
		List<ComboItem> comboList = new ArrayList<ComboItem>();
		List<Map<String, Object>> context = this.getView().getFormShowParameter().getCustomParam("context");
		String itemId = this.getView().getFormShowParameter().getCustomParam("itemId");
		// Wraps the context items in the map shape of a serialized KFlowMetadata so the serializer
		// can rebuild the flow; only "Items" carries real content.
		Map<String, Object> kflowData = new HashMap<String, Object>(4);
		kflowData.put("ParentId", "");
		kflowData.put("_Type_", "KFlowMetadata");
		kflowData.put("InheritPath", "");
		kflowData.put("Items", context);
		KFlowMetaSerializer serializer = new KFlowMetaSerializer("KFlowModel");
		KFlowMetadata kFlowMetadata = serializer.deserializeFromMap(kflowData, null);
		// Only variables of ValueType.View are requested from the helper.
		List<ValueType> valueTypes = new ArrayList<ValueType>();
		valueTypes.add(ValueType.View);
		List<VariableDescription> availableObjectNames = VariableContextHelper.getAvailableObjectNames(itemId,
				kFlowMetadata.getItems(), valueTypes);

		// Maps each accepted variable name to the first segment of its entity path, and also
		// stores the accepted name under the key "variable" as the default selection.
		Map<String, String> varEntityMap = new HashMap<String, String>(availableObjectNames.size());
		int parameters = 0;
		for (VariableDescription variable : availableObjectNames) {
			// Variables not sourced from a ParameterAp are skipped without any tip.
			if (variable.getSource() instanceof ParameterAp) {
				parameters++;
				// From the second parameter on, both fields are disabled and a tip is shown, but
				// the first parameter stays in the combo and map. With three parameters the count
				// reaches 3, the tip appears twice and only the first is added.
				if(parameters > 1) {
					this.getView().setEnable(Boolean.FALSE, KEY_OBJECT_NAME, KEY_OBJECT_OPERATE);
					this.getView().showTipNotification(ResManager.loadKDString("存在两个及以上的视图参数，请选择只保留一种。", "OperateContentPlugin_0", "bos-kflow-plugin"));
					continue;
				}
				// A parameter without an object type still increments the count, so it disables
				// the fields here rather than falling into the zero-parameter branch below.
				if (variable.getObjectType() == null) {
					this.getView().setEnable(Boolean.FALSE, KEY_OBJECT_NAME, KEY_OBJECT_OPERATE);
					this.getView().showTipNotification(ResManager.loadKDString("参数业务对象不允许为空，请检查。", "OperateContentPlugin_2", "bos-kflow-plugin"));
					continue;
				}
				String entityPath = variable.getObjectType().getEntityPath();
				// An entity path such as "a.b" contributes "a", later used by resetOpCombo as the
				// entity number.
				String[] pathParts = entityPath.split("\\.");
				comboList.add(new ComboItem(new LocaleString(variable.getVariableName()), variable.getVariableName()));
				varEntityMap.put(variable.getVariableName(), pathParts[0]);
				varEntityMap.put(KEY_OBJECT_NAME, variable.getVariableName());
			}
		}
		// Zero means no View parameter was found at all; the method returns before the combo items
		// or the cache are set.
		if (parameters == 0) {
			this.getView().setEnable(Boolean.FALSE, KEY_OBJECT_NAME, KEY_OBJECT_OPERATE);
			this.getView().showTipNotification(ResManager.loadKDString("无可用对象，仅支持选择参数作为对象，且参数类型需为页面。", "OperateContentPlugin_1", "bos-kflow-plugin"));
			return;
		}
		ComboEdit combo = this.getControl(KEY_OBJECT_NAME);
		combo.setComboItems(comboList);
		// Cached so resetOpCombo can map a variable name to its entity number on later events,
		// the first being the change of the variable just below.
		this.getPageCache().put("VariableEntity", SerializationUtils.toJsonString(varEntityMap));
		this.getModel().setValue(KEY_OBJECT_NAME, varEntityMap.get(KEY_OBJECT_NAME));

		// A saved value restores both selections over the default; the operation is set after the
		// variable because a variable change clears the operation in propertyChanged.
		Object value = this.getView().getFormShowParameter().getCustomParams().get("value");
		if (StringUtils.isNotBlank(value)) {
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) SerializationUtils.fromJsonString(value.toString(),
					Map.class);
			OperateContent operateContent = (OperateContent) this.getSer().deserializeFromMap(map, null);
			this.getModel().setValue(KEY_OBJECT_NAME, operateContent.getObjectName());
			this.getModel().setValue(KEY_OBJECT_OPERATE, operateContent.getOperate());
		}

	}

	@Override
	public void afterBindData(EventObject e) {
		// Rebuilds the operation list for whichever variable the model holds after binding,
		// including one restored from a saved value.
		String variableName = (String) this.getModel().getValue(KEY_OBJECT_NAME);
		this.resetOpCombo(variableName);
	}
	
	/**
	 * Returns early for a blank name or one absent from the cached map; otherwise reads the
	 * entity's runtime metadata by number, shows each root-entity operation by name with its key
	 * as the value, and caches key to name for returnData.
	 */
	private void resetOpCombo(String variableName) {
		if (StringUtils.isBlank(variableName))
			return;
		@SuppressWarnings("unchecked")
		Map<String, String> varEntityMap = (Map<String, String>) SerializationUtils
				.fromJsonString(this.getPageCache().get("VariableEntity"), Map.class);
		String entityNum = varEntityMap.get(variableName);
		if (StringUtils.isBlank(entityNum))
			return;
		EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(
				MetadataDao.getIdByNumber(entityNum, MetaCategory.Entity), MetaCategory.Entity);
		List<ComboItem> comboList = new ArrayList<ComboItem>(entityMetadata.getRootEntity().getOperations().size());
		Map<String, LocaleString> operates = new HashMap<String, LocaleString>(entityMetadata.getRootEntity().getOperations().size());
		for (Operation op : entityMetadata.getRootEntity().getOperations()) {
			comboList.add(new ComboItem(op.getName(), op.getKey()));
			operates.put(op.getKey(), op.getName());
		}
		ComboEdit combo = this.getControl(KEY_OBJECT_OPERATE);
		combo.setComboItems(comboList);
		this.getPageCache().put("operates", SerializationUtils.toJsonString(operates));
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// The old operation key may not exist on the newly chosen entity, so the selection is
		// cleared before the list is reloaded.
		if (KEY_OBJECT_NAME.equals(e.getProperty().getName())) {
			this.getModel().setValue(KEY_OBJECT_OPERATE, null);
			this.resetOpCombo((String) this.getModel().getValue(KEY_OBJECT_NAME));
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.addClickListeners(BTN_OK);
	}

	/**
	 * OK is cancelled when checkNotNull fails; otherwise returnData sends the result and closes
	 * the form.
	 */
	public void beforeClick(BeforeClickEvent evt) {
		String key = ((Control) evt.getSource()).getKey();
		if (BTN_OK.equalsIgnoreCase(key) && !checkNotNull()) {
			evt.setCancel(true);
			return;
		}
		if (BTN_OK.equalsIgnoreCase(key))
			returnData();
	}

	/**
	 * Only the operation is checked; the variable is not, and the failure is shown as an error
	 * notification.
	 */
	private boolean checkNotNull() {
		boolean valid = true;

		StringBuilder msg = new StringBuilder();
		IDataModel model = this.getModel();

		if (model.getValue(KEY_OBJECT_OPERATE) == null) {
			msg.append("对象操作不允许为空。");
			valid = false;
		}
		if (!valid) {
			this.getView().showErrorNotification(msg.toString());
		}

		return valid;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void returnData() {
		OperateContent operateContent = new OperateContent();
		operateContent.setOperate((String) this.getModel().getValue(KEY_OBJECT_OPERATE));
		operateContent.setObjectName((String) this.getModel().getValue(KEY_OBJECT_NAME));
		String operates = this.getPageCache().get("operates");
		Map<String, LocaleString> operateMap = (Map<String, LocaleString>) SerializationUtils.fromJsonString(operates, Map.class);
		// The name is set only when the cached map has entries; a key missing from the map leaves
		// the name null.
		if(!CollectionUtils.isEmpty(operateMap)) {
			operateContent.setOperateName((Map) operateMap.get(operateContent.getOperate()));
		}

		// The return payload starts from the form's custom parameters, with "value" and "alias"
		// put into it.
		Map<String, Object> saveValue = this.getView().getFormShowParameter().getCustomParams();
		saveValue.put("value", this.getSer().serializeToMap(operateContent, null));
		
		Map<String, Object> alias = new HashMap<String, Object>();
		String objectName = operateContent.getObjectName();
		alias.put("ObjectName", objectName);
		alias.put("OperateName", operateMap.get(operateContent.getOperate()));
		saveValue.put("alias", new KFlowOperationConverter().convert(alias));

		this.getView().returnDataToParent(saveValue);
		this.getView().close();
	}

	/**
	 * Builds a serializer that knows only the OperateContent type; it is used both to read a saved
	 * value and to write the result.
	 */
	private DcJsonSerializer getSer() {

		List<IDataEntityType> list = new ArrayList<IDataEntityType>();
		IDataEntityType dataEntityType = OrmUtils.getDataEntityType(OperateContent.class);
		list.add(dataEntityType);
		return new DcJsonSerializer(list);
	}

}
