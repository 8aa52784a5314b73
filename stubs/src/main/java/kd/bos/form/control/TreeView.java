// Stand-in for the host platform's tree view: keeps its nodes.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void deleteAllNodes() {
        nodes.clear();
    }

    public void expand(String nodeId) {
    }

    /** Shown with the control, as the node it focuses. */
    public void focusNode(TreeNode node) {
        state.put("focus", node.getText());
    }
}
