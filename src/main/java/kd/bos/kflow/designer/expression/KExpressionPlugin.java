/*
 * Backs an expression designer form in which the user builds a flow expression from variables,
 * operators, keywords and two function libraries, then hands the result back to the calling page.
 * When data is bound, it fills three trees. The first two hold functions from FunctionTypes and
 * from KFunctions. The third holds variables taken from the flow elements passed in as custom
 * params. It also stores the variable tree's root as JSON in the page cache and registers one tag
 * config per variable, operator, keyword and function with the KExprEditor wrapper. Button clicks,
 * tree clicks and function-setting callbacks insert tags into the editor. The editor's front-end
 * events "setValue" and "tagClick" keep server state in sync and fill the tip area. The page cache
 * also keeps the variable search text, and editorMap keeps one editor wrapper per control key, so
 * the variable tree must be cached before the editor config is built.
 */
package kd.bos.kflow.designer.expression;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.function.FunctionGroup;
import kd.bos.entity.function.FunctionType;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Html;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.func.FuncSettingHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.kflow.api.enums.ValueType;
import kd.bos.kflow.designer.util.VariableContextHelper;
import kd.bos.kflow.domain.KFlowMetaSerializer;
import kd.bos.kflow.expr.KExprUtils;
import kd.bos.kflow.expr.generator.KExprTagGeneratorLib;
import kd.bos.kflow.expr.parser.KExprException;
import kd.bos.kflow.func.KFunctions;
import kd.bos.kflow.func.OpExpr;
import kd.bos.kflow.meta.AbstractKFlowElement;
import kd.bos.kflow.meta.IObjectFlag;
import kd.bos.kflow.meta.KFlowMetadata;
import kd.bos.kflow.meta.ObjectType;
import kd.bos.kflow.meta.VariableDescription;
import kd.bos.kflow.meta.activity.DeletePageEntryAp;
import kd.bos.kflow.meta.activity.DeleteRecordEntryAp;
import kd.bos.kflow.wrap.CommonWarpBuilder;
import kd.bos.kflow.wrap.CommonWrapCons;
import kd.bos.kflow.wrap.WarpParam;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.treebuilder.EntityFieldTreeBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 表达式设计器
 */
public class KExpressionPlugin extends AbstractFormPlugin implements TreeNodeClickListener, ICloseCallBack, TabSelectListener {

    // 变量控件
    private static final String CTLKEY_VARIABLETREEVIEW = "variabletree";
    private static final String CTLKEY_EXPRINPUT = "exprinput";
    private static final String CTLKEY_BOSFUNCTREEVIEW = "bosfunctree";
    private static final String CTLKEY_KFUNCTREEVIEW = "kfunctree";
    /**
     * Page-cache key for the JSON form of the synthetic variable root. Editor config building,
     * focus lookup and variable clicks all read the tree from here rather than rebuilding it from
     * the flow elements.
     */
    private static final String CACHEKEY_VARIABLEROOTNODE = "key_variableroot";
    /**
     * Custom param holding the id of the flow element whose reachable variables are listed when no
     * explicit varItems list is given.
     */
    private static final String CUSPARAMKEY_FOCUSITEM = "focusItem";
    /**
     * Custom param holding the flow's elements as a list of maps; deserialize turns them back into
     * AbstractKFlowElement objects on every use.
     */
    private static final String CUSPARAMKEY_ITEMS = "items";

    /**
     * Custom param with the starting expression text; when it is absent the editor starts empty.
     */
    private static final String CUSPARAMKEY_EXPRVALUE = "exprValue";
    /**
     * Optional custom param listing element ids; when present, only those elements' own variable
     * descriptions fill the tree and the context lookup is skipped.
     */
    private static final String CUSPARAMKEY_VARITEMS = "varItems";

    /**
     * Parent id given to every top-level node in all three trees.
     */
    private static final String VARIABLE_ROOTID = "";

    private static final String CTLKEY_TABAP = "tabap";
    /**
     * Keys of the three search boxes; each one filters its own tree when Enter is pressed.
     */
    private static final String CTLKEY_SEARCHAP_VARIABLE = "varsearch";
    private static final String CTLKEY_SEARCHAP_BOSFUNC = "bossearch";
    private static final String CTLKEY_SEARCHAP_KFUNC = "kfsearch";

    /**
     * Reads the root from the page cache the first time it is needed in this plugin instance and
     * keeps it in varTreeRoot, so later calls return that same object without reading the cache
     * again.
     */
    private TreeNode getVariableRootNode(){
        if(varTreeRoot == null){
            String str = this.getView().getPageCache().get(CACHEKEY_VARIABLEROOTNODE);
            varTreeRoot = SerializationUtils.fromJsonString(str,TreeNode.class);
        }
        return varTreeRoot;
    }

    /**
     * Lazily filled copy of the cached variable root; see getVariableRootNode.
     */
    private TreeNode varTreeRoot = null;

    /**
     * Node-data key for the title shown on the inserted variable tag, built as a dotted path such
     * as "order.customer.name" for nested fields.
     */
    private static final String NODEKEY_TAGTITLE = "title";
    /**
     * Node-data key for the label under which the node's tag config is registered with the editor;
     * for nested fields it carries the displayed text, including any "[key]" suffix.
     */
    private static final String NODEKEY_TAGLABEL = "label";

    /**
     * Node-data key for the script that reads the variable's value, for example
     * $common.getValue(order,'customer.name') on a field node.
     */
    private static final String NODEKEY_READMETHOD = "readMethod";

    /**
     * Node-data key for the id of the flow element that produced a top-level variable, or the
     * parameter number on a custom-parameter child.
     */
    private static final String NODEKEY_SRCID = "sourceId";

    /**
     * Page-cache key for the last variable search text, so a rebuild caused by toggling showtype
     * or showkey applies the same filter again.
     */
    private static final String VARIABLEFILTERTEXT = "variable_filtertext";


    /**
     * The order of these steps matters: initVariableContext writes the cached root that
     * initExprEditorConfig then reads to register variable tags. The starting value is set last,
     * after the editor knows all tags.
     */
    @Override
    public void afterBindData(EventObject e) {

        initBosFuncTree();
        initKFuncTree();

        initVariableContext();

        initExprEditorConfig();

        KExprEditor editor = getEditor(CTLKEY_EXPRINPUT);
        Object initValue = this.getCustomParams().get(CUSPARAMKEY_EXPRVALUE);
        editor.initValue(initValue != null ? initValue.toString():"");


    }

