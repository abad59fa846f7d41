/*
 * Backs the flow designer form: it routes the designer control's toolbar clicks, property-button
 * clicks, alias lookups and focus-loss events to the handlers here. On bind it loads the flow's
 * designer metadata by the flowId custom parameter, stamps number, name and status into its
 * "kflowmeta" map, caches that JSON snapshot under OLD_METADATA and opens the designer, showing
 * the guide once per user. Save, publish and focus-loss each read the designer content,
 * deserialize "kflowmeta" into a KFlowMetadata and validate it against a cached baseline, then
 * show the errors on the control. Property editor forms are opened modally, and their return data
 * comes back to the designer through closedCallBack.
 */
package kd.bos.kflow.designer;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.DesignerBarListener;
import kd.bos.form.control.KFlowDesigner;
import kd.bos.form.control.events.DesignerBarEvent;
import kd.bos.form.control.events.MouseOutOfFocusEvent;
import kd.bos.form.control.events.MouseOutOfFocusListener;
import kd.bos.form.control.events.PropertyEvent;
import kd.bos.form.control.events.PropertyListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.kflow.designer.property.alias.IKFPropertyConverter;
import kd.bos.kflow.designer.property.alias.KFPropertyConverterFactory;
import kd.bos.kflow.domain.KFlowMetaSerializer;
import kd.bos.kflow.meta.AbstractKFlowElement;
import kd.bos.kflow.meta.KFlowMetadata;
import kd.bos.kflow.meta.KFlowRootAp;
import kd.bos.kflow.meta.validator.common.KFlowValidator;
import kd.bos.kflow.orm.KFlowInstance;
import kd.bos.kflow.orm.KFlowReader;
import kd.bos.kflow.orm.KFlowWriter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.script.annotations.KSObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * K流设计器插件
 */
@KSObject
public class KFlowDesignerPlugin extends AbstractFormPlugin implements DesignerBarListener, PropertyListener,  MouseOutOfFocusListener {
	/**
	 * 日志
	 */
	private static final Log LOG = LogFactory.getLog(KFlowDesignerPlugin.class);    
    /**
     * 设计器控件标识
     */
	private static final String KFLOW_DESIGNER = "kflowdesigner";
    /**
     * 工具栏按钮key
     */
    private static final String BAR_KEY = "key";
    /**
     * 发布
     */
    private static final String BTN_DISTRIBUTION = "distribution";
    /**
     * 保存
     */
    private static final String BTN_SAVE = "save";
    /**
     * 退出
     */
    private static final String BTN_EXIT = "exit";
    /**
     * 快捷键
     */
    private static final String BTN_SHORTCUT = "shortcut";
    /**
     * 流程Id
     */
    private static final String KFLOW_ID = "kflowId";
    /**
     * 旧的元数据
     */
    private static final String OLD_METADATA = "oldmetadata";
    /**
     * Key：是否运行成功
     */
    private static final String KEY_SUCCESS = "success";
    /**
     * Key：是否有警告
     */
    private static final String KEY_WARNING = "warning";
    /**
     * Key：消息内容
     */
    private static final String KEY_MESSAGE = "message";
    /**
     * Key：错误列表
     */
    private static final String KEY_ERRORS = "errors";

    /**
     * Key: 表单Id
     */
    private static final String FORM_ID = "formId";
    /**
     * Key: 打开的子表单
     */
    private static final String PARAM_FORM = "form";
    /**
     * Key: 属性值
     */
    private static final String PARAM_VALUE = "value";
    /**
     * Key: 属性上下文内容
     */
    private static final String PARAM_CONTEXT = "context";
    /**
     * Key: 节点Id
     */
    private static final String PARAM_ITEM_ID = "itemId";
    /**
     * Key: 模型类型
     */
    private static final String PARAM_MODEL_TYPE = "modelType";
    /**
     * Key: 表单元素类型
     */
    private static final String PARAM_META_TYPE = "metaType";
    /**
     * Key: 属性名字
     */
    private static final String PARAM_PROPERTY_NAME = "propertyName";
    /**
     * Key: 属性修改回调
     */
    private static final String PARAM_PROPERTY_EDIT = "propertyEdit";
    /**
     * Key: 属性别名
     */
    private static final String PARAM_ALIAS = "alias";
    
