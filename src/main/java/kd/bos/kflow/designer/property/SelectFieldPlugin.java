/*
 * Shows a searchable list of one form's fields in an entry grid and returns the row the user picks
 * to the parent view. On data binding it reads the form and entity metadata named by the formId
 * custom parameter and builds a map from field key to a type label. It then collects either the
 * fields of the single entity named by entityKey or, when that parameter is blank, the header,
 * entry and card fields in that order. Each field becomes a map of id, name, number, type label
 * and kind, which fills the grid and is also cached as JSON in the page cache so that searches can
 * filter the full list later. The OK button sends the focused row's five values back and closes
 * the view.
 */
package kd.bos.kflow.designer.property;

import java.sql.JDBCType;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.SubEntryEntity;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.cardentry.CardEntryFieldAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.EntryFieldGroupAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.treebuilder.EntityFieldTreeBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;

public class SelectFieldPlugin extends AbstractFormPlugin implements SearchEnterListener
{

    private final static String KEY_SEARCH_AP = "searchap";// 查询控件

    private final static String KEY_ENTRY_ENTITY = "entryentity";// 条目标识

    private final static String KEY_NAME = "name";// 名称标识

    private final static String KEY_TYPE = "type";// 字段类型

    private final static String KEY_NUMBER = "number";// 字段编码标识

    private final static String KEY_ID = "id";// 字段ID标识

    private final static String KEY_FIELD_DB_TYPE = "fielddbtype";// 字段DB类型

    private final static String BTN_OK = "ok";// 确定按钮

    private static final String BOS_KFLOW_PLUGIN = "bos-kflow-plugin";

    private static final Log LOG = LogFactory.getLog(SelectFieldPlugin.class);

