// Stand-in for the host platform: the session of the stand-in form host. It holds the open forms
// (the top one is the current form) and prints what the screens show.
package kd.bos.host;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

/**
 * Keeps the most recently created Host as the session, along with a root view, every view by page
 * id, and a stack of open views whose last element is the current form. focus moves a form to the
 * top, and closed removes it. show takes the list form id from the bill's list config when none is
 * set, numbers unnamed pages page1, page2 and so on, links the parameter to its parent, prints an
 * open line, then registers and starts the view. Each print goes to the kept output and, when
 * there is an echo stream, to it too. One confirm box is tracked at a time, and answering clears
 * it before the callback runs.
 */
public class Host {
    private static Host current;

    private final PrintStream echo;
    private final List<String> output = new ArrayList<>();
    private final Map<String, FormView> views = new LinkedHashMap<>();
    private final List<FormView> open = new ArrayList<>();
    private final FormView root;
    private int pages;

    public Host(PrintStream echo) {
        this.echo = echo;
        current = this;
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("root");
        parameter.setPageId("root");
        root = new FormView(this, FormSpec.empty("root"), parameter);
        views.put("root", root);
    }

    /** The host of this session; a new one starts when none is. */
    public static Host get() {
        return current == null ? new Host(System.out) : current;
    }

    public FormView getRoot() {
        return root;
    }

    private String lastDownload;

    public String getLastDownload() {
        return lastDownload;
    }

    public void download(String url) {
        lastDownload = url;
        print("download: " + url);
    }

    public List<String> getOutput() {
        return output;
    }

    public void print(String line) {
        output.add(line);
        if (echo != null) {
            echo.println(line);
        }
    }

    private FormView confirmView;
    private ConfirmCallBackListener confirmListener;

    public void setConfirm(FormView view, ConfirmCallBackListener listener) {
        confirmView = view;
        confirmListener = listener;
    }

    /** The user answers the open confirm box. */
    public void answerConfirm(MessageBoxResult result) {
        if (confirmView == null) {
            throw new IllegalStateException("no confirm box is open");
        }
        FormView view = confirmView;
        confirmView = null;
        view.answerConfirm(confirmListener, result);
    }

    /** The user turns to an open form (e.g. the form holding an embedded one). */
    public void focus(String formId) {
        for (int i = open.size() - 1; i >= 0; i--) {
            if (open.get(i).getFormShowParameter().getFormId().equals(formId)) {
                open.add(open.remove(i));
                return;
            }
        }
        throw new IllegalArgumentException("no open form " + formId);
    }

    public FormView current() {
        return open.isEmpty() ? root : open.get(open.size() - 1);
    }

    public FormView getView(String pageId) {
        return pageId == null ? null : views.get(pageId);
    }

    public FormView show(FormView parent, FormShowParameter parameter) {
        if (parameter.getFormId() == null && parameter instanceof ListShowParameter) {
            parameter.setFormId(FormMetadataCache.getListFormConfig(((ListShowParameter) parameter).getBillFormId()).getListFormId());
        }
        String formId = parameter.getFormId();
        FormSpec spec = FormSpec.load(formId);
        if (parameter.getPageId() == null) {
            parameter.setPageId("page" + (++pages));
        }
        parameter.setParentPageId(parent.getPageId());
        parameter.setParentFormId(parent.getFormShowParameter().getFormId());
        print("open " + formId + " " + parameter.getOpenStyle().getShowType() + " " + json(parameter.getCustomParams())
                + (parameter instanceof BillShowParameter && ((BillShowParameter) parameter).getPkId() != null
                    ? " pk " + ((BillShowParameter) parameter).getPkId() + " " + ((BillShowParameter) parameter).getStatus() : "")
                + (spec == null ? " (no data file for this form)" : ""));
        FormView view = ViewFactory.create(this, spec == null ? FormSpec.empty(formId) : spec, parameter);
        views.put(parameter.getPageId(), view);
        open.add(view);
        view.start();
        return view;
    }

    public void closed(FormView view) {
        open.remove(view);
        print("close " + view.getFormShowParameter().getFormId());
    }

    public static String text(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) value;
            return object.containsProperty("number") ? object.getString("number") + " (id " + object.getPkValue() + ")"
                    : String.valueOf(object.getPkValue());
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value);
        }
        return value instanceof String || value == null ? String.valueOf(value) : json(value);
    }

    public static String json(Object value) {
        return JSON.toJSONString(value, SerializerFeature.WriteMapNullValue);
    }
}
