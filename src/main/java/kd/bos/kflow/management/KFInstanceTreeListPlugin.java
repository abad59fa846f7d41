/*
 * Drives a tree-list page of K-flow instances. The left tree lists business clouds with their apps
 * beneath them, and choosing a node narrows the list to instances whose appid belongs to that
 * node. Toolbar clicks go through beforeItemClick to the add, modify, delete, enable, disable,
 * import and export actions, and most of these check a permission item and write an app log.
 * Delete and export ask for confirmation, and the answer comes back through confirmCallBack; the
 * add and import forms return through closedCallBack. Reference counts are loaded in
 * beforePackageData and written into each row in packageData. afterBindData then stores the ids
 * with no references in the page cache, where the delete check reads them.
 */
package kd.bos.kflow.management;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.IntegerColumnDesc;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.kflow.meta.KFlowMetadata;
import kd.bos.kflow.meta.validator.common.KFlowValidator;
import kd.bos.kflow.orm.KFlowDataScriptBuilder;
import kd.bos.kflow.orm.KFlowInstance;
import kd.bos.kflow.orm.KFlowReader;
import kd.bos.kflow.utils.KFlowMetaUtil;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListGridView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.utils.LogPrintUtil;
import kd.bos.utils.SecurityTypeEnum;

/**
 * K流列表控制类
 */
public class KFInstanceTreeListPlugin extends StandardTreeListPlugin {

    private static Log log = LogFactory.getLog(KFInstanceTreeListPlugin.class);

    /**
     * Form id of the instance entity. It is also the entity checked for permissions, loaded by
     * BusinessDataServiceHelper, deleted in deleteProcess and named in every app log written here.
     */
    private static final String KF_INSTANCE = "kf_instance";
    private static final String KF_IMPORT = "kf_import";
    private static final String KF_REFERENCE = "kf_reference";
    /**
     * Table the export script is built from; the FID condition in exportProcess selects one row of
     * it.
     */
    private static final String TABLE_NAME = "t_kf_instance";
    private static final String KF_DESIGNER = "kf_kflowdesigner";
    /**
     * Toolbar item keys matched in beforeItemClick; any other key falls to the default branch and
     * does nothing.
     */
    private static final String BTN_ADDNEW = "btn_addnew";
    private static final String BTN_MODIFY = "btn_modify";
    private static final String BTN_DELETE = "btn_delete";
    private static final String BTN_DISABLE = "btn_disable";
    private static final String BTN_ENABLE = "btn_enable";
    private static final String BTN_IMPORT = "btn_import";
    private static final String BTN_EXPORT = "btn_export";
    /**
     * Field keys shared by the tree queries, the list filters and the custom parameters passed to
     * opened forms.
     */
    private static final String ID = "id";
    private static final String KFLOW_ID = "kflowId";
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String APPID = "appid";
    private static final String ISCLOUD = "isCloud";
    /**
     * The enabled field. delProcessConfirm reads it as a string and allows deletion only when it
     * is "0".
     */
    private static final String STATUS = "enabled";
    /**
     * Key of the extra list column added in beforeCreateListColumns and filled in packageData; its
     * hyperlink opens the reference list.
     */
    private static final String REFERENCED_COUNT = "referencedcount";
    private static final String OPERATIONSTATUS = "operationstatus";

    /**
     * Callback ids. The add and import ids come back in closedCallBack, and the delete and export
     * ids come back in confirmCallBack.
     */
    private static final String ADD_NEW_PROCESS = "addnewprocess";
    private static final String DEL_PROCESS = "delprocess";
    private static final String IMPORT_KFLOW = "importkflow";
    private static final String EXPORT_KFLOW = "exportkflow";

    /**
     * Resource project passed to every ResManager.loadKDString call for localized text.
     */
    private static final String BOS_KFLOW_PLUGIN = "bos-kflow-plugin";

    /**
     * Key of the boolean result in both the validator's result map and the JSON returned by the
     * import form.
     */
    private static final String SUCCESS = "success";

    /**
     * Handles list hyperlinks. The number column opens the designer in view mode and the
     * reference-count column opens the reference list. Only these two columns have the event
     * cancelled.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        if (NUMBER.equals(fieldName)) {
            this.showInstance();
            args.setCancel(true);
        }

        if (REFERENCED_COUNT.equals(fieldName)) {
            this.showReferenced();
            args.setCancel(true);
        }
    }

    /**
     * Routes toolbar clicks by item key. Each handler shows its own messages, so the click event
     * itself is never cancelled here.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            case BTN_ADDNEW:
                this.addNewProcess();
                break;
            case BTN_MODIFY:
                this.modifyProcess();
                break;
            case BTN_DELETE:
                this.delProcessConfirm();
                break;
            case BTN_ENABLE:
                this.enableConfirm();
                break;
            case BTN_DISABLE:
                this.disableConfirm();
                break;
            case BTN_IMPORT:
                this.importConfirm();
                break;
            case BTN_EXPORT:
                this.exportConfirm();
                break;
            default:
                break;
        }
    }

    /**
     * 新建K流，显示新建页面
     */
    private void addNewProcess() {
        // Checks the add permission item for the current user with org 0; any result other than 1
        // is a refusal.
        long userId = RequestContext.get().getCurrUserId();
        int permission = PermissionServiceHelper.checkPermission(userId, 0L, null, KF_INSTANCE, "47156aff000000ac");
        if (permission != 1) {
            // The call writes the over-permission security log and returns the message shown here.
            this.getView().showErrorNotification(getPermForbidMessage("47156aff000000ac", KF_INSTANCE, null));
            return;
        }
        // In the tree built by initTree, this id is "-1" for the root, a cloud id, or an app id.
        String currentNodeId = this.getTreeModel().getCurrentNodeId().toString();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(KF_INSTANCE);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(ResManager.loadKDString("新建K流", "KFInstanceTreeListPlugin_0", BOS_KFLOW_PLUGIN));
        // isCloud runs an existence query on bos_devportal_bizcloud, so this costs one database
        // lookup.
        boolean isCloud = isCloud(currentNodeId);

        // Only an app node is passed to the form as the default appid. For the root or a cloud
        // node, no custom params are set. This branch runs only when isCloud is false, so the
        // ISCLOUD entry put here is always false.
        if (!"-1".equals(currentNodeId) && !isCloud) {
            Map<String, Object> customParams = new HashMap<>();
            customParams.put(APPID, currentNodeId);
            customParams.put(ISCLOUD, isCloud);
            parameter.setCustomParams(customParams);
        }
        
        // When the modal form closes, closedCallBack receives this id and refreshes the list.
        CloseCallBack callBack = new CloseCallBack(this, ADD_NEW_PROCESS);
        parameter.setCloseCallBack(callBack);
        this.getView().showForm(parameter);
        
        // The add action is logged as soon as the form is shown, whether or not the user later
        // saves.
        String result = ResManager.loadKDString("编号%s，触发新建。", "KFInstanceTreeListPlugin_35", BOS_KFLOW_PLUGIN);
        AppUtils.addLog(KF_INSTANCE, ResManager.loadKDString("新建操作", "KFInstanceTreeListPlugin_36", BOS_KFLOW_PLUGIN), result);
    }

