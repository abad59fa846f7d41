// Stand-in for the host platform: a tree control. The user clicks or double-clicks a node (the
// node last clicked is the focus node) and ticks or unticks nodes.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.host.Host;
import kd.bos.host.Shown;

public class TreeView extends Control implements Shown {
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNode> nodes = new ArrayList<>();
    private final TreeState state = new TreeState();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private final Set<String> checked = new LinkedHashSet<>();

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    /** Ticks the nodes (as the server asks). */
    public void checkNodes(List<TreeNode> ticked) {
        ticked.forEach(n -> checked.add(n.getId()));
    }

    /** Unticks the nodes, leaving their children. */
    public void unCheckNodesWithoutChild(List<String> nodeIds) {
        checked.removeAll(nodeIds);
    }

    /** The user ticks (or unticks) a node. */
    public void checkNode(String nodeId, boolean tick) {
        find(nodeId);
        if (tick) {
            checked.add(nodeId);
        } else {
            checked.remove(nodeId);
        }
        TreeNodeCheckEvent event = new TreeNodeCheckEvent(this, nodeId, tick);
        new ArrayList<>(checkListeners).forEach(l -> l.treeNodeCheck(event));
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    /** A node added under an id the tree already holds takes that node's place. */
    public void addNode(TreeNode node) {
        nodes.replaceAll(n -> Objects.equals(n.getId(), node.getId()) ? node : n);
        if (!nodes.contains(node)) {
            nodes.add(node);
        }
    }

    public void addNodes(List<TreeNode> added) {
        nodes.addAll(added);
    }

    public void deleteAllNodes() {
        nodes.clear();
    }

    public TreeState getTreeState() {
        return state;
    }

    public TreeNode find(String nodeId) {
        for (TreeNode node : nodes) {
            TreeNode found = node.getTreeNode(nodeId);
            if (found != null) {
                return found;
            }
        }
        throw new IllegalArgumentException("no node " + nodeId + " in " + key);
    }

    /** The user clicks (or double-clicks) a node. */
    public void clickNode(String nodeId, boolean twice) {
        TreeNode node = find(nodeId);
        state.focusNodeId = nodeId;
        TreeNodeEvent event = new TreeNodeEvent(this, node.getParentid(), nodeId);
        for (TreeNodeClickListener listener : new ArrayList<>(clickListeners)) {
            if (twice) {
                listener.treeNodeDoubleClick(event);
            } else {
                listener.treeNodeClick(event);
            }
        }
    }

    @Override
    public void show(Host host) {
        host.print("  tree " + key + ":" + (checked.isEmpty() ? "" : " ticked " + checked));
        nodes.forEach(n -> print(host, n, "    "));
    }

    private void print(Host host, TreeNode node, String indent) {
        host.print(indent + node.getId() + " " + node.getText());
        if (node.getChildren() != null) {
            node.getChildren().forEach(c -> print(host, c, indent + "  "));
        }
    }

    /** Where the user is in the tree. */
    public static class TreeState {
        private String focusNodeId;

        public String getFocusNodeId() {
            return focusNodeId;
        }
    }
}
