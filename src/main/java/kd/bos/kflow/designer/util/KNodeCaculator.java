/*
 * Builds a directed graph of flow elements from an element list. Connection lines (SequenceAp)
 * become edges, elements that no line enters are linked under their container, and the start event
 * is the root. getAccessibleElements enumerates every path without repeated nodes from the root to
 * a target by depth-first search. It returns the nodes shared by all those paths, plus every
 * parameter element. CalculatorUnit runs that search when it is constructed, and Node holds the
 * parent and child links.
 */
package kd.bos.kflow.designer.util;

import java.text.MessageFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.kflow.meta.AbstractKFlowElement;
import kd.bos.kflow.meta.ParameterAp;
import kd.bos.kflow.meta.SequenceAp;
import kd.bos.kflow.meta.event.StartEventAp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * <h1>有向图拓扑计算所有路径</h1>
 */
final class KNodeCaculator {

    private static final Log log = LogFactory.getLog(KNodeCaculator.class);

    /**
     * Every element becomes a node keyed by its id, the connection lines included.
     */
    private final Map<String, Node> all;

    private final Node root;

    private final Map<String, CalculatorUnit> cache = new HashMap<>(10);

    /**
     * 参数定义不需要计算路径
     */
    private final List<AbstractKFlowElement> paramAps = new ArrayList<>(10);

    public KNodeCaculator(List<AbstractKFlowElement> items) {
        all = new HashMap<>(items.size());
        String rootId = null;
        List<SequenceAp> sequences = new ArrayList<>(10);
        for (AbstractKFlowElement e : items) {
            if (e instanceof StartEventAp) {
                // 开始节点
                rootId = e.getId();
            } else if (e instanceof SequenceAp) {
                sequences.add((SequenceAp) e);
            } else if (e instanceof ParameterAp) {
                // Parameter elements are also kept aside, so getAccessibleElements returns them
                // whatever the paths are.
                paramAps.add(e);
            }
            all.put(e.getId(), new Node(e));
        }

        //将所有连线整合到节点关系里
        for (SequenceAp sequence : sequences) {
            String originId = sequence.getOriginId();
            String destId = sequence.getDestId();
            Node originNode = all.get(originId);
            Node destNode = all.get(destId);
            if(originNode!=null && destNode!=null){
                originNode.addChild(destNode);
                destNode.addParent(originNode);
            }
        }

        // 将容器节点的连线引入容器内部下级有效节点
        all.values().forEach(t -> {
            if (t.isRoot()) {
                String parentId = t.getElement().getParentId();
                if (StringUtils.isNotBlank(parentId)) {
                    all.get(parentId).addChild(t);
                }
            }
        });
        root = all.get(rootId);
        // 根节点的入度归零
        root.getParent().clear();
    }

    /**
     * 获取可访问的元素
     * @param currentElementId 当前节点
     */
    public List<AbstractKFlowElement> getAccessibleElements(String currentElementId){
        // The unit's constructor runs the path search from the root to the target.
        CalculatorUnit unit = cache.getOrDefault(getCacheKey(currentElementId), new CalculatorUnit(this, root.getId(), currentElementId));
        Set<String> elementIds =  unit.getPublicNodes();
        // Parameter elements come first, then the common nodes in the order of the first path
        // found, starting on the root side.
        List<AbstractKFlowElement> result = new ArrayList<>(elementIds.size() + paramAps.size());
        for(AbstractKFlowElement param : paramAps){
            result.add(param);
        }
        for (String id : elementIds){
            result.add(all.get(id).getElement());
        }
        return result;
    }

    /**
     * 获取缓存id
     */
    private String getCacheKey(String elementId){
        // For example, root "s1" and element "n7" give "s1##n7".
        return root.getId() + "##" + elementId;
    }

    /**
     * 获取指定元素
     */
    public AbstractKFlowElement getElementById(String elementId){
        Node node =  all.get(elementId);
        return node == null ? null : node.getElement();
    }

    /**
     * 拓扑计算单元
     */
    static class CalculatorUnit{
        private final KNodeCaculator dataProvider;

        private final String start;

        private final String target;

        private final List<List<String>> allPathList;

