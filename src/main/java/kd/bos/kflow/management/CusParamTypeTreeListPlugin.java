/*
 * Builds a tree list for custom parameter types and handles its toolbar actions. The left tree has
 * a root node "-1", one level of cloud nodes and the app nodes under each cloud. Normally these
 * come from the platform's cloud and app services; when the page is opened with pagetype "extend",
 * the tree holds only the cloud and app of the refappid parameter. Clicking a node replaces the
 * list's default filter with an appid filter from kFlowFilter. A hyperlinked reference-count
 * column is added, and each row's count is read from kf_cusparamtype_ref. Enable, disable and
 * delete are checked in beforeItemClick. A delete goes through a permission check, a confirm
 * dialog and the deleteProcess callback, which rejects referenced types and then deletes
 * references and types in one transaction.
 */
package kd.bos.kflow.management;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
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
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.utils.LogPrintUtil;
import kd.bos.utils.SecurityTypeEnum;

/**
 * @Description: 自定义参数类型树列表插件
 */
public class CusParamTypeTreeListPlugin extends StandardTreeListPlugin {

    /** 日志记录 */
    private static Log log = LogFactory.getLog(CusParamTypeTreeListPlugin.class);

    /** 表单标识 */
    private static final String KF_PARAMTYPE = "kf_cusparamtype";

    /** 按钮：删除 */
    private static final String BTN_DELETE = "tbldel";

    /** 按钮：禁用 */
    private static final String BTN_DISABLE = "tbldisable";

    /** 按钮：启用 */
    private static final String BTN_ENABLE = "tblenable";

    /** 启用状态的字段标识 */
    private static final String STATUS = "enable";

    /** 删除点击事件回调ID */
    private static final String DEL_PROCESS = "delprocess";

    /** 引用数量字段 */
    private static final String REF_COUNT = "refcount";

    /** 编号字段 */
    private static final String NUMBER = "number";

    /** 系统内置字段 */
    private static final String RESERVED = "reserved";

    /** 国际化资源文件 */
    private static final String BOS_KFLOW_PLUGIN = "bos-kflow-plugin";

    /**
     * setBarItemEnable(false, true) both disables and hides btnnew, btnedit and btndel, so these
     * buttons stay out of view on this list.
     */
    @Override
    public void initialize() {
        super.initialize();
        // 设置按钮默认状态
        setBarItemEnable(false, true);
    }

