/*
 * Runs a picker dialog that lets the user tick fields or controls of one form's metadata and
 * returns the picks to the parent view. The show parameter's custom params supply serviceType,
 * entityNumber, entryNumber and the previous selection (value). For whichever of four tabs (PC
 * bill, PC list, mobile bill, mobile list) is shown, an init method reads the form metadata,
 * builds a field or control tree, caches its JSON and re-ticks earlier picks. Tree checks add or
 * remove rows in the entry grid, each row valued "nodeId$tabKey", and grid deletions untick tree
 * nodes. The page cache holds the current tab key, current tree key, each tab's full tree for
 * search, and the last loaded tree for check lookups.
 */
package kd.bos.kflow.designer.property;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.dao.FormMetadataUtil;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.kflow.designer.expression.KExpressionPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.filter.FilterContainerAp;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.cardentry.CardEntryRowAp;
import kd.bos.metadata.form.cardentry.CardEntryViewAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.FlatFieldAp;
import kd.bos.metadata.list.CardRowPanelAp;
import kd.bos.metadata.list.ListCardViewAp;
import kd.bos.metadata.list.ListColumnAp;
import kd.bos.metadata.list.ListColumnGroupAp;
import kd.bos.metadata.list.ListGridViewAp;
import kd.bos.metadata.report.ReportCommFilterPanelAp;
import kd.bos.metadata.report.ReportFilterAp;
import kd.bos.metadata.report.ReportMoreFilterPanelAp;
import kd.bos.metadata.treebuilder.ControlsTreeBuildOption;
import kd.bos.metadata.treebuilder.FormFieldTreeBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;

/**
 * Acts as listener for tab switches, tree node checks and search enters; each hook is attached to
 * its control in registerListener.
 */