    /**
     * Walks the tree depth first, parents before children, and turns each node into a VARIABLE tag
     * config whose apply text comes from the node's read method and title. A node whose data is
     * not a Map is skipped together with its whole subtree, because the method returns before
     * visiting its children.
     */
    private void collectVariableTags(TreeNode cur,List<Map<String,String>> configs){

        if(!(cur.getData() instanceof Map)){
            return;
        }

        Map<String,String> nodeData =(Map<String,String>)cur.getData();
        Map<String,String> config = new HashMap<>(10);
        config.put(NODEKEY_TAGLABEL,nodeData.get(NODEKEY_TAGLABEL));
        config.put(KExprEditor.TAGCONFIG_TYPE, KExprEditor.TagType.VARIABLE.getValue());
        config.put(KExprEditor.TAGCONFIG_APPLY,KExprTagGeneratorLib.variableGenerator().setValue(nodeData.get(NODEKEY_READMETHOD)).setTitle(nodeData.get(NODEKEY_TAGTITLE)).build());
        configs.add(config);

        if(cur.getChildren() != null) {
            for (TreeNode node : cur.getChildren()) {
                collectVariableTags(node,configs);
            }
        }

    }


    /**
     * Rebuilds every tag config from scratch. clearConfig comes first because refreshVariableTree
     * calls this again, and the old entries would otherwise stay registered next to the new ones.
     * Registration order is variables, operators, keywords, BOS functions, then K functions, and
     * sendConfig pushes the whole set to the control in one step.
     */
    private void initExprEditorConfig(){

        FormShowParameter parameter = getView().getFormShowParameter();
        // When the custom param isVisible is present and true, the OK and cancel buttons and three
        // panels are hidden; when it is absent or false, nothing is hidden.
        if(parameter.getCustomParam("isVisible") != null){
            boolean isVisible = (boolean)parameter.getCustomParam("isVisible");
            if(isVisible){
                getView().setVisible(Boolean.FALSE, "btnok", "btncancel","flexpanelap7","flexpanelap2","flexpanelap9");
            }
        }

        TreeNode varRoot = getVariableRootNode();

        KExprEditor editor = getEditor(CTLKEY_EXPRINPUT);
        editor.clearConfig();

        //变量tag
        List<Map<String,String>> variableConfigs = new ArrayList<>(10);
        // Iterates the root's children rather than the root itself, since the synthetic root
        // carries no data map and would produce no tag anyway.
        for (TreeNode node: varRoot.getChildren()) {
            collectVariableTags(node,variableConfigs);
        }

        for (Map<String,String> config:variableConfigs) {
            editor.addTagConfig(config.get(NODEKEY_TAGLABEL), KExprEditor.TagType.fromValue(config.get(KExprEditor.TAGCONFIG_TYPE)), config.get(KExprEditor.TAGCONFIG_APPLY), false);
        }

        //表达式符号
        for (OpExpr opExpr:OpExpr.values()) {
            Map<String,String> config = new HashMap<>(10);
            config.put(NODEKEY_TAGLABEL, opExpr.getValue());
            config.put(KExprEditor.TAGCONFIG_TYPE, KExprEditor.TagType.KEYWORD.getValue());
            config.put(KExprEditor.TAGCONFIG_APPLY,opExpr.buildExprTag());

            editor.addTagConfig(config.get(NODEKEY_TAGLABEL), KExprEditor.TagType.fromValue(config.get(KExprEditor.TAGCONFIG_TYPE)), config.get(KExprEditor.TAGCONFIG_APPLY), false);
        }

        //关键词
        editor.addTagConfig("null",KExprEditor.TagType.KEYWORD, KExprTagGeneratorLib.variableGenerator().setValue("null").setTitle("null").build(), false);
        editor.addTagConfig("true",KExprEditor.TagType.KEYWORD, KExprTagGeneratorLib.variableGenerator().setValue("true").setTitle("true").build(), false);
        editor.addTagConfig("false",KExprEditor.TagType.KEYWORD, KExprTagGeneratorLib.variableGenerator().setValue("false").setTitle("false").build(), false);

        //BOSUDF
        FunctionTypes functionTypes = FunctionTypes.get();
        for (FunctionType func: functionTypes.getFunctionTypes()) {
            BosUDFExprDesc desc = new BosUDFExprDesc(func.getDef(),func);
            Map<String,String> config = desc.toMap();
            editor.addBosFuncTagConfig(config.get(KExprEditor.TAGCONFIG_LABEL), KExprEditor.TagType.fromValue(config.get(KExprEditor.TAGCONFIG_TYPE)),config.get(KExprEditor.TAGCONFIG_APPLY),config.get(KExprEditor.TAGCONFIG_BOSFUNCID),false);
        }

        //K函数
        FunctionTypes kFunctions = KFunctions.getKFunctions(false);
        for (FunctionType func: kFunctions.getFunctionTypes()) {

            if(StringUtils.isBlank(func.getDesc())) {
                continue;
            }
            KFUDFExprDesc desc = new KFUDFExprDesc(func.getDef(),func);
            Map<String,String> config = desc.toMap();
            editor.addKFFuncTagConfig(config.get(KExprEditor.TAGCONFIG_LABEL), KExprEditor.TagType.fromValue(config.get(KExprEditor.TAGCONFIG_TYPE)),config.get(KExprEditor.TAGCONFIG_APPLY),config.get(KExprEditor.TAGCONFIG_KFFUNCID),false);
        }

        editor.sendConfig();


    }

    /**
     * Tab switches need no handling here.
     */
    @Override
    public void tabSelected(TabSelectEvent evt) {

    }

    /**
     * The plugin listens for node clicks on all three trees, and treeNodeClick tells them apart by
     * control key. The operator button keys must match both the cases in click and the keys
     * OpExpr.get accepts.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        TreeView funcView = this.getControl(CTLKEY_BOSFUNCTREEVIEW);
        funcView.addTreeNodeClickListener(this);

        TreeView treeView = this.getControl(CTLKEY_VARIABLETREEVIEW);
        treeView.addTreeNodeClickListener(this);

        TreeView kfUDFView = this.getControl(CTLKEY_KFUNCTREEVIEW);
        kfUDFView.addTreeNodeClickListener(this);

        addClickListeners("plus", "subtract", "multiple", "divide","equal","squarebrackets","less","lessequal","greater","greaterequal","leftparentheses","rightparentheses"  ,"parentheses","and","or");
        addClickListeners("btnok", "btncancel");

        Tab tab= this.getControl(CTLKEY_TABAP);
        tab.addTabSelectListener(this);

        Search varsearch = this.getControl(CTLKEY_SEARCHAP_VARIABLE);
        varsearch.addEnterListener(this::doVariableSearch);
        Search bossearch = this.getControl(CTLKEY_SEARCHAP_BOSFUNC);
        bossearch.addEnterListener(this::doBosFuncSearch);
        Search kfsearch = this.getControl(CTLKEY_SEARCHAP_KFUNC);
        kfsearch.addEnterListener(this::doKFuncSearch);

    }

    /**
     * Builds the tree again from a fresh function list on each search, so an earlier filter never
     * narrows a later one. Blank text shows the full tree again, because filterNode does nothing
     * for blank input.
     */
    private void doKFuncSearch(SearchEnterEvent evt){

        List<TreeNode> funcNodes = buildFuncTree(VARIABLE_ROOTID,KFunctions.getKFunctions(false));
        filterNode(funcNodes,evt.getText());

        TreeView funcView = this.getControl(CTLKEY_KFUNCTREEVIEW);
        funcView.deleteAllNodes();
        funcView.addNodes(funcNodes);

    }

