/*
 * Shows the option rows passed in by the calling form as a flat tree, with the checked rows
 * preselected, and sends the final selection back when OK is clicked. afterBindData copies the
 * "list" custom parameter into the featuretreeentryentity entry and selects the rows whose
 * checkboxvalue is true. On btnok, click first rewrites every row's checkboxvalue from the grid's
 * current selection. It then returns a per-row Boolean list under "rows" and "value/name" strings
 * under "numbers", and closes the view.
 */
package kd.mmc.pdm.formplugin.productconfig;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ItemSelectorEditPlugin extends AbstractFormPlugin {


    @Override
    public void registerListener(EventObject e) {
        // 注册按钮点击监听
        this.addClickListeners("btncancel", "btnok");

    }

    /**
     * 新建单据后事件
     */
    @Override
    public void afterCreateNewData(EventObject e) {

    }

    /**
     * Expects the caller to pass a "list" custom parameter, one map per row with id, entryvalue,
     * entryvaluename, seq, featuredefno_id and checkboxvalue.
     */
    @Override
    public void afterBindData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // 获取自定义参数
        Map<String, Object> param = (Map<String, Object>) parameter.getCustomParams();
        // 获取下拉树的数据集合
        List<Map<String, Object>> decs = (List<Map<String, Object>>) param.get("list");
        // 获取下拉树实体
        DynamicObjectCollection decs1 = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("featuretreeentryentity");
        // 记录默认选中的节点
        List<Integer> rows = new ArrayList<>();
        // Each selected index recorded here is the item's position in the list; for example,
        // checked items at positions 1 and 3 give rows [1, 3].
        for (int i = 0; i < decs.size(); i++) {
            Map<String, Object> entry = decs.get(i);
            DynamicObject featureEntry = decs1.addNew();
            // 树节点赋父id的时候统一赋上0
            Long pid = 0L;
            featureEntry.set("id", entry.get("id"));
            featureEntry.set("pid", pid);
            featureEntry.set("entryvalue", entry.get("entryvalue"));
            featureEntry.set("entryvaluename", entry.get("entryvaluename"));
            featureEntry.set("seq", entry.get("seq"));
            featureEntry.set("featuredefno_id", entry.get("featuredefno_id"));
            featureEntry.set("checkboxvalue", entry.get("checkboxvalue"));
            // The cast unboxes the value, so every map needs a non-null Boolean under
            // checkboxvalue.
            if ((Boolean) entry.get("checkboxvalue")) {
                // 记录选中的行
                rows.add(i);
            }
        }
        // The cache and the grid are refreshed before any rows are selected, so the client grid
        // holds the new rows that the selection refers to.
        this.getModel().updateCache();
        this.getView().updateView("featuretreeentryentity");
        TreeEntryGrid grid = (TreeEntryGrid) this.getView().getControl("featuretreeentryentity");
        grid.expand(0);
        // 选择默认选中行
        EntryGrid en = this.getControl("featuretreeentryentity");
        int[] array = rows.stream().mapToInt(Integer::intValue).toArray();
        // The focus row is the first checked row, or -1 when nothing is checked; for example, rows
        // [2, 5] gives selectRows([2, 5], 2).
        en.selectRows(array, rows.size() == 0 ? -1 : rows.get(0));
        this.getModel().setEntryCurrentRowIndex("featuretreeentryentity", 0);
    }

    // 点击按钮事件
    @Override
    public void click(EventObject evt) {
        // 获取触发事件的控件
        Control source = (Control) evt.getSource();
        // 获取控件标识
        String fieldKey = source.getKey();
        // 判断控件
        if ("btnok".equals(fieldKey)) {

            // 获取树节点
            EntryGrid en = this.getControl("featuretreeentryentity");
            // 获取Grid下拉树的行数
            int entryRowCount = this.getModel().getEntryRowCount("featuretreeentryentity");
            // 把所有行的选中状态切换为false
            for (int i = 0; i < entryRowCount; i++) {
                // Clearing every flag first means a row that was preselected and then deselected
                // in the grid ends up false, not left at its old true value.
                this.getModel().setValue("checkboxvalue", false, i);
            }
            // 获取树节点里面被选中的节点
            int[] selectRows = en.getSelectRows();
            // 把所有被选中的节点设置选中状态为true
            for (int row : selectRows) {
                // getSelectRows gives row indexes in the entry, so these indexes line up with the
                // setValue row argument.
                this.getModel().setValue("checkboxvalue", true, row);
            }

            // 要返回的数据集
            Map<String, Object> param = new HashMap<>();
            // 返回的选中的行
            List<Boolean> rows = new ArrayList<>(8);
            // 获取选中的内容
            List<String> numbers = new ArrayList<>(8);
            // 遍历获取被选中的行，和被选中行里面的值
            for (int i = 0; i < entryRowCount; i++) {
                // 获取当前的状态
                Boolean flag = (Boolean) this.getModel().getValue("checkboxvalue", i);
                // 把被选中的状态添加到集合
                rows.add(flag);
                // Only checked rows add an entry, joined as value and name; for example,
                // entryvalue "A" and name "Red" give "A/Red". The rows list still holds one flag
                // for every row.
                if (flag) {
                    // 获取被选中行里面的值
                    numbers.add((String)this.getModel().getValue("entryvalue", i) + "/" + (String) this.getModel().getValue("entryvaluename", i));
                }
            }
            // 往集合里面放入要返回的集合
            param.put("rows", rows);
            // 返回被选中的值，如果没有选中任何行，则返回空的字符串
            param.put("numbers", numbers.isEmpty() ? "" : numbers);
            // 向父界面返回选中状态的数据
            this.getView().returnDataToParent(param);
            // 关闭当前子界面
            this.getView().close();
        }
    }


}
