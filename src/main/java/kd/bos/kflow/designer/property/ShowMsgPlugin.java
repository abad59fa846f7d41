/*
 * Edits a "show message" setting made of a view parameter, a notification kind and a message
 * expression, and returns it serialized as ShowMsgContent. On new data it rebuilds flow metadata
 * from "context" and looks for View-typed variables whose source is a ParameterAp, then fills the
 * "view" combo. It restores earlier values from "value" and embeds the kf_exprdesign expression
 * designer in container "messageedit". The designer's close callback caches its expression under
 * "truevalue". On OK, returnData closes the designer, reads that cached expression and returns the
 * content plus an alias map to the parent.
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
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.kflow.api.enums.ValueType;
import kd.bos.kflow.designer.expression.KExprSettingHelper;
import kd.bos.kflow.designer.property.alias.KFlowShowMsgConverter;
import kd.bos.kflow.designer.util.VariableContextHelper;
import kd.bos.kflow.domain.KFlowMetaSerializer;
import kd.bos.kflow.meta.KFlowMetadata;
import kd.bos.kflow.meta.ParameterAp;
import kd.bos.kflow.meta.VariableDescription;
import kd.bos.kflow.meta.activity.ShowMsgContent;

public class ShowMsgPlugin extends AbstractFormPlugin implements ClickListener {
	/**
	 * "view" is both the combo field key and the varEntityMap key that holds the preselected
	 * variable name.
	 */
	private static final String VIEW = "view";
	private static final String NOTIFICATION = "notification";
	private static final String BTN_OK = "btnok";
	private static final String CONTEXT = "context";
	/**
	 * "truevalue" is both the model field for the message and the page cache key where
	 * closedCallBack stores the designer's expression.
	 */
	private static final String MESSAGE = "truevalue";
	private static final String EXPR_PAGE_ID = "exprPageID";
	
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(BTN_OK);
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
    	List<Map<String, Object>> context = this.getView().getFormShowParameter().getCustomParam(CONTEXT);
    	String itemId = this.getView().getFormShowParameter().getCustomParam("itemId");
    	// Same root map shape as the metadata that deserializeFromMap rebuilds, with the caller's
    	// items under "Items".
    	Map<String, Object> kflowData = new HashMap<>(4);
        kflowData.put("ParentId", "");
        kflowData.put("_Type_", KFlowMetadata.class.getSimpleName());
        kflowData.put("InheritPath", "");
        kflowData.put("Items", context);
        KFlowMetaSerializer serializer = new KFlowMetaSerializer("KFlowModel");
        KFlowMetadata kFlowMetadata = serializer.deserializeFromMap(kflowData,null);
    	List<ValueType> valueTypes = new ArrayList<>();
        // Only View-typed variables are requested.
        valueTypes.add(ValueType.View);
    	List<ComboItem> comboList = new ArrayList<>();
    	List<VariableDescription> availableObjectNames = VariableContextHelper
			.getAvailableObjectNames(itemId, kFlowMetadata.getItems(),valueTypes);
		// Counts parameter-sourced variables. For example, with parameters p1 and p2, p1 fills the
		// combo, while p2 disables the notification field, shows a tip and is skipped; the form
		// then continues with p1.
		int parameters = 0;
		Map<String, String> varEntityMap = new HashMap<>(availableObjectNames.size());
		for (VariableDescription variable : availableObjectNames) {
			if (variable.getSource() instanceof ParameterAp) {
				if (++parameters > 1) {
					getView().setEnable(false, NOTIFICATION);
					getView().showTipNotification(ResManager.loadKDString("存在两个及以上的视图参数，请选择只保留一种。", "ShowMsgPlugin_0", "bos-kflow-plugin"));
					continue;
				}
				// A parameter without an object type disables notification and is skipped, but it
				// has already been counted, so the close at parameters == 0 does not run.
				if (variable.getObjectType() == null) {
					getView().setEnable(false, NOTIFICATION);
					getView().showTipNotification(ResManager.loadKDString("参数业务对象不允许为空，请检查。", "ShowMsgPlugin_2", "bos-kflow-plugin"));
					continue;
				}
				String entityPath = variable.getObjectType().getEntityPath();
				// Only the first dot-separated part of the entity path is kept, so "a.b.c" maps
				// the variable name to "a".
				String[] pathParts = entityPath.split("\\.");
				comboList.add(new ComboItem(new LocaleString(variable.getVariableName()), variable.getVariableName()));
				varEntityMap.put(variable.getVariableName(), pathParts[0]);
				varEntityMap.put(VIEW, variable.getVariableName());
			}
		}
		// The tip goes to the parent view because this form closes right after.
		if (parameters==0){
			getView().setEnable(false, NOTIFICATION);
			getView().getParentView().showTipNotification(ResManager.loadKDString("无可用对象，仅支持选择参数作为对象，且参数类型需为页面。", "ShowMsgPlugin_1", "bos-kflow-plugin"));
			getView().close();
			return;
		}
		ComboEdit combo = this.getControl(VIEW);
        combo.setComboItems(comboList);
    	this.getModel().setValue(VIEW, varEntityMap.get(VIEW));
    	getPageCache().put("VariableEntity", SerializationUtils.toJsonString(varEntityMap));
    	
    	// A saved setting arrives as a JSON string; its notification and message are written to
    	// the model before the designer opens, so the designer starts from the saved message.
    	Object value = getView().getFormShowParameter().getCustomParams().get("value");
		if (StringUtils.isNotBlank(value)) {
			Map<String, Object> map = (Map<String, Object>) SerializationUtils
					.fromJsonString(value.toString(), Map.class);
			ShowMsgContent showMsgContent = (ShowMsgContent) getSer()
					.deserializeFromMap(map, null);
			getModel().setValue(NOTIFICATION, showMsgContent.getNotification());
			getModel().setValue(MESSAGE, showMsgContent.getMessage());
		}
		showMessageForm();
    }
    
    /**
     * Embeds the expression designer 580 high in "messageedit", seeded from itemId, the context
     * items and the current message. Its "ok" close callback arrives in closedCallBack. The page
     * id is cached so that returnData can find and close the embedded view.
     */
    private void showMessageForm() {
    	String value = (String) this.getModel().getValue(MESSAGE);
		String itemId = this.getView().getFormShowParameter().getCustomParam("itemId");
		List<Map<String, Object>> items = this.getView().getFormShowParameter()
				.getCustomParam(CONTEXT);
		FormShowParameter parameter = KExprSettingHelper.createShowParameter(itemId, items, value);
		parameter.getOpenStyle().setShowType(ShowType.InContainer);
		parameter.getOpenStyle().setTargetKey("messageedit");
		parameter.setFormId("kf_exprdesign");
		StyleCss css = new StyleCss();
		css.setHeight("580");
		parameter.getOpenStyle().setInlineStyleCss(css);
		parameter.setCustomParam("isVisible",true);		
		parameter.setCustomParam("showMsg", true);		
		parameter.setCloseCallBack(new CloseCallBack(this, "ok"));
		parameter.setParentFormId(this.getView().getFormShowParameter().getParentFormId());
		this.getView().showForm(parameter);
		getPageCache().put(EXPR_PAGE_ID, parameter.getPageId());
    }

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		String key = ((Control) evt.getSource()).getKey();
		if (BTN_OK.equalsIgnoreCase(key)) {
			if(!checkNotNull()) {
				evt.setCancel(true);
				return;
			}
			returnData();
		}
	}

	/**
	 * Only the notification kind is checked; view and message may be empty.
	 */
	private boolean checkNotNull() {
		boolean valid = true;
		StringBuilder msg = new StringBuilder();
		IDataModel model = getModel();
		Object notification = model.getValue(NOTIFICATION);
		if(notification==null) {
			msg.append("消息种类不允许为空。");
			valid = false;
		}
		if(!valid) {
			getView().showErrorNotification(msg.toString());
		}
		return valid;
	}

    /**
     * The message comes from the page cache entry written by closedCallBack, not from the model's
     * truevalue field. It is set only when the designer page id is cached and that entry is not
     * blank.
     */
    private void returnData() {
    	IDataModel model = getModel();
        Map<String, Object> values = this.getView().getFormShowParameter().getCustomParams();
        ShowMsgContent showMsgContent = new ShowMsgContent();
        showMsgContent.setView((String) model.getValue(VIEW));
        showMsgContent.setNotification((String) model.getValue(NOTIFICATION));
        String pageId = getPageCache().get(EXPR_PAGE_ID);
		if (pageId != null) {
			IFormView view = getView().getView(pageId);
			view.close();
			String message = getPageCache().get(MESSAGE);
			if (StringUtils.isNotBlank(message)) {
				showMsgContent.setMessage(message);
			}
		}
		// The content goes back as a serialized map; "alias" is the converter's result for a map
		// holding only the message.
		values.put("value", getSer().serializeToMap(showMsgContent, null));
		Map<String, Object> alias = new HashMap<String, Object>();
		alias.put("Message", showMsgContent.getMessage());
		values.put("alias",new KFlowShowMsgConverter().convert(alias));
        this.getView().returnDataToParent(values);
        this.getView().close();
    }

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// A null return leaves any previously cached expression in place.
		if (e.getReturnData() == null) {
			return;
		}
		String expression = (String) e.getReturnData();
		getPageCache().put(MESSAGE, expression);
	}

	/**
	 * A serializer that knows only the ShowMsgContent type is built on each call; it reads the
	 * saved value and writes the returned one.
	 */
	private DcJsonSerializer getSer() {
		List<IDataEntityType> list = new ArrayList<IDataEntityType>();
		IDataEntityType dataEntityType = OrmUtils.getDataEntityType(ShowMsgContent.class);
		list.add(dataEntityType);
		return new DcJsonSerializer(list);
	}
}