    /**
     * Same as the K function search, but for the BOS function tree; nodes are added one at a time.
     */
    private void doBosFuncSearch(SearchEnterEvent evt){

        String filterValue = evt.getText();

        List<TreeNode> funcNodes = buildFuncTree(VARIABLE_ROOTID,FunctionTypes.get());
        filterNode(funcNodes,filterValue);

        TreeView funcView = this.getControl(CTLKEY_BOSFUNCTREEVIEW);
        funcView.deleteAllNodes();
        for (TreeNode node:funcNodes) {
            funcView.addNode(node);
        }

    }

    /**
     * Prunes the list in place. Children are filtered first, then any node that has no children
     * left and whose text does not contain the search text, ignoring case, is removed. Example
     * with group "Text" holding "Left" and "Upper": "up" keeps the group with only Upper; "zz"
     * removes both children and then the group itself; "tex" removes both children but keeps
     * "Text" as an empty group, because its own text matches. Blank text leaves the list
     * unchanged.
     */
    public static void filterNode(List<TreeNode> nodes,String text){
        if(StringUtils.isBlank(text)){
            return;
        }
        Iterator<TreeNode> iterator = nodes.iterator();
        while (iterator.hasNext()){
            TreeNode node = iterator.next();
            if(node.getChildren() != null && !node.getChildren().isEmpty()){
                filterNode(node.getChildren(),text);
            }
            if((node.getChildren() == null || node.getChildren().isEmpty())
            && (!StringUtils.containsIgnoreCase(node.getText(),text))){
                iterator.remove();
            }
        }

    }

    /**
     * The text is stored before the refresh so that refreshVariableTree, which also runs on
     * property changes, always filters with the latest search.
     */
    private void doVariableSearch(SearchEnterEvent evt){

        String filterValue = evt.getText();

        getPageCache().put(VARIABLEFILTERTEXT,filterValue);

        refreshVariableTree();

    }

    /**
     * Rebuilds the variable tree from the flow elements and the current showtype and showkey
     * values, then rebuilds the editor tags to match.
     */
    private void refreshVariableTree(){

        String filterValue = getPageCache().get(VARIABLEFILTERTEXT);

        TreeView treeView = this.getControl(CTLKEY_VARIABLETREEVIEW);
        treeView.deleteAllNodes();

        List<TreeNode> children = buildVariableTree();
        TreeNode root = new TreeNode();
        root.setChildren(children);

        // The root is serialized before filterNode runs. filterNode removes nodes from this same
        // children list, so caching first keeps every variable available to editor tags and click
        // lookups while only the displayed tree is filtered.
        getPageCache().put(CACHEKEY_VARIABLEROOTNODE, SerializationUtils.toJsonString(root));

        initExprEditorConfig();

        filterNode(children,filterValue);

        treeView.addNodes(children);
    }


    /**
     * The source is cast to Button, so only button clicks are expected here. Keys not listed in
     * the switch are ignored.
     */
    @Override
    public void click(EventObject evt) {

        Button btn = (Button)evt.getSource();
        String key = btn.getKey();

        switch (key) {
            case "plus":
            case "subtract":
            case "multiple":
            case "divide":
            case "equal":
            case "squarebrackets":

            case "less":
            case "lessequal":
            case "greater":
            case "greaterequal":
            case "leftparentheses":
            case "rightparentheses":
            case "parentheses":
            case "and":
            case "or":

                // The button key doubles as the OpExpr lookup key, so renaming a button on the
                // form also requires a matching OpExpr entry.
                getEditor(CTLKEY_EXPRINPUT).insert(OpExpr.get(key).buildExprTag());
                break;
            case "btnok":
                // Sends the editor's design-time expression to the parent page before closing the
                // form.
                getView().returnDataToParent(getEditor(CTLKEY_EXPRINPUT).getDesignKExpr());
                getView().close();
                break;
            case "btncancel":
                getView().close();
                break;

        }

    }

    /**
     * Finds the flow element behind the focused node in the variable tree. It climbs parent ids
     * until it reaches a top-level node, reads that node's sourceId, and then looks for an element
     * with that id, ignoring case. It returns null when no node has focus or when no element
     * matches. Only top-level nodes carry sourceId, which is why the climb is needed.
     */
    private AbstractKFlowElement getFocusVariable(){
        TreeView treeView = this.getControl(CTLKEY_VARIABLETREEVIEW);
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        if(focusNodeId == null){
            return null;
        }

        TreeNode varRoot = getVariableRootNode();
        TreeNode objNode = varRoot.getTreeNode(focusNodeId);
        while (StringUtils.isNotBlank(objNode.getParentid())){
            objNode = varRoot.getTreeNode(objNode.getParentid());
        }

        List<Map<String,Object>> items = (List<Map<String,Object>>)getCustomParams().get(CUSPARAMKEY_ITEMS);

        List<AbstractKFlowElement> elements = deserialize(items);

        Map<String,String> nodeData = (Map<String,String>) objNode.getData();
        String id =nodeData.get(NODEKEY_SRCID);

        return elements.stream().filter(t -> t.getId().equalsIgnoreCase(id)).findFirst().orElse(null);
    }

    /**
     * Sorts the group and type lists that FunctionTypes.get returns, in place and by seq, before
     * building. buildFuncTree then keeps this type order inside each group.
     */
    private void initBosFuncTree(){

        FunctionTypes functionTypes = FunctionTypes.get();
        functionTypes.getFunctionGroups().sort(Comparator.comparingInt(FunctionGroup::getSeq));
        functionTypes.getFunctionTypes().sort(Comparator.comparingInt(FunctionType::getSeq));

        List<TreeNode> funcNodes = buildFuncTree(VARIABLE_ROOTID,functionTypes);
        TreeView funcView = this.getControl(CTLKEY_BOSFUNCTREEVIEW);
        for (TreeNode node:funcNodes) {
            funcView.addNode(node);
        }

    }

    /**
     * Same as initBosFuncTree, but for the K function library and its own tree control.
     */
    private void initKFuncTree(){

        FunctionTypes functionTypes = KFunctions.getKFunctions(false);
        functionTypes.getFunctionGroups().sort(Comparator.comparingInt(FunctionGroup::getSeq));
        functionTypes.getFunctionTypes().sort(Comparator.comparingInt(FunctionType::getSeq));

        List<TreeNode> funcNodes = buildFuncTree(VARIABLE_ROOTID,functionTypes);
        TreeView funcView = this.getControl(CTLKEY_KFUNCTREEVIEW);
        for (TreeNode node:funcNodes) {
            funcView.addNode(node);
        }

    }

    /**
     * Unlike the click and callback lookups, this one compares ids with exact case and returns
     * null when none matches.
     */
    private FunctionType getFunctionByNodeId(String nodeId){
        Optional<FunctionType> op = FunctionTypes.get().getFunctionTypes().stream().filter(t->t.getId().equals(nodeId)).findFirst();

        return op.orElse(null);
    }

