// Stand-in for the host platform: a list of an entity's rows (the entity is the list parameter's
// bill form, or the form data file's "entity"). Its plug-ins are the form's and those that the
// entity's form data file lists under "list" (or "f7list" in lookup mode), with the columns,
// common filters, controls, toolbar operations and row operations given there. A tree list's
// plug-ins build the tree; a node click filters the rows. In lookup mode btnok returns the
// selected rows (for a field editor's lookup, [{value, alias}]) and closes the list; custom
// parameters the settings' "paramFilters" name filter the rows by a comma-separated value list.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.EntityStore;
import kd.bos.host.FormSpec;
import kd.bos.host.Host;
import kd.bos.list.IListColumn;
import kd.bos.list.ITreeModel;
import kd.bos.list.ListColumn;
import kd.bos.list.ListGridView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ListView extends FormView {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final TreeModel treeModel = new TreeModel();
    private final List<IListColumn> columns = new ArrayList<>();
    private final List<FilterColumn> commonFilters = new ArrayList<>();
    private final Map<String, List<ValueMapItem>> compareTypes = new LinkedHashMap<>();
    private final List<QFilter> nodeFilters = new ArrayList<>();
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private final List<Map<String, Object>> cells = new ArrayList<>();

    public ListView(Host host, FormSpec spec, FormShowParameter parameter) {
        super(host, spec, parameter);
    }

    public String getEntityName() {
        String billFormId = parameter instanceof ListShowParameter ? ((ListShowParameter) parameter).getBillFormId() : null;
        return billFormId != null ? billFormId : spec.getJson().getString("entity");
    }

    public boolean isLookUp() {
        return parameter instanceof ListShowParameter && ((ListShowParameter) parameter).isLookUp();
    }

    /** The entity's list settings ("list", or "f7list" in lookup mode) from its form data file. */
    private JSONObject listSpec() {
        FormSpec bill = FormSpec.load(getEntityName());
        JSONObject json = bill == null ? null : bill.getJson().getJSONObject(isLookUp() && bill.getJson().containsKey("f7list") ? "f7list" : "list");
        return json == null ? new JSONObject() : json;
    }

    @Override
    protected List<String> pluginClasses() {
        List<String> classes = new ArrayList<>(super.pluginClasses());
        if (listSpec().containsKey("plugins")) {
            classes.addAll(listSpec().getJSONArray("plugins").toJavaList(String.class));
        }
        return classes;
    }

    @Override
    protected Map<String, String> itemOperations() {
        Map<String, String> operations = super.itemOperations();
        operations.putAll(FormSpec.strings(listSpec().getJSONObject("items")));
        return operations;
    }

    @Override
    protected Map<String, String> controlTypes() {
        Map<String, String> types = super.controlTypes();
        types.putAll(FormSpec.strings(listSpec().getJSONObject("controls")));
        return types;
    }

    @Override
    public void start() {
        createPlugins();
        EventObject event = new EventObject(this);
        getPlugins().forEach(AbstractFormPlugin::initialize);
        getPlugins().forEach(p -> p.registerListener(event));
        createData();
        treePlugins().forEach(p -> p.initializeTree(event));
        createColumns();
        createFilters();
        Control ok = getControl("btnok");
        if (isLookUp() && ok != null) {
            ok.addClickListener(new ClickListener() {
                @Override
                public void click(EventObject evt) {
                    returnDataToParent("FieldEdit".equals(parameter.getCustomParam("selectaction")) ? fieldEditValue() : selectedRows);
                    close();
                }
            });
        }
        if (treeModel.getCurrentNodeId() != null) {
            buildNodeFilter(treeModel.getCurrentNodeId());
        }
        refresh();
    }

    /** What a lookup for a field editor returns: [{value, alias: name}]; the value is the primary key
     * or the property the list settings' "fieldEditValue" names. */
    private List<Map<String, Object>> fieldEditValue() {
        String property = listSpec().getString("fieldEditValue");
        List<Map<String, Object>> values = new ArrayList<>();
        for (ListSelectedRow row : selectedRows) {
            Map<String, Object> value = new LinkedHashMap<>();
            value.put("value", property == null ? row.getPrimaryKeyValue()
                    : rows.get(rowIndex(String.valueOf(row.getPrimaryKeyValue()))).get(property));
            value.put("alias", row.getName());
            values.add(value);
        }
        return values;
    }

    private List<StandardTreeListPlugin> treePlugins() {
        return getPlugins().stream().filter(p -> p instanceof StandardTreeListPlugin).map(p -> (StandardTreeListPlugin) p).toList();
    }

    private List<AbstractListPlugin> listPlugins() {
        return getPlugins().stream().filter(p -> p instanceof AbstractListPlugin).map(p -> (AbstractListPlugin) p).toList();
    }

    private void createColumns() {
        for (String key : listSpec().getJSONArray("columns") == null ? List.<String>of()
                : listSpec().getJSONArray("columns").toJavaList(String.class)) {
            ListColumn column = new ListColumn();
            column.setKey(key);
            column.setListFieldKey(key);
            column.setCaption(new LocaleString(key));
            columns.add(column);
        }
        ListGridView grid = new ListGridView();
        grid.setKey("gridview");
        grid.setView(this);
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(grid, columns);
        listPlugins().forEach(p -> p.beforeCreateListColumns(args));
    }

    private void createFilters() {
        for (String field : listSpec().getJSONArray("filters") == null ? List.<String>of()
                : listSpec().getJSONArray("filters").toJavaList(String.class)) {
            commonFilters.add(new FilterColumn(field));
        }
        FilterContainerInitArgs args = new FilterContainerInitArgs(this, commonFilters);
        listPlugins().forEach(p -> p.filterContainerInit(args));
        JSONObject compare = listSpec().getJSONObject("compareTypes");
        for (String key : compare == null ? List.<String>of() : compare.keySet()) {
            List<ValueMapItem> items = new ArrayList<>();
            for (String value : compare.getJSONArray(key).toJavaList(String.class)) {
                items.add(new ValueMapItem(value, new LocaleString(value)));
            }
            ListColumnCompareTypesSetEvent event = new ListColumnCompareTypesSetEvent(this, key, items);
            listPlugins().forEach(p -> p.listColumnCompareTypesSet(event));
            compareTypes.put(key, items);
        }
    }

    public ITreeModel getTreeModel() {
        return treeModel;
    }

    /** The user clicks a tree node: the rows are filtered for it. */
    public void clickNode(String nodeId) {
        treeModel.setCurrentNodeId(nodeId);
        buildNodeFilter(nodeId);
        refresh();
    }

    /** The user expands a tree node: its children are asked for. */
    public List<TreeNode> expandNode(String nodeId) {
        RefreshNodeEvent event = new RefreshNodeEvent(this, nodeId);
        treePlugins().forEach(p -> p.refreshNode(event));
        List<TreeNode> children = event.getChildNodes() == null ? List.of() : event.getChildNodes();
        host.print("node " + nodeId + ": " + String.join(", ", children.stream().map(c -> c.getId() + " " + c.getText()).toList()));
        return children;
    }

    private void buildNodeFilter(Object nodeId) {
        nodeFilters.clear();
        BuildTreeListFilterEvent event = new BuildTreeListFilterEvent(this, nodeId);
        treePlugins().forEach(p -> p.buildTreeListFilter(event));
        nodeFilters.addAll(event.getQFilters());
    }

    private QFilter[] filters() {
        MainEntityType type = EntityStore.type(getEntityName());
        List<QFilter> filters = new ArrayList<>(nodeFilters);
        if (parameter instanceof ListShowParameter) {
            filters.addAll(((ListShowParameter) parameter).getListFilterParameter().getQFilters());
        }
        for (String field : listSpec().getJSONArray("paramFilters") == null ? List.<String>of()
                : listSpec().getJSONArray("paramFilters").toJavaList(String.class)) {
            String values = parameter.getCustomParam(field);
            if (values != null) {
                filters.add(new QFilter(field, "in", List.of(values.split(","))));
            }
        }
        for (FilterColumn column : commonFilters) {
            if (!column.getDefaultValues().isEmpty()) {
                String[] path = column.getFieldName().split("\\.");
                DynamicProperty property = type.getProperty(path[0]);
                boolean baseData = property != null && "basedata".equals(property.getKind());
                filters.add(new QFilter(baseData ? path[0] : column.getFieldName(), "in", baseData
                        ? column.getDefaultValues().stream().map(v -> EntityStore.loadById(property.getRefEntity(), v))
                            .filter(v -> v != null).map(DynamicObject::getPkValue).toList() : column.getDefaultValues()));
            }
        }
        return filters.toArray(new QFilter[0]);
    }

    /** Loads the rows again, packages them for display and binds them, as when the list opened. */
    public void refresh() {
        MainEntityType type = EntityStore.type(getEntityName());
        List<String> fields = new ArrayList<>();
        type.getProperties().forEach(p -> fields.add(p.getName()));
        for (IListColumn column : columns) {
            if (column.getListFieldKey().contains(".")) {
                fields.add(column.getListFieldKey());
            }
        }
        // Unlike the platform's list, which loads one page at a time, this stub queries every
        // matching row at once, ordered by id.
        rows = EntityStore.query(type, String.join(",", fields), filters(), "id");
        BeforePackageDataEvent before = new BeforePackageDataEvent(this, rows);
        listPlugins().forEach(p -> p.beforePackageData(before));
        cells.clear();
        for (DynamicObject row : rows) {
            Map<String, Object> rowCells = new LinkedHashMap<>();
            for (IListColumn column : columns) {
                ColumnDesc desc = ((ListColumn) column).createColumnDesc(type);
                Object value = row.containsProperty(column.getListFieldKey()) ? row.get(column.getListFieldKey()) : null;
                PackageDataEvent event = new PackageDataEvent(desc, row, value);
                listPlugins().forEach(p -> p.packageData(event));
                boolean link = ((ListColumn) column).isHyperlink() && !event.getNoLinkKey().contains(desc.getKey());
                rowCells.put(((ListColumn) column).getKey(), Host.text(event.getFormatValue()) + (link ? " (link)" : ""));
            }
            cells.add(rowCells);
        }
        selectedRows.removeIf(r -> rows.stream().noneMatch(row -> String.valueOf(row.getPkValue()).equals(String.valueOf(r.getPrimaryKeyValue()))));
        EventObject event = new EventObject(this);
        getPlugins().forEach(p -> p.beforeBindData(event));
        getPlugins().forEach(p -> p.afterBindData(event));
    }

    /** The row with this primary key (or, failing that, this number). */
    private int rowIndex(String pk) {
        for (int i = 0; i < rows.size(); i++) {
            if (pk.equals(String.valueOf(rows.get(i).getPkValue()))) {
                return i;
            }
        }
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).containsProperty("number") && pk.equals(rows.get(i).getString("number"))) {
                return i;
            }
        }
        throw new IllegalArgumentException("no row " + pk + " in " + parameter.getFormId());
    }

    /** The user selects the rows with these primary keys (or numbers). */
    public void select(List<String> pks) {
        selectedRows.clear();
        for (String pk : pks) {
            DynamicObject row = rows.get(rowIndex(pk));
            ListSelectedRow selected = new ListSelectedRow(row.getPkValue());
            selected.setNumber(row.containsProperty("number") ? row.getString("number") : null);
            selected.setName(row.containsProperty("name") ? row.getString("name") : null);
            selectedRows.add(selected);
        }
    }

    /** The user clicks the hyperlink of a field in the row with this primary key. */
    public void clickLink(String fieldName, String pk) {
        select(List.of(pk));
        HyperLinkClickArgs args = new HyperLinkClickArgs(this, fieldName, rowIndex(pk));
        listPlugins().forEach(p -> p.billListHyperLinkClick(args));
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selectedRows.isEmpty() ? null : selectedRows.get(selectedRows.size() - 1);
    }

    /** The list's operations: refresh, delete, and those its settings' "operations" define as
     * setting a field of the selected rows ({"enable": {"field": "enable", "value": true}}). */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        OperationResult result = new OperationResult();
        JSONObject operation = listSpec().getJSONObject("operations") == null ? null : listSpec().getJSONObject("operations").getJSONObject(operateKey);
        if (operation != null) {
            for (ListSelectedRow row : selectedRows) {
                DynamicObject object = EntityStore.loadById(getEntityName(), row.getPrimaryKeyValue());
                object.set(operation.getString("field"), operation.get("value"));
                SaveServiceHelper.save(new DynamicObject[] {object});
            }
        } else if ("delete".equals(operateKey)) {
            DeleteServiceHelper.delete(EntityStore.type(getEntityName()), selectedRows.getPrimaryKeyValues());
        } else if (!"refresh".equals(operateKey)) {
            return super.invokeOperation(operateKey);
        }
        result.setMessage(operateKey + " done");
        result.setShowMessage(!"refresh".equals(operateKey));
        AfterDoOperationEventArgs args = new AfterDoOperationEventArgs(this, operateKey, result);
        getPlugins().forEach(p -> p.afterDoOperation(args));
        refresh();
        if (result.isShowMessage()) {
            host.print("operation " + operateKey + ": " + result.getMessage());
        }
        return result;
    }

    @Override
    public void describe() {
        host.print("list " + parameter.getFormId() + " of " + getEntityName() + ": " + rows.size() + " rows"
                + (treeModel.getCurrentNodeId() == null ? "" : ", node " + treeModel.getCurrentNodeId()));
        if (treeModel.getRoot() != null) {
            printNode(treeModel.getRoot(), "  tree ");
        }
        for (FilterColumn column : commonFilters) {
            host.print("  filter " + column.getFieldName() + " = " + column.getDefaultValues());
        }
        compareTypes.forEach((key, items) -> host.print("  compare types of " + key + ": " + items.stream().map(ValueMapItem::getValue).toList()));
        for (int i = 0; i < rows.size(); i++) {
            host.print("  " + rows.get(i).getPkValue() + ": " + cells.get(i));
        }
    }

    private void printNode(TreeNode node, String indent) {
        host.print(indent + node.getId() + " " + node.getText());
        if (node.getChildren() != null) {
            node.getChildren().forEach(c -> printNode(c, indent + "  "));
        }
    }

    /** The tree of a tree list. */
    private static class TreeModel implements ITreeModel {
        private TreeNode root;
        private Object currentNodeId;

        @Override
        public TreeNode getRoot() {
            return root;
        }

        @Override
        public void setRoot(TreeNode root) {
            this.root = root;
        }

        @Override
        public Object getCurrentNodeId() {
            return currentNodeId;
        }

        @Override
        public void setCurrentNodeId(Object nodeId) {
            this.currentNodeId = nodeId;
        }
    }
}