    /**
     * Registers Enter on the searchap control to reach search and clicks on the ok button to reach
     * click; neither handler fires without this.
     */
    @Override
    public void registerListener(EventObject e)
    {
        super.registerListener(e);
        Search search = this.getControl(KEY_SEARCH_AP);
        search.addEnterListener(this);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void afterBindData(EventObject e)
    {
        super.afterBindData(e);

        // Both metadata reads use this same id, so formId must name metadata that exists both as a
        // form and as an entity.
        String formId = getView().getFormShowParameter().getCustomParam("formId");

        FormMetadata formMetadata = (FormMetadata) MetadataDao.readMeta(formId, MetaCategory.Form);

        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readMeta(formId, MetaCategory.Entity);

        // 获取字段对应的数据库类型

        final Map<String, String> fieldDatabaseTypeMapping = getFieldDatabaseTypeMapping(formMetadata, entityMetadata);

        // This value chooses between the two ways of listing fields below; a blank or absent value
        // lists every header, entry and card field of the form.
        String focusEntityKey = getView().getFormShowParameter().getCustomParam("entityKey");

        List<Map<String, Object>> fields = new ArrayList<Map<String, Object>>(10);

        if (StringUtils.isNotBlank(focusEntityKey))
        {

            // entityKey 不为空，表示为平台实体
            String entityType = "entry";
            // Every row gets the same kind label. It starts as entry, becomes bill when the
            // matching entity is the main entity, and becomes subentry when it is a sub-entry
            // entity; with no matching entity it stays entry.
            for (Entity<?, ?> entity : entityMetadata.getEntitys())
            {
                if (StringUtils.equals(entity.getKey(), focusEntityKey))
                {
                    if (entity instanceof MainEntity)
                    {
                        entityType = "bill";
                        continue;
                    }
                    if (entity instanceof SubEntryEntity)
                    {
                        entityType = "subentry";
                    }
                }
            }

            // A tree node's id serves as the row id, as the number and as the key into the type
            // map, so the type label is found only when the node id equals a field key.
            for (TreeNode child : getEntityTreeNode(entityMetadata, focusEntityKey))
            {
                Map<String, Object> field = new HashMap<String, Object>(4);
                field.put(KEY_ID, child.getId());
                field.put(KEY_NAME, child.getText());
                field.put(KEY_NUMBER, child.getId());
                field.put(KEY_FIELD_DB_TYPE, fieldDatabaseTypeMapping.get(child.getId()));
                field.put(KEY_TYPE, entityType);
                fields.add(field);
            }
        }
        else
        {

            // 表头字段
            for (ControlAp<?> control : formMetadata.getItems())
            {
                // Header fields are field controls that are neither entry-grid fields nor
                // card-entry fields; those two kinds are gathered by the later loops.
                if (control instanceof FieldAp
                    && (!(control instanceof EntryFieldAp) && !(control instanceof CardEntryFieldAp)))
                {
                    Map<String, Object> field = new HashMap<String, Object>(4);
                    field.put(KEY_ID, control.getId());
                    field.put(KEY_NAME, control.getName().toString());
                    field.put(KEY_NUMBER, control.getKey());
                    field.put(KEY_FIELD_DB_TYPE, fieldDatabaseTypeMapping.get(control.getKey()));
                    field.put(KEY_TYPE, "bill");
                    fields.add(field);
                }
            }

            // 条目字段
            for (ControlAp<?> control : formMetadata.getItems())
            {

                // Only the direct items of each entry control are checked here; field groups
                // inside it are walked by addEntryFieldGroup, so grouped columns still appear with
                // kind entry.
                if (control instanceof EntryAp)
                {
                    for (ControlAp<?> controlAp : ((EntryAp) control).getItems())
                    {
                        if (controlAp instanceof EntryFieldAp)
                        {
                            Map<String, Object> field = new HashMap<String, Object>(4);
                            field.put(KEY_ID, controlAp.getId());
                            field.put(KEY_NAME, controlAp.getName().toString());
                            field.put(KEY_NUMBER, controlAp.getKey());
                            field.put(KEY_FIELD_DB_TYPE, fieldDatabaseTypeMapping.get(controlAp.getKey()));
                            field.put(KEY_TYPE, "entry");
                            fields.add(field);
                        }
                        else if (controlAp instanceof EntryFieldGroupAp)
                        {
                            addEntryFieldGroup(controlAp, fields, fieldDatabaseTypeMapping);
                        }
                    }
                }
            }

            // 卡片字段
            for (ControlAp<?> controlAp : formMetadata.getItems())
            {
                if (controlAp instanceof CardEntryFieldAp)
                {
                    Map<String, Object> field = new HashMap<String, Object>(4);
                    field.put(KEY_ID, controlAp.getId());
                    field.put(KEY_NAME, controlAp.getName().toString());
                    field.put(KEY_NUMBER, controlAp.getKey());
                    field.put(KEY_FIELD_DB_TYPE, fieldDatabaseTypeMapping.get(controlAp.getKey()));
                    field.put(KEY_TYPE, "card");
                    fields.add(field);
                }
            }

        }

        // The full, unfiltered list is cached after the grid is filled; doSearch always filters
        // this cached copy, so an earlier search never narrows a later one.
        refreshEntryGrid(fields);

        getPageCache().put("fields_cache", SerializationUtils.toJsonString(fields));
    }

    /**
     * Builds a field tree for the entity whose key matches entityKey, leaving out parent and child
     * entities and keeping base-data reference properties, then returns the field nodes under the
     * branch chosen below.
     */
    private List<TreeNode> getEntityTreeNode(EntityMetadata entityMetadata, String entityKey)
    {
        String entityId = "";
        for (Entity entity : entityMetadata.getEntitys())
        {
            if (StringUtils.equals(entity.getKey(), entityKey))
            {
                entityId = entity.getKey();
            }
        }
        EntityFieldTreeBuildOption option = new EntityFieldTreeBuildOption();
        option.setIncludeParentEntity(false);
        option.setIncludeChildEntity(false);
        option.setOutTextWithKey(false);
        option.setIncludeBDRefProp(true);
        option.setCurrentEntity(entityId);
        TreeNode root = FormTreeBuilder.buildEntityFieldsTree(entityMetadata, option);

        // 主实体取第一个节点下的字段，其余实体取第二个节点下的字段
        List<TreeNode> list = new ArrayList<TreeNode>();
        // The second branch needs the root to have at least two children, because it reads the
        // child at index 1.
        if (StringUtils.equals(entityKey, entityMetadata.getKey()))
        {
            list.addAll(root.getChildren().get(0).getChildren());
        }
        else
        {
            list.addAll(root.getChildren().get(1).getChildren());
        }

        return list;
    }

    /**
     * Walks an entry field group depth-first. Each entry field adds a row of kind entry, nested
     * groups recurse to any depth, and other controls are skipped, so rows follow the order of the
     * layout.
     */
    private void addEntryFieldGroup(ControlAp<?> controlAp, List<Map<String, Object>> fields,
        Map<String, String> fieldDatabaseTypeMapping)
    {
        for (ControlAp<?> groupFieldAp : ((EntryFieldGroupAp) controlAp).getItems())
        {
            if (groupFieldAp instanceof EntryFieldAp)
            {
                Map<String, Object> field = new HashMap<String, Object>(4);
                field.put(KEY_ID, groupFieldAp.getId());
                field.put(KEY_NAME, groupFieldAp.getName().toString());
                field.put(KEY_NUMBER, groupFieldAp.getKey());
                field.put(KEY_FIELD_DB_TYPE, fieldDatabaseTypeMapping.get(groupFieldAp.getKey()));
                field.put(KEY_TYPE, "entry");
                fields.add(field);
            }
            else if (groupFieldAp instanceof EntryFieldGroupAp)
            {
                addEntryFieldGroup(groupFieldAp, fields, fieldDatabaseTypeMapping);
            }
        }
    }

    /**
     * Only a button whose key matches ok, ignoring case, returns data; the cast assumes the event
     * source is a Button.
     */
    @Override
    public void click(EventObject evt)
    {
        super.click(evt);
        String key = ((Button) evt.getSource()).getKey();
        if (BTN_OK.equalsIgnoreCase(key))
        {
            returnData();
        }
    }

    private void returnData()
    {
        Map<String, Object> value = new HashMap<String, Object>(3);
        EntryGrid entryGrid = this.getControl(KEY_ENTRY_ENTITY);
        // A negative focus row means no row is selected; the view then shows an error and stays
        // open instead of returning anything.
        int rowIndex = entryGrid.getEntryState().getFocusRow();
        if (rowIndex >= 0)
        {
            String id = (String) this.getModel().getValue(KEY_ID, rowIndex);
            String name = (String) this.getModel().getValue(KEY_NAME, rowIndex);
            String number = (String) this.getModel().getValue(KEY_NUMBER, rowIndex);
            String type = (String) this.getModel().getValue(KEY_TYPE, rowIndex);
            String fieldDbType = (String) this.getModel().getValue(KEY_FIELD_DB_TYPE, rowIndex);
            value.put(KEY_ID, id);
            value.put(KEY_NAME, name);
            value.put(KEY_NUMBER, number);
            value.put(KEY_TYPE, type);
            value.put(KEY_FIELD_DB_TYPE, fieldDbType);
            // The parent receives the selected row's id, name, number, type and fielddbtype before
            // this view closes.
            this.getView().returnDataToParent(value);
            this.getView().close();
        }
        else
        {
            this.getView().showErrorNotification(
                ResManager.loadKDString("请选择一个字段。", "SelectFieldPlugin_0", BOS_KFLOW_PLUGIN));
        }
    }

    @Override
    public void search(SearchEnterEvent evt)
    {
        Search search = (Search) evt.getSource();
        // Only Enter pressed in searchap filters the list.
        if (StringUtils.equals(KEY_SEARCH_AP, search.getKey()))
        {
            String searchText = evt.getText();
            doSearch(searchText);
        }
    }

    /**
     * Keeps cached fields whose name or number contains the text as a case-sensitive substring.
     * For example, amt keeps a field numbered amt_total but not one numbered AMT. Empty text
     * matches every field and restores the full list.
     */
    private void doSearch(String searchText)
    {
        String fieldCache = this.getPageCache().get("fields_cache");
        List<Map<String, Object>> fields =
            (List<Map<String, Object>>) SerializationUtils.fromJsonString(fieldCache, List.class);
        List<Map<String, Object>> newFields = new ArrayList<Map<String, Object>>(10);
        for (Map<String, Object> field : fields)
        {
            if (((String) field.get(KEY_NAME)).contains(searchText)
                || ((String) field.get(KEY_NUMBER)).contains(searchText))
            {
                newFields.add(field);
            }
        }
        refreshEntryGrid(newFields);
    }

    /**
     * Clears all existing rows first, so no stale results remain; an empty list stops after
     * clearing. Otherwise it creates exactly as many rows as there are values, fills row i from
     * element i between beginInit and endInit, and then redraws the grid.
     */
    private void refreshEntryGrid(List<Map<String, Object>> values)
    {
        this.getModel().deleteEntryData(KEY_ENTRY_ENTITY);
        if (values.size() < 1)
        {
            return;
        }
        this.getModel().beginInit();
        this.getModel().batchCreateNewEntryRow(KEY_ENTRY_ENTITY, values.size());
        for (int i = 0; i < values.size(); i++)
        {
            this.getModel().setValue(KEY_NAME, values.get(i).get(KEY_NAME), i);
            this.getModel().setValue(KEY_NUMBER, values.get(i).get(KEY_NUMBER), i);
            this.getModel().setValue(KEY_TYPE, values.get(i).get(KEY_TYPE), i);
            this.getModel().setValue(KEY_ID, values.get(i).get(KEY_ID), i);
            this.getModel().setValue(KEY_FIELD_DB_TYPE, values.get(i).get(KEY_FIELD_DB_TYPE), i);
        }
        this.getModel().endInit();
        this.getView().updateView(KEY_ENTRY_ENTITY);
    }

    /**
     * Builds a map from field key to type label for each FieldAp among the form's items. It finds
     * the entity field by the control's field id, turns that field's DB type into a standard JDBC
     * type name, and looks that name up in the table below. For example, a field whose type
     * resolves to DECIMAL gets 小数. A later control with the same key overwrites an earlier one.
     */
    private Map<String, String> getFieldDatabaseTypeMapping(FormMetadata formMetadata,
        EntityMetadata entityMetadata)
    {
        Map<String, String> jdbcTypeNames = new HashMap<String, String>(16);
        jdbcTypeNames.put("CHAR", "字符串");
        jdbcTypeNames.put("VARCHAR", "字符串");
        jdbcTypeNames.put("NVARCHAR", "字符串");
        jdbcTypeNames.put("LONGVARCHAR", "字符串");
        jdbcTypeNames.put("NUMERIC", "小数");
        jdbcTypeNames.put("DECIMAL", "小数");
        jdbcTypeNames.put("BIT", "布尔值");
        jdbcTypeNames.put("TINYINT", "字节"); // 8bit
        jdbcTypeNames.put("SMALLINT", "整数");
        jdbcTypeNames.put("INTEGER", "整数");
        jdbcTypeNames.put("BIGINT", "长整数");
        jdbcTypeNames.put("REAL", "浮点数");
        jdbcTypeNames.put("FLOAT", "浮点数"); // 64bit
        jdbcTypeNames.put("DOUBLE", "浮点数");
        jdbcTypeNames.put("BINARY", "字节数组");
        jdbcTypeNames.put("VARBINARY", "字节数组");
        jdbcTypeNames.put("LONGVARBINARY", "字节数组");
        jdbcTypeNames.put("DATE", "日期");
        jdbcTypeNames.put("TIME", "时间");
        jdbcTypeNames.put("TIMESTAMP", "时间戳");
        Map<String, String> map = new HashMap<String, String>(16);

        for (ControlAp<?> control : formMetadata.getItems())
        {
            if (control instanceof FieldAp)
            {
                FieldAp fieldAp = (FieldAp) control;
                Field<?> field = entityMetadata.getFieldById(fieldAp.getFieldId());
                String fieldNum = fieldAp.getKey();
                // This stays VARCHAR when the lookup or the conversion throws, for example when no
                // field has that id, so such fields are labelled 字符串.
                String databaseType = "VARCHAR";
                try
                {
                    databaseType = JDBCType.valueOf(field.getFieldDBType()).getName();
                }
                catch (Exception e)
                {
                    LOG.info("获取字段类型有误：" + e);
                }
                // Type names missing from the table, such as CLOB, give a null label, and the grid
                // cell is left empty.
                String dbTypeName = jdbcTypeNames.get(databaseType);
                // Check boxes always show the localized 布尔值 label, whatever their stored column
                // type maps to.
                if (field instanceof CheckBoxField)
                {
                    dbTypeName =
                        ResManager.loadKDString("布尔值", "SelectFieldPlugin_2", BOS_KFLOW_PLUGIN);
                }
                map.put(fieldNum, dbTypeName);
            }
        }
        return map;
    }
}