    /**
     * Builds a two-level tree: one parent node per visible group, in seq order (the LinkedHashMap
     * keeps the order of insertion), with each function placed under its group id. Functions whose
     * group is hidden or unknown are dropped, and so are groups left with no functions. Example:
     * groups A (seq 1, visible), B (seq 2, hidden) and C (seq 3, visible, no functions) give a
     * single node, A.
     */
    private List<TreeNode> buildFuncTree(String rootId,FunctionTypes functionTypes){

        List<FunctionGroup> functionGroups = functionTypes.getFunctionGroups();
        functionGroups.sort(Comparator.comparingInt(FunctionGroup::getSeq));
        Map<String, TreeNode> funcGroup = new LinkedHashMap<>(functionTypes.getFunctionGroups().size());
        for(FunctionGroup group: functionGroups)
        {
            if(!group.isVisible())
            {
                continue;
            }
            funcGroup.put(group.getId(), new TreeNode(rootId, group.getId(), group.getName().toString(),true));
        }

        for (FunctionType funcType: functionTypes.getFunctionTypes()) {
            String groupId = funcType.getGroupId();
            if(funcGroup.containsKey(groupId)) {
                String name = funcType.getName().toString();

                TreeNode funcNode = new TreeNode(groupId, funcType.getId(), name);
                funcGroup.get(groupId).getChildren().add(funcNode);
            }
        }

        List<TreeNode> result  = new ArrayList<>();
        funcGroup.forEach((k,v) ->{
            if(v.getChildren() !=null && !v.getChildren().isEmpty()){
                result.add(v);
            }
        });

        return result;
    }

    /**
     * Displays the unfiltered variable tree on first load and caches a synthetic root that has
     * these nodes as its children.
     */
    private void initVariableContext(){
        TreeView treeView = this.getControl(CTLKEY_VARIABLETREEVIEW);

        List<TreeNode> children = buildVariableTree();

        treeView.addNodes(children);
        TreeNode root = new TreeNode();
        root.setChildren(children);
        getPageCache().put(CACHEKEY_VARIABLEROOTNODE, SerializationUtils.toJsonString(root));

    }

    /**
     * Builds the top-level variable nodes and, for entity-typed and custom-typed variables, their
     * field children. Labels follow the showtype and showkey checkboxes on the model. The
     * variables come either from the explicit varItems list or from what VariableContextHelper
     * reports as reachable from the focus element.
     */
    private List<TreeNode> buildVariableTree() {
        //前端指定变量树
        List<String> varItems = this.getView().getFormShowParameter().getCustomParam(CUSPARAMKEY_VARITEMS);
        boolean showType = (Boolean) this.getModel().getValue(FIELDKEY_SHOWTYPE);
        boolean showKey = (Boolean) this.getModel().getValue(FIELDKEY_SHOWKEY);

        Map<String,Object> cusParams = getCustomParams();

        String elementId = (String)cusParams.get(CUSPARAMKEY_FOCUSITEM);
        List<Map<String,Object>> items = (List<Map<String,Object>>)cusParams.get(CUSPARAMKEY_ITEMS);

        List<AbstractKFlowElement> elements = deserialize(items);
        List<VariableDescription> vars = new ArrayList<>(10);
        if(varItems != null){
            // Collectors.toMap throws IllegalStateException if two elements share an id. An id in
            // varItems with no matching element yields null, fails the instanceof check and
            // contributes nothing.
            Map<String,AbstractKFlowElement> mapping = elements.stream().collect(Collectors.toMap(s -> s.getId(),s -> s));
            for (String id:varItems) {
                AbstractKFlowElement element = mapping.get(id);
                if(element instanceof IObjectFlag){
                    vars.addAll(((IObjectFlag) element).getVarDescriptions());
                }
            }
        }
        else{
             vars.addAll(VariableContextHelper.getAvailableObjectNames(elementId, elements, null));
        }


        List<TreeNode> treeNodes = new ArrayList<>(10);

        for (VariableDescription v : vars) {

            Map<String, String> data = new HashMap<>();
            data.put(NODEKEY_TAGTITLE, v.getVariableName());
            data.put(NODEKEY_TAGLABEL,v.getVariableName());
            boolean useOriginTitle = false;
            // Variables produced by the two delete-entry activities use their title, not the
            // variable name, as tag title and label, and ask getExprTitle for the original title
            // as well.
            if(v.getSource() instanceof DeletePageEntryAp || v.getSource() instanceof DeleteRecordEntryAp){

                data.put(NODEKEY_TAGTITLE,v.getTitle());
                data.put(NODEKEY_TAGLABEL,v.getTitle());
                useOriginTitle = true;
            }

            data.put(NODEKEY_SRCID, v.getSource().getId());

            // The read script for a top-level variable comes from the common GETVALUE wrapper,
            // with the variable name as its single argument.
            List<WarpParam> args = new ArrayList<>(1);
            args.add(new WarpParam(v.getVariableName(), false));
            CommonWarpBuilder builder = new CommonWarpBuilder(CommonWrapCons.GETVALUE, args);

            data.put(NODEKEY_READMETHOD, builder.getScript());
            // The node id joins the variable name and the source element id with "##", so two
            // elements each offering a variable named "order" still get distinct ids, for example
            // "order##act1" and "order##act2".
            TreeNode node = new TreeNode(VARIABLE_ROOTID,v.getVariableName() +"##" + v.getSource().getId(),v.getExprTitle(useOriginTitle,showType,showKey),true, data);
            treeNodes.add(node);

            // View and DataEntity variables backed by a dynamic entity get their entity's fields
            // as children. Custom variables that name a parameter type get that type's parameters
            // as children.
            if (  (v.getType() == ValueType.View || v.getType() == ValueType.DataEntity)
                    && v.getObjectType() != null
                    && ObjectType.DynamicEntity.getValue() == v.getObjectType().getType()) {
                buildObjectNode(node,v,showKey);
            }

            if (  v.getType() == ValueType.Custom
                    && v.getCusParamType() != null
                    && StringUtils.isNotEmpty(v.getCusParamType().getTypeName())) {
               buildCusParamTypeNode(node,v,showKey);
            }

            // A node that gained no children ends up with a null child list rather than an empty
            // one.
            if(node.getChildren() != null && node.getChildren().isEmpty())
                node.setChildren(null);

        }
        return treeNodes;
    }

    private Map<String, Object> getCustomParams() {
        return getView().getFormShowParameter().getCustomParams();
    }

