// Stand-in for the host platform's tree node: id, parent id, text, data and children.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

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
        List<TreeNode> found = new ArrayList<>();
        iterate(depth, n -> {
            if (nodeId.equals(n.getId()) && found.isEmpty()) {
                found.add(n);
            }
        });
        return found.isEmpty() ? null : found.get(0);
    }

    public TreeNode getTreeNodeByText(String nodeText, int depth) {
        List<TreeNode> found = new ArrayList<>();
        iterate(depth, n -> {
            if (nodeText.equals(n.getText()) && found.isEmpty()) {
                found.add(n);
            }
        });
        return found.isEmpty() ? null : found.get(0);
    }
}
