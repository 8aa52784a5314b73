// Stand-in for the planning application's field tree helper: one node per field of the entity and of its entries.
package kd.mpscmm.msplan.mrp.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;

public class BillFieldEntityHelper {
    /** Entry fields are named "entry.field" and hang under their entry's node; header fields have parent "". */
    public static List<TreeNode> buildFldTreeNodes(BillTreeBuildParameter parameter) {
        List<TreeNode> nodes = new ArrayList<>();
        addNodes(nodes, parameter.getMainType(), "", "");
        return nodes;
    }

    private static void addNodes(List<TreeNode> nodes, DynamicObjectType type, String parent, String prefix) {
        for (IDataEntityProperty p : type.getProperties().toArray(new IDataEntityProperty[0])) {
            DynamicProperty dp = (DynamicProperty) p;
            String id = prefix + dp.getName();
            nodes.add(new TreeNode(parent, id, dp.getDisplayName() == null ? dp.getName() : dp.getDisplayName().toString()));
            if (dp instanceof EntryProp) {
                addNodes(nodes, dp.getDynamicCollectionItemPropertyType(), id, id + ".");
            }
        }
    }
}