    /**
     * Attaches the fields of the entity the variable points at. The entity path's first segment
     * names the main entity and its last segment names the target entity; for example
     * "sal_order.billentry" targets billentry inside sal_order, while "sal_order" alone targets
     * the root entity. If no entity with that key is found, the node's title and label are reset
     * first and then a RuntimeException is thrown.
     */
    private void buildObjectNode(TreeNode objectNode,VariableDescription desc, boolean showKey) {
        if(desc.getObjectType() == null){
            return;
        }

        if (desc.getObjectType().getType() == ObjectType.JavaObject.getValue()) {
            //不处理java object
            return;
        }
        String num = this.getMainEntityNum(desc);
        String lastEntityKey = this.getLastEntityItemKey(desc);

        String metaId = MetadataDao.getIdByNumber(num,MetaCategory.Entity);
        EntityMetadata entityMetadata = (EntityMetadata)MetadataDao.readRuntimeMeta(metaId,MetaCategory.Entity);
        String entityId = "";
        if(!StringUtils.equalsIgnoreCase(lastEntityKey, num)){
            for (Entity<?,?> entity:entityMetadata.getEntitys()) {
                if(StringUtils.equalsIgnoreCase(lastEntityKey, entity.getKey())){
                    entityId = entity.getId();
                    break;
                }
            }
        }
        else{
            entityId = entityMetadata.getRootEntity().getId();
        }

        Map<String,Object> nodeData = (Map<String,Object>)objectNode.getData();
        nodeData.put(NODEKEY_TAGTITLE,desc.getVariableName());
        nodeData.put(NODEKEY_TAGLABEL,desc.getVariableName());
        if(StringUtils.isBlank(entityId)){
            throw new RuntimeException("err");
        }

        // When the resolved entity id equals the metadata id, the target is the header, and its
        // fields sit under the "_headNode_" node rather than under the entry key.
        boolean isHead = StringUtils.equals(entityId, metaId);
        TreeNode treeNode = this.getEntityTreeNode(entityMetadata,entityId);

        treeNode =treeNode.getTreeNode(lastEntityKey);
        List<TreeNode> children = new ArrayList<>(10);
        TreeNode targetTree = treeNode.getTreeNode(isHead ? "_headNode_" : lastEntityKey);
        if(targetTree != null && targetTree.getChildren() != null){
            // Field nodes are re-parented under the variable node before buildObjectPropNode
            // rewrites their ids, texts and data.
            for (TreeNode child:targetTree.getChildren()) {
                child.setParentid(objectNode.getId());
                children.add(child);
            }
        }

        buildObjectPropNode(objectNode,objectNode,children,desc.getVariableName(),new ArrayList<String>(), showKey);
        objectNode.addChildren(children);
    }

    /**
     * Rewrites a field subtree so each node can be inserted as an expression. Each id becomes
     * parent id + "##" + old id so it stays unique. The text loses the parent's text prefix and
     * the "(id)" suffix, so with a parent text of "Customer", "Customer.Name(customer.name)"
     * becomes "Name". The read script joins the accumulated property path. The parent's saved
     * oldtext is used for stripping whenever it exists, since the parent's own displayed text has
     * already been shortened.
     */
    private void buildObjectPropNode(TreeNode objectNode,TreeNode parentNode, List<TreeNode> children,String variableName,Collection<String> propPath, boolean showKey){
        if(children == null || children.isEmpty()){
            return;
        }

        for (TreeNode node:children) {

            Map<String, String> data = new HashMap<>(2);

            node.setParentid(parentNode.getId());
            String longId = parentNode.getId() + "##" + node.getId();

            Map<String,String> parentData =(Map<String,String>)parentNode.getData();
            String ptext = parentData.getOrDefault("oldtext",parentNode.getText());
            String simpleText = node.getText().replace(ptext +".","").replace("(" + node.getId() +")","");
            String oldText = node.getText();

            data.put(NODEKEY_TAGTITLE, parentData.get(NODEKEY_TAGTITLE) +"."+ simpleText);

            // Appends each dot-separated part of the node id unless it is already in the path. For
            // example, parent path [customer] and child id "customer.name" give [customer, name],
            // not [customer, customer, name], and the script becomes
            // $common.getValue(order,'customer.name').
            ArrayList<String> newPath = new ArrayList<>(propPath);
            String[] idPath = node.getId().split("\\.");
            for (String id: idPath) {
                if(!newPath.contains(id))
                    newPath.add(id);
            }

            data.put(NODEKEY_READMETHOD, String.format("$common.getValue(%s,'%s')",variableName, StringUtils.join(newPath.toArray(), ".")));
            data.put("oldid",node.getId());
            data.put("oldtext",oldText);
            String[] longprop = data.get("oldid").split("\\.");
            // simplekey is the last segment of the original id, for example "name" for
            // "customer.name"; with showKey it is appended as "Name[name]".
            data.put("simplekey",longprop[longprop.length-1]);
            node.setData(data);
            node.setId(longId);
            node.setText(simpleText);
            if(showKey) {
                node.setText(String.format("%s[%s]", node.getText(), data.get("simplekey")));
            }
            // The label is built after the text is final, so with showKey on the label ends in the
            // "[key]" suffix too.
            data.put(NODEKEY_TAGLABEL,parentData.get(NODEKEY_TAGLABEL) +"."+ node.getText());

            // Recurses into the node's original children, whose texts are still unshortened and
            // are stripped against this node's oldtext.
            buildObjectPropNode(objectNode,node,node.getChildren(),variableName,newPath,showKey);

        }

    }

    /**
     * Same rewriting as buildObjectPropNode, for fields under a custom parameter, with one
     * difference: when showKey is on, the key suffix is appended to the original, unshortened text
     * instead of the simplified one.
     */
    private void buildCustomPropNode(TreeNode objectNode,TreeNode parentNode, List<TreeNode> children,String variableName,Collection<String> propPath, boolean showKey){
        if(children == null || children.isEmpty()){
            return;
        }

        for (TreeNode node:children) {

            Map<String, String> data = new HashMap<>(2);
            node.setParentid(parentNode.getId());
            String longId = parentNode.getId() + "##" + node.getId();
            Map<String,String> parentData =(Map<String,String>)parentNode.getData();
            String ptext = parentData.getOrDefault("oldtext",parentNode.getText());
            String simpleText = node.getText().replace(ptext +".","").replace("(" + node.getId() +")","");
            String oldText = node.getText();
            data.put(NODEKEY_TAGTITLE, parentData.get(NODEKEY_TAGTITLE) +"."+ simpleText);

            ArrayList<String> newPath = new ArrayList<>(propPath);
            String[] idPath = node.getId().split("\\.");
            for (String id: idPath) {
                if(!newPath.contains(id))
                    newPath.add(id);
            }

            data.put(NODEKEY_READMETHOD, String.format("$common.getValue(%s,'%s')",variableName, StringUtils.join(newPath.toArray(), ".")));
            data.put("oldid",node.getId());
            data.put("oldtext",oldText);
            String[] longprop = data.get("oldid").split("\\.");
            data.put("simplekey",longprop[longprop.length-1]);
            node.setData(data);
            node.setId(longId);
            if(showKey) {
                node.setText(String.format("%s[%s]", node.getText(), data.get("simplekey")));
            }
            else
            {
                node.setText(simpleText);
            }

            data.put(NODEKEY_TAGLABEL,parentData.get(NODEKEY_TAGLABEL) +"."+ node.getText());

            buildCustomPropNode(objectNode,node,node.getChildren(),variableName,newPath,showKey);

        }

    }


