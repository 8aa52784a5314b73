/*
 * A feature selector dialog that lists candidate codes passed in by the caller, lets the user
 * highlight matches locally and returns the chosen rows. afterBindData takes the list custom
 * parameter, a list of maps, and bindValueData turns each map into one entryentity row. The search
 * box highlights rows whose number or name contains the text, without reloading data. The OK
 * button collects pkvalue and number of the selected grid rows, returns them to the parent under
 * datas and closes the dialog.
 */
package kd.mmc.pdm.formplugin.chararule;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * <p>提示：
 * 特征选择器实现本地搜索。
 * 1、实现SearchEnterListener，search事件
 * 2、设置行背景。
 * </p>
 * <p>功能：
 * 实现自己的选择器，用于展示已有编码，选择并返回。
 * </p>
 * <p>使用：
 * 打开当前界面后，接受值传递不新增界面，进行本地化搜索。
 * </p>
 */
public class CharaRuleSelectEditPlugin extends AbstractFormPlugin implements SearchEnterListener, RowClickEventListener {


    /** 实体标识 */
    private static final String ENTRY_ENTITY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        // Both buttons get the click listener, but click acts only on btn_ok.
        addClickListeners("btn_cancel", "btn_ok");
        EntryGrid entry = getView().getControl(ENTRY_ENTITY);
        entry.addRowClickListener(this);

        Search search = this.getControl("searchap");
        search.addEnterListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> param = parameter.getCustomParams();
        Object listObj = param.get("list");
        // A missing or non-List parameter leaves this list empty, so the grid gets no rows.
        List<Map<String,Object>> valueData = new ArrayList<>(16);
        if (listObj instanceof List){
            valueData = (List<Map<String,Object>>)listObj;
        }

        IDataModel model = this.getModel();
        IFormView view = this.getView();
        //最新数据展示
        this.bindValueData(view, model, valueData);
    }

    private void bindValueData(IFormView view, IDataModel model, List<Map<String, Object>> valueData) {
        if (valueData == null){
            return;
        }
        model.getEntryEntity(ENTRY_ENTITY);

        for ( int i = 0; i < valueData.size(); i++) {
            Map<String, Object> valueMap = valueData.get(i);
            // Null entries are skipped without creating a row, so grid rows can differ from list
            // positions: a list [a, null, b] gives rows 0 and 1.
            if (valueMap == null){
                continue;
            }

            int newEntryRow = model.createNewEntryRow(ENTRY_ENTITY);
            //返回的已生效的数据列表。
            Object pkValue = valueMap.get("id");
            // Null values become empty strings and other values go through String.valueOf, so a
            // numeric status 1 becomes "1". The group column is filled from the group.number key.
            String number = valueMap.get("number") == null ? "" : String.valueOf(valueMap.get("number"));
            String name = valueMap.get("name") == null ? "" : String.valueOf(valueMap.get("name"));
            String groupNumber = valueMap.get("group.number") == null ? "" : String.valueOf(valueMap.get("group.number"));
            String status = valueMap.get("status") == null ? "" : String.valueOf(valueMap.get("status"));
            String enable = valueMap.get("enable") == null ? "" : String.valueOf(valueMap.get("enable"));
            String featuretype = valueMap.get("featuretype") == null ? "" : String.valueOf(valueMap.get("featuretype"));

            model.setValue("pkvalue", pkValue, newEntryRow);
            model.setValue("number", number, newEntryRow);
            model.setValue("name", name, newEntryRow);
            model.setValue("group", groupNumber, newEntryRow);
            model.setValue("status", status, newEntryRow);
            model.setValue("enable", enable, newEntryRow);
            model.setValue("featuretype", featuretype, newEntryRow);
        }
        view.updateView(ENTRY_ENTITY);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String fieldKey = source.getKey();
        IDataModel model = this.getModel();
        IFormView view = this.getView();

        if ("btn_ok".equals(fieldKey)){
            clickOk(view, model);
        }
    }

    private void clickOk(IFormView view, IDataModel model) {
        if (view == null || model == null){
            return;
        }
        EntryGrid entryEntity = this.getControl(ENTRY_ENTITY);
        // 选择界面行
        int[] selectRows = entryEntity.getSelectRows();
        // 返回数据
        Map<String,Object> param = new HashMap<>();
        List<Map<String, Object>> numbers = new ArrayList<>(8);
        // getSelectRows gives grid row indexes, which are used directly as model row indexes to
        // read pkvalue and number.
        for (int i = 0; i < selectRows.length; i++) {
            int selectRow = selectRows[i];
            Map<String, Object> paramMap = new HashMap<>(4);
            Object pkvalue = model.getValue("pkvalue", selectRow);
            Object number = model.getValue("number", selectRow);
            paramMap.put("pkvalue", pkvalue);
            paramMap.put("number", number);
            numbers.add(paramMap);
        }

        // 数据返回。单选多选都当作多选处理吧，当前行数据量一般不大。
        param.put("datas", numbers.isEmpty() ? "" : numbers);
        this.getView().returnDataToParent(param);
        this.getView().close();
    }

    @Override
    public void search(SearchEnterEvent event) {
        String searchText = event.getText();
        innerSearch(searchText);
    }

    /**
     * 内部搜索进行处理
     * @param searchText 搜索文本
     */
    private void innerSearch(String searchText){
        // The grid is refreshed before any matching, so an empty search text still redraws the
        // grid and then stops.
        this.getView().updateView(ENTRY_ENTITY);
        if (StringUtils.isEmpty(searchText)){
            return;
        }

        EntryGrid entryGrid = (EntryGrid)this.getView().getControl(ENTRY_ENTITY);
        DynamicObjectCollection collection = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
        List<Integer> rows = new ArrayList<>();

        for (int i = 0; i < collection.size(); i++) {
            DynamicObject o = (DynamicObject)collection.get(i);
            // Matching is a case-sensitive substring test: the text A1 matches number A10 or name
            // XA1, but not a1.
            if (o.getString("number").contains(searchText) || o.getString("name").contains(searchText)){
                rows.add(i);
            }
        }
        if (rows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("未找到符合条件的数据。", "CharaRuleSelectEditPlugin_0", "mmc-pdm-formplugin", new Object[0]));
        } else {
            // Matching rows get a light background colour and the first match gets focus, which
            // scrolls the grid to it. No rows are filtered out.
            int[] rowArrays = rows.stream().mapToInt(Integer::valueOf).toArray();
            entryGrid.setRowBackcolor("#eff3fd", rowArrays);
            // 滚动到对应行
            entryGrid.focusCell(rowArrays[0], "number");
        }
    }

    @Override
    public List<String> getSearchList(SearchEnterEvent evt) {
        // Both list hooks return null, and the lookup itself is done in search.
        return null;
    }

    @Override
    public List<Object> getComPlexSearchList(SearchEnterEvent evt) {
        return null;
    }
}