    /**
     * Does not call super; initTree builds the whole tree and marks its root as the current node.
     */
    @Override
    public void initializeTree(EventObject e) {
        // 添加树，根据云及应用显示数据
        initTree();
    }

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // 添加按钮点击事件
        addItemClickListeners(BTN_DELETE, BTN_DISABLE, BTN_ENABLE);
    }

    /**
     * Enable and disable cancel the event first and clear the cancel only when their checks pass.
     * Delete leaves the event as it is and runs its own confirm-then-callback flow instead.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            case BTN_DELETE:
                // 删除前拦截
                delProcessConfirm();
                break;
            case BTN_DISABLE:
                // 禁用前拦截
                disable(evt);
                break;
            case BTN_ENABLE:
                // 启用前拦截
                enable(evt);
                break;
            default:
                break;
        }
    }

    /**
     * Only the delete confirmation is registered with a callback id. Whether the user pressed Yes
     * is checked inside deleteProcess.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        if (callBackId.equals(DEL_PROCESS)) {
            deleteProcess(event);
        }
    }

    /**
     * getChildNodes rebuilds the cloud and app level for the root node and reads children from the
     * current tree for any other node. It can return null when the node is not found.
     */
    @Override
    public void refreshNode(RefreshNodeEvent e) {
        // 增加节点
        List<TreeNode> childNodes = getChildNodes(e.getNodeId());
        e.setChildNodes(childNodes);
    }

    /**
     * The node id is always turned into a string, because kFlowFilter compares it with "-1" and
     * looks it up as a cloud primary key.
     */
    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent nodeEvent) {
        super.buildTreeListFilter(nodeEvent);
        String nodeId = nodeEvent.getNodeId().toString();
        // 增加Filter,根据节点类型筛选出对应的数据
        QFilter qFilter = kFlowFilter(nodeId);
        nodeEvent.addQFilter(qFilter);
        // 将ListView原来的过滤器Cancel掉
        nodeEvent.setCancel(true);
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // The new column must sit under the grid view, so its parent view key is taken from the
        // first ListGridView among the source container's direct items. If there is none, the
        // source container's own key is used.
        super.beforeCreateListColumns(args);
        List<IListColumn> listColumns = args.getListColumns();
        // 创建列表列
        ListColumn column =
            createListColumn(REF_COUNT, ResManager.loadKDString("引用数量", "CusParamTypePlugin_7", BOS_KFLOW_PLUGIN));
        Container parent = (Container)args.getSource();
        for (Control control : parent.getItems()) {
            if (control instanceof ListGridView) {
                parent = (Container)control;
                break;
            }
        }
        // 设置列所在ParentViewKey。
        column.setParentViewKey(parent.getKey());
        column.setHyperlink(true);
        // 指定列（排序号）添加到列表列集合
        listColumns.add(3, column);
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
    }

    @Override
    public void packageData(PackageDataEvent e) {
        // Only the refcount column is changed; every other column keeps the value that super
        // formatted.
        super.packageData(e);
        String key = e.getColKey();
        if (REF_COUNT.equals(key)) {
            DynamicObject rowData = e.getRowData();
            // Counts the reference records whose cptnumber equals the row's number. For example,
            // three kf_cusparamtype_ref records with cptnumber "P01" show as 3 on row P01.
            // showReferenced filters on the same field, so its list matches this count.
            Map<Object, DynamicObject> map = BusinessDataReader.loadFromCache("kf_cusparamtype_ref",
                new QFilter[] {new QFilter("cptnumber", "=", rowData.getString(NUMBER))});
            e.setFormatValue(map.size());
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // 拦截引用数量
        String fieldName = args.getFieldName();
        // The refcount link opens the list of referencing records. The number link opens the
        // detail form, except when the parent form is kf_cusparamtypesetting; in that case the
        // click is not cancelled and the platform's default handling runs.
        if (fieldName.equals(REF_COUNT)) {
            showReferenced();
            args.setCancel(true);
        } else if (fieldName.equals(NUMBER)) {
            String formId = this.getView().getFormShowParameter().getParentFormId();
            if (!"kf_cusparamtypesetting".equals(formId)) {
                showDetail();
                args.setCancel(true);
            }
        }
    }

    /**
     * 查看详情
     */
    private void showDetail() {
        // Opens the record under the list's current row as a kf_cusparamtype bill in view status,
        // in a main-page tab with a fixed target key.
        ListSelectedRow currentRow = ((ListView)getView()).getCurrentSelectedRowInfo();
        BillShowParameter parameter = new BillShowParameter();
        parameter.setPkId(currentRow.getPrimaryKeyValue());
        parameter.setFormId(KF_PARAMTYPE);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.getOpenStyle().setTargetKey("kf_cusparamtype_detail_tab");
        parameter.setStatus(OperationStatus.VIEW);
        getView().showForm(parameter);
    }

    /**
     * 查看已引用的自定义参数
     */
    private void showReferenced() {
        ListSelectedRow currentRow = ((ListView)getView()).getCurrentSelectedRowInfo();
        ListShowParameter parameter = new ListShowParameter();
        // The bos_list form shows kf_cusparamtype_ref records filtered by cptnumber equal to the
        // current row's number. This is the same condition packageData uses for the count.
        parameter.setFormId("bos_list");
        parameter.setBillFormId("kf_cusparamtype_ref");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.getOpenStyle().setTargetKey("kf_cusparamtype_ref_tab");
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.getQFilters().add(new QFilter("cptnumber", "=", currentRow.getNumber()));
        parameter.setListFilterParameter(listFilterParameter);
        getView().showForm(parameter);
    }

    /**
     * 创建ListColumn。
     *
     * @param key
     *            列标识
     * @param caption
     *            列名称
     * @return ListColumn
     */
    private ListColumn createListColumn(String key, String caption) {

        // 创建ListColumn。
        ListColumn col = new ListColumn();
        // 设置列标题。
        col.setCaption(new LocaleString(caption));
        // 设置列标识。
        col.setKey(key);
        // 设置列可见。1可见，0不可见
        col.setVisible(1);
        // 设置列绑定字段
        col.setListFieldKey(key);
        // The list field key equals the column key, so packageData receives "refcount" as the
        // column key and fills the value itself.
        return col;
    }

    /**
     * 启用
     * 
     * @param evt
     *            事件对象
     */
    private void enable(BeforeItemClickEvent evt) {
        // 拦截平台，处理业务逻辑
        evt.setCancel(true);
        // 获取当前选中行
        ListSelectedRow currentRow = ((ListView)getView()).getCurrentSelectedRowInfo();
        // The event is already cancelled at this point, so every path except the final else leaves
        // the enable operation blocked.
        if (currentRow == null) {
            // 请选择要执行的数据
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CusParamTypeTreeListPlugin_1", BOS_KFLOW_PLUGIN));
        } else {
            // The cast assumes the list's primary keys are Long values.
            long pkValue = (Long)currentRow.getPrimaryKeyValue();
            // firstRefused may replace this record. For example, if the current row A is not
            // reserved but selected row B is, data becomes B and the reserved tip is shown, even
            // though A is the current row.
            DynamicObject data = BusinessDataServiceHelper.loadSingle(pkValue, KF_PARAMTYPE);
            // The operation acts on every selected row, so a reserved one among them is checked.
            data = firstRefused(data, selected -> selected.getBoolean(RESERVED));
            // 取出系统内置标识，并判断
            boolean reserved = data.getBoolean(RESERVED);
            if (reserved) {
                // 系统内置自定义参数类型不允许启用。
                getView().showTipNotification(
                    ResManager.loadKDString("系统内置自定义参数类型不允许启用。", "CusParamTypeTreeListPlugin_18", BOS_KFLOW_PLUGIN));
                return;
            }
            // The enabled check looks only at data, which is the current row unless a reserved row
            // replaced it. The status of other selected rows is not checked here; the platform
            // operation handles them once the event is uncancelled.
            if (data != null && data.getBoolean(STATUS)) {
                // 数据已为启用状态
                getView().showTipNotification(ResManager.loadKDString("数据已为启用状态。", "CusParamTypeTreeListPlugin_17", BOS_KFLOW_PLUGIN));
            } else {
                // 数据未启用，走平台，以便更改状态
                evt.setCancel(false);
            }
        }
    }

    /**
     * 禁用
     * 
     * @param evt
     *            事件对象
     */
    private void disable(BeforeItemClickEvent evt) {
        // 拦截平台，处理业务逻辑
        evt.setCancel(true);
        // 获取当前选中行
        ListSelectedRow currentRow = ((ListView)getView()).getCurrentSelectedRowInfo();
        if (currentRow == null) {
            // 请选择要执行的数据
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CusParamTypeTreeListPlugin_1", BOS_KFLOW_PLUGIN));
        } else {
            // Same flow as enable, with the status test reversed: a row that is already disabled
            // is refused, and an enabled one lets the platform run.
            long pkValue = (Long)currentRow.getPrimaryKeyValue();
            DynamicObject data = BusinessDataServiceHelper.loadSingle(pkValue, KF_PARAMTYPE);
            // The operation acts on every selected row, so a reserved one among them is checked.
            data = firstRefused(data, selected -> selected.getBoolean(RESERVED));
            // 取出系统内置标识，并判断
            boolean reserved = data.getBoolean(RESERVED);
            if (reserved) {
                // 系统内置自定义参数类型不允许禁用。
                getView().showTipNotification(
                    ResManager.loadKDString("系统内置自定义参数类型不允许禁用。", "CusParamTypeTreeListPlugin_19", BOS_KFLOW_PLUGIN));
                return;
            }
            // As in enable, only the record in data is checked for its current status.
            if (data != null && !data.getBoolean(STATUS)) {
                // 数据已为禁用状态
                getView().showTipNotification(ResManager.loadKDString("数据已为禁用状态。", "CusParamTypeTreeListPlugin_15", BOS_KFLOW_PLUGIN));
            } else {
                // 数据已启用，走平台，以便更改状态
                evt.setCancel(false);
            }
        }
    }

    /**
     * The data of the first selected row that the check refuses, or the given data when none is.
     */
    private DynamicObject firstRefused(DynamicObject data, Predicate<DynamicObject> refused) {
        // Each selected row is loaded on its own, in selection order, so n selected rows cost up
        // to n loads. The first row the predicate accepts is returned at once.
        for (ListSelectedRow selectedRow : ((ListView)getView()).getSelectedRows()) {
            DynamicObject selected = BusinessDataServiceHelper.loadSingle(selectedRow.getPrimaryKeyValue(), KF_PARAMTYPE);
            if (refused.test(selected)) {
                return selected;
            }
        }
        // When no selected row is refused, the caller's record is returned unchanged, so the
        // caller goes on to check the current row.
        return data;
    }

    /**
     * 获取权限不足的提示信息
     */
    private static String getPermForbidMessage(String permItem, String formId, String bizAppId) {
        String permForbid = "";
        String opName = "";
        // Picks the message and operation name from the permission item. Any other item leaves
        // both as empty strings, and an entry is still logged. The message is filled with the form
        // id, not a display name.
        if ("47156aff000000ac".equals(permItem)) {
            // 无“%1$s”的“新增”权限，请联系管理员。
            permForbid =
                String.format(ResManager.loadKDString("无“%1$s”的“新增”权限，请联系管理员。", "CusParamTypeTreeListPlugin_4", BOS_KFLOW_PLUGIN),
                    KF_PARAMTYPE);
            opName = ResManager.loadKDString("新增", "CusParamTypeTreeListPlugin_5", BOS_KFLOW_PLUGIN);
        } else if ("4715a0df000000ac".equals(permItem)) {
            // 无“%1$s”的“修改”权限，请联系管理员。
            permForbid =
                String.format(ResManager.loadKDString("无“%1$s”的“修改”权限，请联系管理员。", "CusParamTypeTreeListPlugin_6", BOS_KFLOW_PLUGIN),
                    KF_PARAMTYPE);
            opName = ResManager.loadKDString("修改", "CusParamTypeTreeListPlugin_7", BOS_KFLOW_PLUGIN);
        } else if ("4715e1f1000000ac".equals(permItem)) {
            // 无“%1$s”的“刪除”权限，请联系管理员。
            permForbid =
                String.format(ResManager.loadKDString("无“%1$s”的“刪除”权限，请联系管理员。", "CusParamTypeTreeListPlugin_8", BOS_KFLOW_PLUGIN),
                    KF_PARAMTYPE);
            opName = ResManager.loadKDString("刪除", "CusParamTypeTreeListPlugin_9", BOS_KFLOW_PLUGIN);
        }
        // 权限日志打印
        LogPrintUtil.writeLog(SecurityTypeEnum.OVERPERMISSION, buildLogInfo(permForbid, 0L, bizAppId, formId, opName));
        return permForbid;
    }

    /**
     * User, client type and IP all come from the current RequestContext. The org comes from the
     * request when orgId is null or 0; for example, 0L gives RequestContext.get().getOrgId().
     */
    private static AppLogInfo buildLogInfo(String msg, Long orgId, String bizAppId, String entityId, String opName) {
        AppLogInfo logInfo = new AppLogInfo();
        logInfo.setUserID(RequestContext.get().getCurrUserId());
        logInfo.setBizAppID(bizAppId);
        logInfo.setBizObjID(entityId);
        if (orgId != null && 0 != orgId.longValue()) {
            logInfo.setOrgID(orgId);
        } else {
            logInfo.setOrgID(RequestContext.get().getOrgId());
        }
        logInfo.setOpTime(KDDateUtils.now());
        logInfo.setClientType(RequestContext.get().getClient());
        logInfo.setClientIP(RequestContext.get().getLoginIP());
        logInfo.setOpName(opName);
        logInfo.setOpDescription(msg);
        return logInfo;
    }

    /**
     * 删除前提示
     */
    private void delProcessConfirm() {
        // 删除权限校验
        long userId = RequestContext.get().getCurrUserId();
        // Only a result of 1 counts as permitted; any other value stops the delete. The check uses
        // org 0 and no app id.
        int permission = PermissionServiceHelper.checkPermission(userId, 0L, null, KF_PARAMTYPE, "4715e1f1000000ac");
        if (permission != 1) {
            // This call writes the over-permission security log entry for the delete permission
            // item and returns the message shown here.
            getView().showErrorNotification(getPermForbidMessage("4715e1f1000000ac", KF_PARAMTYPE, null));
            // 如果判定不通过，不往下走。
            return;
        }
        // The permission check runs before the selection check, so a user without permission gets
        // the permission error even when no row is selected.
        ListSelectedRow currentRow = ((ListView)getView()).getCurrentSelectedRowInfo();
        if (currentRow == null) {
            // 请选择要执行的数据
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CusParamTypeTreeListPlugin_1", BOS_KFLOW_PLUGIN));
        } else {
            // The key is kept as an Object here, so delete does not depend on Long keys.
            Object pkValue = currentRow.getPrimaryKeyValue();
            DynamicObject data = BusinessDataServiceHelper.loadSingle(pkValue, KF_PARAMTYPE);
            // Every selected row is deleted, so a reserved or enabled one among them is checked.
            data = firstRefused(data, selected -> selected.getBoolean(RESERVED) || selected.getBoolean(STATUS));
            // 取出系统内置标识，如果是系统内置则不允许删除
            boolean reserved = data.getBoolean(RESERVED);
            // The predicate accepts reserved or enabled rows, and reserved is reported first. A
            // row that is both reserved and enabled therefore shows the reserved tip. The confirm
            // dialog appears only when the chosen record is neither reserved nor enabled.
            if (reserved) {
                // 系统内置自定义参数类型不允许删除。
                getView().showTipNotification(
                    ResManager.loadKDString("系统内置自定义参数类型不允许删除。", "CusParamTypeTreeListPlugin_0", BOS_KFLOW_PLUGIN));
                return;
            }
            // 判断启用状态，如果已启用，不允许删除。
            if (data.getBoolean(STATUS)) {
                // 已启用自定义参数类型不允许删除。
                getView().showErrorNotification(
                    ResManager.loadKDString("已启用自定义参数类型不允许删除。", "CusParamTypeTreeListPlugin_3", BOS_KFLOW_PLUGIN));
            } else {
                // 确认删除
                this.getView().showConfirm(
                    ResManager.loadKDString("请注意，删除选中的自定义参数类型参数后将无法恢复，确认删除？",
                        "CusParamTypeTreeListPlugin_2", BOS_KFLOW_PLUGIN),
                    MessageBoxOptions.YesNo, ConfirmTypes.Delete, new ConfirmCallBackListener(DEL_PROCESS, this));
            }
        }
    }

    /**
     * 删除
     * 
     * @param event
     *            事件对象
     */
    private void deleteProcess(MessageBoxClosedEvent event) {
        // Any result other than Yes closes the dialog and does nothing.
        if (event.getResult() == MessageBoxResult.Yes) {
            // dy类型
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(KF_PARAMTYPE);
            // 获取选中行
            ListSelectedRowCollection rows = ((ListView)getView()).getSelectedRows();
            // The id and number arrays follow selection order. The numbers are used only in the
            // success message and log text.
            int count = rows.size();
            Object[] idArr = new Object[count];
            Object[] numberArr = new Object[count];
            for (int i = 0; i < count; i++) {
                idArr[i] = rows.get(i).getPrimaryKeyValue();
                numberArr[i] = rows.get(i).getNumber();
            }
            // 加载对应的dy数据，以便删除操作
            DynamicObject[] datas = BusinessDataReader.load(idArr, type);
            List<String> typeNames = new ArrayList<>(datas.length);
            for (DynamicObject obj : datas) {
                typeNames.add(obj.getString(NUMBER));
            }
            // A single reference to any selected type blocks the whole batch. The message joins
            // the cptnumber of every reference record, so a type referenced twice appears twice,
            // for example "P01,P01,P02".
            Map<Object, DynamicObject> refDatas =
                BusinessDataReader.loadFromCache("kf_cusparamtype_ref", new QFilter[] {new QFilter("cptnumber", "in", typeNames.toArray())});
            if (refDatas.size() > 0) {
                List<String> numbers = new ArrayList<>(refDatas.size());
                for (DynamicObject dynamicObject : refDatas.values()) {
                    numbers.add(dynamicObject.getString("cptnumber"));
                }
                // %s存在引用，请解除引用后再删除。
                String message = String.format(
                    ResManager.loadKDString("%s存在引用，请解除引用后再删除。", "CusParamTypeTreeListPlugin_16", BOS_KFLOW_PLUGIN),
                    StringUtils.join(numbers.toArray(), ","));
                getView().showTipNotification(message);
                return;
            }
            // 开启事务
            try (TXHandle h = TX.required()) {
                // 删除引用参数
                BusinessDataWriter.delete("kf_cusparamtype_ref", new QFilter[] {new QFilter("cptnumber", "in", typeNames.toArray())});
                // 删除选中行
                DeleteServiceHelper.delete(type, idArr);
                // 编号%s，删除成功
                String result =
                    String.format(ResManager.loadKDString("编号%s，删除成功。", "CusParamTypeTreeListPlugin_10", BOS_KFLOW_PLUGIN), StringUtils.join(numberArr, ","));
                // 删除日志
                AppUtils.addLog(KF_PARAMTYPE, ResManager.loadKDString("删除操作", "CusParamTypeTreeListPlugin_11", BOS_KFLOW_PLUGIN), result);
                // The refresh operation reloads the list so the deleted rows disappear.
                getView().showSuccessNotification(ResManager.loadKDString("刪除成功。", "CusParamTypeTreeListPlugin_12", BOS_KFLOW_PLUGIN));
                // 删除后刷新页面
                getView().invokeOperation("refresh");
            } catch (Exception ex) {
                TX.markRollback();
                log.error(ex);
                getView().showErrorNotification(ex.getMessage());
            }
        }
    }

    /**
     * 初始化树
     */
    private void initTree() {
        // The root id "-1" is the value kFlowFilter treats as "all records", and cloud nodes use
        // it as their parent id. The root has an empty parent id because it is the top of the
        // tree.
        TreeNode root = new TreeNode();
        // 全部
        root.setText(ResManager.loadKDString("全部", "CusParamTypeTreeListPlugin_13", BOS_KFLOW_PLUGIN));
        root.setParentid("");
        root.setId("-1");
        root.setIsOpened(true);
        // 获取所有的云
        List<TreeNode> cloudNodes = getAllCloudNodes();
        List<String> cloudIds = new ArrayList<>(cloudNodes.size());
        for (TreeNode treeNode : cloudNodes) {
            cloudIds.add(treeNode.getId());
        }
        // 根据云id集合获取所有的应用
        List<TreeNode> appNodes = getAppNodesByCloudId(cloudIds);
        for (TreeNode treeNode : cloudNodes) {
            // 将对应的应用赋值给云
            addChildNode(treeNode, appNodes);
        }
        root.addChildren(cloudNodes);
        // 增加树初始节点
        getTreeModel().setRoot(root);
        // Making the root current means the list first opens with the unrestricted root filter.
        getTreeModel().setCurrentNodeId(root.getId());
    }

    /**
     * 获取所有的云
     * 
     * @return TreeNode
     */
    protected List<TreeNode> getAllCloudNodes() {
        // In extension mode this returns exactly one node: the cloud that owns the refappid app,
        // named by its locale value. Otherwise it returns every cloud from the service except one
        // fixed id, each with parent id "-1".
        List<TreeNode> cloudNode = new ArrayList<>();
        // 获取当前窗口传参，以便区分是否应用扩展
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String pageType = formShowParameter.getCustomParam("pagetype");
        if ("extend".equals(pageType)) {
            String refAppId = formShowParameter.getCustomParam("refappid");
            // 应用扩展的树，根据应用id动态获取对应的云id，以便渲染
            DynamicObject cloudObject = BizCloudServiceHelp.getBizCloudByAppID(refAppId);
            TreeNode node = new TreeNode("-1", cloudObject.getString("id"), cloudObject.getLocaleString("name").getLocaleValue());
            cloudNode.add(node);
        } else {
            // 获取所有的云
            DynamicObjectCollection dynamicObjects = BizCloudServiceHelp.getAllBizClouds();
            for (DynamicObject dynamicObject : dynamicObjects) {
                // The skipped id is compared case-insensitively.
                if ("2HGKCE94QELW".equalsIgnoreCase(dynamicObject.getString("id"))) {
                    // 跳过该云
                    continue;
                }
                TreeNode node = new TreeNode();
                node.setId(dynamicObject.getString("id"));
                node.setText(dynamicObject.getString("name"));
                node.setParentid("-1");
                cloudNode.add(node);
            }
        }
        return cloudNode;
    }

    /**
     * 根据云id获取所有的应用
     * 
     * @param clouds
     *            云id集合
     * @return TreeNode
     */
    protected List<TreeNode> getAppNodesByCloudId(List<String> clouds) {
        // In extension mode there is one node per given cloud id, all with the refappid app's id
        // and name; since getAllCloudNodes gives one cloud there, this yields one app node.
        // Otherwise each app's text is "name(number)", for example "Finance(fi)", and its bizcloud
        // value becomes the parent id that links it to its cloud.
        List<TreeNode> appNodes = new ArrayList<>();
        // 获取当前窗口传参，以便区分是否应用扩展
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String pageType = formShowParameter.getCustomParam("pagetype");
        if ("extend".equals(pageType)) {
            String refAppId = formShowParameter.getCustomParam("refappid");
            // 应用扩展的树，根据应用id动态获取应用名称
            AppMetadata refAppMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(refAppId, false);
            String refAppName = refAppMeta.getName().getLocaleValue();
            // 应用扩展的树，直接添加应用节点，以便渲染
            for (String cloudId : clouds) {
                TreeNode node = new TreeNode(cloudId, refAppId, refAppName);
                appNodes.add(node);
            }
        } else {
            // 根据云id获取所有的应用
            DynamicObjectCollection dynamicObjects = BizAppServiceHelp.getAllBizAppsByCloudID(clouds);
            for (DynamicObject dynamicObject : dynamicObjects) {
                TreeNode node = new TreeNode();
                String nodeId = dynamicObject.getString("id");
                node.setId(nodeId);
                node.setText(String.format("%s(%s)", dynamicObject.getString("name"), dynamicObject.getString(NUMBER)));
                node.setParentid(dynamicObject.getString("bizcloud"));
                appNodes.add(node);
            }
        }
        return appNodes;
    }

    /**
     * 将对应的应用赋值给云
     * 
     * @param pnode
     *            云节点
     * @param childNodes
     *            应用节点集合
     * @return TreeNode
     */
    private TreeNode addChildNode(TreeNode pnode, List<TreeNode> childNodes) {
        // Each matching child is attached, and the same list is then searched again for that
        // child's own children, so any node whose parent id equals an app's id is nested under
        // that app. The node is returned so that the recursive call can attach it.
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
     * 获取子节点
     * 
     * @param parentId
     *            父节点id
     * @return TreeNode
     */
    private List<TreeNode> getChildNodes(Object parentId) {
        // Stays null when a non-root node cannot be found in the current tree, and null is then
        // returned.
        List<TreeNode> cloudNodes = null;
        // 如果节点id 是根节点id
        if (getTreeModel().getRoot().getId().equals(parentId)) {
            // 获取所有的云
            cloudNodes = getAllCloudNodes();
            // 收集云id
            List<String> cloudIds = new ArrayList<>(cloudNodes.size());
            for (TreeNode treeNode : cloudNodes) {
                cloudIds.add(treeNode.getId());
            }
            // 根据云id获取对应的应用
            List<TreeNode> appNodes = getAppNodesByCloudId(cloudIds);
            for (TreeNode treeNode : cloudNodes) {
                addChildNode(treeNode, appNodes);
            }
        } else {
            // 如果不是根节点，从当前树中查找该节点
            TreeNode node = getTreeModel().getRoot().getTreeNode((String)parentId, 20);
            // 返回该节点的子节点
            if (node != null) {
                return node.getChildren();
            }
        }
        return cloudNodes;
    }

    /**
     * 设置按钮状态。
     *
     * @param enable
     *            true为可用，false为不可用
     * @param isSetAll
     *            true为全部设置，false只设置新增
     */
    private void setBarItemEnable(boolean enable, boolean isSetAll) {
        // With isSetAll, both enablement and visibility of the three buttons follow enable.
        // Otherwise only enablement changes, and btnnew always gets the opposite state from
        // btnedit and btndel.
        if (isSetAll) {
            getView().setEnable(enable, "btnnew", "btnedit", "btndel");
            getView().setVisible(enable, "btnnew", "btnedit", "btndel");
        } else {
            getView().setEnable(enable, "btnnew");
            getView().setEnable(!enable, "btnedit", "btndel");
        }
    }

    /**
     * 根据节点id的类型过滤数据
     *
     * @param nodeId
     *            节点id
     * @return QFilter
     */
    private QFilter kFlowFilter(String nodeId) {
        // Root gives "id is not null", which matches every record. A cloud gives "appid in" the
        // ids of its apps, which is an empty array when the cloud has no apps. Any other node
        // gives "appid =" its id.
        QFilter qFilter;
        boolean isCloud = isCloud(nodeId);
        // "-1" is the root id set in initTree. Any other id that is not a cloud in
        // bos_devportal_bizcloud is treated as an app id.
        if (nodeId.equals("-1")) {
            // 获取所有的自定义参数数据
            qFilter = new QFilter("id", "is not null", "");
        } else if (isCloud) {
            // 根据云id获取其下所有的应用id
            JSONArray units = getUnitIdsByCloudId(nodeId);
            qFilter = new QFilter("appid", "in", units);
        } else {
            // 根据应用id获取自定义参数数据
            qFilter = new QFilter("appid", "=", nodeId);
        }
        return qFilter;
    }

    /**
     * 判断节点id是否是云id
     * 
     * @param nodeId
     *            节点id
     * @return Boolean
     */
    private Boolean isCloud(String nodeId) {
        // The check looks for the node id as a primary key of bos_devportal_bizcloud. The boxed
        // result is unboxed by kFlowFilter.
        ORM orm = ORM.create();
        // 判断节点id是否是云Id
        return orm.exists("bos_devportal_bizcloud", nodeId);
    }

    /**
     * 根据云id获取其下所有的应用id
     * 
     * @param bizCloudId
     *            云id
     * @return JSONArray
     */
    private JSONArray getUnitIdsByCloudId(String bizCloudId) {
        JSONArray unitIds = new JSONArray();
        ORM orm = ORM.create();
        QFilter q = new QFilter("bizcloud", "=", bizCloudId);
        QFilter[] filters = new QFilter[] {q};
        String selectFields = "id";
        // Only app ids are read, sorted by sequence ascending, for the cloud's "in" filter.
        DynamicObjectCollection query = orm.query("bos_devportal_bizapp", selectFields, filters, "sequence asc");
        for (DynamicObject dynamicObject : query) {
            String appId = dynamicObject.getString("id");
            unitIds.add(appId);
        }
        return unitIds;
    }
}