    /**
     * Adds one child per parameter row of the enabled custom parameter type named by the variable.
     * A parameter that maps to an entity number in paramSetting also gets that entity's header
     * fields beneath it. The variable node's title and label are reset to the variable name before
     * loading, even when no type is found.
     */
    private void buildCusParamTypeNode(TreeNode objectNode,VariableDescription desc, boolean showKey) {
        if(desc.getCusParamType() == null){
            return;
        }

        if(StringUtils.isEmpty(desc.getCusParamType().getTypeName()) ){
            return;
        }

        Map<String, String> paramSetting = desc.getCusParamType().getParamSetting();

        List<QFilter> qFilters = new ArrayList<QFilter>(2);
        qFilters.add(new QFilter("number", "=", desc.getCusParamType().getTypeName()));
        qFilters.add(new QFilter("enable", "=", "1"));

        Map<String,Object> nodeData = (Map<String,Object>)objectNode.getData();
        nodeData.put(NODEKEY_TAGTITLE,desc.getVariableName());
        nodeData.put(NODEKEY_TAGLABEL,desc.getVariableName());

        // Loads the enabled custom parameter type whose number equals the type name. Each row of
        // its entry becomes one child node, identified by the parameter number. A disabled or
        // deleted type adds no child.
        DynamicObject data = BusinessDataServiceHelper.loadSingle("kf_cusparamtype",qFilters.toArray(new QFilter[]{}));
        if (data == null) {
            return;
        }
        DynamicObjectCollection entryData = data.getDynamicObjectCollection("entryentity");
        if (entryData.size() > 0){

            List<TreeNode> children = new ArrayList<>(10);
            for (DynamicObject childData : entryData) {
                String name = childData.getString("paramname");
                String number = childData.getString("paramnumber");
                String valueType = childData.getString("valuetype");

                // paramSetting maps parameter numbers to entity numbers; a missing map or missing
                // entry means the parameter gets no field children.
                String entityNumber = paramSetting != null ? paramSetting.get(number) : "";

                TreeNode treeNode = new TreeNode();
                treeNode.setParentid(objectNode.getId());
                // Child ids are the bare parameter numbers, not combined with the parent id, so
                // they are unique only within one variable's parameters.
                treeNode.setId(childData.getString("paramnumber"));

                Map<String, String> treeNodeData = new HashMap<>();
                treeNodeData.put(NODEKEY_TAGTITLE, String.format("%s.%s", nodeData.get(NODEKEY_TAGTITLE), name));
                treeNodeData.put(NODEKEY_TAGLABEL, String.format("%s.%s", nodeData.get(NODEKEY_TAGLABEL), name));
                treeNodeData.put(NODEKEY_SRCID, number);
                treeNodeData.put(NODEKEY_READMETHOD, String.format("$common.getValue(%s,'%s')", desc.getVariableName(), number));

                treeNode.setData(treeNodeData);
                // With showKey on, the text reads name[number](entity) when an entity is mapped,
                // or name[number] when none is; with showKey off it is just the name.
                if(showKey) {
                    if(StringUtils.isNotEmpty(entityNumber)) {
                        treeNode.setText(String.format("%s[%s](%s)", name,number,entityNumber));
                    }
                    else {
                        treeNode.setText(String.format("%s[%s]", name,number));
                    }
                }
                else
                {
                    treeNode.setText(name);
                }

                if(StringUtils.isNotEmpty(entityNumber)){

                    // Reads the design-time metadata here, while buildObjectNode reads runtime
                    // metadata. Only the header fields under "_headNode_" are offered.
                    String id = MetadataDao.getIdByNumber(entityNumber,MetaCategory.Entity);
                    EntityMetadata metadata = (EntityMetadata)MetadataDao.readMeta(id,MetaCategory.Entity);
                    TreeNode node = this.getEntityTreeNode(metadata,metadata.getId());

                    List<TreeNode> entityChilds = new ArrayList<>(10);
                    TreeNode targetTree = node.getTreeNode("_headNode_");
                    if(targetTree != null && targetTree.getChildren() != null){
                        for (TreeNode child:targetTree.getChildren()) {
                            child.setParentid(treeNode.getId());
                            entityChilds.add(child);
                        }
                    }
                    // The property path starts with the parameter number, so a field "name" under
                    // parameter "cust" reads as $common.getValue(var,'cust.name').
                    List<String> propPath = new ArrayList<>(1);
                    propPath.add(number);

                    buildCustomPropNode(objectNode,treeNode,entityChilds,desc.getVariableName(),propPath,showKey);
                    treeNode.addChildren(entityChilds);
                }

                treeNode.setLongText(name);
                children.add(treeNode);
            }
            objectNode.addChildren(children);

        }


    }

    /**
     * Returns the first dot-separated segment of the entity path, for example "a" for "a.b.c". A
     * path with no dot returns the whole path.
     */
    private String getMainEntityNum(VariableDescription desc){
        String entityPath = desc.getObjectType().getEntityPath();
        String[] props = entityPath.split("\\.");
        return props[0];
    }

    /**
     * Returns the last dot-separated segment, for example "c" for "a.b.c". With no dot it equals
     * the main entity number, which callers take to mean the root entity.
     */
    private String getLastEntityItemKey(VariableDescription desc){
        String entityPath = desc.getObjectType().getEntityPath();
        String[] props = entityPath.split("\\.");
        return props[props.length - 1];
    }


    /**
     * Builds the field tree of one entity alone, leaving out parent and child entities. It
     * includes base-data primary keys and referenced properties and prints node text without keys.
     */
    private TreeNode getEntityTreeNode(EntityMetadata entityMetadata,String entityId){
        EntityFieldTreeBuildOption op = new EntityFieldTreeBuildOption();
        op.setIncludeParentEntity(false);
        op.setIncludeChildEntity(false);
        op.setOutTextWithKey(false);
        op.setIncludeBDPropPK(true);
        op.setIncludeBDRefProp(true);
        op.setCurrentEntity(entityId);
        return FormTreeBuilder.buildEntityFieldsTree(entityMetadata,op);
    }


    /**
     * Wraps the raw items in a map shaped like serialized KFlowMetadata, with an Items list and a
     * _Type_ marker, so KFlowMetaSerializer can rebuild the elements. Each call yields new element
     * objects.
     */
    private List<AbstractKFlowElement> deserialize(List<Map<String,Object>> items){

        Map<String,Object> meta = new HashMap<>();
        meta.put("Items",items);
        meta.put("_Type_","KFlowMetadata");

        KFlowMetaSerializer serializer = new KFlowMetaSerializer("KFlowModel");

        KFlowMetadata metadata = serializer.deserializeFromMap(meta,null);
        return metadata.getItems();
    }