        /**
         * The search runs in the constructor, so a unit is ready to read as soon as it is built.
         */
        CalculatorUnit(KNodeCaculator provider, String startId, String targetId){
            this.allPathList = new ArrayList<>();
            dataProvider = provider;
            start = startId;
            target = targetId;
            start();
        }

        public void start() {
            allPathList.clear();
            Node fromNode = dataProvider.all.get(start);
            Node toNode = dataProvider.all.get(target);
            // An unknown start or target id throws RuntimeException.
            if(fromNode == null || toNode == null){
                throw new RuntimeException("顶点id不存在");
            }
            // When the target is the start node, one empty path is stored, so getPublicNodes
            // returns an empty set.
            if (fromNode == toNode){
                //自身
                List<String> paths = new ArrayList<>();
                allPathList.add(paths);
            } else {
                doCall(fromNode, toNode, new ArrayDeque<>());
                printResult();
            }
        }

        /**
         * Writes each found path to standard output.
         */
        private void printResult() {
            System.out.println(MessageFormat.format("the path betweent {0} and {1}:", start, target));
            allPathList.forEach(item -> {
                System.out.println(MessageFormat.format("{0}", item));
            });
        }

        /**
         * Depth-first search over child links that records every path from fromNode to toNode with
         * no repeated node; nowPaths is the stack holding the current path.
         */
        private void doCall(Node fromNode, Node toNode, Deque<String> nowPaths) {
            // A node already on the current path closes a cycle, so that branch is dropped.
            if (nowPaths.contains(fromNode.getId())) {
                log.debug("Exists Circular Node");
                return;
            }
            // 深度优先递归
            nowPaths.push(fromNode.getId());
            for (Node child : fromNode.getChild()) {
                if(StringUtils.equals(child.getId(), toNode.getId())){
                    //到达终点,保存
                    nowPaths.push(toNode.getId());
                    List<String> findPaths = new ArrayList<>();
                    findPaths.addAll(nowPaths);
                    Collections.reverse(findPaths);
                    allPathList.add(findPaths);
                    // Pops the target again so the stack holds only the current path; the search
                    // never continues past the target.
                    if (!nowPaths.isEmpty()) {
                        nowPaths.pop();
                    }
                } else {
                    doCall(child, toNode, nowPaths);
                }
            }
            //单条路径遍历结束时，去除首元素，更换下一个元素
            nowPaths.pop();
        }

        public List<List<String>> getAccessiblePaths() {
            return allPathList;
        }

        /**
         * 获取公共节点集合
         */
        public Set<String> getPublicNodes(){
            // No path means the target cannot be reached from the start, and no node is returned.
            if (allPathList.isEmpty()){
                return Collections.emptySet();
            }
            // Intersects all paths while keeping the first path's order, then drops the target:
            // paths [S, A, B, T] and [S, C, B, T] give [S, B].
            Set<String> first = new LinkedHashSet<>(allPathList.get(0));
            if (allPathList.size() == 1) {
                first.remove(target);
                return first;
            }
            for (int i = 1; i < allPathList.size(); i++){
                first.retainAll(allPathList.get(i));
            }
            first.remove(target);
            return first;
        }
    }

    /**
     * 有向图节点
     */
    static class Node {

        private final AbstractKFlowElement element;

        /**
         * Incoming nodes from connection lines; container links never add to this list.
         */
        private final List<Node> parent;

        /**
         * Outgoing nodes: line destinations plus, for a container, its parentless inner nodes.
         */
        private final List<Node> child;
        public Node(AbstractKFlowElement element){
            this.element = element;
            this.parent = new ArrayList<>(10);
            this.child = new ArrayList<>(10);
        }

        public void addParent(Node node){
            this.parent.add(node);
        }

        public void addChild(Node node){
            this.child.add(node);
        }

        public List<Node> getParent() {
            return parent;
        }

        public List<Node> getChild() {
            return child;
        }

        /**
         * True when no connection line ends here, even if a container links to this node.
         */
        public boolean isRoot(){
            return this.parent.size() == 0;
        }

        public String getId(){
            return this.element.getId();
        }

        public AbstractKFlowElement getElement() {
            return element;
        }
    }

}
