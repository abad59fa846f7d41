/*
 * Drives the form for creating a new workflow. When the form is created, the application field is
 * filled from the caller's parameters or the root page cache, and the ISV id is filled too.
 * Pressing OK validates the code, name and application. It then serializes a blank flow into the
 * data field, saves the form, and on success closes it and opens the designer in a new window with
 * the instance id looked up by code. The application picker is redirected to a dedicated app list,
 * and the platform's success message for operations is suppressed.
 */
package kd.bos.kflow.management;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.entity.ISVInfo;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.kflow.api.enums.ValueType;
import kd.bos.kflow.domain.KFlowMetaSerializer;
import kd.bos.kflow.meta.KFlowMetadata;
import kd.bos.kflow.meta.KFlowRootAp;
import kd.bos.kflow.meta.SequenceAp;
import kd.bos.kflow.meta.event.EndEventAp;
import kd.bos.kflow.meta.event.StartEventAp;
import kd.bos.kflow.orm.KFlowInstance;
import kd.bos.kflow.orm.KFlowReader;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 新建工作流页面插件
 */
public class KFNewBuildPlugin extends AbstractFormPlugin {

	private static final String KF_INSTANCE = "kf_instance";
	private static final String KF_DESIGNER = "kf_kflowdesigner";

	private static final String NAME = "name";
	private static final String NUMBER = "number";
	private static final String DESCRIPTION = "desc";
	private static final String KFLOW_ID = "kflowId";
	private static final String BTN_OK = "btnok";
	private static final String APPID = "appid";
	private static final String DATA = "data";
	private static final String ISV = "isv";
	private static final String ISCLOUD = "isCloud";
	private static final String GROUPID = "groupid";
	private static final String BOS_KFLOW_PLUGIN = "bos-kflow-plugin";

	@Override
	public void registerListener(EventObject e) {
	    BasedataEdit basedataEdit = this.getControl(APPID);
	    // Each time the application picker opens, it is switched to the bos_kflow_applist form and
	    // given the hideNoCode flag.
	    basedataEdit.addBeforeF7SelectListener(new BeforeF7SelectListener() {
			@Override
			public void beforeF7Select(BeforeF7SelectEvent e) {
				FormShowParameter parameter = e.getFormShowParameter();
				parameter.setCustomParam("hideNoCode", "hideNoCode");
				parameter.setFormId("bos_kflow_applist");
			}
		});
		this.addClickListeners(BTN_OK);
		super.registerListener(e);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IDataModel model = this.getModel();
		FormShowParameter parameter = this.getView().getFormShowParameter();
		Map<String, Object> customParams = parameter.getCustomParams();
		// The application passed by the caller is used only when isCloud is passed as well;
		// otherwise the field stays empty and the fallback below applies.
		if(customParams.get(ISCLOUD) != null &&  customParams.get(APPID) != null) {
			boolean isCloud = (boolean)customParams.get(ISCLOUD);
			String appid= (String) customParams.get(APPID);
			model.setValue(APPID, appid);
		}
		// The fallback reads "bizappid" from the page cache of the root page. That value may also
		// be absent, which leaves the field unset.
		if(model.getValue(APPID) == null) {
			String rootPageId = parameter.getRootPageId();
			IPageCache parentPageCache = this.getView().getView(rootPageId).getPageCache();
			String appid = parentPageCache.get("bizappid");
			model.setValue(APPID, appid);
		}
		ISVInfo isv = ISVServiceHelper.getISVInfo();
        // The ISV field is always set from the current ISV, whichever path set the application.
        model.setValue(ISV, isv.getId());
	}
	
	/**
	 * Builds the smallest valid flow: a root node plus start and end events, joined by one
	 * sequence line. The start, end and line all point to the root as their parent, and each node
	 * gets a fresh Uuid16 id. The flow's key is the entered code, and a blank flow returns
	 * Nothing.
	 */
	private KFlowMetadata createBlankTemplate(String number, String name, String desc) {
		KFlowMetadata metadata = new KFlowMetadata();

		// 创建RootAP
		KFlowRootAp root = new KFlowRootAp();
		root.setId(Uuid16.create().toString());
		root.setName(new LocaleString(name));
		root.setKey(number);
		root.setDescription(new LocaleString(desc));
		root.setReturnType(ValueType.Nothing.toString());

		// 创建StartEventAp
		StartEventAp start = new StartEventAp();
		start.setId(Uuid16.create().toString());
		start.setName(new LocaleString("StartEventAp"));
		start.setParentId(root.getId());

		// 创建EndEventAp
		EndEventAp end = new EndEventAp();
		end.setId(Uuid16.create().toString());
		end.setName(new LocaleString("EndEventAp"));
		end.setParentId(root.getId());

		// 创建连接线
		SequenceAp sequence = new SequenceAp();
		sequence.setId(Uuid16.create().toString());
		sequence.setName(new LocaleString("SequenceAp"));
		// The sequence is wired by id, so the start and end ids must be created before this point.
		sequence.setOriginId(start.getId());
		sequence.setDestId(end.getId());
		sequence.setParentId(root.getId());

		metadata.getItems().add(root);
		metadata.getItems().add(start);
		metadata.getItems().add(end);
		metadata.getItems().add(sequence);

		return metadata;
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		if(key.equals(BTN_OK)) {
			infoCheck();
		}
	}