    /**
     * Handles only events raised by the expression editor control. "setValue" copies the client's
     * state into the editor wrapper and clears the tip once the text parses. "tagClick" shows help
     * for the clicked function tag.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String ctlKey = e.getKey();
        String evtName = e.getEventName();

        String dataStr = e.getEventArgs();
        if(!StringUtils.equals(ctlKey, CTLKEY_EXPRINPUT))
            // 不为自定义控件时不执行
            return;

        if ("setValue".equalsIgnoreCase(evtName)){
            Map<String,Object> data = (Map<String,Object>) SerializationUtils.fromJsonString(dataStr,Map.class);

            getEditor(CTLKEY_EXPRINPUT).postBack(data);

            String value = (String)data.get("value");
            Html html = this.getView().getControl("htmlap");
            // A parse failure leaves whatever tip is currently shown. A successful parse clears
            // it, and a missing value changes nothing.
            if(value != null) {
                try {
                    KExprUtils.parser2KDScript(value);
                    html.setConent("");
                } catch (KExprException ex) {
                    // 解析失败时保留当前提示
                }
            }
        }
        else if("tagClick".equalsIgnoreCase(evtName)){
            Map<String,Object> data = (Map<String,Object>) SerializationUtils.fromJsonString(dataStr,Map.class);
            String value = (String)data.get("value");
            // An unknown or missing tag type is treated as a function.
            KExprEditor.TagType type = KExprEditor.TagType.fromValue(String.valueOf(data.get("type")));
            if(type == null){
                type = KExprEditor.TagType.FUNCTION;
            }
            String tip ="";
            switch (type){
                case KEYWORD:
                case VARIABLE:
                    tip = "";
                    break;
                case FUNCTION:
                    List<Map<String,Object>> tagConfigs = getEditor(CTLKEY_EXPRINPUT).getTagConfigs();
                    // Scans function-type configs whose apply text starts with the clicked value.
                    // The BOS function id is checked before the K function id. The first config
                    // whose function is still found sets the tip, and its break ends the scan;
                    // configs whose function has gone are skipped.
                    for (Map<String,Object> config:tagConfigs) {
                        if(!StringUtils.equals(String.valueOf(config.get(KExprEditor.TAGCONFIG_TYPE)),KExprEditor.TagType.FUNCTION.getValue())){
                            continue;
                        }
                        if(StringUtils.startsWith(config.get(KExprEditor.TAGCONFIG_APPLY).toString(),value)){
                            String bosFuncId = (String)config.get(KExprEditor.TAGCONFIG_BOSFUNCID);
                            if(StringUtils.isNotBlank(bosFuncId)){
                                FunctionTypes functionTypes = FunctionTypes.get();
                                Optional<FunctionType> optional = functionTypes.getFunctionTypes().stream().filter(t -> t.getId().equalsIgnoreCase(bosFuncId)).findFirst();
                                if(!optional.isPresent()){
                                    continue;
                                }
                                tip = formatFuncTips(optional.get());
                                break;
                            }

                            String kfFuncId = (String)config.get(KExprEditor.TAGCONFIG_KFFUNCID);
                            if(StringUtils.isNotBlank(kfFuncId)){
                                FunctionTypes functionTypes = KFunctions.getKFunctions(false);
                                Optional<FunctionType> optional = functionTypes.getFunctionTypes().stream().filter(t -> t.getId().equalsIgnoreCase(kfFuncId)).findFirst();
                                if(!optional.isPresent()){
                                    continue;
                                }
                                tip = formatFuncTips(optional.get());
                                break;
                            }
                        }
                    }
                    break;
            }

            Html html = this.getView().getControl("htmlap");
            html.setConent(tip);
        }

    }


    /**
     * One wrapper per control key for the life of this plugin instance, so postBack, insert and
     * getDesignKExpr within a request all act on the same editor state.
     */
    private Map<String,KExprEditor> editorMap = new HashMap<>(10);

    private KExprEditor getEditor(String key){
        KExprEditor editor = editorMap.get(key);
        if(editor == null){
            CustomControl control = this.getControl(key);
            editor = new KExprEditor(this.getView(),control);
            editorMap.put(key,editor);
        }
        return editor;
    }


    /**
     * When the custom param showMsg is true, the expression is returned on every close, including
     * cancel.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        FormShowParameter parameter = getView().getFormShowParameter();
        if(parameter.getCustomParam("showMsg") != null){
            boolean showMsg = (boolean)parameter.getCustomParam("showMsg");
            if(showMsg){
                getView().returnDataToParent(getEditor(CTLKEY_EXPRINPUT).getDesignKExpr());
            }
        }

    }

    /**
     * Callback action ids are these prefixes followed by the function id, which lets
     * closedCallBack tell the two libraries apart and recover the function.
     */
    private static final String BOSFUNCCALLBACK_PREFIX = "callback_bosfunc--";
    private static final String KFFUNCCALLBACK_PREFIX = "callback_kffunc--";

