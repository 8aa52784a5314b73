// Stand-in for the host platform's tree node: id, parent id, text, data and children.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class TreeNode {
    private String parentid;
    private String id;
    private String text;
    private String color;
    private Object data;
    private String type;
    private boolean isOpened;
    private List<TreeNode> children;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void addChild(TreeNode node) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(node);
    }

    public void addChildren(List<TreeNode> nodes) {
        nodes.forEach(this::addChild);
    }

    /** This node and its descendants down to the given depth, depth first. */
    public void iterate(int depth, Consumer<TreeNode> consumer) {
        consumer.accept(this);
        if (depth > 0 && children != null) {
            children.forEach(c -> c.iterate(depth - 1, consumer));
        }
    }

    public TreeNode getTreeNode(String nodeId, int depth) {
        return find(depth, n -> nodeId.equals(n.getId()));
    }

    public TreeNode getTreeNodeByText(String nodeText, int depth) {
        return find(depth, n -> nodeText.equals(n.getText()));
    }

    /** The first node, in the order of iterate, that matches. */
    private TreeNode find(int depth, Predicate<TreeNode> match) {
        if (match.test(this)) {
            return this;
        }
        for (TreeNode c : depth > 0 && children != null ? children : new ArrayList<TreeNode>()) {
            TreeNode n = c.find(depth - 1, match);
            if (n != null) {
                return n;
            }
        }
        return null;
    }
}