	private void infoCheck() {
		IDataModel model =  this.getModel();
		String number =  model.getValue(NUMBER).toString();
		String name =  model.getValue(NAME).toString();
		String desc = model.getValue(DESCRIPTION).toString();
		DynamicObject app = (DynamicObject) model.getValue(APPID);
		String appNumber = null;
		if(app!=null) {
			appNumber = app.getString(NUMBER);
		}
		// The pattern must match the whole code, so "ab-c" fails while "_ab" passes here and is
		// caught by the underscore rule next.
		String regex = "[a-z0-9A-Z_]+";
		QFilter q = new QFilter(NUMBER, "=", number);
		QFilter[] filters = {q};
		// The existence query runs on every OK press, even when an earlier check fails and its
		// answer is never used.
		boolean exists = QueryServiceHelper.exists(KF_INSTANCE, filters);
		// Only when all three fields are blank is one combined message shown; otherwise the first
		// blank field in the order code, name, application is reported. Example: a 26-character
		// code made of letters passes the pattern and underscore checks and then fails the length
		// check.
		if(StringUtils.isBlank(number) && StringUtils.isBlank(name) && StringUtils.isBlank(appNumber)) {
			this.getView().showErrorNotification(ResManager.loadKDString("请填写编码、名称、所属应用。", "KFNewBuildPlugin_0", BOS_KFLOW_PLUGIN));
		}else if(StringUtils.isBlank(number)) {
			this.getView().showErrorNotification(ResManager.loadKDString("请填写编码。", "KFNewBuildPlugin_1", BOS_KFLOW_PLUGIN));
		}else if(StringUtils.isBlank(name)) {
			this.getView().showErrorNotification(ResManager.loadKDString("请填写名称。", "KFNewBuildPlugin_2", BOS_KFLOW_PLUGIN));
		}else if(StringUtils.isBlank(appNumber)) {
			this.getView().showErrorNotification(ResManager.loadKDString("请选择所属应用。", "KFNewBuildPlugin_3", BOS_KFLOW_PLUGIN));
		}else if(!Pattern.matches(regex, number)){
			this.getView().showErrorNotification(ResManager.loadKDString("编码需采用字母、数字或下划线进行命名。", "KFNewBuildPlugin_4", BOS_KFLOW_PLUGIN));
		}else if(number.startsWith("_") || number.endsWith("_")){
			this.getView().showErrorNotification(ResManager.loadKDString("编码不能以下划线开头或结尾。", "KFNewBuildPlugin_5", BOS_KFLOW_PLUGIN));
		}else if(number.length()>25) {
			this.getView().showErrorNotification(ResManager.loadKDString("编码长度不得超过25。", "KFNewBuildPlugin_6", BOS_KFLOW_PLUGIN));
		}else if(exists) {
			this.getView().showErrorNotification(ResManager.loadKDString("编码已存在,请重新填写。", "KFNewBuildPlugin_7", BOS_KFLOW_PLUGIN));
		}else {
			KFlowMetadata blankTemplate =createBlankTemplate(number, name, desc);
			KFlowMetaSerializer serializer = new KFlowMetaSerializer("KFlowModel");
			// The blank flow is diffed against a null base and stored in the data field, so the
			// save below writes the flow definition together with the header fields.
			String data = serializer.buildDiffXml(blankTemplate, null);
			
			model.setValue(DATA, data);
			// 调用保存操作保存单据数据
			OperationResult result = this.getView().invokeOperation("save");
			// The form closes before the designer opens, and only after a successful save: the
			// designer looks up the instance by number. A failed save keeps the form and its data.
			if (result.isSuccess()) {
				this.getView().close();
				showKFlowDesigner(number, name);
			}
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		// Hides the platform's own success message after any successful operation on this form;
		// failures still show theirs.
		OperationResult result = e.getOperationResult();
		if(result.isSuccess()) {
			result.setShowMessage(false);
		}
	}

	private void showKFlowDesigner(String number, String name) {
		FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(KF_DESIGNER);
        KFlowReader reader = new KFlowReader();
        // The id is looked up by code after saving, and when no instance is found the designer
        // still receives the kflowId key, with a null value.
        KFlowInstance kFlowInstance = reader.loadInstanceByNumber(number);
        Map<String, Object> customParams = new HashMap<String, Object>();
        customParams.put(NUMBER, number);
        customParams.put(NAME, name);
        if (kFlowInstance != null) {
        	customParams.put(KFLOW_ID, kFlowInstance.getId());
        }else {
        	customParams.put(KFLOW_ID, null);
        }
        parameter.setCustomParams(customParams);
        // The designer opens in a new window, separate from the creation form that has just
        // closed.
        parameter.getOpenStyle().setShowType(ShowType.NewWindow);
        this.getView().showForm(parameter);
    }
}