    /**
     * 修改K流，新窗口打开K流设计器，如果K流已启用，则提示无法修改
     */
    private void modifyProcess() {
        // Checks the edit permission item and then requires a current row before anything is
        // loaded.
        long userId = RequestContext.get().getCurrUserId();
        int permission = PermissionServiceHelper.checkPermission(userId, 0L, null, KF_INSTANCE, "4715a0df000000ac");
        if (permission != 1) {
            this.getView().showErrorNotification(getPermForbidMessage("4715a0df000000ac", KF_INSTANCE, null));
            return;
        }
        ListSelectedRow currentRow = ((ListView) this.getView()).getCurrentSelectedRowInfo();
        if (currentRow == null) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "KFInstanceTreeListPlugin_1", BOS_KFLOW_PLUGIN));
            return;
        }
        // The primary key is cast to long, so a key of any other type throws ClassCastException.
        // The instance is loaded again to read its enabled flag.
        long pkValue = (long) currentRow.getPrimaryKeyValue();
        KFlowReader reader = new KFlowReader();
        KFlowInstance kFlowInstance = reader.loadInstance(pkValue);
        if (kFlowInstance.isEnable()) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("该K流已经启用，请禁用后再修改。", "KFInstanceTreeListPlugin_3", BOS_KFLOW_PLUGIN));
        } else {
            // The designer opens in a new window with the row's id, number and name. showInstance
            // passes the same keys with the status "view" instead of "edit".
            FormShowParameter parameter = new FormShowParameter();
            Map<String, Object> customParams = new HashMap<>();
            customParams.put(KFLOW_ID, currentRow.getPrimaryKeyValue());
            customParams.put(NUMBER, currentRow.getNumber());
            customParams.put(NAME, currentRow.getName());
            customParams.put(OPERATIONSTATUS, "edit");
            parameter.setCustomParams(customParams);
            parameter.setFormId(KF_DESIGNER);
            parameter.getOpenStyle().setShowType(ShowType.NewWindow);
            
            // Formats the row number into the log text; the log is written before the designer
            // opens.
            String result = String.format(ResManager.loadKDString("编号%s，触发修改。", "KFInstanceTreeListPlugin_38", BOS_KFLOW_PLUGIN), currentRow.getNumber());
            AppUtils.addLog(KF_INSTANCE, ResManager.loadKDString("修改操作", "KFInstanceTreeListPlugin_17", BOS_KFLOW_PLUGIN), result);
            this.getView().showForm(parameter);
        }
    }

    /**
     * 启用前先判断K流是否已经启用，未启用则校验K流配置的正确性，正确则启用，反之，提示错误信息
     */
    private void enableConfirm() {
        // Only the current row's enabled state is checked here. The validator in enable then
        // covers every selected row.
        ListSelectedRow currentRow = ((ListView) this.getView()).getCurrentSelectedRowInfo();
        if (currentRow == null) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "KFInstanceTreeListPlugin_1", BOS_KFLOW_PLUGIN));
        } else {
            long pkValue = (long) currentRow.getPrimaryKeyValue();
            KFlowReader reader = new KFlowReader();
            KFlowInstance kFlowInstance = reader.loadInstance(pkValue);
            if (kFlowInstance.isEnable()) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("该K流已经启用。", "KFInstanceTreeListPlugin_5", BOS_KFLOW_PLUGIN));
            } else {
                // Passes the current row so enable can turn its stored instance into flow metadata
                // and validate it.
                this.enable(currentRow);
            }
        }
    }

    /**
     * 禁用前先判断K流是否已经禁用，未禁用则禁用，反之，提示错误信息
     */
    private void disableConfirm() {
        // Mirrors enableConfirm: the current row is reloaded, and an already disabled flow is only
        // reported.
        ListSelectedRow currentRow = ((ListView) this.getView()).getCurrentSelectedRowInfo();
        if (currentRow == null) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "KFInstanceTreeListPlugin_1", BOS_KFLOW_PLUGIN));
        } else {
            long pkValue = (long) currentRow.getPrimaryKeyValue();
            KFlowReader reader = new KFlowReader();
            KFlowInstance kFlowInstance = reader.loadInstance(pkValue);
            if (!kFlowInstance.isEnable()) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("该K流已被禁用。", "KFInstanceTreeListPlugin_8", BOS_KFLOW_PLUGIN));
            } else {
                // disable invokes the view's "disable" operation and passes no row.
                this.disable();
            }
        }
    }

    /**
     * 导入按钮监听，校验权限，打开导入页面
     */
    private void importConfirm() {
        // Checks the import permission item before the import form opens.
        long userId = RequestContext.get().getCurrUserId();
        int permission = PermissionServiceHelper.checkPermission(userId, 0L, null, KF_INSTANCE, "4730fc9f000003ae");
        if (permission != 1) {
            this.getView().showErrorNotification(getPermForbidMessage("4730fc9f000003ae", KF_INSTANCE, null));
            return;
        }
        // An empty custom params map is set. The import form returns its JSON result to
        // closedCallBack under IMPORT_KFLOW.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(KF_IMPORT);
        Map<String, Object> customParams = new HashMap<>();
        parameter.setCustomParams(customParams);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, IMPORT_KFLOW);
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
        
        String result = ResManager.loadKDString("触发导入。", "KFInstanceTreeListPlugin_34", BOS_KFLOW_PLUGIN);
        AppUtils.addLog(KF_INSTANCE, ResManager.loadKDString("导入操作", "KFInstanceTreeListPlugin_30", BOS_KFLOW_PLUGIN), result);
    }

    /**
     * 导出按钮监听，校验权限，确认后导出
     */
    private void exportConfirm() {
        // Checks the export permission item, then requires a current row.
        long userId = RequestContext.get().getCurrUserId();
        int permission = PermissionServiceHelper.checkPermission(userId, 0L, null, KF_INSTANCE, "4730fc9f000004ae");
        if (permission != 1) {
            this.getView().showErrorNotification(getPermForbidMessage("4730fc9f000004ae", KF_INSTANCE, null));
            return;
        }
        ListSelectedRow currentRow = ((ListView) this.getView()).getCurrentSelectedRowInfo();
        if (currentRow == null) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择需要导出的K流。", "KFInstanceTreeListPlugin_6", BOS_KFLOW_PLUGIN));
        } else {
            // Export runs later in exportProcess, only if the user answers Yes to this
            // confirmation.
            this.getView().showConfirm(
                    ResManager.loadKDString("请确认是否导出所选K流。", "KFInstanceTreeListPlugin_26", BOS_KFLOW_PLUGIN),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener(EXPORT_KFLOW));
        }
    }

    /**
     * 导出功能，将K流的实例表的信息导出为SQL和XML文件
     */
    @SuppressWarnings("unchecked")
    private void exportProcess(MessageBoxClosedEvent event) {
        // Any answer other than Yes returns without exporting or logging.
        if (event.getResult() == MessageBoxResult.Yes) {
            // The current row is read again at callback time, and its long key drives the script
            // condition below.
            ListSelectedRow currentRow = ((ListView) this.getView()).getCurrentSelectedRowInfo();
            long pkValue = (long) currentRow.getPrimaryKeyValue();
            String number = currentRow.getNumber();
            KFlowDataScriptBuilder builder = new KFlowDataScriptBuilder();
            // The script is generated against the "sys" database route.
            String dbRoute = "sys";
            // id,number,groupid,data,isv,version,appid,enable,creator,createdate,modifier,modifydate,name,desc
            // The column order here matches the field list in the comment above. The generated
            // INSERT script follows this order.
            String tableColumn = "FID,FNUMBER,FGROUPID,FDATA,FISV,FVERSION,FAPPID,FENABLED,FCREATORID,FCREATEDATE,FMODIFIERID,FMODIFYDATE,FNAME,FDESC";
            // For pkValue 12345 the condition is "FID = 12345". The key is a long, so it goes in
            // unquoted.
            String condition = String.format("FID = %1$s", pkValue);
            Map<String, Object> scriptMap;
            try {
                // Any failure in the builder is rethrown as a business exception that carries the
                // original message.
                scriptMap = builder.genInsertSQLScript(DBRoute.of(dbRoute), TABLE_NAME, tableColumn, condition, "", "");
            } catch (Exception ex) {
                throw new KDBizException(ex, BosErrorCode.bOS, String.format("KSQLExpPlugin Error:%s.", ex.getMessage()));
            }

            // The builder's map holds the SQL text under "sql" and, optionally, a map of
            // StringWriters under "xml".
            String sqlScript = (String) scriptMap.get("sql");
            // File names are the row number, an underscore and a yyyyMMddHHmmss timestamp; for
            // number KF001 this gives KF001_<timestamp>.sql.
            String sqlName = String.format("%s_%s.sql", currentRow.getNumber(),new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
            String xmlName = String.format("%s_%s.xml", currentRow.getNumber(),new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
            try (InputStream inputStream = new ByteArrayInputStream(sqlScript.getBytes(StandardCharsets.UTF_8));) {
                
                String zipName = String.format("%s_%s.zip", number,new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
                // Saves the SQL bytes to the temporary file cache, which returns a URL to include
                // in the zip.
                String sqlUrl = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(sqlName, inputStream,
                        5000);

                Object xmlResult = scriptMap.get("xml");
                if (xmlResult != null) {
                    // Slot 0 holds the SQL URL and slot 1 the XML URL. Every XML entry is saved
                    // under the same xmlName and written to slot 1, so slot 1 ends with the URL of
                    // the last entry saved.
                    String[] xmlUrls = new String[2];
                    xmlUrls[0] = sqlUrl;
                    HashMap<String, Object> xmlStrMap = (HashMap<String, Object>) xmlResult;
                    for (Map.Entry<String, Object> xmlEntry : xmlStrMap.entrySet()) {
                        StringWriter xmlWriter = (StringWriter) xmlEntry.getValue();
                        byte[] xmlBytes = xmlWriter.toString().getBytes(StandardCharsets.UTF_8);
                        try (InputStream xmlInputStream = new ByteArrayInputStream(xmlBytes);) {
                            String xmlUrl = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(xmlName,xmlInputStream, 5000);
                            xmlUrls[1] = xmlUrl;
                        } catch (Exception ex) {
                            // A failure saving XML is raised as a download-failed exception, and
                            // the outer catch then wraps it once more.
                            throw new KDException(ex, BosErrorCode.downloadFailed, String.format("KSQLExpPlugin error:%s.", ex.getMessage()));
                        }
                    }
                    exportFile(zipName, xmlUrls);
                } else {
                    // Without XML output, the zip holds only the SQL file.
                    String[] urls = new String[1];
                    urls[0] = sqlUrl;
                    exportFile(zipName, urls);
                }

            } catch (Exception ex) {
                // Catches failures from saving, compressing or opening the URL and reports each
                // one as a download failure with its message.
                throw new KDException(ex, BosErrorCode.downloadFailed, String.format("KSQLExpPlugin error:%s.", ex.getMessage()));
            }
            // The log entry and the success message are reached only after the zip URL was opened
            // without an exception.
            String result = String.format(ResManager.loadKDString("编号%s，触发导出。", "KFInstanceTreeListPlugin_33", BOS_KFLOW_PLUGIN), number);
            AppUtils.addLog(KF_INSTANCE, ResManager.loadKDString("导出操作", "KFInstanceTreeListPlugin_30", BOS_KFLOW_PLUGIN), result);
            this.getView().showSuccessNotification(ResManager.loadKDString("文件导出成功。", "KFInstanceTreeListPlugin_27", BOS_KFLOW_PLUGIN));
        }
    }

    /**
     * Compresses the cached files at the given URLs into one named zip in the temporary file cache
     * and opens the returned URL in the client.
     */
    private void exportFile(String zipName, String[] urls) {
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().compress(zipName, urls, 5000);
        this.getView().openUrl(url);
    }

    /**
     * 构建无权限提示信息并写安全日志
     * 
     * @param permItem 权限ID
     * @param formId 表单ID
     * @param bizAppId 业务应用ID
     */
    private static String getPermForbidMessage(String permItem, String formId, String bizAppId) {
        // A permission item not matched below leaves both strings empty, so an empty message is
        // logged and returned.
        String permForbid = "";
        String opName = "";
        // Each known permission item maps to a localized refusal naming the kf_instance form, plus
        // an operation name for the security log.
        if ("47156aff000000ac".equals(permItem)) {
            permForbid = String.format(
                    ResManager.loadKDString("无“%1$s”的“新增”权限，请联系管理员。", "KFInstanceTreeListPlugin_18", BOS_KFLOW_PLUGIN),
                    KF_INSTANCE);
            opName = ResManager.loadKDString("新增", "KFInstanceTreeListPlugin_19", BOS_KFLOW_PLUGIN);
        } else if ("4715a0df000000ac".equals(permItem)) {
            permForbid = String.format(
                    ResManager.loadKDString("无“%1$s”的“修改”权限，请联系管理员。", "KFInstanceTreeListPlugin_20", BOS_KFLOW_PLUGIN),
                    KF_INSTANCE);
            opName = ResManager.loadKDString("修改", "KFInstanceTreeListPlugin_21", BOS_KFLOW_PLUGIN);
        } else if ("4715e1f1000000ac".equals(permItem)) {
            permForbid = String.format(
                    ResManager.loadKDString("无“%1$s”的“刪除”权限，请联系管理员。", "KFInstanceTreeListPlugin_22", BOS_KFLOW_PLUGIN),
                    KF_INSTANCE);
            opName = ResManager.loadKDString("刪除", "KFInstanceTreeListPlugin_23", BOS_KFLOW_PLUGIN);
        } else if ("4730fc9f000003ae".equals(permItem)) {
            // 导入
            permForbid = String.format(
                    ResManager.loadKDString("无“%1$s”的“导入”权限，请联系管理员。", "KFInstanceTreeListPlugin_28", BOS_KFLOW_PLUGIN),
                    KF_INSTANCE);
            opName = ResManager.loadKDString("导入", "KFInstanceTreeListPlugin_29", BOS_KFLOW_PLUGIN);
        } else if ("4730fc9f000004ae".equals(permItem)) {
            // 导出
            permForbid = String.format(
                    ResManager.loadKDString("无“%1$s”的“导出”权限，请联系管理员。", "KFInstanceTreeListPlugin_31", BOS_KFLOW_PLUGIN),
                    KF_INSTANCE);
            opName = ResManager.loadKDString("导出", "KFInstanceTreeListPlugin_32", BOS_KFLOW_PLUGIN);
        }

        // 写安全日志
        LogPrintUtil.writeLog(SecurityTypeEnum.OVERPERMISSION, buildLogInfo(permForbid, 0L, bizAppId, formId, opName));
        // Returns the refusal text for the caller to show, after the over-permission record has
        // been written.
        return permForbid;
    }

    /**
     * 构建日志
     */
    private static AppLogInfo buildLogInfo(String msg, Long orgId, String bizAppId, String entityId, String opName) {
        // Fills an AppLogInfo from the request context. User, client type and IP come from the
        // current request, and the time comes from TimeService.
        AppLogInfo logInfo = new AppLogInfo();
        // The user id is parsed with Long.valueOf, so a non-numeric id throws
        // NumberFormatException.
        logInfo.setUserID(Long.valueOf(RequestContext.get().getUserId()));
        logInfo.setBizAppID(bizAppId);
        /** 业务对象 */
        logInfo.setBizObjID(entityId);

        // A null or zero orgId means no org was given, so the request's org is used.
        // Long.compare(0, orgId) returns 0 only when orgId equals 0.
        if (orgId == null || 0 == Long.compare(0, orgId)) {
            logInfo.setOrgID(RequestContext.get().getOrgId());
        } else {
            logInfo.setOrgID(orgId);
        }

        TimeService timeService = new TimeService();
        logInfo.setOpTime(timeService.getCurrentSystemTime());
        logInfo.setClientType(RequestContext.get().getClient());
        logInfo.setClientIP(RequestContext.get().getLoginIP());
        /** 操作 */
        logInfo.setOpName(opName);

        logInfo.setOpDescription(msg);

        return logInfo;
    }

    /**
     * 删除K流，删除之前检查是否已经启用，或者已被引用。 已经启用，提示信息，请停用后再删除，已被引用，提示信息已被引用，不可删除。
     */
    private void delProcessConfirm() {
        // Checks the delete permission item, then requires a current row.
        long userId = RequestContext.get().getCurrUserId();
        int permission = PermissionServiceHelper.checkPermission(userId, 0L, null, KF_INSTANCE, "4715e1f1000000ac");
        if (permission != 1) {
            this.getView().showErrorNotification(getPermForbidMessage("4715e1f1000000ac", KF_INSTANCE, null));
            return;
        }
        ListSelectedRow currentRow = ((ListView) this.getView()).getCurrentSelectedRowInfo();
        if (currentRow == null) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "KFInstanceTreeListPlugin_1", BOS_KFLOW_PLUGIN));
            return;
        }
        // pkValue starts as the current row's key. The loop replaces it with the first selected
        // row that fails either check; if none fails, the current row is the one tested below.
        Object pkValue = currentRow.getPrimaryKeyValue();
        List<String> zeroRefIdList = new ArrayList<>();

        // The unreferenced ids come from the page cache, where afterBindData stored them after the
        // list was packaged.
        IPageCache pageCache = this.getView().getPageCache();
        String cachedZeroRefIds = pageCache.get("refCountIs0");
        if (!StringUtils.isBlank(cachedZeroRefIds)) {
            // The cached value is a comma-terminated id list such as "101,102,". Dropping the last
            // character before splitting gives ["101", "102"]. A blank cache leaves zeroRefIdList empty,
            // so every row then counts as referenced.
            String[] zeroRefIdArray = StringUtils.split(cachedZeroRefIds.substring(0, (cachedZeroRefIds.length() - 1)), ",");
            zeroRefIdList = Arrays.asList(zeroRefIdArray);
        }
        // Every selected row is deleted, so the first selected row that is referenced or enabled
        // is the one checked below.
        for (ListSelectedRow selectedRow : ((ListView) this.getView()).getSelectedRows()) {
            Object selectedPk = selectedRow.getPrimaryKeyValue();
            // The OR short-circuits. An id missing from the list skips the status load, and a
            // listed id costs one loadSingle to read its status.
            if (!zeroRefIdList.contains(selectedPk.toString())
                    || !"0".equals(BusinessDataServiceHelper.loadSingle(selectedPk, KF_INSTANCE).getString(STATUS))) {
                pkValue = selectedPk;
                break;
            }
        }

        // zeroRefIdList holds only the ids that packageData rendered with no reference entry. Any id
        // missing from it, including rows never packaged, is refused as referenced. The comparison
        // is on strings, so the primary key's toString must match the id appended in packageData.
        if (!zeroRefIdList.contains(pkValue.toString())) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("该K流已被引用，不允许删除。", "KFInstanceTreeListPlugin_10", BOS_KFLOW_PLUGIN));
        } else {
            // Loads the row again to read its enabled flag. "0" leads to the confirmation, and any
            // other value is refused as enabled.
            DynamicObject row = BusinessDataServiceHelper.loadSingle(pkValue, KF_INSTANCE);
            String status = row.getString(STATUS);
            if ("0".equals(status)) {
                // Uses the delete confirmation style. The answer reaches confirmCallBack under
                // DEL_PROCESS, which calls deleteProcess.
                this.getView().showConfirm(ResManager.loadKDString("请注意，删除后将无法恢复，是否确认删除？",
                        "KFInstanceTreeListPlugin_11", BOS_KFLOW_PLUGIN), MessageBoxOptions.YesNo,
                        ConfirmTypes.Delete, new ConfirmCallBackListener(DEL_PROCESS, this));
            } else {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("该K流已经启用，请禁用后再删除。", "KFInstanceTreeListPlugin_12", BOS_KFLOW_PLUGIN));
            }
        }
    }

    /**
     * 查看K流的设计信息，只能查看，不可修改
     */
    private void showInstance() {
        // Opens the designer for the current row with the same id, number and name parameters as
        // modifyProcess.
        ListSelectedRow currentRow = ((ListView) this.getView()).getCurrentSelectedRowInfo();
        FormShowParameter parameter = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<>();

        customParams.put(KFLOW_ID, currentRow.getPrimaryKeyValue());
        customParams.put(NUMBER, currentRow.getNumber());
        customParams.put(NAME, currentRow.getName());
        // Passes "view" as the operation status; modifyProcess passes "edit" for the same
        // designer.
        customParams.put(OPERATIONSTATUS, "view");

        parameter.setCustomParams(customParams);
        parameter.setFormId(KF_DESIGNER);
        parameter.getOpenStyle().setShowType(ShowType.NewWindow);
        this.getView().showForm(parameter);
    }

    /**
     * 查看K流的引用页面，点击引用数量跳转引用详情页
     */
    private void showReferenced() {
        ListSelectedRow currentRow = ((ListView) this.getView()).getCurrentSelectedRowInfo();
        // Opens the kf_reference list and passes the K-flow id as its "filter" custom parameter.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(KF_REFERENCE);
        parameter.getOpenStyle().setShowType(ShowType.NewTabPage); // 新标签打开
        parameter.getOpenStyle().setTargetKey("_submaintab_"); // 在_submaintab_中打开tab页
        parameter.setCustomParam("filter", currentRow.getPrimaryKeyValue());
        CloseCallBack callBack = new CloseCallBack(this, "referencelist");
        parameter.setCloseCallBack(callBack);
        Object pkValue = currentRow.getPrimaryKeyValue();

        IFormView formView = this.getView();
        // How the reference list opens depends on how this list page was itself shown.
        ShowType showType = formView.getFormShowParameter().getOpenStyle().getShowType();

        // When this list is a tab with no main view, or with pc_main_console as its main form, the
        // reference list opens as a tab under this page's parent, one tab per K-flow id.
        if (showType == ShowType.NewTabPage) {
            IFormView mainView = formView.getMainView();
            String mainFormId = "";
            if (mainView != null) {
                mainFormId = formView.getMainView().getFormShowParameter().getFormId();
            }
            if ((formView.getMainView() == null) || ("pc_main_console".equals(mainFormId))) {
                // The page id chosen for each K-flow is cached under "referenceList" plus the id,
                // so a later click for the same flow can find the tab it opened before.
                String pageIdKey = "referenceList" + pkValue;
                String tablePageId = formView.getPageCache().get(pageIdKey);
                String parentPageId = formView.getFormShowParameter().getParentPageId();
                parameter.setParentPageId(parentPageId);
                if (StringUtils.isBlank(parameter.getAppId())) {
                    parameter.setAppId(formView.getFormShowParameter().getAppId());
                }
                parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
                parameter.getOpenStyle().setTargetKey("_submaintab_");

                // If the cached page still exists (looked up without running its plugins), it is
                // activated instead of opening a second tab.
                if ((!StringUtils.isBlank(tablePageId)) && (formView.getViewNoPlugin(tablePageId) != null)) {
                    IFormView tabView = formView.getView(tablePageId);
                    tabView.activate();
                    formView.sendFormAction(tabView);
                } else {
                    // The new page id is the parent page id followed by the K-flow id; parent
                    // "abc" and id 88 give "abc88".
                    String pageId = parentPageId + pkValue;
                    formView.getPageCache().put(pageIdKey, pageId);
                    parameter.setPageId(pageId);

                    IFormView parentView = formView.getView(parentPageId);
                    parentView.showForm(parameter);
                    formView.sendFormAction(parentView);
                }
            } else if ("home_page".equals(mainFormId)) {
                // Under home_page, the reference list opens as a main-window tab from this view.
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formView.showForm(parameter);
            }
        } else {
            // A list that was not shown as a tab opens the reference list as a main-window tab.
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(parameter);
        }

    }

    /**
     * 查看K流引用页面
     * 
     * @param currentRow 当前行
     * @return 列表过滤参数
     */
    private ListFilterParameter referenceListFilter(ListSelectedRow currentRow) {
        // Builds a list filter that matches reference rows whose kfid equals the row's primary
        // key, cast to long.
        ListFilterParameter filter = new ListFilterParameter();
        long pk = (long) currentRow.getPrimaryKeyValue();
        QFilter qFilter = new QFilter("kfid", "=", pk);
        filter.setFilter(qFilter);
        return filter;
    }

    /**
     * 监听回调事件
     */
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Dispatches confirmation answers by callback id; other ids are ignored. Each handler
        // checks for a Yes answer itself.
        String callBackId = event.getCallBackId();
        if (callBackId.equals(DEL_PROCESS))
            this.deleteProcess(event);
        else if (callBackId.equals(EXPORT_KFLOW))
            this.exportProcess(event);
    }

    /**
     * 点击确认删除按钮后，执行删除
     */
    private void deleteProcess(MessageBoxClosedEvent event) {
        // Only a Yes answer deletes; any other answer changes nothing.
        if (event.getResult() == MessageBoxResult.Yes) {
            // The entity type comes from the metadata cache and is passed to a single delete call
            // together with all the ids.
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(KF_INSTANCE);
            // The ids come from all selected rows, which the reference and enabled checks before the
            // confirmation went through.
            ListSelectedRowCollection rows = ((ListView) this.getView()).getSelectedRows();
            int count = rows.size();
            Object[] idArr = new Object[count];
            Object[] numberArr = new Object[count];
            // Collects the key and number of each selected row at the same index, so both arrays
            // describe the same rows.
            for (int i = 0; i < idArr.length; i++) {
                idArr[i] = rows.get(i).getPrimaryKeyValue();
                numberArr[i] = rows.get(i).getNumber();
            }
            DeleteServiceHelper.delete(type, idArr);
            // Numbers are joined with commas for the log text; two rows numbered KF001 and KF002
            // give "KF001,KF002".
            String result = String.format(ResManager.loadKDString("编号%s，删除成功。", "KFInstanceTreeListPlugin_37", BOS_KFLOW_PLUGIN), StringUtils.join(numberArr, ","));
            AppUtils.addLog(KF_INSTANCE, ResManager.loadKDString("删除操作", "KFInstanceTreeListPlugin_16", BOS_KFLOW_PLUGIN), result);
            
            this.getView().showSuccessNotification(ResManager.loadKDString("刪除成功。", "KFInstanceTreeListPlugin_14", BOS_KFLOW_PLUGIN));
            // Refreshes the list so the deleted rows disappear from it.
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 触发禁用K流
     */
    private void disable() {
        this.getView().invokeOperation("disable");
    }

    /**
     * 触发启用K流
     * 
     * @param row 当前所选行
     */
    private void enable(ListSelectedRow row) {
        // Loads the current row, converts it to flow metadata and validates it. The "success"
        // entry is cast to boolean, so a missing entry fails on unboxing.
        long pkValue = (long) row.getPrimaryKeyValue();
        KFlowReader reader = new KFlowReader();
        KFlowInstance kFlowInstance = reader.loadInstance(pkValue);
        KFlowMetadata kFlowMetadata = KFlowMetaUtil.convertInstance2Meta(kFlowInstance);
        Map<String, Object> check = KFlowValidator.check(kFlowMetadata, null);
        boolean success = (boolean) check.get(SUCCESS);
        // The operation enables every selected row, so each of them must pass the validator.
        for (ListSelectedRow selectedRow : ((ListView) this.getView()).getSelectedRows()) {
            KFlowMetadata selected = KFlowMetaUtil.convertInstance2Meta(reader.loadInstance((long) selectedRow.getPrimaryKeyValue()));
            // Once success is false, the && skips further validation, but each selected row is
            // still loaded and converted.
            success = success && (boolean) KFlowValidator.check(selected, null).get(SUCCESS);
        }
        // The "enable" operation runs only if every check passed; otherwise one error message
        // covers them all.
        if (success)
            this.getView().invokeOperation("enable");
        else
            this.getView().showErrorNotification(
                    ResManager.loadKDString("该K流存在错误配置，请修改后再启用。", "KFInstanceTreeListPlugin_15", BOS_KFLOW_PLUGIN));
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // Adds a hyperlinked reference-count column at index 3. The list must already hold at
        // least three columns, or add throws IndexOutOfBoundsException.
        super.beforeCreateListColumns(args);
        List<IListColumn> listColumns = args.getListColumns();
        ListColumn column = createListColumn(REFERENCED_COUNT, ResManager.loadKDString("引用数量", "KFInstanceTreeListPlugin_25", BOS_KFLOW_PLUGIN));
        Container parent = (Container) args.getSource();

        // The column's parent view is the first ListGridView among the source container's items.
        // If none is found, the source container's own key is used.
        for (Control control : parent.getItems()) {
            if (control instanceof ListGridView) {
                parent = (Container) control;
                break;
            }
        }
        column.setParentViewKey(parent.getKey());

        column.setHyperlink(true);
        listColumns.add(3, column);
    }

    /**
     * @param key 关键字
     * @param caption 描述
     * @return 列表列
     */
    private ListColumn createListColumn(String key, String caption) {
        // The key and the list field key are the same, so packageData matches this column by its
        // key.
        ListColumn col = new ListColumn();
        col.setCaption(new LocaleString(caption));
        col.setKey(key);
        col.setListFieldKey(key);
        return col;
    }

    /**
     * Comma-terminated ids of rows rendered with a zero reference count in the last packaging pass.
     * It is appended to in packageData and only read through the page cache.
     */
    private StringBuilder zeroRefIds = new StringBuilder();

    /**
     * Reference counts per K-flow id, replaced in each beforePackageData. An id absent from the
     * map has no references.
     */
    private Map<Long, Integer> refCountMap = new HashMap<>();

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {

        // Counts are loaded once per packaging pass before the superclass runs, and the
        // zero-reference list is cleared so it reflects only this pass.
        KFlowReader reader = new KFlowReader();
        refCountMap = reader.getInsRefCount();
        zeroRefIds.setLength(0);

        super.beforePackageData(e);
    }

    @Override
    public void packageData(PackageDataEvent e) {
        // Only integer cells of the reference-count column are changed; every other cell keeps the
        // superclass formatting.
        super.packageData(e);
        Object source = e.getSource();
        if (source instanceof IntegerColumnDesc) {
            String key = ((IntegerColumnDesc) source).getKey();
            if (REFERENCED_COUNT.equals(key)) {
                int refCount = 0;
                DynamicObject rowData = e.getRowData();
                // The row key is cast to long so it matches the Long keys of refCountMap.
                long pk = (long) rowData.getPkValue();
                // For id 101 with no map entry, the cell shows 0, its link is removed, and "101,"
                // is appended to the zero-reference list.
                if (refCountMap.get(pk) != null) {
                    // The Integer from the map is unboxed into the displayed count.
                    refCount = refCountMap.get(pk);
                } else {
                    e.getNoLinkKey().add(key);
                    zeroRefIds.append(pk).append(",");
                }
                e.setFormatValue(refCount);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Stores the list built during packaging so delProcessConfirm can read it in a later
        // request. If no row lacked references, the stored text is blank and delProcessConfirm
        // treats every row as referenced.
        IPageCache pageCache = this.getView().getPageCache();
        pageCache.put("refCountIs0", zeroRefIds.toString());
    }

    public void closedCallBack(ClosedCallBackEvent e) {
        // Both the add and import forms refresh the list when they return. Import refreshes only
        // when its result JSON is present and reports success.
        String actionId = e.getActionId();
        if (ADD_NEW_PROCESS.equals(actionId)) {
            ((ListView) this.getView()).refresh();
        } else if (IMPORT_KFLOW.equals(actionId)) {
            JSONObject result = (JSONObject) e.getReturnData();
            if (result == null || result.isEmpty()) {
                return;
            }
            // The success entry is cast to boolean, so a result without it fails on unboxing.
            boolean success = (boolean) result.get(SUCCESS);
            if (!success) {
                return;
            }
            ((ListView)this.getView()).refresh();
            this.getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "KFInstanceTreeListPlugin", BOS_KFLOW_PLUGIN));
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        // Disables and hides the btnnew, btnedit and btndel items when the page initializes.
        setBarItemEnable(false, true);
    }

    public void initializeTree(EventObject e) {
        // The tree is built once when it initializes; refreshNode later rebuilds the cloud and app
        // levels only when the root is refreshed.
        initTree();
    }

    private void initTree() {
        // The root has id "-1", no parent and starts opened. Clouds hang under it, and apps hang
        // under their clouds.
        TreeNode root = new TreeNode();
        root.setText(ResManager.loadKDString("全部", "KFInstanceTreeListPlugin_24", BOS_KFLOW_PLUGIN));
        root.setParentid("");
        root.setId("-1");
        root.setIsOpened(true);

        List<TreeNode> cloudNodes = getAllCloudNodes();
        
        // Cloud ids are gathered so the apps of all clouds come back from one call.
        List<String> cloudIds = new ArrayList<>(cloudNodes.size());
        for (TreeNode treeNode : cloudNodes) {
            cloudIds.add(treeNode.getId());
        }
        List<TreeNode> appNodes = getAppNodesByCloudId(cloudIds);
        for (TreeNode treeNode : cloudNodes) {
            addChildNode(treeNode, appNodes);
        }
        root.addChildren(cloudNodes);
        this.getTreeModel().setRoot(root);
        // Selecting the root first makes the list show every instance, because kFlowFilter turns
        // "-1" into an id-not-null filter.
        this.getTreeModel().setCurrentNodeId(root.getId());
    }

    /**
     * @return 所有云树节点
     */
    protected List<TreeNode> getAllCloudNodes() {
        List<TreeNode> cloudNode = new ArrayList<>();
        // An "extend" page shows only the cloud of the app given by the refappid parameter;
        // otherwise every business cloud is listed.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String pageType = formShowParameter.getCustomParam("pagetype");
        if ("extend".equals(pageType)) {
            String refAppId = formShowParameter.getCustomParam("refappid");
            DynamicObject cloudObject = BizCloudServiceHelp.getBizCloudByAppID(refAppId);
            // Built with "-1" as the first argument, matching the parent id set on cloud nodes in
            // the other branch.
            TreeNode node = new TreeNode("-1", cloudObject.getString(ID), cloudObject.getLocaleString(NAME).getLocaleValue());
            cloudNode.add(node);
        } else {
            // 查询所有云
            DynamicObjectCollection dynamicObjects = BizCloudServiceHelp.getAllBizClouds();
            for (DynamicObject dynamicObject : dynamicObjects) {
                // 过滤指定的云
                if ("2HGKCE94QELW".equalsIgnoreCase(dynamicObject.getString(ID))) {
                    continue;
                }
                TreeNode node = new TreeNode();
                node.setId(dynamicObject.getString(ID));
                node.setText(dynamicObject.getString(NAME));
                node.setParentid("-1");
                cloudNode.add(node);
            }
        }
        return cloudNode;
    }

    /**
     * @param cloudIds 云ID集合
     * @return 通过云ID获取应用集合
     */
    protected List<TreeNode> getAppNodesByCloudId(List<String> cloudIds) {
        List<TreeNode> appNodes = new ArrayList<>();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String pageType = formShowParameter.getCustomParam("pagetype");
        // In extend mode, the referenced app is added under every cloud id passed in, with the
        // same node id each time.
        if ("extend".equals(pageType)) {
            String refAppId = formShowParameter.getCustomParam("refappid");

            // 引用的业务单元元数据
            AppMetadata refAppMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(refAppId, false);
            String refAppName = refAppMeta.getName().getLocaleValue();

            for (String cloudId : cloudIds) {
                TreeNode node = new TreeNode(cloudId, refAppId, refAppName);
                appNodes.add(node);
            }
        } else {
            // Otherwise one query fetches the apps of all clouds. Each node is labelled
            // name(number), e.g. Sales(sal01), and its parent is its bizcloud id.
            DynamicObjectCollection dynamicObjects = BizAppServiceHelp.getAllBizAppsByCloudID(cloudIds);
            for (DynamicObject dynamicObject : dynamicObjects) {
                TreeNode node = new TreeNode();
                String nodeId = dynamicObject.getString(ID);
                node.setId(nodeId);
                node.setText(String.format("%s(%s)", dynamicObject.getString(NAME),dynamicObject.getString(NUMBER)));
                node.setParentid(dynamicObject.getString("bizcloud"));
                appNodes.add(node);
            }
        }
        return appNodes;
    }

    /**
     * 构造应用树
     * 
     * @param pnode 父级节点
     * @param childNodes 子节点集合
     * @return 树节点
     */
    private TreeNode addChildNode(TreeNode pnode, List<TreeNode> childNodes) {
        // Attaches to pnode every node whose parent id equals pnode's id, recursing on each child
        // first so deeper levels attach as well. The whole list is scanned at each level, so n
        // nodes cost about n squared comparisons.
        for (int i = 0; i < childNodes.size(); i++) {
            TreeNode cnode = childNodes.get(i);
            String parentId = cnode.getParentid();
            if (pnode.getId().equals(parentId)) {
                pnode.addChild(addChildNode(cnode, childNodes));
            }
        }
        return pnode;
    }

    /**
     * Supplies the child nodes when the client refreshes a tree node.
     */
    public void refreshNode(RefreshNodeEvent e) {
        List<TreeNode> childNodes = this.getChildNodes(e.getNodeId());
        e.setChildNodes(childNodes);
    }

    /**
     * 获取子节点的集合
     * 
     * @param parentId 父节点id
     * @return TreeNode
     */
    private List<TreeNode> getChildNodes(Object parentId) {
        List<TreeNode> cloudNodes = null;
        // Refreshing the root rebuilds the cloud and app levels from the data services, using the
        // same steps as initTree.
        if (this.getTreeModel().getRoot().getId().equals(parentId)) {
            cloudNodes = getAllCloudNodes();
            List<String> cloudIds = new ArrayList<>(cloudNodes.size());
            for (TreeNode treeNode : cloudNodes) {
                cloudIds.add(treeNode.getId());
            }
            List<TreeNode> appNodes = getAppNodesByCloudId(cloudIds);

            for (TreeNode treeNode : cloudNodes) {
                addChildNode(treeNode, appNodes);
            }
        } else {

            TreeNode node = getTreeModel().getRoot().getTreeNode((String) parentId, 20);
            if (node != null) {
                return node.getChildren();
            }
        }
        return cloudNodes;
    }

    /**
     * With isSetAll, both the enabled state and the visibility of the three items follow enable.
     * Otherwise only the enabled state changes: btnnew follows enable, and btnedit and btndel get
     * the opposite.
     */
    private void setBarItemEnable(boolean enable, boolean isSetAll) {
        if (isSetAll) {
            getView().setEnable(enable, "btnnew", "btnedit", "btndel");
            getView().setVisible(enable, "btnnew", "btnedit", "btndel");
        } else {
            getView().setEnable(enable, "btnnew");
            getView().setEnable(!enable, "btnedit", "btndel");
        }
    }

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent nodeEvent) {

        // Adds the filter from kFlowFilter for the chosen node, then cancels the event.
        super.buildTreeListFilter(nodeEvent);
        String nodeId = nodeEvent.getNodeId().toString();

        QFilter qFilter = kFlowFilter(nodeId);
        nodeEvent.addQFilter(qFilter);
        nodeEvent.setCancel(true);
    }

    private QFilter kFlowFilter(String nodeId) {
        // The root "-1" matches every instance. A cloud node matches instances whose appid is any
        // app of that cloud, and any other node matches its own appid.
        QFilter qFilter = null;
        // isCloud runs for the root too, so every call costs one existence query.
        boolean isCloud = isCloud(nodeId);
        if (nodeId.equals("-1")) {
            qFilter = new QFilter(ID, "is not null", "");
        } else if (isCloud) {
            JSONArray units = getUnitIdsByCloudId(nodeId);
            qFilter = new QFilter(APPID, "in", units);
        } else {
            qFilter = new QFilter(APPID, "=", nodeId);
        }
        return qFilter;
    }

    private Boolean isCloud(String nodeId) {
        // Checks by primary key whether the node id is a row of bos_devportal_bizcloud, and boxes
        // the result as a Boolean.
        ORM orm = ORM.create();
        return orm.exists("bos_devportal_bizcloud", nodeId);
    }

    /**
     * 通过云id获取应用id集合
     * 
     * @param bizCloudId 云id
     * @return JSONArray
     */
    private JSONArray getUnitIdsByCloudId(String bizCloudId) {
        // Queries only the id field of the bos_devportal_bizapp rows of that cloud, ordered by
        // sequence. A cloud with no apps gives an empty array.
        JSONArray unitIds = new JSONArray();
        ORM orm = ORM.create();

        QFilter q = new QFilter("bizcloud", "=", bizCloudId);
        QFilter[] filters = {q};
        String selectFields = ID;
        DynamicObjectCollection query = orm.query("bos_devportal_bizapp", selectFields, filters, "sequence asc");
        for (int i = 0; i < query.size(); i++) {
            DynamicObject dynamicObject = query.get(i);
            String appId = dynamicObject.getString(ID);
            unitIds.add(appId);
        }
        return unitIds;
    }
}