    /**
     * Page id of this designer, passed to each property editor form that click opens.
     */
    private static final String PARAM_DESIGNER_PAGEID = "designerPageId";

	/**
	 * Resource project name used when loading the localized messages shown here.
	 */
	private static final String BOS_KFLOW_DESIGNER = "bos-kflow-designer";

	/**
	 * Name of the transaction opened when publishing writes the enabled flow instance.
	 */
	private static final String KFLOWDESIGNERPLUGIN_DISTRIBUTION = "KFlowDesignerPlugin_distribution";

	/**
	 * Field names on the first-login entity; a user id plus a page id pick out one record.
	 */
	private static final String USERID = "userid";
	
	private static final String PAGEID = "pageid";
	
	/**
	 * Page id value written to and matched in first-login records for this designer.
	 */
	private static final String KF_DESIGNER = "kf_kflowdesigner";

	private static final String KEY_ISFIRSTLOGIN = "isfirstlogin";

	/**
	 * Entity that holds the per-user, per-page first-login flag.
	 */
	private static final String BOS_DEVP_FIRSTLOGIN = "bos_devp_firstlogin";

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * 注册监听器
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // Without these registrations, toolbar clicks, property button clicks and focus-loss
        // events from the designer control would not reach this plugin.
        KFlowDesigner designer = getKFlowDesigner();
        designer.addBarListener(this);
        designer.addPropertyButtonClickListener(this);
        designer.addMouseOutOfFocusListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Only a message is shown during deployment; the form still goes on to bind and open the
        // designer.
        if (EnvTypeHelper.isDeploying()) {
            // 平台正在进行系统升级，暂不允许进行此操作，请稍后再试。
            String msg = ResManager.loadKDString("平台正在进行系统升级，暂不允许进行此操作，请稍后再试。", "KFlowDesignerPlugin_0",
                    "BOS_KFLOW_DESIGNER");
            getView().showMessage(msg);
        }
    }
    
    @Override
    public void afterBindData(EventObject e) {
    	//获取设计器
        KFlowDesigner kFlowDesigner = getKFlowDesigner();
        // getKFlowId reads the flow id from the custom parameters the opener passed in.
        long kflowId = getKFlowId();
        //获取元数据
        Map<String, Object> metadata = KFlowDesignerData.loadKFlowDesignerMetadata(kflowId);
        ((Map) metadata.get("kflowmeta")).put("KFlowNumber", getView().getFormShowParameter().getCustomParam("number"));
		((Map) metadata.get("kflowmeta")).put("KFlowName",getView().getFormShowParameter().getCustomParam("name"));
		// Status is copied only when non-blank, so an absent or blank parameter leaves any status
		// the loader put into kflowmeta untouched.
		String status = getView().getFormShowParameter().getCustomParam("operationstatus");
		if (StringUtils.isNotBlank(status)) {
			((Map) metadata.get("kflowmeta")).put("KFlowFormStatus",getView().getFormShowParameter().getCustomParam("operationstatus"));
		}
        //将元数据放入缓存
        getPageCache().put(OLD_METADATA, SerializationUtils.toJsonString(metadata));
        // The snapshot is cached before the designer opens, so later validations and the first
        // save compare against exactly what was loaded.
        kFlowDesigner.open(metadata);
        
        //新手引导数据更新
        long userId = Long.parseLong(RequestContext.get().getUserId());
        // A user with no first-login record, or one whose flag is false, counts as first-time
        // here.
        boolean isFirstLogin = isFirstLogin(userId);
		if (isFirstLogin) {
			// The flag is written before the guide is shown, so the next time this designer opens
			// for the same user the guide is skipped.
			updateFirstLoginFlag(userId);
			kFlowDesigner.showGuide(true);
		}
    }
    
    /**
     * 判断用户是否是第一次才进入某个页面
     */
	private boolean isFirstLogin(Long userId) {
		// Defaults to false and becomes true only when no record matches or its flag reads false;
		// for example, a user who has never opened the designer has no row and gets true.
		Boolean isFirstLogin = Boolean.FALSE;
		// 查询首次登陆信息
		QFilter userFilter = new QFilter(USERID, "=", userId);
		QFilter formIdFilter = new QFilter(PAGEID, "=", KF_DESIGNER);
		QFilter[] filters = new QFilter[] { userFilter, formIdFilter };
		// Loads only the isfirstlogin property of the record matching both user id and page id.
		DynamicObject firstLoginInfo = BusinessDataServiceHelper.loadSingle(BOS_DEVP_FIRSTLOGIN, KEY_ISFIRSTLOGIN, filters);	
		if (firstLoginInfo == null || !firstLoginInfo.getBoolean(KEY_ISFIRSTLOGIN)) {
			isFirstLogin = Boolean.TRUE;
		}
		return isFirstLogin;
    }

    /**
     * 更新第一次登陆信息
     */
	private void updateFirstLoginFlag(long userId) {
		QFilter userFilter = new QFilter(USERID, "=", userId);
		QFilter formIdFilter = new QFilter(PAGEID, "=", KF_DESIGNER);
		QFilter[] filters = new QFilter[] { userFilter, formIdFilter };
		DynamicObject firstLoginInfo = BusinessDataServiceHelper.loadSingle(BOS_DEVP_FIRSTLOGIN, KEY_ISFIRSTLOGIN, filters);
		// A new record is created with a fresh short UUID, the user id and the page id only when
		// none exists; otherwise the existing record is updated.
		if (firstLoginInfo == null) {
			firstLoginInfo = BusinessDataServiceHelper.newDynamicObject(BOS_DEVP_FIRSTLOGIN);
			String id = Uuid8.generateShortUuid();
			firstLoginInfo.set("id", id);
			firstLoginInfo.set(USERID, userId);
			firstLoginInfo.set(PAGEID, KF_DESIGNER);
		}
		// The flag is stored as "1", which isFirstLogin later reads back through getBoolean.
		firstLoginInfo.set(KEY_ISFIRSTLOGIN, "1");
		SaveServiceHelper.save(new DynamicObject[] { firstLoginInfo });
	}

    /**
     * 工具栏按钮点击事件
     *
     * @param e
     */
    @Override
    public void designerBarClick(DesignerBarEvent e) {
        // An unrecognised key matches no case and does nothing; a null key makes the String switch
        // throw NullPointerException.
        String key = (String) e.getParam().get(BAR_KEY);
        switch (key) {
            case BTN_DISTRIBUTION:
                distribution();
                break;
            case BTN_EXIT:
                exit();
                break;
            case BTN_SAVE:
                save();
                break;
            case BTN_SHORTCUT:
                openShortcutPage();
                break;
        }
    }

    /**
     * 打开快捷键页面
     */
    private void openShortcutPage() {
        // TODO 当前不进行实现
    }

    /**
     * 退出按钮的处理逻辑
     */
    private void exit() {
        this.getView().close();
    }

    /**
     * 保存按钮的处理逻辑
     */
    private void save() {
        // Reads the control by key directly, the same lookup getKFlowDesigner performs.
        KFlowDesigner kFlowDesigner = this.getView().getControl(KFLOW_DESIGNER);

        Map<String, Object> currentContent = kFlowDesigner.getContent();
        // With no content from the control, nothing is validated or saved and no message is shown.
        if (currentContent == null) {
            return;
        }

        //旧的元数据
        String oldContent = this.getPageCache().get(OLD_METADATA);

        //获取流程元模型
        Map<String, Object> kflowData = (Map<String, Object>) currentContent.get("kflowmeta");
        KFlowMetaSerializer serializer = new KFlowMetaSerializer("KFlowModel");
        KFlowMetadata kFlowMetadata = serializer.deserializeFromMap(kflowData, null);
        //取出旧的mate
        String oldMetadata = this.getPageCache().get("oldMetadata") != null ? this.getPageCache().get("oldMetadata") : oldContent;
        // 校验k流标识
        boolean exists = checkKFlowKey(kFlowMetadata, oldMetadata);
        if (exists) {
            //K流标识已经存在，请检查。
            this.getView().showErrorNotification(ResManager.loadKDString("K流标识已经存在，请检查。", "KFlowDesignerPlugin_3", BOS_KFLOW_DESIGNER));
            return;
        }

        //老的元数据
        Map<String, Object> oldMetadataMap = (Map<String, Object>) SerializationUtils.fromJsonString(oldMetadata, Map.class);
        // Saves the current designer content with the parsed baseline for the flow id from the
        // show parameters.
        boolean isSuccess = KFlowDesignerData.save(currentContent, oldMetadataMap, getKFlowId());
        if (isSuccess) {
            // 已经保存成功 cache里存下
            ((Map<String, Object>) oldMetadataMap.get("kflowmeta")).put("saved", true);
            // After a successful save, the cached "oldMetadata" becomes design metadata built from
            // the just-saved model in zh_CN, so later saves and publishes compare against it
            // instead of the opening snapshot.
            this.getPageCache().put("oldMetadata", SerializationUtils.toJsonString(kFlowMetadata.buildDesignMeta("zh_CN")));
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "KFlowDesignerPlugin_1", BOS_KFLOW_DESIGNER));
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("保存失败。", "KFlowDesignerPlugin_2", BOS_KFLOW_DESIGNER));
        }

        // Validation runs whether the save succeeded or not, and its errors are shown on the
        // designer either way.
        String oldMetadataStr = SerializationUtils.toJsonString(oldMetadataMap);
        Map<String, Object> checkResult = KFlowValidator.check(kFlowMetadata, oldMetadataStr);
        boolean success = (boolean) checkResult.get(KEY_SUCCESS);
        // Starts empty so that when validation passes, showErrors receives an empty list.
        List<Map<String, Object>> errorMaps = new ArrayList<>(10);
        if (!success) {
            List<ErrorInfo> errors = (List<ErrorInfo>) checkResult.get(KEY_ERRORS);
            // The ErrorInfo list is round-tripped through JSON so the control receives plain maps.
            String strError = SerializationUtils.toJsonString(errors);
            errorMaps = SerializationUtils.fromJsonStringToList(strError, Map.class);
        }
        kFlowDesigner.showErrors(errorMaps);
    }

    /**
     * 检查k流标识
     *
     * @param kFlowMetadata 流程元模型
     * @param oldContent    json数据
     * @return 是否存在
     */
    private boolean checkKFlowKey(KFlowMetadata kFlowMetadata, String oldContent) {
        // Only the first KFlowRootAp among the items is compared; the loop breaks once it is
        // found.
        List<AbstractKFlowElement> items = kFlowMetadata.getItems();
        for (AbstractKFlowElement item : items) {
            if (item instanceof KFlowRootAp) {
                // With no baseline JSON the key is not checked and the method returns false.
                if (oldContent != null) {
                    Map<String, Object> oldMetadata = (Map<String, Object>) SerializationUtils.fromJsonString(oldContent, Map.class);
                    Map<String, Object> oldMetadataValue = (Map<String, Object>) oldMetadata.get("kflowmeta");
                    String oldKey = "";
                    // The old key comes from KFlowNumber when present; otherwise the baseline is
                    // deserialized and the root element with the same id supplies it, and the key
                    // stays "" if that element is not a root.
                    if (oldMetadataValue.get("KFlowNumber") != null) {
                        oldKey = (String) oldMetadataValue.get("KFlowNumber");
                    } else {
                        KFlowMetaSerializer serializer = new KFlowMetaSerializer("KFlowModel");
                        KFlowMetadata oldKFlowMetadata = serializer.deserializeFromMap(oldMetadataValue, null);
                        AbstractKFlowElement element = oldKFlowMetadata.getElement(item.getId());
                        if (element instanceof KFlowRootAp) {
                            oldKey = element.getKey();
                        }
                    }
                    String key = item.getKey();
                    // Only a changed key triggers a lookup: old "A" and new "B" queries
                    // kf_instance for number "B", while an unchanged key returns false without
                    // querying.
                    if (!oldKey.equals(key)) {
                        QFilter q = new QFilter("number", "=", key);
                        QFilter[] filters = {q};
                        return QueryServiceHelper.exists("kf_instance", filters);
                    }
                }
                break;
            }
        }

        // Reached when the key is unchanged, the baseline is null or no root element exists.
        return false;
    }

    /**
     * 发布按钮的处理逻辑
     */
    private void distribution() {
        // Publishing validates first, then saves, then marks the stored instance enabled.
        KFlowDesigner kFlowDesigner = getKFlowDesigner();
        Map<String, Object> currentContent = kFlowDesigner.getContent();
        if (currentContent == null) {
            return;
        }

        //流程元模型
        String modelType = "KFlowModel";
        Map<String, Object> kflowData = (Map<String, Object>) currentContent.get("kflowmeta");
        KFlowMetaSerializer serializer = new KFlowMetaSerializer(modelType);
        KFlowMetadata kFlowMetadata = serializer.deserializeFromMap(kflowData, null);

        //取出旧的mate
        String oldContent = this.getPageCache().get(OLD_METADATA);
        // Prefers the baseline cached by a successful save and falls back to the opening snapshot.
        String oldMetadata = this.getPageCache().get("oldMetadata") != null ? this.getPageCache().get("oldMetadata") : oldContent;

        //校验
        Map<String, Object> checkResult = KFlowValidator.check(kFlowMetadata, oldMetadata);
        boolean success = (boolean) checkResult.get(KEY_SUCCESS);
        if (success) {
            // The save is given the opening snapshot under OLD_METADATA as its baseline, while
            // validation above used the baseline chosen on the line before.
            boolean isSuccess = KFlowDesignerData.save(currentContent, (Map<String, Object>) SerializationUtils.fromJsonString(oldContent, Map.class), getKFlowId());
            if (isSuccess) {
                KFlowReader reader = new KFlowReader();
                // The instance is reloaded after saving so the enable flag is set on what was just
                // stored.
                KFlowInstance kFlowInstance = reader.loadInstance(getKFlowId());
                kFlowInstance.setEnable(Boolean.TRUE);

                // The view closes only when the write does not throw. On failure the transaction
                // is marked for rollback, the error is logged and shown, and the designer stays open.
                try (TXHandle tx = TX.required(KFLOWDESIGNERPLUGIN_DISTRIBUTION)) {
                    try {
                        KFlowWriter writer = new KFlowWriter();
                        writer.save(kFlowInstance, false);
                        getView().close();
                    } catch (Exception e) {
                        tx.markRollback();
                        LOG.error("发布k流失败", e);
                        this.getView().showErrorNotification(ResManager.loadKDString("发布失败。", "KFlowDesignerPlugin_4", BOS_KFLOW_DESIGNER));
                    }
                }
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("保存失败。", "KFlowDesignerPlugin_2", BOS_KFLOW_DESIGNER));
            }
        } else {
            // Validation failed: the errors are converted to plain maps and shown, and nothing is
            // saved or enabled.
            List<ErrorInfo> errors = (List<ErrorInfo>) checkResult.get(KEY_ERRORS);
            String strError = SerializationUtils.toJsonString(errors);
            List<Map<String, Object>> errorMaps = SerializationUtils.fromJsonStringToList(strError, Map.class);
            kFlowDesigner.showErrors(errorMaps);
        }
    }

    /**
     * 获取设计器控件
     *
     * @return KFlowDesigner
     */
    private KFlowDesigner getKFlowDesigner() {
        return this.getView().getControl(KFLOW_DESIGNER);
    }

    /**
     * 获取流程Id
     *
     * @return kflowId
     */
    private long getKFlowId() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // The Object parameter is cast to Long and unboxed, so a missing flowId throws
        // NullPointerException and a non-Long value throws ClassCastException.
        return (long) showParameter.getCustomParam(KFLOW_ID);
    }

    // region 属性事件 - 可能被子类重写

    /**
     * 点击属性的扩展按钮的处理逻辑
     */
    @Override
    public void click(PropertyEvent e) {
        Map<String, Object> openParameter = (Map<String, Object>) e.getParam().get(PARAM_FORM);
        FormShowParameter showParameter;
        // Only showType "ListType" opens a lookup list; any other or absent showType opens the
        // form described by the parameter map.
        if (openParameter.containsKey("showType") && openParameter.get("showType").equals("ListType")) {
            showParameter = createListShowParameter(openParameter);
        } else {
            showParameter = FormShowParameter.createFormShowParameter(openParameter);
        }

        // Property editors always open modally, whichever kind of parameter was built.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 传入表单的通用参数 - 根据自己的需求添加
        showParameter.setCustomParam(PARAM_ITEM_ID, e.getItemId());
        // The item id and designer page id let the editor know which element and which designer
        // page it is editing.
        showParameter.setCustomParam(PARAM_DESIGNER_PAGEID, this.getView().getPageId());

        // 属性名字用于关闭页面后的泛传参
        String propName = e.getPropertName();
        // The property name goes to the editor along with the current value and context.
        showParameter.setCustomParam(PARAM_PROPERTY_NAME, propName);
        showParameter.setCustomParam(PARAM_VALUE, e.getParam().get(PARAM_VALUE));
        showParameter.setCustomParam(PARAM_CONTEXT, e.getParam().get(PARAM_CONTEXT));
        // 设置当前流程插件所在的表单Id
        showParameter.setParentFormId(this.getPageCache().get("openformid"));

        // 添加回调监听事件，同时可以扩展实现回调事件的方法
        CloseCallBack closeCallBack = new CloseCallBack(this, PARAM_PROPERTY_EDIT);
        // The callback's action id "propertyEdit" is what closedCallBack matches; the control key
        // records which designer control raised the click.
        closeCallBack.setControlKey(((Control) e.getSource()).getKey());
        showParameter.setCloseCallBack(closeCallBack);

        // 打开前的扩展处理
        beforeShowPropertyEdit(e, showParameter);

        // 打开表单
        this.getView().showForm(showParameter);
    }

    /**
     * 在显示编辑属性窗体前的扩展点
     *
     * @param e             事件参数
     * @param showParameter 表单显示参数
     */
    private void beforeShowPropertyEdit(PropertyEvent e, FormShowParameter showParameter) {
        // 空实现
    }

    /**
     * 构建列表方式页面参数
     *
     * @param openParameter 打开参数
     * @return 列表页面参数
     */
    private FormShowParameter createListShowParameter(Map<String, Object> openParameter) {
        // Builds a lookup list for the bill form named by formId, sized by the width and height
        // entries or by 960px by 580px when they are absent.
        FormShowParameter showParameter = new ListShowParameter();
        ((ListShowParameter) showParameter).setBillFormId(openParameter.get(FORM_ID).toString());
        showParameter.setCustomParam("selectaction", "FieldEdit");
        StyleCss css = new StyleCss();
        if (openParameter.containsKey("width")) {
            css.setWidth(openParameter.get("width").toString());
        } else {
            css.setWidth("960px");
        }
        if (openParameter.containsKey("height")) {
            css.setHeight(openParameter.get("height").toString());
        } else {
            css.setHeight("580px");
        }
        // The list form config of the same formId supplies the F7 list form that the lookup shows.
        FormConfig formConfig = FormMetadataCache.getListFormConfig(openParameter.get(FORM_ID).toString());
        showParameter.setFormId(formConfig.getF7ListFormId());
        showParameter.getOpenStyle().setInlineStyleCss(css);
        ((ListShowParameter) showParameter).setLookUp(true);
        // Multi-select is on only when the entry equals the string "true"; a Boolean true does not
        // equal that string, so it leaves multi-select off.
        boolean isMultiSelect = openParameter.containsKey("multiSelect") && openParameter.get("multiSelect").equals("true");
        ((ListShowParameter) showParameter).setMultiSelect(isMultiSelect);
        showParameter.setShowTitle(false);
        // 模型类型
        if (openParameter.containsKey("modeltype")) {
            // A modeltype entry is passed on as a custom parameter; listStyle is looked at only
            // when modeltype is absent, and it switches to the plain list form without lookup.
            String modelType = openParameter.get("modeltype").toString();
            showParameter.setCustomParam("modeltype", modelType);
        } else if (openParameter.containsKey("listStyle")) {
            ((ListShowParameter) showParameter).setLookUp(false);
            showParameter.setFormId(formConfig.getListFormId());
        }

        return showParameter;
    }

    /**
     * 属性编辑页面返回的回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Only returns from editors opened with the propertyEdit callback that carry data are
        // applied; a closed editor with no return data changes nothing.
        if (PARAM_PROPERTY_EDIT.equalsIgnoreCase(e.getActionId()) && e.getReturnData() != null) {
            KFlowDesigner designer = this.getView().getControl(KFLOW_DESIGNER);
            Object returnData = e.getReturnData();
            if (returnData instanceof List) {
                // A List return is applied as several property updates and anything else as a
                // single map.
                designer.setProperty((List) returnData);
            } else {
                designer.setProperty((Map<String, Object>) returnData);
            }

        }
    }
    // endregion

    @Override
    public void getPropertyAlias(PropertyEvent e) {
        // The converter is chosen by the formId of the property's form; when the factory returns
        // null, no alias is sent back.
        Map<String, Object> openParameter = (Map<String, Object>) e.getParam().get(PARAM_FORM);
        String formId = (String) openParameter.get(FORM_ID);
        IKFPropertyConverter cv = KFPropertyConverterFactory.create(formId);
        if (cv != null) {
            cv.setContext(e.getParam().get(PARAM_CONTEXT), e.getItemId());
            // The model type given to the converter is read from the page cache under "modelType".
            cv.setModelType(this.getPageCache().get("modelType"));
            Object value = e.getParam().get(PARAM_VALUE);
            Object alias = cv.convert(value);
            Map<String, Object> para = new HashMap<>();
            para.put(PARAM_ITEM_ID, e.getItemId());
            para.put(PARAM_META_TYPE, e.getMetaType());
            para.put(PARAM_PROPERTY_NAME, e.getPropertName());
            para.put(PARAM_VALUE, value);
            para.put(PARAM_ALIAS, alias);
            // The item id, meta type, property name, raw value and converted alias go back to the
            // designer control that raised the event.
            KFlowDesigner designer = (KFlowDesigner) e.getSource();
            designer.setProperty(para);
        }
    }
    
    /**
     * 处理元素失去焦点的处理逻辑
     *
     * @param event 失去焦点事件
     */
    public void mouseOutOfFocus(MouseOutOfFocusEvent event){
    	// Runs validation whenever an element loses focus, comparing against the opening snapshot
    	// under OLD_METADATA rather than any baseline cached by a save.
    	KFlowDesigner kFlowDesigner = getKFlowDesigner();
    	Map<String, Object> currentContent = kFlowDesigner.getContent();
    	if (currentContent == null) {
    		return;
    	}
    	
    	//流程元模型
    	String modelType = "KFlowModel";
    	Map<String, Object> kflowData = (Map<String, Object>) currentContent.get("kflowmeta");
    	KFlowMetaSerializer serializer = new KFlowMetaSerializer(modelType);
    	// Both the main and the current locale of the binder are set to zh_CN before
    	// deserializing.
    	serializer.getBinder().setMainLcid("zh_CN");
    	serializer.getBinder().setLCId("zh_CN");
    	KFlowMetadata kFlowMetadata = serializer.deserializeFromMap(kflowData, null);
    	
    	//取出旧的mate
    	String oldContent = this.getPageCache().get(OLD_METADATA);
    	
    	//实时校验
    	Map<String, Object> checkResult = KFlowValidator.check(kFlowMetadata, oldContent);
    	boolean success = (boolean) checkResult.get(KEY_SUCCESS);
    	// Starts empty so a passing validation sends an empty error list to the designer.
    	List<Map<String, Object>> errorMaps = new ArrayList<>(10);
    	if (!success) {
    		List<ErrorInfo> errors = (List<ErrorInfo>) checkResult.get(KEY_ERRORS);
    		String strError = SerializationUtils.toJsonString(errors);
    		errorMaps = SerializationUtils.fromJsonStringToList(strError, Map.class);
    	}
    	kFlowDesigner.showErrors(errorMaps);
    }
    
}
