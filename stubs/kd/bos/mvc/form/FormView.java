// Stand-in for the host platform: an open form, its plug-ins, model, cache and controls.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.EntityStore;
import kd.bos.host.FormDataModel;
import kd.bos.host.FormSpec;
import kd.bos.host.Host;
import kd.bos.host.PageCache;
import kd.bos.host.Shown;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FormView implements IFormView {
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.",
        "kd.bos.form.container.", "kd.bos.ext.form.control.", "kd.bos.list."};

    protected final Host host;
    protected final FormSpec spec;
    protected final FormShowParameter parameter;
    protected final FormDataModel model;
    private final PageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private Object returnData;
    private boolean closed;

    public FormView(Host host, FormSpec spec, FormShowParameter parameter) {
        this.host = host;
        this.spec = spec;
        this.parameter = parameter;
        this.model = new FormDataModel(spec.buildType(), this);
    }

    public Host getHost() {
        return host;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public boolean isClosed() {
        return closed;
    }

    /** The plug-in classes of the form. */
    protected List<String> pluginClasses() {
        return spec.getPlugins();
    }

    /** Creates the plug-ins and fires the opening events, as the platform does. */
    public void start() {
        createPlugins();
        EventObject event = new EventObject(this);
        plugins.forEach(AbstractFormPlugin::initialize);
        plugins.forEach(p -> p.registerListener(event));
        createData();
        plugins.forEach(p -> p.beforeBindData(event));
        plugins.forEach(p -> p.afterBindData(event));
    }

    protected void createPlugins() {
        for (String className : pluginClasses()) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + className, e);
            }
        }
    }

    /** New data, or for a bill opened with a primary key, its stored data. */
    protected void createData() {
        if (parameter instanceof BillShowParameter && ((BillShowParameter) parameter).getPkId() != null) {
            model.setDataEntity(EntityStore.loadById(spec.getJson().getString("entity"), ((BillShowParameter) parameter).getPkId()));
            return;
        }
        model.createNewData();
        EventObject event = new EventObject(this);
        // values set while new data is made fire propertyChanged, as any other change
        plugins.forEach(p -> p.afterCreateNewData(event));
    }

    /** Prints the form's header fields and its entries' rows. */
    public void describe() {
        host.print("form " + parameter.getFormId());
        for (DynamicProperty property : model.properties()) {
            Object value = model.getDataEntity().get(property.getName());
            if (property.isEntry()) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                host.print("  " + property.getName() + ": " + rows.size() + " rows");
                for (int i = 0; i < rows.size(); i++) {
                    StringBuilder row = new StringBuilder();
                    for (DynamicProperty field : property.getItemType().getProperties()) {
                        row.append(row.length() == 0 ? "" : ", ").append(field.getName()).append('=').append(Host.text(rows.get(i).get(field.getName())));
                    }
                    host.print("    [" + i + "] " + row);
                }
            } else {
                host.print("  " + property.getName() + " = " + Host.text(value));
            }
        }
        List<String> hidden = visible.entrySet().stream().filter(e -> !e.getValue()).map(Map.Entry::getKey).toList();
        List<String> disabled = enabled.entrySet().stream().filter(e -> !e.getValue()).map(Map.Entry::getKey).toList();
        if (!hidden.isEmpty()) {
            host.print("  hidden: " + String.join(", ", hidden));
        }
        if (!disabled.isEmpty()) {
            host.print("  disabled: " + String.join(", ", disabled));
        }
        for (Control control : controls.values()) {
            if (control instanceof Shown) {
                ((Shown) control).show(host);
            }
        }
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            String type = controlTypes().get(key);
            if (type == null) {
                type = fieldControlType(key);
            }
            if (type == null) {
                return null;
            }
            control = newControl(type);
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
        }
        return (T) control;
    }

    /** The controls' types by key, from the form's data file. */
    protected Map<String, String> controlTypes() {
        return spec.getControls();
    }

    private String fieldControlType(String key) {
        DynamicProperty property = model.getDataEntityType().getProperty(key);
        if (property == null && model.entryOf(key) != null) {
            property = model.getDataEntityType().getProperty(model.entryOf(key)).getItemType().getProperty(key);
        }
        if (property == null) {
            return null;
        }
        switch (property.getKind()) {
            case "entry":
                return "EntryGrid";
            case "basedata":
                return "BasedataEdit";
            case "combo":
                return "ComboEdit";
            default:
                return "FieldEdit";
        }
    }

    private static Control newControl(String type) {
        for (String prefix : CONTROL_PACKAGES) {
            try {
                return (Control) Class.forName(prefix + type).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // try the next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(type, e);
            }
        }
        return new Control();
    }

    /** The user clicks a toolbar item: before-item-click (which may cancel), item click, then the
     * operation the form's data file binds to the item ("items": key -> operation). */
    public void clickItem(String itemKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey);
        plugins.forEach(p -> p.beforeItemClick(before));
        if (before.isCancel()) {
            return;
        }
        ItemClickEvent click = new ItemClickEvent(this, itemKey);
        plugins.forEach(p -> p.itemClick(click));
        String operation = itemOperations().get(itemKey);
        if (operation != null) {
            invokeOperation(operation);
        }
    }

    /** The operations the form's data file binds to toolbar items ("items": key -> operation). */
    protected Map<String, String> itemOperations() {
        return FormSpec.strings(spec.getJson().getJSONObject("items"));
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, options, ConfirmTypes.Default, listener);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(null, message, options, type, listener, null);
    }

    /** The box's first button answers Yes, the second No (Cancel when the options say so); custom
     * names are keyed by the answer's value. */
    @Override
    public void showConfirm(String title, String message, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        MessageBoxResult second = options == MessageBoxOptions.OKCancel ? MessageBoxResult.Cancel : MessageBoxResult.No;
        StringBuilder buttons = new StringBuilder();
        for (MessageBoxResult answer : new MessageBoxResult[] {MessageBoxResult.Yes, second}) {
            String name = buttonNames == null ? null : buttonNames.get(answer.getValue());
            buttons.append(buttons.length() == 0 ? "" : ", ").append(answer).append(name == null ? "" : " \"" + name + "\"");
        }
        host.print("confirm: " + (title == null ? "" : title + " - ") + message + " [" + buttons + "]");
        host.setConfirm(this, listener);
    }

    /** The user answers the open confirm box. */
    public void answerConfirm(ConfirmCallBackListener listener, MessageBoxResult result) {
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, listener == null ? null : listener.getCallBackId(), result);
        if (listener != null && listener.getPlugin() != null) {
            listener.getPlugin().confirmCallBack(event);
        } else {
            plugins.forEach(p -> p.confirmCallBack(event));
        }
    }

    /** The view's services: its page cache, the time and the user services. */
    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        if (type == IPageCache.class) {
            return (T) pageCache;
        }
        if (type == ITimeService.class) {
            return (T) new ITimeService() { };
        }
        if (type == IUserService.class) {
            return (T) new IUserService() { };
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }

    @Override
    public void openUrl(String url) {
        host.download(url);
    }

    @Override
    public IFormView getMainView() {
        // This stub always gives null, unlike the platform, which gives the view of the main page
        // that hosts this form.
        return null;
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return host.getView(pageId);
    }

    @Override
    public void activate() {
        host.print("activate " + parameter.getFormId());
    }

    /**
     * This stub has an empty body, unlike the platform, which sends the given view's pending
     * actions to the client along with the current request.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public IFormView getView(String pageId) {
        return host.getView(pageId);
    }

    @Override
    public IFormView getParentView() {
        return host.getView(parameter.getParentPageId());
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        host.show(this, parameter);
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        plugins.forEach(p -> p.beforeClosed(before));
        closed = true;
        host.closed(this);
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (callBack != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
        }
    }

    /**
     * Unlike the platform, which runs the operation set up on the business object, this stub acts
     * only on "save", "newentry:<entry>" and "deleteentry:<entry>". Any other key changes nothing
     * and still reports success.
     */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        OperationResult result = new OperationResult();
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(new AbstractOperate(operateKey.split(":")[0]));
        plugins.forEach(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        try {
            if ("save".equals(operateKey)) {
                SaveServiceHelper.save(new DynamicObject[] {model.getDataEntity()});
                result.setMessage("保存成功");
            } else if (operateKey.startsWith("newentry:")) {
                model.createNewEntryRow(operateKey.substring("newentry:".length()));
                result.setShowMessage(false);
            } else if (operateKey.startsWith("deleteentry:")) {
                String entry = operateKey.substring("deleteentry:".length());
                model.deleteEntryRow(entry, model.getEntryCurrentRowIndex(entry));
                result.setShowMessage(false);
            }
        } catch (RuntimeException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
        }
        AfterDoOperationEventArgs args = new AfterDoOperationEventArgs(this, operateKey, result);
        plugins.forEach(p -> p.afterDoOperation(args));
        if (result.isShowMessage()) {
            host.print("operation " + operateKey + (result.isSuccess() ? ": " : " failed: ") + result.getMessage());
        }
        return result;
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
        host.print("returned data: " + Host.json(data));
    }

    /**
     * This stub has an empty body, unlike the platform, which refreshes the whole form on the
     * client.
     */
    @Override
    public void updateView() {
    }

    /**
     * This stub has an empty body, unlike the platform, which refreshes the control with this key
     * on the client.
     */
    @Override
    public void updateView(String key) {
    }

    /**
     * This stub only records the state so that describe can print it. The platform also sends the
     * change to the client.
     */
    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            this.enabled.put(key, enable);
        }
    }

    @Override
    public void showTipNotification(String message) {
        host.print("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        host.print("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        host.print("success: " + message);
    }

    @Override
    public void showMessage(String message) {
        host.print("message: " + message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        host.print("message: " + message + (detail == null || detail.isEmpty() ? "" : " (" + detail + ")"));
    }
}
