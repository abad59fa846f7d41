// Stand-in for the host platform: the start. It reads a script of user actions, one a line, from the
// file given (or standard input), plays them on the stand-in form host and prints what the screens show.
package kd.bos.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/**
 * Strips each script line and skips blank lines and lines starting with #. Other lines are echoed
 * after "> " and dispatched by their first word against the current form, and a runtime exception
 * is printed so that later lines still run. Commands that name a control fail when the form has no
 * control with that key, and list-only commands cast the current view to ListView. Before a click
 * or set on an entry field, the entry grid's row is clicked first when that row exists, so
 * plug-ins see it as current. open and list show forms from the root, and open turns Integer
 * custom parameters into Long. JSON arguments are given inline or read from a file after @.
 */
public class Start {
    private final Host host;

    public Start(Host host) {
        this.host = host;
    }

    public static void main(String[] args) throws IOException {
        List<String> lines = args.length > 0 ? Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8)
                : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)).lines().toList();
        Start start = new Start(new Host(System.out));
        for (String line : lines) {
            start.run(line);
        }
    }

    /** Plays one line; a failure is printed as the platform would show it, and the script goes on. */
    public void run(String line) {
        String text = line.strip();
        if (text.isEmpty() || text.startsWith("#")) {
            return;
        }
        host.print("> " + text);
        try {
            play(text);
        } catch (RuntimeException e) {
            host.print("exception: " + e);
        }
    }

    private void play(String text) {
        String[] words = text.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        FormView view = host.current();
        switch (words[0]) {
            case "open":
                open(rest);
                break;
            case "set":
                set(view, rest);
                break;
            case "click":
                Control clicked = control(view, rest);
                clickRow(view, rest, null);
                clicked.click();
                break;
            case "lookup":
                ((BasedataEdit) control(view, rest)).lookup();
                break;
            case "select":
                ((ListView) view).select(List.of(rest.split("\\s+")));
                break;
            case "event":
                String[] event = rest.split("\\s+", 3);
                ((UserEvents) control(view, event[0])).fire(event[1], event.length > 2 ? json(event[2]) : new HashMap<>());
                break;
            case "list":
                list(rest);
                break;
            case "node":
                ((ListView) view).clickNode(rest);
                break;
            case "expand":
                ((ListView) view).expandNode(rest);
                break;
            case "link":
                String[] fieldAndPk = rest.split("\\s+", 2);
                ((ListView) view).clickLink(fieldAndPk[0], fieldAndPk[1]);
                break;
            case "item":
                view.clickItem(rest);
                break;
            case "confirm":
                host.answerConfirm(MessageBoxResult.valueOf(rest));
                break;
            case "upload":
                String[] keyAndPath = rest.split("\\s+", 2);
                ((AttachmentPanel) control(view, keyAndPath[0])).upload("@download".equals(keyAndPath[1])
                        ? Paths.get(URI.create(host.getLastDownload())).toString() : keyAndPath[1]);
                break;
            case "remove":
                String[] keyAndName = rest.split("\\s+", 2);
                ((AttachmentPanel) control(view, keyAndName[0])).remove(keyAndName[1]);
                break;
            case "search":
                String[] keyAndText = rest.split("\\s+", 2);
                ((Search) control(view, keyAndText[0])).enter(keyAndText.length > 1 ? keyAndText[1] : "");
                break;
            case "row":
                String[] keyAndRow = rest.split("\\s+", 2);
                ((EntryGrid) control(view, keyAndRow[0])).clickRow(Integer.parseInt(keyAndRow[1]));
                break;
            case "tree":
                String[] treeAndNode = rest.split("\\s+");
                ((TreeView) control(view, treeAndNode[0])).clickNode(treeAndNode[1], treeAndNode.length > 2 && "twice".equals(treeAndNode[2]));
                break;
            case "check":
                String[] checkWords = rest.split("\\s+");
                ((TreeView) control(view, checkWords[0])).checkNode(checkWords[1], checkWords.length < 3 || !"false".equals(checkWords[2]));
                break;
            case "tab":
                String[] tabAndKey = rest.split("\\s+", 2);
                ((Tab) control(view, tabAndKey[0])).select(tabAndKey[1]);
                break;
            case "focus":
                host.focus(rest);
                break;
            case "cache":
                String[] keyAndValue = rest.split("\\s+", 2);
                view.getPageCache().put(keyAndValue[0], keyAndValue.length > 1 ? keyAndValue[1] : null);
                break;
            case "close":
                view.close();
                break;
            case "show":
                view.describe();
                break;
            default:
                throw new IllegalArgumentException("unknown command " + words[0]);
        }
    }

    private void open(String rest) {
        String[] words = rest.split("\\s+", 2);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(words[0]);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        if (words.length > 1) {
            Map<String, Object> params = json(words[1]);
            // the platform hands whole numbers on as Long
            params.replaceAll((k, v) -> v instanceof Integer ? Long.valueOf((Integer) v) : v);
            parameter.setCustomParams(params);
        }
        host.getRoot().showForm(parameter);
    }

    /** list ENTITY [lookup] [{json}]: opens an entity's list as the platform's menu (or a lookup) would. */
    private void list(String rest) {
        String[] words = rest.split("\\s+", 2);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(words[0]);
        String more = words.length > 1 ? words[1] : "";
        parameter.setLookUp(more.startsWith("lookup"));
        more = more.replaceFirst("^lookup\\s*", "");
        FormConfig config = FormMetadataCache.getListFormConfig(words[0]);
        parameter.setFormId(parameter.isLookUp() ? config.getF7ListFormId() : config.getListFormId());
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        if (!more.isEmpty()) {
            parameter.setCustomParams(json(more));
        }
        host.getRoot().showForm(parameter);
    }

    /** set FIELD VALUE, or for a field of an entry: set FIELD ROW VALUE. */
    private void set(FormView view, String rest) {
        String[] words = rest.split("\\s+", 2);
        String field = words[0];
        String value = words.length > 1 ? words[1] : "";
        int row = 0;
        if (((FormDataModel) view.getModel()).entryOf(field) != null) {
            String[] rowAndValue = value.split("\\s+", 2);
            row = Integer.parseInt(rowAndValue[0]);
            value = rowAndValue.length > 1 ? rowAndValue[1] : "";
            clickRow(view, field, row);
        }
        view.getModel().setValue(field, value, row);
    }

    /** As in the browser, typing into or clicking a cell of an entry first clicks its row (or the
     * current row), when the row is there. */
    private static void clickRow(FormView view, String field, Integer row) {
        FormDataModel model = (FormDataModel) view.getModel();
        String entry = model.entryOf(field);
        if (entry != null && view.getControl(entry) instanceof EntryGrid) {
            int index = row == null ? model.getEntryCurrentRowIndex(entry) : row;
            if (index < model.getEntryRowCount(entry)) {
                ((EntryGrid) view.getControl(entry)).clickRow(index);
            }
        }
    }

    /** A JSON object given inline or, after @, in a file. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> json(String text) {
        try {
            String json = text.startsWith("@") ? Files.readString(Paths.get(text.substring(1)), StandardCharsets.UTF_8) : text;
            return JSON.parseObject(json, Map.class);
        } catch (IOException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    private static Control control(FormView view, String key) {
        Control control = view.getControl(key);
        if (control == null) {
            throw new IllegalArgumentException("no control " + key + " on " + view.getFormShowParameter().getFormId());
        }
        return control;
    }
}