public class ServiceSettingPlugin extends AbstractFormPlugin implements TabSelectListener, TreeNodeCheckListener,
    SearchEnterListener {

  private static final String KEY_TAB_AP = "tabap"; // 选卡控件
  private static final String PC_BILL = "pcbill"; // 电脑端单据
  private static final String PC_LIST = "pclist"; // 电脑端列表
  private static final String MOBILE_BILL = "mobilebill"; // 移动端单据
  private static final String MOBILE_LIST = "mobilelist"; // 移动端列表
  private static final String KEY_SEARCH_AP = "searchap"; // 搜索
  private static final String CURRENT_TREE_VIEW = "treeview"; // 当前树
  private static final String CONTROL_TREE_VIEW = "controltreeview"; // 搜索专用树
  private static final String OUTLINE_TREE_VIEW = "outlinetreeview"; // 大纲树
  private static final String KEY_ENTRY_ENTITY = "entryentity"; // 选中数据源
  private static final String KEY_TREE = "flexpanelap6";
  private static final String KEY_NONSUPPORT_TIPS = "flexpanelap7";
  private static final String KEY_ENTITY_NUMBER = "entityNumber"; // 元数据编号
  private static final String KEY_ENTRY_NUMBER = "entryNumber"; // 分录标识
  private static final String KEY_ID = "id";
  private static final String BTN_OK = "ok";
  private static final String FORM_META = "formmeta";
  private static final String ENTITY_META = "entitymeta";
  private static final String KEY_SET_SERVICE = "setservice";
  private static final String ITEMS = "Items";
  /**
   * Custom param whose value picks the tree kind: LockField, UnLockField, DisplayField, HideField
   * and DisplayStyle build field trees, while LockControl, UnLockControl, DisplayControl and
   * HideControl build control trees.
   */
  private static final String SERVICE_TYPE = "serviceType";
  private static final String CHECK_NODES_CACHE = "checkNodes_cache";
  /**
   * Serves both as the custom param holding the previous selection as JSON (read through its
   * "truevalue" and setservice entries) and as the grid column holding "nodeId$tabKey".
   */
  private static final String VALUE = "value";
  private static final String NUMBER_TERMS = "terms";
  /**
   * Holds the selected tab key, which treeNodeCheck appends after "$" in every new row value.
   */
  private static final String TAB_KEY_CACHE = "tabKey_cache";

  /**
   * Overwritten by every tree init, so it always holds the tree of the tab loaded most recently;
   * treeNodeCheck resolves clicked nodes against it.
   */
  private static final String OUTLINE_TREE_CACHE = "outline_tree_cache";
  /**
   * These four per-tab caches keep each tab's unfiltered tree so doSearch can filter from the full
   * tree each time.
   */
  private static final String PC_BILL_TREE_CACHE = "pc_bill_tree_cache";
  private static final String PC_LIST_TREE_CACHE = "pc_list_tree_cache";
  private static final String MOB_BILL_TREE_CACHE = "mob_bill_tree_cache";
  private static final String MOB_LIST_TREE_CACHE = "mob_list_tree_cache";
  private static final String PC_BILL_TREE = "pcbilltree";
  private static final String BOS_KFLOW_DESIGNER = "bos-kflow-designer";
  /**
   * Shared by all control-tree builds; it is filled once in the static block and never changed
   * afterwards.
   */
  private static final ControlsTreeBuildOption CONTROL_OPTION;

  static {
    // Registers the form, field, tab page and report/filter container appearance classes as
    // invalid types for control-tree building.
    CONTROL_OPTION = new ControlsTreeBuildOption();
    CONTROL_OPTION.addInvalidClassTypes(FormAp.class);
    CONTROL_OPTION.addInvalidClassTypes(FieldAp.class);
    CONTROL_OPTION.addInvalidClassTypes(TabPageAp.class);
    CONTROL_OPTION.addInvalidClassTypes(FilterContainerAp.class);
    CONTROL_OPTION.addInvalidClassTypes(ReportFilterAp.class);
    CONTROL_OPTION.addInvalidClassTypes(ReportCommFilterPanelAp.class);
    CONTROL_OPTION.addInvalidClassTypes(ReportMoreFilterPanelAp.class);
  }

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    // Clicks on the OK button reach click(), which calls returnData.
    this.addClickListeners(BTN_OK);
    // 选卡控件加载事件
    Tab tab = this.getView().getControl(KEY_TAB_AP);
    tab.addTabSelectListener(this);
    // 树形控件加载事件
    TreeView pcBillTree = this.getView().getControl(PC_BILL_TREE);
    pcBillTree.addTreeNodeCheckListener(this);
    TreeView pcListTree = this.getView().getControl("pclisttree");
    pcListTree.addTreeNodeCheckListener(this);
    TreeView mobBillTree = this.getView().getControl("mobbilltree");
    mobBillTree.addTreeNodeCheckListener(this);
    TreeView mobListTree = this.getView().getControl("moblisttree");
    mobListTree.addTreeNodeCheckListener(this);

    // 搜索监听事件
    Search search = this.getControl("searchappcbill");
    search.addEnterListener(this);
    Search searchPcList = this.getControl("searchappclist");
    searchPcList.addEnterListener(this);
    Search searchMobBill = this.getControl("searchapmobbill");
    searchMobBill.addEnterListener(this);
    Search searchMobList = this.getControl("searchapmoblist");
    searchMobList.addEnterListener(this);

  }

  @Override
  public void afterCreateNewData(EventObject e) {
    // 默认加载电脑端单据树形结构
    this.initPCBillTree();
    // 判断是否为显示样式，是则多显示几列
    displayStyleEntryField();
    // Seeds the tab and tree caches for the default tab; without them the first checks would
    // append a null tab key, and beforeDeleteRow would look up a control with a null key.
    this.getPageCache().put(TAB_KEY_CACHE, PC_BILL);
    this.getPageCache().put(CURRENT_TREE_VIEW, PC_BILL_TREE);
  }

  /**
   * Toggles the "vi" column property on the fontsize, forecolor and backcolor grid columns: true
   * only for DisplayStyle, false for every other service type.
   */
  private void displayStyleEntryField() {
    String serviceType =
        this.getView().getFormShowParameter().getCustomParam(SERVICE_TYPE);
    EntryGrid entryGrid = this.getControl(KEY_ENTRY_ENTITY);
    if ("DisplayStyle".equals(serviceType)) {
      entryGrid.setColumnProperty("fontsize", "vi", Boolean.TRUE);
      entryGrid.setColumnProperty("forecolor", "vi", Boolean.TRUE);
      entryGrid.setColumnProperty("backcolor", "vi", Boolean.TRUE);
    } else {
      entryGrid.setColumnProperty("fontsize", "vi", Boolean.FALSE);
      entryGrid.setColumnProperty("forecolor", "vi", Boolean.FALSE);
      entryGrid.setColumnProperty("backcolor", "vi", Boolean.FALSE);
    }
  }

  /**
   * 加载移动列表树
   */
  private void initMobListTree() {
    // Placeholder root: if serviceType is in neither group, this empty node is what gets added and
    // cached.
    TreeNode root = new TreeNode();
    Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
    // 获取前端勾选的服务类型
    String serviceType = (String) map.get(SERVICE_TYPE);
    // 获取元数据编号
    String entityNumber = (String) map.get(KEY_ENTITY_NUMBER);
    // 根据元数据获取表单数据
    FormMetadata formMetadata =
        (FormMetadata) MetadataDao.readMeta(MetadataDao.getIdByNumber(entityNumber, MetaCategory.Form),
            MetaCategory.Form);
    // 卡片行面板标识
    String controlId = "";
    // 列表树
    TreeView tree = this.getView().getControl("moblisttree");
    // 获取当前会话语言
    String lang = RequestContext.get().getLang().toString();
    // 获取表单设计器元数据
    List<Map<String, Object>> formContext =
        (List<Map<String, Object>>) ((Map<String, Object>) formMetadata.buildDesignMeta(lang).get(FORM_META))
            .get(ITEMS);
    // 获取移动-列表-元数据服务字段树
    List<Map<String, Object>> mobListFormContext =
        (List<Map<String, Object>>) ((Map<String, Object>) formContext.get(0).get("MobListMeta")).get(ITEMS);
    // 实体数据
    List<Map<String, Object>> entityContext =
        (List<Map<String, Object>>) ((Map<String, Object>) formMetadata.buildDesignMeta(lang).get(ENTITY_META))
            .get(ITEMS);
    // 获取表单元数据
    FormMetadata mobListFormMetadata = FormMetadataUtil.getFormMetadata(mobListFormContext);
    // Takes the id of the first item whose simple class name is exactly CardRowPanelAp;
    // initTreeInEntry then lists only the fields in that card row panel.
    List<ControlAp<?>> items = mobListFormMetadata.getItems();
    for (ControlAp<?> control : items) {
      if ("CardRowPanelAp".equals(control.getClass().getSimpleName())) {
        controlId = control.getId();
        break;
      }
    }
    if ("LockField".equals(serviceType) || "UnLockField".equals(serviceType)
        || "DisplayField".equals(serviceType) || "HideField".equals(serviceType)
        || "DisplayStyle".equals(serviceType)) {
      // Field-type services list the card row's fields through initTreeInEntry; control-type
      // services list the whole mobile list layout with the shared control options.
      root = this.initTreeInEntry(mobListFormContext, controlId);
    } else if ("LockControl".equals(serviceType) || "UnLockControl".equals(serviceType)
        || "DisplayControl".equals(serviceType) || "HideControl".equals(serviceType)) {
      root = FormTreeBuilder.buildControlsTree(mobListFormContext, CONTROL_OPTION);
    }
    // The root is added and opened before caching, so the cached JSON is the full, unfiltered tree
    // that search later filters.
    tree.addNode(root);
    root.setIsOpened(true);
    this.getPageCache().put(MOB_LIST_TREE_CACHE, SerializationUtils.toJsonString(root));
    // 大纲树
    this.getPageCache().put(OUTLINE_TREE_CACHE, SerializationUtils.toJsonString(root));

    // 回显树
    String value =
        this.getView().getFormShowParameter().getCustomParam(VALUE);
    // Re-ticks earlier picks. truevalue is a JSON list string of "nodeId$tabKey" entries; for
    // example "billno$mobilelist" splits into ["billno", "mobilelist"] and ticks billno here,
    // while entries for other tabs are skipped.
    if (StringUtils.isNotBlank(value)) {
      Map<String, Object> valueMap = SerializationUtils.fromJsonString(value, Map.class);
      List<String> checkNodes =
          SerializationUtils.fromJsonString((String) valueMap.get("truevalue"), List.class);
      List<TreeNode> treeNodes = new ArrayList<>(checkNodes.size());
      for (String node : checkNodes) {
        // split takes a regular expression, so "$" has to be escaped; an entry without a "$" would
        // make index 1 throw.
        String[] nodeInfo = node.split("\\$");
        if (MOBILE_LIST.equals(nodeInfo[1])) {
          treeNodes.add(root.getTreeNode(nodeInfo[0]));
        }
      }
      tree.checkNodes(treeNodes);
    }
  }

  /**
   * 加载电脑端单据树
   */
  private void initPCBillTree() {
    // Same flow as the mobile list tree, but it works on the PC bill layout itself and can narrow
    // the field tree to one entry entity.
    TreeNode root = new TreeNode();
    Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
    // 获取前端勾选的服务类型
    String serviceType = (String) map.get(SERVICE_TYPE);
    // 获取元数据编号
    String entityNumber = (String) map.get(KEY_ENTITY_NUMBER);
    // 获取前端的分录标识
    String entryNumber = (String) map.get(KEY_ENTRY_NUMBER);
    // Stays null unless DisplayStyle finds an entry or entryNumber matches an entity item; it
    // becomes the current entity id for the field tree.
    String controlId = null;
    // 根据元数据获取表单数据
    FormMetadata formMetadata =
        (FormMetadata) MetadataDao.readMeta(MetadataDao.getIdByNumber(entityNumber, MetaCategory.Form),
            MetaCategory.Form);
    // 如果是显示样式，使用第一层分录作为初始分录
    if ("DisplayStyle".equals(serviceType)) {
      // For DisplayStyle, the first item whose simple class name is EntryAp becomes the default
      // entity.
      List<ControlAp<?>> items = formMetadata.getItems();
      for (ControlAp<?> control : items) {
        if ("EntryAp".equals(control.getClass().getSimpleName())) {
          controlId = control.getId();
          break;
        }
      }
    }
    // 电脑端单据树
    TreeView tree = this.getView().getControl(PC_BILL_TREE);
    // 获取当前会话语言
    String lang = RequestContext.get().getLang().toString();
    // 获取表单设计器元数据
    List<Map<String, Object>> formContext =
        (List<Map<String, Object>>) ((Map<String, Object>) formMetadata.buildDesignMeta(lang).get(FORM_META))
            .get(ITEMS);
    // 实体数据
    List<Map<String, Object>> entityContext =
        (List<Map<String, Object>>) ((Map<String, Object>) formMetadata.buildDesignMeta(lang).get(ENTITY_META))
            .get(ITEMS);
    // An explicit entryNumber overrides the DisplayStyle default; the loop does not break, so the
    // last entity item whose Key matches supplies the Id.
    if (StringUtils.isNotBlank(entryNumber)) {
      for (Map<String, Object> item : entityContext) {
        if (entryNumber.equals(item.get("Key"))) {
          controlId = (String) item.get("Id");
        }
      }
    }
    // 判断对数据源的操作类型是字段还是别的控件
    // entryentity
    if ("LockField".equals(serviceType) || "UnLockField".equals(serviceType)
        || "DisplayField".equals(serviceType) || "HideField".equals(serviceType)
        || "DisplayStyle".equals(serviceType)) {
      // Field trees mark FlatFieldAp as invalid, centre on controlId and leave out the parent
      // entity.
      FormFieldTreeBuildOption option = new FormFieldTreeBuildOption();
      option.addInvalidClassTypes(FlatFieldAp.class);
      option.setCurrentEntityId(controlId);
      option.setIncludeParentEntity(false);
      // 构建基础实体下所有字段树
      root = FormTreeBuilder.buildFormFieldTree(formContext, entityContext, option);
    } else if ("LockControl".equals(serviceType) || "UnLockControl".equals(serviceType)
        || "DisplayControl".equals(serviceType) || "HideControl".equals(serviceType)) {
      root = FormTreeBuilder.buildControlsTree(formContext, CONTROL_OPTION);
    }
    tree.addNode(root);
    root.setIsOpened(true);
    // Both caches take the same JSON: one for this tab's search, one for check lookups.
    this.getPageCache().put(PC_BILL_TREE_CACHE, SerializationUtils.toJsonString(root));
    // 大纲树
    this.getPageCache().put(OUTLINE_TREE_CACHE, SerializationUtils.toJsonString(root));

    // 回显树
    String value =
        this.getView().getFormShowParameter().getCustomParam(VALUE);
    // Re-ticks earlier picks whose tab part is pcbill, using the same "nodeId$tabKey" parsing as
    // the other trees.
    if (StringUtils.isNotBlank(value)) {
      Map<String, Object> valueMap = SerializationUtils.fromJsonString(value, Map.class);
      List<String> checkNodes =
          SerializationUtils.fromJsonString((String) valueMap.get("truevalue"), List.class);
      List<TreeNode> treeNodes = new ArrayList<>(checkNodes.size());
      for (String node : checkNodes) {
        String[] nodeInfo = node.split("\\$");
        if (PC_BILL.equals(nodeInfo[1])) {
          treeNodes.add(root.getTreeNode(nodeInfo[0]));
        }
      }
      tree.checkNodes(treeNodes);
    }
  }

  /**
   * 加载移动端单据树形结构
   */
  private void initMobBillTree() {
    // Like the PC bill tree, but the tree is built from the MobMeta layout nested in the first
    // design item.
    TreeNode root = new TreeNode();
    Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
    // 获取前端勾选的服务类型
    String serviceType = (String) map.get(SERVICE_TYPE);
    // 获取元数据编号
    String entityNumber = (String) map.get(KEY_ENTITY_NUMBER);
    // 获取前端的分录标识
    String entryNumber = (String) map.get(KEY_ENTRY_NUMBER);
    String controlId = null;
    // 根据元数据获取表单数据
    FormMetadata formMetadata =
        (FormMetadata) MetadataDao.readMeta(MetadataDao.getIdByNumber(entityNumber, MetaCategory.Form),
            MetaCategory.Form);
    // For DisplayStyle the default entry id comes from the main form metadata's items, not from
    // the mobile layout; setTabVisible shows tips instead of this tree for DisplayStyle.
    if ("DisplayStyle".equals(serviceType)) {
      List<ControlAp<?>> items = formMetadata.getItems();
      for (ControlAp<?> control : items) {
        if ("EntryAp".equals(control.getClass().getSimpleName())) {
          controlId = control.getId();
          break;
        }
      }
    }
    TreeView tree = this.getView().getControl("mobbilltree");
    // 获取当前会话语言
    String lang = RequestContext.get().getLang().toString();
    // 获取表单设计器元数据
    List<Map<String, Object>> formContext =
        (List<Map<String, Object>>) ((Map<String, Object>) formMetadata.buildDesignMeta(lang).get(FORM_META))
            .get(ITEMS);
    // 获取移动-单据-元数据服务字段树
    List<Map<String, Object>> mobBillFormContext =
        (List<Map<String, Object>>) ((Map<String, Object>) formContext.get(0).get("MobMeta")).get(ITEMS);
    // 实体数据
    List<Map<String, Object>> entityContext =
        (List<Map<String, Object>>) ((Map<String, Object>) formMetadata.buildDesignMeta(lang).get(ENTITY_META))
            .get(ITEMS);
    // As on the PC bill tab, the last entity item whose Key equals entryNumber decides the entity
    // id.
    if (StringUtils.isNotBlank(entryNumber)) {
      for (Map<String, Object> item : entityContext) {
        if (entryNumber.equals(item.get("Key"))) {
          controlId = (String) item.get("Id");
        }
      }
    }

    // 判断对数据源的操作类型是字段还是别的控件
    // entryentity
    if ("LockField".equals(serviceType) || "UnLockField".equals(serviceType)
        || "DisplayField".equals(serviceType) || "HideField".equals(serviceType)
        || "DisplayStyle".equals(serviceType)) {
      FormFieldTreeBuildOption option = new FormFieldTreeBuildOption();
      option.addInvalidClassTypes(FlatFieldAp.class);
      option.setCurrentEntityId(controlId);
      option.setIncludeParentEntity(false);
      // 构建基础实体下所有字段树
      root = FormTreeBuilder.buildFormFieldTree(mobBillFormContext, entityContext, option);
    } else if ("LockControl".equals(serviceType) || "UnLockControl".equals(serviceType)
        || "DisplayControl".equals(serviceType) || "HideControl".equals(serviceType)) {
      root = FormTreeBuilder.buildControlsTree(mobBillFormContext, CONTROL_OPTION);
    }
    // The tree is cached for mobile bill search and as the outline tree for check lookups.
    tree.addNode(root);
    root.setIsOpened(true);
    this.getPageCache().put(MOB_BILL_TREE_CACHE, SerializationUtils.toJsonString(root));
    // 大纲树
    this.getPageCache().put(OUTLINE_TREE_CACHE, SerializationUtils.toJsonString(root));

    // 回显树
    String value =
        this.getView().getFormShowParameter().getCustomParam(VALUE);
    // Ticks only the earlier picks whose tab part is mobilebill.
    if (StringUtils.isNotBlank(value)) {
      Map<String, Object> valueMap = SerializationUtils.fromJsonString(value, Map.class);
      List<String> checkNodes =
          SerializationUtils.fromJsonString((String) valueMap.get("truevalue"), List.class);
      List<TreeNode> treeNodes = new ArrayList<>(checkNodes.size());
      for (String node : checkNodes) {
        String[] nodeInfo = node.split("\\$");
        if (MOBILE_BILL.equals(nodeInfo[1])) {
          treeNodes.add(root.getTreeNode(nodeInfo[0]));
        }
      }
      tree.checkNodes(treeNodes);
    }
  }

  @Override
  public void afterBindData(EventObject e) {
    // Runs after afterCreateNewData, so the grid is filled with earlier picks once the default
    // tree exists.
    this.initEntryData();
  }

  /**
   * 初始化选中数据源
   */
  private void initEntryData() {
    // 获取传递过来的参数
    String value = this.getView().getFormShowParameter().getCustomParam(VALUE);
    // With no value param the grid stays empty and the count label keeps its designed text.
    if (StringUtils.isNotBlank(value)) {
      Map<String, Object> map = SerializationUtils.fromJsonString(value, Map.class);
      List<String> checkNodes =
          SerializationUtils.fromJsonString((String) map.get("truevalue"), List.class);
      // An empty truevalue list adds no rows, but the label below still shows 0.
      if (checkNodes.size() > 0) {
        String text = (String) map.get(KEY_SET_SERVICE);
        // Names pair with checkNodes by index, so there must be at least as many names as nodes.
        // returnData writes a trailing ";", and split keeps trailing empty names (of nameless
        // nodes), so "A;;" gives ["A","",""].
        String[] names = text.split(";", -1);
        // Rows are created in one batch inside beginInit/endInit and the grid is refreshed once
        // after endInit.
        getModel().beginInit();
        getModel().batchCreateNewEntryRow(KEY_ENTRY_ENTITY, checkNodes.size());
        for (int i = 0; i < checkNodes.size(); i++) {
          getModel().setValue("name", names[i], i);
          getModel().setValue(VALUE, checkNodes.get(i), i);
          // The owning view is the tab part after "$"; for "billno$pcbill" it is pcbill.
          getModel().setValue("owningview", checkNodes.get(i).split("\\$")[1], i);
        }
        getModel().endInit();
        getView().updateView(KEY_ENTRY_ENTITY);
      }
      // 当前已选数量
      Label label = this.getControl(NUMBER_TERMS);
      label.setText(String.valueOf(checkNodes.size()));
    }
  }

  /**
   * 设置树和不支持的tips切换
   */
  private void setTabVisible(String tabKey) {
    // 元数据编号
    String entityNum = (String) this.getView().getFormShowParameter().getCustomParams().get(KEY_ENTITY_NUMBER);
    // 分录标识
    String entryNum = (String) this.getView().getFormShowParameter().getCustomParams().get(KEY_ENTRY_NUMBER);
    // 获取选择的操作
    String serviceType =
        (String) this.getView().getFormShowParameter().getCustomParams().get(SERVICE_TYPE);
    // 根据元数据获取表单数据
    FormMetadata formMetadata =
        (FormMetadata) MetadataDao.readMeta(MetadataDao.getIdByNumber(entityNum, MetaCategory.Form),
            MetaCategory.Form);
    // The root appearance is checked for BillFormAp to see whether the bill has list, mobile or
    // mobile list metadata.
    FormAp rootAp = formMetadata.getRootAp();
    // The PC bill tab always shows its tree.
    if (PC_BILL.equals(tabKey)) {
      this.getView().setVisible(Boolean.TRUE, "pcbillflex");
      this.getView().setVisible(Boolean.FALSE, "pcbilltips");
    } else if (PC_LIST.equals(tabKey)) {
      // Because && binds tighter than ||, tips show when a bill form has no list metadata or the
      // service type is any of the eight field/control types, so this tree shows only for
      // DisplayStyle or an unlisted type, matching initPCListTree's early return.
      if (rootAp instanceof BillFormAp
          && ((BillFormAp) rootAp).getListMeta() == null || "LockField".equals(serviceType)
          || "UnLockField".equals(serviceType) || "DisplayField".equals(serviceType)
          || "HideField".equals(serviceType) || "LockControl".equals(serviceType)
          || "UnLockControl".equals(serviceType) || "DisplayControl".equals(serviceType)
          || "HideControl".equals(serviceType)) {
        this.getView().setVisible(Boolean.FALSE, "pclistflex");
        this.getView().setVisible(Boolean.TRUE, "pclisttips");
      } else {
        this.getView().setVisible(Boolean.TRUE, "pclistflex");
        this.getView().setVisible(Boolean.FALSE, "pclisttips");
      }
    } else if (MOBILE_BILL.equals(tabKey)) {
      // Tips show when a bill form has no mobile metadata or the service type is DisplayStyle;
      // other root types pass the first test.
      if (rootAp instanceof BillFormAp
          && ((BillFormAp) rootAp).getMobMeta() == null || "DisplayStyle".equals(serviceType)) {
        this.getView().setVisible(Boolean.FALSE, "mobbillflex");
        this.getView().setVisible(Boolean.TRUE, "mobbilltips");
      } else {
        this.getView().setVisible(Boolean.TRUE, "mobbillflex");
        this.getView().setVisible(Boolean.FALSE, "mobbilltips");
      }
    } else if (MOBILE_LIST.equals(tabKey)) {
      // Same rule for the mobile list tab, using the bill's mobile list metadata.
      if (rootAp instanceof BillFormAp
          && ((BillFormAp) rootAp).getMobListMeta() == null || "DisplayStyle".equals(serviceType)) {
        this.getView().setVisible(Boolean.FALSE, "moblistflex");
        this.getView().setVisible(Boolean.TRUE, "moblisttips");
      } else {
        this.getView().setVisible(Boolean.TRUE, "moblistflex");
        this.getView().setVisible(Boolean.FALSE, "moblisttips");
      }
    }
  }

  @Override
  public void click(EventObject evt) {
    // Only the OK button was registered for clicks; other keys are ignored.
    String key = ((Control) evt.getSource()).getKey();
    if (key.equals(BTN_OK)) {
      this.returnData();
    }
  }

  /**
   * 返回选择的选项到主页面
   */
  private void returnData() {
    // Builds the reply from the grid in row order, so a name and its value share the same
    // position.
    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(KEY_ENTRY_ENTITY);
    // Reply keys: "text" holds each row's name followed by ";" (rows A and B give "A;B;"), and
    // VALUE holds the list of "nodeId$tabKey" strings.
    Map<String, Object> map = new HashMap(16);
    List<String> numbers = new ArrayList<>(entryEntity.size());
    StringBuilder text = new StringBuilder();
    for (DynamicObject dyn : entryEntity) {
      numbers.add(dyn.getString(VALUE));
      text.append(dyn.getString("name")).append(";");
    }
    map.put("text", text.toString());
    map.put(VALUE, numbers);
    // The dialog closes right after handing the map to the parent.
    this.getView().returnDataToParent(map);
    this.getView().close();
  }

  @Override
  public void tabSelected(TabSelectEvent evt) {
    String tabKey = evt.getTabKey();
    // The tab key is cached before the tree is built so that checks on the new tree append the
    // right tab.
    this.getPageCache().put(TAB_KEY_CACHE, tabKey);
    // Falls back to the PC bill tree key when the tab key is none of the four, and then no tree is
    // rebuilt.
    String currentTreeView = PC_BILL_TREE;
    if (PC_BILL.equals(tabKey)) {
      currentTreeView = PC_BILL_TREE;
      // Each selection rebuilds the tab's tree and re-ticks picks from the original value param,
      // not from the current grid rows.
      this.initPCBillTree();
    } else if (PC_LIST.equals(tabKey)) {
      currentTreeView = "pclisttree";
      this.initPCListTree();
    } else if (MOBILE_BILL.equals(tabKey)) {
      currentTreeView = "mobbilltree";
      this.initMobBillTree();
    } else if (MOBILE_LIST.equals(tabKey)) {
      currentTreeView = "moblisttree";
      this.initMobListTree();
    }
    // beforeDeleteRow unticks nodes in the tree named here.
    this.getPageCache().put(CURRENT_TREE_VIEW, currentTreeView);
    // 判断是否使用树还是不支持
    this.setTabVisible(tabKey);
  }

  /**
   * 初始化pc列表树
   */
  private void initPCListTree() {
    TreeNode root = new TreeNode();
    Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
    // 获取前端勾选的服务类型
    String serviceType = (String) map.get(SERVICE_TYPE);
    // Only DisplayStyle builds this tree; for other types it returns before touching the tree or
    // caches, so the outline cache keeps the previous tab's tree.
    if (!"DisplayStyle".equals(serviceType)) {
      return;
    }
    // 获取元数据编号
    String entityNumber = (String) map.get(KEY_ENTITY_NUMBER);
    FormMetadata formMetadata =
        (FormMetadata) MetadataDao.readMeta(MetadataDao.getIdByNumber(entityNumber, MetaCategory.Form),
            MetaCategory.Form);

    TreeView tree = this.getView().getControl("pclisttree");
    // 获取当前会话语言
    String lang = RequestContext.get().getLang().toString();
    // 获取表单设计器元数据
    String controlId = "gridview";
    List<Map<String, Object>> formContext =
        (List<Map<String, Object>>) ((Map<String, Object>) formMetadata.buildDesignMeta(lang).get(FORM_META))
            .get(ITEMS);
    // 获取电脑端列表元数据
    List<Map<String, Object>> listFormContext =
        (List<Map<String, Object>>) ((Map<String, Object>) formContext.get(0).get("ListMeta")).get(ITEMS);
    root = this.initTreeInEntry(listFormContext, controlId);
    tree.addNode(root);
    root.setIsOpened(true);
    this.getPageCache().put(PC_LIST_TREE_CACHE, SerializationUtils.toJsonString(root));
    // 大纲树
    this.getPageCache().put(OUTLINE_TREE_CACHE, SerializationUtils.toJsonString(root));

    // 回显树
    String value =
        this.getView().getFormShowParameter().getCustomParam(VALUE);
    if (StringUtils.isNotBlank(value)) {
      Map<String, Object> valueMap = SerializationUtils.fromJsonString(value, Map.class);
      List<String> checkNodes =
          SerializationUtils.fromJsonString((String) valueMap.get("truevalue"), List.class);
      List<TreeNode> treeNodes = new ArrayList<>(checkNodes.size());
      for (String node : checkNodes) {
        String[] nodeInfo = node.split("\\$");
        // Ticks only the earlier picks whose tab part is pclist.
        if (PC_LIST.equals(nodeInfo[1])) {
          treeNodes.add(root.getTreeNode(nodeInfo[0]));
        }
      }
      tree.checkNodes(treeNodes);
    }
  }

  /**
   * 列表和移动列表树初始化方法
   *
   * @param formContext
   * @param controlId
   */
  private TreeNode initTreeInEntry(List<Map<String, Object>> formContext, String controlId) {
    // Builds the tree from a list or mobile layout: the root is the layout's root appearance,
    // labelled with its name or else its key, and only the container whose id equals controlId
    // adds children.
    TreeNode root = new TreeNode();
    FormMetadata listFormMetadata = FormMetadataUtil.getFormMetadata(formContext);
    // The layout is rebuilt from the design context and indexed before its items are walked.
    listFormMetadata.createIndex();
    String rootId = listFormMetadata.getRootAp().getKey();
    root.setParentid("");
    root.setId(rootId);
    if (listFormMetadata.getRootAp().getName() == null) {
      root.setText(rootId);
    } else {
      root.setText(listFormMetadata.getRootAp().getName().toString());
    }
    // 树
    List<ControlAp<?>> items = listFormMetadata.getItems();
    // Only entry grids, list grid views, list card views and card entry views can add children;
    // all other items are skipped.
    for (ControlAp<?> control : items) {
      if (!(control instanceof EntryAp) && !(control instanceof ListGridViewAp)
          && !(control instanceof ListCardViewAp) && !(control instanceof CardEntryViewAp)) {
        continue;
      }
      // A list card view contributes through its first CardRowPanelAp child: nested containers are
      // flattened under the root by addContainerNodes, while fields and list columns become direct
      // leaves.
      if (control instanceof ListCardViewAp) {
        Optional<ControlAp<?>> rowPanel = ((ContainerAp<?>) control).getItems().stream()
            .filter(item -> item instanceof CardRowPanelAp).findFirst();
        if (rowPanel.isPresent()) {
          control = rowPanel.get();
          for (ControlAp<?> controlAp : ((ContainerAp<?>) control).getItems()) {
            // The id test is on the row panel, not on the child, so either every child of the
            // panel is considered or none are.
            if (control.getId().equals(controlId) && (controlAp instanceof ContainerAp
                || controlAp instanceof FieldAp || controlAp instanceof ListColumnAp)) {
              if (controlAp instanceof ContainerAp) {
                this.addContainerNodes(root, (ContainerAp<?>) controlAp);
              } else {
                this.addNode(controlAp, root);
              }
            }
          }
        }
      } else if (control instanceof CardEntryViewAp) {
        // A card entry view contributes through its first CardEntryRowAp; here only containers and
        // fields count, so list columns are dropped.
        Optional<ControlAp<?>> cardRow = ((ContainerAp<?>) control).getItems().stream()
            .filter(item -> item instanceof CardEntryRowAp).findFirst();
        if (cardRow.isPresent()) {
          control = cardRow.get();
          for (ControlAp<?> controlAp : ((ContainerAp<?>) control).getItems()) {
            if (control.getId().equals(controlId)
                && (controlAp instanceof ContainerAp || controlAp instanceof FieldAp)) {
              if (controlAp instanceof ContainerAp) {
                this.addContainerNodes(root, (ContainerAp<?>) controlAp);
              } else {
                this.addNode(controlAp, root);
              }
            }
          }
        }
      } else {
        // Entry grids and list grid views add fields, list columns and column groups directly when
        // their own id equals controlId.
        for (ControlAp<?> controlAp : ((ContainerAp<?>) control).getItems()) {
          if (control.getId().equals(controlId) && (controlAp instanceof FieldAp
              || controlAp instanceof ListColumnAp || controlAp instanceof ListColumnGroupAp)) {
            // Grouped columns become an intermediate node whose parent id is the grid's key, with
            // its columns nested by addContainerNodes.
            if (controlAp instanceof ContainerAp) {
              TreeNode treeNode = new TreeNode();
              treeNode.setId(controlAp.getKey());
              treeNode.setText(controlAp.getName().toString());
              treeNode.setParentid(control.getKey());
              this.addContainerNodes(treeNode, (ContainerAp<?>) controlAp);
              root.addChild(treeNode);
            } else {
              this.addNode(controlAp, root);
            }
          }
        }
      }
    }
    return root;
  }

  /**
   * 处理分录
   *
   * @param entryNode
   * @param container
   */
  private void addContainerNodes(TreeNode entryNode, ContainerAp<?> container) {
    // Fields and list columns become leaves; a container with items becomes an intermediate node
    // filled recursively; empty containers and other item kinds are dropped.
    for (ControlAp<?> controlAp : container.getItems()) {
      if (controlAp instanceof FieldAp || controlAp instanceof ListColumnAp) {
        this.addNode(controlAp, entryNode);
      } else if (controlAp instanceof ContainerAp
          && !((ContainerAp<?>) controlAp).getItems().isEmpty()) {
        TreeNode treeNode = new TreeNode();
        treeNode.setId(controlAp.getKey());
        treeNode.setText(controlAp.getName().toString());
        // The parent id is the key of the container being walked, which is what the new node is
        // attached under.
        treeNode.setParentid(container.getKey());
        this.addContainerNodes(treeNode, (ContainerAp<?>) controlAp);
        entryNode.addChild(treeNode);
      }
    }
  }

  /**
   * 树添加子节点
   *
   * @param controlAp
   * @param parentNode
   */
  private void addNode(ControlAp<?> controlAp, TreeNode parentNode) {
    // Creates one leaf labelled "name(id)" whose parent id is the parent node's id; a null name
    // gives an empty label.
    TreeNode fieldNode = new TreeNode();
    fieldNode.setParentid(parentNode.getId());
    fieldNode.setId(controlAp.getKey());
    if (controlAp instanceof ListColumnAp) {
      ListColumnAp listColumnAp = (ListColumnAp) controlAp;
      fieldNode.setText(controlAp.getName() == null ? ""
          : controlAp.getName() + "(" + listColumnAp.getListFieldId() + ")");
      // A list column's node id is its list field id, not its key; for name Amount and list field
      // id amount, the label is "Amount(amount)" and the id is amount.
      fieldNode.setId(listColumnAp.getListFieldId());
    } else {
      fieldNode.setText(controlAp.getName() == null ? ""
          : controlAp.getName() + "(" + controlAp.getKey() + ")");
    }
    parentNode.addChild(fieldNode);
  }

  @Override
  public void treeNodeCheck(TreeNodeCheckEvent evt) {
    TreeView treeView = (TreeView) evt.getSource(); // 事件的来源是一个树
    // The clicked node is looked up in the most recently loaded tree from the outline cache, not
    // in the tree that sent the event.
    TreeNode root = SerializationUtils.fromJsonString(this.getPageCache().get(OUTLINE_TREE_CACHE), TreeNode.class);
    String nodeId = (String) evt.getNodeId();
    TreeNode curNode = root.getTreeNode(nodeId, 16);
    // Clicks on nodes missing from that cached tree change nothing.
    if (curNode == null) {
      return;
    }
    String tabKey = this.getPageCache().get(TAB_KEY_CACHE);
    // 如果有子节点，勾上全部直接子节点（不递归）
    if (curNode.getChildren() == null || curNode.getChildren().isEmpty()) {
      // Ticking a leaf appends one row at index rowCount, valued nodeId + "$" + tab; for example
      // billno on the PC bill tab gives "billno$pcbill".
      if (evt.getChecked()) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(KEY_ENTRY_ENTITY);
        int row = entryEntity.getRowCount();
        this.getModel().beginInit();
        this.getModel().createNewEntryRow(KEY_ENTRY_ENTITY);
        this.getModel().setValue("name", curNode.getText(), row);
        this.getModel().setValue(VALUE, curNode.getId() + "$" + tabKey, row);
        this.getModel().setValue("owningview", tabKey, row);
        this.getModel().endInit();
        this.getView().updateView(KEY_ENTRY_ENTITY);
        this.updateAlreadySelected();
      } else {
        // 获取当前节点的value
        int row = -1;
        // Maps the event's tree key to its tab key, so unticking matches rows of the tree the
        // click came from rather than the cached tab.
        String treeTab = Map.of(PC_BILL_TREE, PC_BILL, "pclisttree", PC_LIST, "mobbilltree", MOBILE_BILL, "moblisttree",
            MOBILE_LIST).get(treeView.getKey());
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(KEY_ENTRY_ENTITY);
        for (DynamicObject dyn : entryEntity) {
          if ((nodeId + "$" + treeTab).equals(dyn.getString(VALUE))) {
            // Seq is 1-based, so Seq 3 maps to row index 2. Only the row of the node on this tree's
            // tab matches; the same node ticked on another tab keeps its row.
            row = Integer.parseInt(dyn.getString("Seq")) - 1;
          }
        }
        // If no row matched, row stays -1 when handed to deleteEntryRow.
        this.getModel().deleteEntryRow(KEY_ENTRY_ENTITY, row);
      }
    } else {
      if (evt.getChecked()) {
        // Ticking a parent adds one row per direct child, starting at the current row count;
        // grandchildren are not added, and rows already present are added again.
        List<TreeNode> children = curNode.getChildren();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(KEY_ENTRY_ENTITY);
        int row = entryEntity.getRowCount();
        this.getModel().beginInit();
        this.getModel().batchCreateNewEntryRow(KEY_ENTRY_ENTITY, children.size());
        for (TreeNode treeNode : children) {
          this.getModel().setValue("name", treeNode.getText(), row);
          this.getModel().setValue(VALUE, treeNode.getId() + "$" + tabKey, row);
          this.getModel().setValue("owningview", tabKey, row);
          row++;
        }
        this.getModel().endInit();
        this.getView().updateView(KEY_ENTRY_ENTITY);
        this.updateAlreadySelected();
      } else {
        // Unticking a parent deletes every row whose node-id part matches a direct child, whatever
        // tab the row belongs to, because only the part before "$" is compared.
        List<Integer> rows = new ArrayList<>(10);
        List<TreeNode> children = curNode.getChildren();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(KEY_ENTRY_ENTITY);
        for (DynamicObject dyn : entryEntity) {
          for (TreeNode treeNode : children) {
            if (dyn.getString(VALUE).split("\\$")[0].equals(treeNode.getId())) {
              // Seq is 1-based, so Seq 5 gives row index 4.
              rows.add(Integer.parseInt(dyn.getString("Seq")) - 1);
            }
          }
        }
        int[] rowIndexes = new int[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
          rowIndexes[i] = rows.get(i);
        }
        this.getModel().deleteEntryRows(KEY_ENTRY_ENTITY, rowIndexes);
      }
    }
  }

  /**
   * 删除当前节点前的事件
   *
   * @param e
   */
  @Override
  public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
    super.beforeDeleteRow(e);
    // 获取要删除的行数
    int[] rowIndexes = e.getRowIndexs();
    List<String> ids = new ArrayList<>(rowIndexes.length);
    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(KEY_ENTRY_ENTITY);
    for (int rowIndex : rowIndexes) {
      // 根据index获取DynamicObject
      DynamicObject dynamicObject = entryEntity.get(rowIndex);
      // Keeps only the node-id part; "billno$pcbill" yields billno.
      ids.add(((String) dynamicObject.get(VALUE)).split("\\$")[0]);
    }
    // 根据树id集合删除选中
    TreeView tree = this.getControl(this.getPageCache().get(CURRENT_TREE_VIEW));
    tree.unCheckNodesWithoutChild(ids);
  }

  /**
   * 删除当前节点后的事件
   *
   * @param e 事件
   */
  @Override
  public void afterDeleteRow(AfterDeleteRowEventArgs e) {
    super.afterDeleteRow(e);
    // The row count is read after the delete, so the label shows what remains.
    this.updateAlreadySelected();
  }

  /**
   * 设置数量
   */
  private void updateAlreadySelected() {
    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(KEY_ENTRY_ENTITY);
    // 当前已选数量
    Label label = this.getControl(NUMBER_TERMS);
    // The label shows the number of grid rows, which equals the number of picks across all tabs.
    label.setText(String.valueOf(entryEntity.size()));
  }

  @Override
  public void search(SearchEnterEvent evt) {
    Search search = (Search) evt.getSource();
    // Each tab has its own search box, keyed KEY_SEARCH_AP and the start of the tab's tree key,
    // e.g. searchappcbill searches pcbilltree.
    if (StringUtils.startsWith(search.getKey(), KEY_SEARCH_AP)) {
      String searchText = evt.getText();
      // Strips KEY_SEARCH_AP and adds "tree": searchapmoblist gives moblisttree.
      this.doSearch(search.getKey().substring(KEY_SEARCH_AP.length()) + "tree", searchText);
    }
  }

  /**
   * 查询
   *
   * @param treeKey
   * @param searchText
   */
  private void doSearch(String treeKey, String searchText) {
    // The tab's whole tree, cached when the tab loaded, is filtered afresh, so an empty search
    // restores it.
    String cacheKey = Map.of(PC_BILL_TREE, PC_BILL_TREE_CACHE, "pclisttree", PC_LIST_TREE_CACHE, "mobbilltree",
        MOB_BILL_TREE_CACHE, "moblisttree", MOB_LIST_TREE_CACHE).get(treeKey);
    // The cached root is wrapped in a list for filterNode; the filter works on a freshly
    // deserialized copy, so the cache keeps the full tree.
    List<TreeNode> nodes = new ArrayList<>(1);
    nodes.add(SerializationUtils.fromJsonString(this.getPageCache().get(cacheKey), TreeNode.class));
    KExpressionPlugin.filterNode(nodes, searchText);
    TreeView tree = this.getControl(treeKey);
    // All nodes are removed first, so the tree shows only the filtered result.
    tree.deleteAllNodes();
    tree.addNodes(nodes);
  }
}