    /**
     * A BOS function result is wrapped by BosUDFExprDesc together with the function it came from.
     * A K function result is inserted as returned. Blank results, and BOS ids that no longer match
     * a function, insert nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent cb) {
        String actId = cb.getActionId();
        if(StringUtils.startsWith(actId,BOSFUNCCALLBACK_PREFIX)){
            Object expr = cb.getReturnData();
            String funcId = actId.replace(BOSFUNCCALLBACK_PREFIX,"");

            if(StringUtils.isNotBlank(expr)) {

                FunctionTypes functionTypes = FunctionTypes.get();
                Optional<FunctionType> optional = functionTypes.getFunctionTypes().stream().filter(t -> t.getId().equalsIgnoreCase(funcId)).findFirst();
                if(!optional.isPresent()){
                  return;
                }
                BosUDFExprDesc desc = new BosUDFExprDesc(expr.toString(),optional.get());
                insertFuncExpr(desc.getExpr());
            }
        }
        else if(StringUtils.startsWith(actId,KFFUNCCALLBACK_PREFIX)){
            Object expr = cb.getReturnData();

            if(StringUtils.isNotBlank(expr)) {
                insertFuncExpr(expr.toString());
            }
        }
    }

    private void insertFuncExpr(String expr){
        getEditor(CTLKEY_EXPRINPUT).insert(expr);
    }

    /**
     * Dispatches by the tree's control key, since one listener serves all three trees.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        if(!(evt.getSource() instanceof TreeView)){
            return;
        }
        TreeView view = (TreeView)evt.getSource();
        switch (view.getKey()){
            case CTLKEY_BOSFUNCTREEVIEW:
                bosUDFFunctionClick(evt);
                break;
            case CTLKEY_KFUNCTREEVIEW:
                kfUDFFunctionClick(evt);
                break;
            case CTLKEY_VARIABLETREEVIEW:
                variableTreeClick(evt);
                break;
        }
    }

    /**
     * A BOS function with no setting form is inserted at once using its default definition. For
     * one with a setting form, the function list is cut down to that function alone, and the form
     * is opened on the entity of the focused variable's first description.
     */
    private void bosUDFFunctionClick(TreeNodeEvent evt){
        FunctionTypes functionTypes = FunctionTypes.get();
        AbstractKFlowElement element = getFocusVariable();

        String nodeId = (String)evt.getNodeId();
        Optional<FunctionType> optional = functionTypes.getFunctionTypes().stream().filter(t -> t.getId().equalsIgnoreCase(nodeId)).findFirst();
        if(!optional.isPresent()) {
            return;
        }
        FunctionType focus = optional.get();

        if (StringUtils.isBlank(focus.getSettingFormId())) {
            BosUDFExprDesc desc = new BosUDFExprDesc(focus.getDef(),focus);
            insertFuncExpr(desc.getExpr());
            return;
        }
        functionTypes.getFunctionTypes().clear();
        functionTypes.getFunctionTypes().add(focus);

        // If the focused element has no variables at all, the user is told to pick a business
        // object. If its first variable is not a dynamic entity, nothing happens.
        if (element instanceof IObjectFlag) {
            List<VariableDescription> vars = ((IObjectFlag) element).getVarDescriptions();
            VariableDescription desc = vars.get(0);
            if(desc.getObjectType() == null ||

                    desc.getObjectType().getType() != ObjectType.DynamicEntity.getValue()){
                return;
            }

            String entityNum = this.getMainEntityNum(desc);
            String curEntityKey = this.getLastEntityItemKey(desc);
            EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(entityNum, MetaCategory.Entity), MetaCategory.Entity);
            String entityId = entityMetadata.getId();
            // The entity id defaults to the metadata id and is replaced only when the last path
            // segment matches an entry entity's key.
            if (!StringUtils.equalsIgnoreCase(entityNum, curEntityKey)) {
                for (Entity<?, ?> entity : entityMetadata.getEntitys()) {
                    if (StringUtils.equalsIgnoreCase(curEntityKey, entity.getKey())) {
                        entityId = entity.getId();
                        break;
                    }
                }
            }

            TreeNode treeNode = this.getEntityTreeNode(entityMetadata, entityId);
            MetadataSerializer ser = new MetadataSerializer(entityMetadata.getModelType());
            // The setting form receives the entity metadata's serialized Items together with the
            // field tree of the chosen entity.
            List<Map<String, Object>> entityItems = (List<Map<String, Object>>) ser.serializeToMap(entityMetadata).get("Items");

            CloseCallBack closeCallBack = new CloseCallBack(this, BOSFUNCCALLBACK_PREFIX + focus.getId());
            FuncSettingHelper.show(functionTypes, entityItems, treeNode, null, this.getView(), closeCallBack);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择业务对象", "ExpressionPlugin_0", "bos-kflow-metadata"));
        }
    }

    /**
     * Every K function opens its setting form. The function list is cut down to the clicked
     * function, and the cached variable tree is offered as the field source.
     */
    private void kfUDFFunctionClick(TreeNodeEvent evt){

        FunctionTypes functionTypes = KFunctions.getKFunctions(false);

        String nodeId = (String)evt.getNodeId();
        Optional<FunctionType> optional = functionTypes.getFunctionTypes().stream().filter(t -> t.getId().equalsIgnoreCase(nodeId)).findFirst();
        if(!optional.isPresent()) {
            return;
        }
        FunctionType focus = optional.get();

        functionTypes.getFunctionTypes().clear();
        functionTypes.getFunctionTypes().add(focus);

        CloseCallBack closeCallBack = new CloseCallBack(this, KFFUNCCALLBACK_PREFIX + focus.getId());

        FuncSettingHelper.show(functionTypes, getVariableRootNode(), null, this.getView(), closeCallBack);
    }

    /**
     * Builds the HTML tip: a block with the definition (or the id when the definition is blank)
     * and the return type, followed by a block with the description lines. When the description is
     * blank, that blank string itself is the result.
     */
    private String formatFuncTips(FunctionType functionType){

        String title = functionType.getDef();
        if(StringUtils.isBlank(title)) {
            title = functionType.getId();
        }

        String returnType = functionType.getReturnType();

        StringBuilder builder = new StringBuilder();
        builder.append("<body>");
        builder.append("<div style=\"left: 361px; top: 371px; width: 458px; height: 40px; transform: rotate(0deg);font-size: 14px;color: #212121;\">")
                .append(title)
                .append("<br>")
                .append(returnType)
                .append("<br>")
                .append(" </div>");

        String desc = functionType.getDesc().toString();
        if(StringUtils.isBlank(desc)){
            return desc;
        }

        List<String> descLines = new ArrayList<>(10);
        String temp = desc;
        // The separator is the two-character text backslash followed by n, not a newline. For
        // example, a description written as a\nb gives the lines "a" and "b", joined as "a<br>b".
        int i = desc.indexOf("\\n");

        // A separator at the very start, or two in a row, gives an empty line.
        while(i >= 0)
        {
            descLines.add(temp.substring(0,i));
            // When the separator is the last two characters, for example in a\n, the rest becomes
            // empty instead of being cut past the end, so the lines are just "a". A blank
            // remainder is not added as a line.
            if(i < temp.length() - 2) {
                temp = temp.substring(i + 2);
            }
            else
            {
                temp = "";
            }
            i = temp.indexOf("\\n");
        }
        if(StringUtils.isNotBlank(temp)){
            descLines.add(temp);
        }

        builder.append("<div style=\"left: 361px; top: 419px; width: 458px; height: 36px; transform: rotate(0deg); font-size: 12px;color: #666666;\">")
                .append(StringUtils.join(descLines.toArray(),"<br>"));

        builder.append(" </div>");

        builder.append("</body>");
        return builder.toString();
    }

    /**
     * Double clicks are handled only in the variable tree, where they insert the variable just as
     * a single click does.
     */
    @Override
    public void treeNodeDoubleClick(TreeNodeEvent evt) {
        if(!(evt.getSource() instanceof TreeView)){
            return;
        }

        TreeView view = (TreeView)evt.getSource();
        switch (view.getKey()){
            case CTLKEY_VARIABLETREEVIEW:
                variableTreeClick(evt);
                break;
        }
    }

    /**
     * Checkbox fields on the form model. Changing either one rebuilds the variable tree and the
     * editor tags with the new label format.
     */
    private static final String FIELDKEY_SHOWTYPE = "showtype";
    private static final String FIELDKEY_SHOWKEY = "showkey";

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if(StringUtils.equalsIgnoreCase(FIELDKEY_SHOWKEY,name) || StringUtils.equalsIgnoreCase(FIELDKEY_SHOWTYPE,name)){

            refreshVariableTree();
        }
    }

    /**
     * Looks the node up in the cached tree, under its parent, and inserts a variable tag made from
     * the node's read script and title. The "##" ids keep each lookup unique across variables and
     * fields.
     */
    private void variableTreeClick(TreeNodeEvent evt){
        String nodeId = evt.getNodeId().toString();
        String pid = evt.getParentNodeId().toString();

        TreeNode root = getVariableRootNode();
        TreeNode parent = root.getTreeNode(pid);
        TreeNode cur = parent.getTreeNode(nodeId);

        Map<String,Object> nodeData =(Map<String,Object>)cur.getData();
        getEditor(CTLKEY_EXPRINPUT).insert(KExprTagGeneratorLib.variableGenerator().setValue((String)nodeData.get(NODEKEY_READMETHOD)).setTitle((String)nodeData.get(NODEKEY_TAGTITLE)).build());
    }


}
