/*
 * Drives a form that configures how an engineering change is matched to downstream requirement
 * documents. The change object ("A" for component lists, otherwise process plans) and the
 * isforward flag decide the source and target entities, the condition label texts, the data-match
 * combo items and a field caption; afterBindData and propertyChanged both rebuild these. Click
 * handlers open two modal forms: a condition editor and a field picker. closedCallBack writes
 * their results back into the filter fields or the current matchentry row. The field picker's
 * action id is the entity number itself, so the callback tells source from target by comparing
 * that id with the primary keys of srcobjectentity and objectentity.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.business.ecoplatform.EcoFilterHelper;
import kd.mmc.pdm.common.util.MMCUtils;
import kd.mpscmm.msplan.mrp.business.helper.BillFieldEntityHelper;

/**
 * 功能描述：工程变更下游需求过滤条件表单插件
 * 
 */
public class EcoRequireFilterPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Click listeners route the hyperlink and both matchentry field cells to click(). This plugin
     * is registered as the F7 listener on objectentity so that beforeF7Select can narrow the
     * selectable entities; the null check skips that hookup when the form has no such control.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 条件字段 超链接 - 显示条件设置的页面
        addClickListeners("filterrule");
        // 匹配规则分录 - 源单字段和目标单据字段的点击事件
        addClickListeners("srcfieldnumber", "tragetfieldnumber");
        BasedataEdit objectEntity = this.getControl("objectentity");
        if (objectEntity != null) {
            objectEntity.addBeforeF7SelectListener(this);
        }
    }

    /**
	 * 复制事件
	 */
	@Override
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		
		// 复制后不作为系统默认
		this.getModel().setValue("sysdefault", false);
	}
    /**
     * 数据包更新事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first ChangeData is read, so a batch change that touches several rows updates
        // the name field of the first row only. An event whose old and new values are equal is
        // ignored.
        super.propertyChanged(e);
        String proName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet.length <= 0)
            return;
        Object oldValue = changeSet[0].getOldValue();
        Object newValue = changeSet[0].getNewValue();
        int rowIndex = changeSet[0].getRowIndex();
        if (Objects.equals(oldValue, newValue))
            return;
        // The filter rule and match rows were built against the previous target entity's fields.
        // They are all cleared so that no field numbers from the old entity remain.
        if ("objectentity".equals(proName)) {
            // 清空条件字段数据
            getModel().setValue("filterrule", null);
            getModel().setValue("filterrulevalue_tag", null);
            // 清空匹配规则分录
            getModel().deleteEntryData("matchentry");
            // 更新视图
            getView().updateView("matchentry");
        } else if ("changeobject".equals(proName)) {
            // The target entity is reset first, then the label texts, combo lists and caption are
            // rebuilt. The change object is passed as newValue here, while the combo and caption
            // methods read it back from the model.
            setObjectEntityByChangeObject((String) newValue);
            // 设置条件标签信息
            setMsg(getIsForward(), (String) newValue);
            setDataMatchFilterByBom(getIsForward());
            setDataMatchFilterByRoute(getIsForward());
            setUnTransmitDealModeDisplayName();
        } else if ("srcfieldnumber".equals(proName)) {
            if (newValue == null) {
                getModel().setValue("leftfieldname", null, rowIndex);
            } else {
                // The display name is looked up with srcobjectentity's primary key as the entity
                // number, so srcobjectentity must already be set when a source field number is
                // entered.
                DynamicObject srcObjectEntity = (DynamicObject) getModel().getValue("srcobjectentity");
                String fieldName = EcoFilterHelper.getFieldName((String) srcObjectEntity.getPkValue(), (String) newValue);
                getModel().setValue("leftfieldname", fieldName, rowIndex);
            }
        } else if ("tragetfieldnumber".equals(proName)) {
            if (newValue == null) {
                getModel().setValue("targetfieldname", null, rowIndex);
            } else {
                // The target field name is resolved against objectentity, so that field must hold
                // a value here.
                DynamicObject targetObjectEntity = (DynamicObject) getModel().getValue("objectentity");
                String fieldName =
                    EcoFilterHelper.getFieldName((String) targetObjectEntity.getPkValue(), (String) newValue);
                getModel().setValue("targetfieldname", fieldName, rowIndex);
            }
        } else if ("isforward".equals(proName)) {
            // The cast unboxes, so isforward must not be null. The change object is unchanged and
            // is read from the model.
            boolean isForward = (boolean) newValue;
            // 设置条件标签信息
            setMsg(isForward, getChangeObject());
            // 设置动态枚举（BOM的数据匹配方式）
            setDataMatchFilterByBom(isForward);
            // 设置动态枚举（工艺路线的数据匹配方式）
            setDataMatchFilterByRoute(isForward);
        }
    }

    /**
     * 获取当前的变更对象
     */
    private String getChangeObject() {
        // Returns the raw combo value. setMsg and setUnTransmitDealModeDisplayName treat "A" as
        // component list and every other value, including null, as process plan.
        return (String)getModel().getValue("changeobject");
    }

    /**
     * 获取是否正向
     *
     * @return boolean 是否正向
     */
    private boolean getIsForward() {
        // Unboxing means the model must hold a non-null isforward value whenever this is called.
        return (boolean)getModel().getValue("isforward");
    }

    /**
     * 生成下拉选项
     */
    private ComboItem genCombItemData(String keyString, String displayName) {
        // The key is the stored combo value; the caption is wrapped as a LocaleString built from
        // the already localized text.
        ComboItem comboItem = new ComboItem();
        comboItem.setCaption(new LocaleString(displayName));
        comboItem.setValue(keyString);
        return comboItem;
    }

    /**
     * 设置单据新增和变更时的数据匹配方式下拉选项（BOM）
     */
    private void setDataMatchFilterByBom(boolean isFroward) {
        //非组件清单变更，不设置条件
        if (!"A".equals(getChangeObject())) {
            // For any change object other than "A", the two BOM combos keep whatever items they
            // already have.
            return;
        }
        ComboEdit combAdd = this.getControl("datematchadd");//变更时单据新增时数据匹配方式
        ComboEdit combEdit = this.getControl("datematchedit");//变更时单据变更时数据匹配方式
        List<ComboItem> listAdd = new ArrayList<>(16);
        List<ComboItem> listEdit = new ArrayList<>(16);
        // Forward mode offers A and C in both combos, and reverse mode offers B and C. For
        // example, isFroward=false fills both combos with B ("implementation later than
        // requirement") and C ("not limited"), which share one resource key.
        if (isFroward) {
            //实施时间小于等于计划开工时间
            listAdd.add(genCombItemData("A", ResManager.loadKDString("实施时间小于等于计划开工时间", "EcoRequireFilterPlugin_9", "mmc-pdm-formplugin", new Object[0])));//A:实施时间小于等于计划开工时间
            //不限制
            listAdd.add(genCombItemData("C",  getNotLimitMsg()));//C:不限制
            //实施时间小于等于需求时间
            listEdit.add(genCombItemData("A", ResManager.loadKDString("实施时间小于等于需求时间", "EcoRequireFilterPlugin_12", "mmc-pdm-formplugin", new Object[0])));//A:实施时间小于等于需求时间
            //不限制
            listEdit.add(genCombItemData("C", getNotLimitMsg()));//C:不限制
        } else {
            //实施时间大于需求时间
            listAdd.add(genCombItemData("B", ResManager.loadKDString("实施时间大于需求时间", "EcoRequireFilterPlugin_10", "mmc-pdm-formplugin", new Object[0])));//B:实施时间大于需求时间
            //不限制
            listAdd.add(genCombItemData("C", getNotLimitMsg()));//C:不限制
            //实施时间大于需求时间
            listEdit.add(genCombItemData("B", ResManager.loadKDString("实施时间大于需求时间", "EcoRequireFilterPlugin_10", "mmc-pdm-formplugin", new Object[0])));//B:实施时间大于需求时间
            //不限制
            listEdit.add(genCombItemData("C", getNotLimitMsg()));//C:不限制
        }
        // setComboItems replaces the whole item list, so items from the other direction do not
        // remain.
        combAdd.setComboItems(listAdd);
        combEdit.setComboItems(listEdit);
    }

    /**
     * 设置单据新增时的数据匹配方式下拉选项（工艺路线）
     */
    private void setDataMatchFilterByRoute(boolean isFroward) {
        //非工序计划变更，不设置条件
        if (!"B".equals(getChangeObject())) {
            // Only change object "B" rebuilds the process-plan combo; every other value leaves it
            // untouched.
            return;
        }
        ComboEdit comb = this.getControl("datematchbysfc");//工序计划变更时单据新增时数据匹配方式
        List<ComboItem> listComb = new ArrayList<>(16);
        // Forward gives A and C, reverse gives B and C, mirroring the BOM add combo but with
        // planned start time as the comparison in reverse.
        if (isFroward) {
            //实施时间小于等于计划开工时间
            listComb.add(genCombItemData("A", ResManager.loadKDString("实施时间小于等于计划开工时间", "EcoRequireFilterPlugin_9", "mmc-pdm-formplugin", new Object[0])));//A:实施时间小于等于计划开工时间
            //不限制
            listComb.add(genCombItemData("C", getNotLimitMsg()));
        } else {
            //实施时间大于计划开工时间
            listComb.add(genCombItemData("B", ResManager.loadKDString("实施时间大于计划开工时间", "EcoRequireFilterPlugin_15", "mmc-pdm-formplugin", new Object[0])));//B:实施时间大于计划开工时间
            //不限制
            listComb.add(genCombItemData("C", getNotLimitMsg()));
        }
        comb.setComboItems(listComb);
    }

    /**
     * Picks the three label texts from four cases: forward or reverse, crossed with "A" or any
     * other change object. addMsg2 is non-empty only for forward with "A". For example,
     * isFroward=false with "B" sets addMsg1 and editMsg both to the route-entry equality text and
     * addMsg2 to "".
     */
    private void setMsg(boolean isFroward, String changeObject) {
        String addMsg1 = "";
        String addMsg2 = "";
        String editMsg = "";
        if (isFroward) {
            if ("A".equals(changeObject)) {
                addMsg1 = ResManager.loadKDString("（BOMID = 组件清单BOMID 并且 BOM分录ID <> 组件清单子项BOM分录ID）", "EcoRequireFilterPlugin_0", "mmc-pdm-formplugin", new Object[0]);
                addMsg2 = ResManager.loadKDString("或者（BOM分录ID = 组件清单子项BOM分录ID 并且 组件清单子项分子 = 0）", "EcoRequireFilterPlugin_1", "mmc-pdm-formplugin", new Object[0]);
                editMsg = ResManager.loadKDString("BOM分录ID = 组件清单子项BOM分录ID 并且 组件清单子项分子 <> 0", "EcoRequireFilterPlugin_2", "mmc-pdm-formplugin", new Object[0]);
            } else {
                addMsg1 = ResManager.loadKDString("工艺路线ID = 工序计划工艺路线ID 并且 工艺路线分录ID <> 工序计划工艺路线分录ID", "EcoRequireFilterPlugin_13", "mmc-pdm-formplugin", new Object[0]);
                addMsg2 = "";
                editMsg = getRouteChangeEntryEqualMsg();
            }
        } else {
            if ("A".equals(changeObject)) {
                addMsg1 = ResManager.loadKDString("BOM分录ID = 组件清单子项BOM分录ID 并且 组件清单分子 <> 0", "EcoRequireFilterPlugin_3", "mmc-pdm-formplugin", new Object[0]);
                editMsg = ResManager.loadKDString("BOM分录ID为组件清单子项的ID，且组件清单分子为0。", "EcoRequireFilterPlugin_4", "mmc-pdm-formplugin", new Object[0]);
            } else {
                addMsg1 = getRouteChangeEntryEqualMsg();
                editMsg = getRouteChangeEntryEqualMsg();
            }
        }

        //获取控件的标签
        Label labaddlabelap1 = this.getControl("addlabelap1");
        // Every call writes all three labels, so an empty string clears text left over from a
        // previous case. The three label controls must exist on the form.
        Label labaddlabelap2 = this.getControl("addlabelap2");
        Label labeditlabelap = this.getControl("editlabelap");
        labaddlabelap1.setText(addMsg1);
        labaddlabelap2.setText(addMsg2);
        labeditlabelap.setText(editMsg);
    }

    /**
     * The same resource text serves three of the label cases, which keeps them identical.
     */
    private String getRouteChangeEntryEqualMsg() {
        return ResManager.loadKDString("工艺路线分录ID = 工序计划工艺路线分录ID", "EcoRequireFilterPlugin_14", "mmc-pdm-formplugin",
            new Object[0]);
    }

    /**
     * 不限制的文字
     */
    private String getNotLimitMsg() {
        return ResManager.loadKDString("不限制", "EcoRequireFilterPlugin_11", "mmc-pdm-formplugin", new Object[0]);
    }

    /**
     * Any change object other than "A", including null, gets the process-plan caption.
     */
    private void setUnTransmitDealModeDisplayName() {
        ComboEdit unTransmitDealModeField = this.getControl("untransmitdealmode");
        if ("A".equals(getChangeObject())) {
            unTransmitDealModeField
                .setCaption(new LocaleString(ResManager.loadKDString("未下达的组件清单处理方式", "EcoRequireFilterPlugin_16",
                    "mmc-pdm-formplugin", new Object[0])));
        } else {
            unTransmitDealModeField
                .setCaption(new LocaleString(ResManager.loadKDString("未下达的工序计划处理方式", "EcoRequireFilterPlugin_17",
                    "mmc-pdm-formplugin", new Object[0])));
        }
    }

    @Override
    public void click(EventObject event) {
        // The control key comes from the event source. Sources that are not Controls, a missing
        // view and blank keys are ignored. Key comparisons below are case-insensitive.
        super.click(event);
        if (event == null)
            return;

        Object srcObj = event.getSource();
        Control srcC = (srcObj instanceof Control) ? (Control)srcObj : null;
        String srcKey = (srcC == null) ? null : srcC.getKey();

        IFormView fv = this.getView();
        if (fv == null)
            return;

        if (StringUtils.isBlank(srcKey))
            return;

        // 条件字段 超链接 - 显示条件设置的页面
        if ("filterrule".equalsIgnoreCase(srcKey)) {
            // A null result means getAndCheckObjectEntity has already shown the tip, so the click
            // just ends.
            DynamicObject objectentity = getAndCheckObjectEntity();
            if (objectentity == null) {
                return;
            }
            // 调用条件设置页面
            FormShowParameter fsp = new FormShowParameter();
            // Opens the condition editor as a modal form. Its action id "conditiondatacallback" is
            // the one closedCallBack matches. The current filter JSON, the target entity number,
            // the bill status and a fixed row 0 are passed as custom parameters.
            fsp.setFormId("mpdm_datacondition");
            // 设置为模态弹窗
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            // 设置返回值
            fsp.setCloseCallBack(new CloseCallBack(this, "conditiondatacallback"));
            // 设置传入参数
            Map<String, Object> params = new HashMap<>(16);
            String status = (String)this.getModel().getValue("status");
            Object filterds = this.getModel().getValue("filterrulevalue_tag");
            // 自定义过滤条件（作为参数传递给条件设置页面）
            params.put("filter", filterds);
            // 业务对象编码（作为参数传递给条件设置页面）
            params.put("number", objectentity.get("number"));
            // 单据状态（作为参数传递给条件设置页面）
            params.put("status", status);
            // 行号参数
            params.put("row", 0);
            fsp.setCustomParams(params);
            getView().showForm(fsp);
        }
        // 包含变更业务对象的字段 点击事件
        else if ("srcfieldnumber".equalsIgnoreCase(srcKey)) {

            // Source fields come from srcobjectentity; a missing value shows the same tip used for
            // the target entity.
            DynamicObject objectentity = (DynamicObject)getModel().getValue("srcobjectentity");

            if (objectentity == null) {
                getView()
                    .showTipNotification(ResManager.loadKDString("请先填写工程变更业务对象。", "EcoRequireFilterPlugin_5",
                        "mmc-pdm-formplugin", new Object[0]));
                return;
            }
            // The entity number becomes the picker's callback action id, which is how
            // closedCallBack routes the result to the source columns.
            openBillFieldList((String)objectentity.getPkValue());
        }

        // 包含目标单据的字段 - 点击事件
        else if ("tragetfieldnumber".equalsIgnoreCase(srcKey)) {
            DynamicObject objectentity = getAndCheckObjectEntity();
            if (objectentity == null) {
                return;
            }
            // The target field picker uses objectentity's number as its action id, which
            // closedCallBack then matches with isTargetBill.
            openBillFieldList((String)objectentity.getPkValue());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Loaded or new records get the same labels, combos and caption that a change-object edit
        // would produce. The entities and match rows are not reset here.
        super.afterBindData(e);
        boolean isForward = getIsForward();
        String changeObject = getChangeObject();
        // 设置条件标签信息
        setMsg(isForward, changeObject);
        // 设置动态枚举（BOM的数据匹配方式）
        setDataMatchFilterByBom(isForward);
        // 设置动态枚举（工艺路线的数据匹配方式）
        setDataMatchFilterByRoute(isForward);
        // 设置 未下达处理方式 的显示文本
        setUnTransmitDealModeDisplayName();
    }

    /**
     * Returns objectentity, or shows a tip and returns null. Callers only need to stop on null.
     */
    public DynamicObject getAndCheckObjectEntity() {
        DynamicObject objectentity = (DynamicObject)getModel().getValue("objectentity");

        if (objectentity == null) {
            getView()
                .showTipNotification(ResManager.loadKDString("请先填写工程变更业务对象。", "EcoRequireFilterPlugin_5",
                    "mmc-pdm-formplugin", new Object[0]));
            return null;
        }
        return objectentity;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Three kinds of callback arrive here: the condition editor's fixed id, and the field
        // picker's ids, which are entity numbers.
        super.closedCallBack(event);
        // 条件字段设置 - 设置条件值
        if ("conditiondatacallback".equals(event.getActionId())) {
            @SuppressWarnings("unchecked")
            Map<String, Object> data = (Map<String, Object>)event.getReturnData();
            if (data != null) {
                // 条件字段的值
                String filter = (String)data.get("filter");
                String number = (String)data.get("number");
                // 转译为前端页面显示的描述
                String filterDesc = translateJsonString(filter, number);
                getModel().setValue("filterrule", filterDesc);
                getModel().setValue("filterrulevalue_tag", filter);
            }
        }
        // 设置 源单和目标单据包含的字段 匹配的字段，并缓存名称
        else if (isSrcBill(event.getActionId()) || isTargetBill(event.getActionId())) {
            Object returnData = event.getReturnData();
            if (returnData == null || kd.bos.dataentity.utils.StringUtils.isBlank(returnData))
                return;
            boolean isSrcBill = isSrcBill(event.getActionId());
            String fieldNumber = (String)returnData;
            // 根据源单或目标单的number及选中的字段number，转换成字段名称
            String fieldCaption = EcoFilterHelper.getFieldName(event.getActionId(), fieldNumber);
            // The value goes to matchentry's current row, the row whose cell opened the picker,
            // provided focus has not moved.
            int row = this.getModel().getEntryCurrentRowIndex("matchentry");
            String numberField = isSrcBill ? "srcfieldnumber" : "tragetfieldnumber";
            String nameField = isSrcBill ? "leftfieldname" : "targetfieldname";
            this.getModel().setValue(numberField, fieldNumber, row);
            this.getModel().setValue(nameField, fieldCaption, row);
        }
    }

    /**
     * json转换前端显示字符串
     */
    protected String translateJsonString(String filters, String number) {
        // Blank JSON or a blank entity number gives a null description. Otherwise the JSON is
        // deserialized and the entity type is loaded by number, and the returned text is the
        // output of convertFilterCondition.
        if (kd.bos.dataentity.utils.StringUtils.isBlank(filters)
                || kd.bos.dataentity.utils.StringUtils.isBlank(number)) {
            return null;
        }
        FilterCondition filterCondition = SerializationUtils.fromJsonString(filters, FilterCondition.class);
        MainEntityType mainType = MetadataServiceHelper.getDataEntityType(number);
        String filterStr = convertFilterCondition(filterCondition, mainType);
        // 构建过滤条件
        FilterBuilder fb = new FilterBuilder(mainType, filterCondition, false);
        UserService userService = new UserService();
        fb.setUserService(userService);
        fb.buildFilter(false);
        // 转换成前台展示数据
        return filterStr;
    }

    /**
     * 条件转换成字符串
     */
    protected String convertFilterCondition(FilterCondition filterCondition, MainEntityType mainType) {

        // Builds the display text row by row in list order. Each plain row is rendered on its own
        // by FilterBuilder, and formula rows are spelled out token by token. A row's logic word is
        // appended after that row, except after the last, so rows [r1 logic "1", r2] give "r1 或者
        // r2 ".
        List<SimpleFilterRow> simpleFilterRows = filterCondition.getFilterRow();
        Iterator<SimpleFilterRow> simpleFilterRowIterator = simpleFilterRows.iterator();
        // 简单过滤字符串
        StringBuilder filterStr = new StringBuilder();
        // 存放在条件过滤
        List<SimpleFilterRow> filterRow = new ArrayList<>(16);
        // 单行过滤条件
        FilterCondition fc = new FilterCondition();
        int row = 1;
        int size = simpleFilterRows.size();
        // 遍历条件过滤行
        while (simpleFilterRowIterator.hasNext()) {
            // 条件过滤行
            SimpleFilterRow simpleFilterRow = simpleFilterRowIterator.next();
            // 存储括号
            String leftBracket = simpleFilterRow.getLeftBracket();

            String rightBracket = simpleFilterRow.getRightBracket();
            // 数据库过滤默认设置为空
            simpleFilterRow.setLeftBracket("");
            simpleFilterRow.setRightBracket("");

            // 逻辑转换
            String logicDesc = "";
            String logic = simpleFilterRow.getLogic();
            // Logic "1" means or; any other value, including null, is rendered as and.
            if ("1".equals(logic)) {
                logicDesc = ResManager.loadKDString(" 或者", "EcoRequireFilterPlugin_6", "mmc-pdm-formplugin",
                    new Object[0]);
            } else {
                logicDesc = ResManager.loadKDString(" 并且", "EcoRequireFilterPlugin_7", "mmc-pdm-formplugin",
                    new Object[0]);
            }
            // 字段名
            String fieldName = simpleFilterRow.getFieldName();
            // 字段值列表
            List<FilterValue> filterValues = simpleFilterRow.getValue();
            UserService userService = new UserService();
            // A formula row has a field name ending in "_mmc_formula" and at least one value, and
            // only the first value is used. For example, field "qty_mmc_formula" with value
            // "\"@this\" * 2" becomes "qty 计算公式 qty * 2".
            if (fieldName.endsWith("_mmc_formula") && filterValues != null && !filterValues.isEmpty()) {
                // 字段值
                String value = filterValues.get(0).getValue() == null ? "" : (String)filterValues.get(0).getValue();
                // 去掉后缀
                fieldName = fieldName.replaceAll("_mmc_formula", "");
                // 将@this替换为字段名，方便公式的识别
                if (value.contains("@this")) {
                    // Only the quoted form "@this" is replaced, so the field name can then be
                    // matched as a token against entity properties.
                    value = value.replaceAll("\"@this\"", fieldName);
                }
                // Whitespace runs are collapsed so that splitting on single spaces yields one
                // token per word.
                value = value.replaceAll("\\s+", " ");
                // 在公式前面加上字段名 字段名 计算公式 公式
                value = fieldName.concat(" ").concat(ResManager.loadKDString("计算公式", "EcoRequireFilterPlugin_8",
                    "mmc-pdm-formplugin", new Object[0])).concat(" ").concat(value);
                filterStr.append(leftBracket);
                if (value.length() > 0) {
                    // 解析计算公式
                    String[] strlen = value.split(" ");
                    for (String str : strlen) {
                        // Each token that names a property of mainType is shown by its display
                        // name; operators, numbers and unknown tokens are copied as they are.
                        DynamicProperty dynamicProperty = mainType.getProperty(str);
                        if (dynamicProperty != null && dynamicProperty.getDisplayName() != null) {
                            String displayName = dynamicProperty.getDisplayName().toString();
                            filterStr.append(displayName).append(' ');
                        } else {
                            filterStr.append(str).append(' ');
                        }
                    }
                }
                if (size == row) {
                    filterStr.append(rightBracket).append(' ');
                } else {
                    filterStr.append(rightBracket).append(logicDesc).append(' ');
                }
                // The row is rewritten in place to compare type 37, the stripped field name and an
                // empty value list, and these changes stay in the caller's FilterCondition.
                simpleFilterRow.setCompareType("37");
                simpleFilterRow.setFieldName(fieldName);
                // 清空公式值，转为数据库存储的过滤条件
                simpleFilterRow.setValue(new ArrayList<FilterValue>(0));
            } else {
                // 存储在过滤条件
                filterRow.add(simpleFilterRow);
                fc.setFilterRow(filterRow);
                // 转数据库执行sql
                FilterBuilder fb = new FilterBuilder(mainType, fc, false);
                fb.setUserService(userService);
                fb.buildFilter(false);
                filterRow.clear();

                // The last row gets no logic word, so the text ends with only a right bracket and
                // a space.
                if (size == row) {
                    filterStr.append(leftBracket).append(fb.getFilterString().trim()).append(rightBracket).append(' ');
                } else {
                    filterStr.append(leftBracket).append(fb.getFilterString().trim()).append(rightBracket)
                        .append(logicDesc).append(' ');
                }
            }
            // Brackets are restored in both branches so the caller's condition keeps its grouping.
            simpleFilterRow.setLeftBracket(leftBracket);
            simpleFilterRow.setRightBracket(rightBracket);
            row++;
        }

        return filterStr.toString();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        e.getRow();
        IDataEntityProperty srcDEP = e.getProperty();
        // Only the objectentity lookup is restricted. Change object "A" allows om_mftstock and
        // pom_mftstock; any other value allows om_mfttechnics and sfc_manftech.
        String srcDEPName = (srcDEP == null) ? null : srcDEP.getName();
        if (MMCUtils.isEmptyString(srcDEPName))
            return;
        // 限制可选的业务对象
        if ("objectentity".equalsIgnoreCase(srcDEPName)) {
            List<QFilter> qFilterList = new ArrayList<>(16);
            List<String> filterEntityList = new ArrayList<>(16);
            if ("A".equals(getChangeObject())) {
                filterEntityList.add("om_mftstock");
                filterEntityList.add("pom_mftstock");
            } else {
                filterEntityList.add("om_mfttechnics");
                filterEntityList.add("sfc_manftech");
            }

            qFilterList.add(new QFilter("id", "in", filterEntityList));
            FormShowParameter fsp = e.getFormShowParameter();
            ListShowParameter lsp = (fsp instanceof ListShowParameter) ? (ListShowParameter)fsp : null;
            ListFilterParameter lfp = (lsp == null) ? null : lsp.getListFilterParameter();
            // Without a list show parameter carrying a filter parameter, no restriction is applied
            // and the lookup is left as it is.
            if (lfp == null)
                return;
            // 过滤条件
            lfp.setQFilters(qFilterList);
            lsp.setListFilterParameter(lfp);
            e.setFormShowParameter(lsp);
        }

    }

    /**
     * Returns null for an empty field number. A dotted number such as "entry.qty" is reduced to
     * its last segment "qty" before the lookup in srcobjectentity's entity.
     */
    private IDataEntityProperty getSrcFieldProp(int row) {
        String srcFieldNumber = (String)getModel().getValue("srcfieldnumber", row);
        if (StringUtils.isEmpty(srcFieldNumber)) {
            return null;
        }
        DynamicObject srcEntity = (DynamicObject)getModel().getValue("srcobjectentity");
        String entityNumber = (String)srcEntity.getPkValue();
        if (srcFieldNumber.contains(".")) {
            String[] split = srcFieldNumber.split("[.]");
            srcFieldNumber = split[split.length - 1];
        }
        IDataEntityProperty prop = EcoFilterHelper.getFieldDataEntityProperty(entityNumber, srcFieldNumber);
        return prop;
    }

    /**
     * Compares the callback action id with srcobjectentity's primary key, so that field must be
     * set.
     */
    private boolean isSrcBill(String entityNumber) {
        DynamicObject srcEntity = (DynamicObject)getModel().getValue("srcobjectentity");
        return entityNumber.equals((String)srcEntity.getPkValue());
    }

    /**
     * Compares the action id with objectentity's primary key, which must be set.
     */
    private boolean isTargetBill(String entityNumber) {
        DynamicObject srcEntity = (DynamicObject)getModel().getValue("objectentity");
        return entityNumber.equals((String)srcEntity.getPkValue());
    }

    /**
     * Builds the entity's field tree, including the primary key and only physical fields. The
     * picker opens only when matchentry has a current row (row >= 0); otherwise the click does
     * nothing.
     */
    private void openBillFieldList(String entityNumber) {
        int row = this.getModel().getEntryCurrentRowIndex("matchentry");
        MainEntityType billMainType = EcoFilterHelper.getMainEntityType(entityNumber);
        BillTreeBuildParameter parameter = new BillTreeBuildParameter(billMainType);
        parameter.setIncludePKField(true);
        parameter.setOnlyPhysicsField(true);
        if (row >= 0) {
            TreeNode srcBillNode = buildBillTreeNodes(parameter, "");
            String nodesJson = SerializationUtils.toJsonString(srcBillNode);
            showBillFieldForm(nodesJson, entityNumber);
        }
    }

    /**
     * custumparam becomes the close callback's action id, which is how closedCallBack identifies
     * the entity.
     */
    private void showBillFieldForm(String nodesJson, String custumparam) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("msplan_billfieldselect");
        showParameter.getCustomParams().put("treenodes", nodesJson);
        showParameter.setCloseCallBack(new CloseCallBack(this, custumparam));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

    /**
     * Creates a root node with an empty id and indexes the field nodes by id. Each node is
     * attached to its parent, and nodes whose parent id is not in the map go under the root. For
     * example, a (parent missing) and b (parent a) give root → a → b.
     */
    private TreeNode buildBillTreeNodes(BillTreeBuildParameter parameter, String field) {
        MainEntityType mainType = parameter.getMainType();
        TreeNode billNode = new TreeNode("", mainType.getName(), mainType.getDisplayName().toString());
        billNode.setIsOpened(true);

        List<TreeNode> fldNodes = BillFieldEntityHelper.buildFldTreeNodes(parameter);
        Map<String, TreeNode> nodeMap = new HashMap<>(16);
        for (TreeNode node : fldNodes) {
            nodeMap.put(node.getId(), node);
        }
        for (TreeNode node : fldNodes) {
            TreeNode parentNode = nodeMap.get(node.getParentid());
            if (parentNode == null) {
                node.setParentid(billNode.getId());
                billNode.addChild(node);
            } else {
                parentNode.addChild(node);
            }
        }
        return billNode;
    }

    /**
     * 根据变更对象设置源业务对象和目标业务对象
     *
     * @param changeObject 变更对象
     */
    private void setObjectEntityByChangeObject(String changeObject) {
        // Any value other than "B", including null, uses the component-list pair.
        String srcObjectEntity = "pdm_ecobom_entryf7";// 工程变更单 > 组件清单子项
        String objectEntity = "pom_mftstock";// 组件清单

        if ("B".equals(changeObject)) {
            srcObjectEntity = "pdm_ecoroute_entryf7"; // 工程变更单 > 工序计划工艺路线
            objectEntity = "sfc_manftech"; // 工序计划
        }
        // Both values are entity numbers set by key, and updateView refreshes the two fields on
        // screen.
        getModel().setValue("srcobjectentity", srcObjectEntity);
        getModel().setValue("objectentity", objectEntity);
        getView().updateView("srcobjectentity");
        getView().updateView("objectentity");
    }
}
