/*
 * Drives the batch BOM modification form. It checks the batch-modify permission before opening,
 * fills the filedlist grid with one row per visible field on the range form's tab pages, and lets
 * the user tick which fields to change. Static relation maps hold the grid row index of each field
 * key in a group, or -1 until that row is found. Ticking one key's row writes the same tick to
 * every located row of its group. These maps are static, so all instances share them, and an
 * extension point receives them through RELATIONMAP. The BOM query button validates the change org
 * and types, resolves the matching pdm_mftbom ids and the ticked fields, and opens
 * pdm_batchmftbomrange in a new tab with them as custom parameters.
 */
package kd.mmc.pdm.formplugin.batchmftbom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxLink;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.ControlAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mmc.pdm.business.ext.EditSetModifyFieldAfterArgs;
import kd.mmc.pdm.business.ext.IBatchBOMSetModifyFieldExt;
import kd.mmc.pdm.common.util.FormMetaDataUtil;
import kd.mmc.pdm.common.util.MMCUtils;
import kd.mmc.pdm.common.util.ORGAndPermissionUtils;

/*  描述:批量修改BOM
 */
public class  BatchMFTBomEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
	
	private static final Log logger = LogFactory.getLog(BatchMFTBomRangeEditPlugin.class);
	
	//实体的number
	private static final String PDM_BATCHMFTBOMRANGE = "pdm_batchmftbomrange";
	private static final String MPDM_BOMTYPE = "mpdm_bomtype";
	
	//页签key
	private static final String MATERRIAL_PAGE = "tabpage_entry";//子项
	private static final String MATERRIAL_CONTROL_PAGE = "tabpage_entrycontrol";//控制
	private static final String QTYENTRY_PAGE = "tabpage_qtyentry";
	private static final String SETUPENTRY_PAGE = "tabpage_setupentry";
	/**
	 * Key of the grid that lists candidate fields; each row holds filedname (the caption),
	 * filednumber (the field key) and the isupdate tick.
	 */
	private static final String ENTRY_NAME = "filedlist";
	private static final String MULTYPE = "multype";
	/** 隐藏不需要显示的子实体字段 */
	private static List<String> noShowField = new ArrayList<>(128);
	
	/**
	 * Returns the static list itself; it comes from Arrays.asList, so elements can be read or set
	 * but adding or removing throws UnsupportedOperationException.
	 */
	public static List<String> getNoShowField() {
		return noShowField;
	}
	/**
	 * Groups of related field keys under fixed names, filled once by initRelationsMap; the inner
	 * maps are the same objects this plugin updates, so row indices written later are visible
	 * through it.
	 */
	public static final HashMap<String, Map<String, Integer>> RELATIONMAP = new HashMap();
	
	// 物料属性
	private static Map<String, Integer> materialAttrRelation = new HashMap<>(2);
	// 用量类型 
	private static Map<String, Integer> qtyTypeRelation = new HashMap<>(2);
	// 阶梯用量
	private static Map<String, Integer> qtyEntryRelation = new HashMap<>(2);
	// 用量类型与阶梯用量 
	private static Map<String, Integer> qtyAndQtyTypeRelation = new HashMap<>(2);
	// 安装位置
	private static Map<String, Integer> setupEntryRelation = new HashMap<>(4);
	// 特征组
	private static Map<String, Integer> configCodeRelation = new HashMap<>(8);
	// 工位
	private static Map<String, Integer> workstationRelation = new HashMap<>(4);
	// 仓库
	private static Map<String, Integer> locationRelation = new HashMap<>(2);
	// 分子分母
	private static Map<String, Integer> qtyRelation = new HashMap<>(2);
	// 工序
	private static Map<String, Integer> operationRelation = new HashMap<>(2);
	// 货主方
	private static Map<String, Integer> ownerRelation = new HashMap<>(2);
	// 领料方式
	private static Map<String, Integer> isbulkmaterialRelation = new HashMap<>(1);
	// 调出仓库
	private static Map<String, Integer> outWarehouseRelation = new HashMap<>(2);
	// 调出库存组织
	private static Map<String, Integer> outWareOrgRelation = new HashMap<>(1);
	// 供应方式
	private static Map<String, Integer> defultSupplyOrgRelation = new HashMap<>(3);
	static {
		
		// Field keys never listed in the grid: addEntryRow skips any page control whose key is
		// here, so these fields can never be ticked for update.
		String[] noShow = {
				// bom_filedlist显示的标签对象
				"entryconfiguredcode","qtyopt", "opt", "preferopt","mutuexcopt", 
				"minqtyopt", "maxqtyopt","entryseq","configproperties",
				"new_entrymaterialidmod_r", "entrymaterialidmodel_r",
				"new_entryconfiguredcode",
				"new_entrymaterialmodel_r", "new_entrymaterialid",
				"new_entrymaterialid_r", "entrymaterialattr_ctrl",
				"changetype_qty", "changetype_ctrl", "changetype_set",
				"changetype", "entrytype", "entrymaterial",
				"entrymaterialname_r", "new_entrymaterial",
				"new_entrymaterialname_r", "featuretype",
				"entrymaterialid", "entrymaterialmodel_r",
				"entrymaterialidname_r", "entryqty", "entryunit",
				"entryversion", "new_entryversion", "entryvaliddate",
				"entryecnno", "entryecnid", "entryecn", "entryecnverionm",
				"entryecnvaliddatem", "entryecnverion", "entryecnvaliddate",
				"entryauxproperty", "new_entryauxproperty",
				//子项
				 "entryprocessseq","entryoperationnumber",
				"entrymaterialattr", "entryisjumplevel", "entryownertype","entryowner", "entryissuemode",
				"entryiskey", "entryisstockalloc", "entryoutorg",
				"entryoutwarehouse", "entryoutlocation", "entryreplaceplan",
				"repacetype", "reppriority", "entryisreplaceplanmm",
				"entryreplacegroup", "entryisbulkmaterial",
				"entryisbackflush", "entryleadtime", "entrytimeunit",
				"entrysupplytype", "entrysupplyorg", "entrysupplymode",
				"entrywarehouse", "entrylocation",
				//控制页签
				"entrynumber", "material_rowflag", "entryseq_ctrl",
				"entrymaterial_ctrl", "entrymaterialname_ctrl",
				"entrymaterialmodel_ctrl", "entryunit_ctrl",
				"entryqtytype_ctrl", "entrytimeunit_ctrl",
				"entrysupplytype_ctrl", "entryreplaceplan_ctrl",
				"entryreplaceplanname"
				,"entryreplaceplanstrategy",
				"entryisreplaceplanmm_ctrl","reppriority_ctrl",
				"repacetype_ctrl",
				// 阶梯用量
				"qtyentry_rowflag", "entryseq_qty", 
				"entrymaterial_qty","entrymaterialname_qty",
				"entrymaterialmodel_qty","entryunit_qty", "entrymaterialattr_qty",
				"entryprocessseq_qty", "entryoperationnumber_qty",
				"qtyentrykey",
				// 安装位置
				"setupentry_rowflag", "entryseq_set", 
				"entrymaterial_set", "entrymaterialname_set",
				"entrymaterialmodel_set","entryunit_set" , 
				"entrymaterialattr_set", "entryprocessseq_set",
				"entryoperationnumber_set", "entryqty_set", "setupentrykey",
				//规则引用
				"changetype_rulctl", "entryseq_rulctl", 
				"entrymaterial_rulctl", "entrymaterialname_rulctl",
				"entrymaterialmodel_rulctl","entryunit_rulctl" , 
				//工位页签
				"changetype_ws", "entrymaterial_ws", "entrymaterialname_ws",
				"entrymaterialmodel_ws","entryunit_ws" };
		noShowField = Arrays.asList(noShow);
		
		
		// 物料属性
		materialAttrRelation.put("entryqtytype", -1);//用量类型
		// Ticking entrymaterialattr_ctrl writes the same tick to the usage type and jump-level
		// rows through this group.
		materialAttrRelation.put("entryisjumplevel_ctrl", -1);//跳层标识
		//	用量类型
		qtyTypeRelation.put("qtyentry", -1);//点击属性增加行，所用到的属性id
		// 阶梯用量
		String[] qtyEntryRelationS = {
				"qtyentrybatchstartqty",
				"qtyentrybatchendqty",
				"qtyentryisstepfix",
				"qtyentryqtynumerator",
				"qtyentryqtydenominator",
				"qtyentryfixscrap",
				"qtyentryscraprate"
				};
		// Each ladder-usage key starts at -1, meaning no grid row yet; addEntryRow replaces it
		// with the row index when the field's control is listed.
		initRelationField(qtyEntryRelation, qtyEntryRelationS);
		//用量类型与阶梯用量
		qtyAndQtyTypeRelation.put("entryqtytype", -1);//用量类型
		// 安装位置
		String[] setupEntryRelationS = {
				"setupentrysetuplocation",
				"setupentryqty",
				"setupentryremark"
				};
		initRelationField(setupEntryRelation, setupEntryRelationS);
		// 特征组
		String[] configCodeRelationS = {
				"chararuleno",
				"chararulename",
				"chararulegroup",
				"chararuleclassify",
				"chararuletype",
				"chararuleformulaalias"
				};
		initRelationField(configCodeRelation, configCodeRelationS);
		// 工位
		String[] workstationRelationS = {
				"workcenter",
				"workstation",
				"workentryqty"
				};
		initRelationField(workstationRelation, workstationRelationS);
		
		
		// entrywarehouse_ctrl is also a key of defultSupplyOrgRelation, so initRelationRowIndex
		// writes its row into both maps.
		locationRelation.put("entrywarehouse_ctrl", -1);//仓库
		qtyRelation.put("entryqtynumerator", -1);//分子
		qtyRelation.put("entryqtydenominator", -1);//分母
		operationRelation.put("entryprocessseq_ctrl", -1);//工序
		operationRelation.put("entryoperationnumber_ctrl", -1);//工序
		ownerRelation.put("entryownertype_ctrl", -1);//货主类型
		ownerRelation.put("entryowner_ctrl", -1);//货主
		// Ticking entryisbulkmaterial_ctrl updates the issue-mode row through this group.
		isbulkmaterialRelation.put("entryissuemode_ctrl", -1);//领料方式
		// 调出仓库
		String[] outWarehouseRelationS = {
				"entryoutorg_ctrl",
				"entryoutwarehouse_ctrl",
				"entryoutlocation_ctrl"
				};
		initRelationField(outWarehouseRelation, outWarehouseRelationS);
		// Ticking entryoutorg_ctrl updates the stock-allocation row through this group, and also
		// the outWarehouseRelation rows because its switch case falls through.
		outWareOrgRelation.put("entryisstockalloc_ctrl", -1);//启用库存分配
		//供应方式
		String[] defultSupplyOrgRelations = {
				"entrysupplyorg_ctrl",
				"entrywarehouse_ctrl",
				"entrylocation_ctrl"
				};
		initRelationField(defultSupplyOrgRelation, defultSupplyOrgRelations);
		// Must run after every map above is built, since it registers the map objects themselves.
		initRelationsMap();
	}

	/**
	 * bindFiledList must run first: it creates the grid rows and writes the row indices before the
	 * extension receives RELATIONMAP. The replaceplan field starts hidden and is shown only when
	 * the change type becomes C.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		bindFiledList(getView(), getModel());
		//初始化变更组织
		initChangeOrg();
		getView().setVisible(false, new String[] { "replaceplan" });
		//执行BOM自定义修改维护字段的动态界面默认修改情况
		excuteBOMSetModifyFieldExt();
	}
	

    /**
     * 执行BOM自定义修改维护字段的动态界面默认修改情况
     **/
	private void excuteBOMSetModifyFieldExt() {
		//自定义传参
        EditSetModifyFieldAfterArgs args = new EditSetModifyFieldAfterArgs(RELATIONMAP);
        // The extension point is looked up by the name BATCHBOM_SET_MODIFY_FIELD; the args wrap
        // RELATIONMAP, so an extension works on the same static maps this plugin uses.
        PluginProxy<IBatchBOMSetModifyFieldExt> pluginProxy =
        		PluginProxy.create(null, IBatchBOMSetModifyFieldExt.class, "BATCHBOM_SET_MODIFY_FIELD", null);
        // Null entries from the proxy are skipped, and the callback returns null because no result
        // is collected.
        pluginProxy.callAfter( ext -> {
            IBatchBOMSetModifyFieldExt p = (IBatchBOMSetModifyFieldExt)ext;
            if (p != null) {
                p.afterEditSetModifyField(args);
            }
            return null;
        });
	}
	/**
	 * 将关联字段的行下标初始化为-1
	 **/
	private static void initRelationField(Map<String, Integer> relationMap, String[] relationStr) {
		// Null arguments leave the map unchanged; a repeated key just gets -1 again.
		if (relationMap == null || relationStr == null) {
			return;
		}
		
		int length = relationStr.length;
		for(int i = 0; i < length; i++) {
			relationMap.put(relationStr[i], -1);
		}
	}

	
	
	/**
	 * 打开界面前的处理
	 * 
	 * @param e
	 */
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		//获取当前用户ID
		RequestContext requestContext = RequestContext.getOrCreate();
		long currUserId = requestContext.getCurrUserId();
		//判断操作员是否有批量修改权限
		boolean permFlag;
		// An empty id means no permission item with that number was found. That case is treated as
		// no permission, without calling the permission service.
		String permIDStr = this.getPermissionID("BATCHMFTBOMMODIFY");
		if(StringUtils.isEmpty(permIDStr)) {
			permFlag = false;
		}else {
			permFlag = PermissionServiceHelper.checkPermission(Long.valueOf(currUserId), "fmm", "pdm_mftbom", permIDStr);
			logger.info(String.format("是否有fmm下pdm_mftbom的批量修改权限（BATCHMFTBOMMODIFY）：%s;", 
					Boolean.valueOf(permFlag)));
		}
		// Cancelling here stops the form from opening and shows the message instead.
		if(!permFlag) {
			e.setCancelMessage(ResManager.loadKDString("无BOM维护->批量修改权限。", 
					"BatchMFTBomEditPlugin_0", "mmc-pdm-formplugin", new Object[0]));
			e.setCancel(true);
		}
		
	}
	
	private String getPermissionID(String permName) {

		Map<Object, DynamicObject> loadFromCache = 
				BusinessDataServiceHelper.loadFromCache("perm_permitem", "id",
						new QFilter[] {new QFilter("number", "=", permName)});
		
	    // When several items share the number, the first entry of the returned map is used; an
	    // empty map yields the empty string, which callers read as no permission item.
	    Optional<Entry<Object, DynamicObject>> entry = loadFromCache.entrySet().stream().findFirst();
	    Entry<Object, DynamicObject> mapEntry = entry.orElse(null);
	    if (mapEntry == null) {
	    	return "";
	    }
	    DynamicObject value = mapEntry.getValue();
	    if (value == null) {
	    	return "";
	    }
	    String permIDStr = value.getString("id");
	    return permIDStr;
	}
	
	/**
	 * 绑定表格列表及列
	 * @param formView 界面
	 * @param dataModel 体模型对象
	 */
	@SuppressWarnings("unchecked")
	private void bindFiledList(IFormView formView, IDataModel dataModel) {

		//子项页签
		List<ControlAp<?>> materialPages = 
				(List<ControlAp<?>>) FormMetaDataUtil.getContainerAps(
						PDM_BATCHMFTBOMRANGE, MATERRIAL_PAGE);
		List<ControlAp<?>> materialControlPages = 
				(List<ControlAp<?>>) FormMetaDataUtil.getContainerAps(
						PDM_BATCHMFTBOMRANGE, MATERRIAL_CONTROL_PAGE);
		
		//阶梯用量页签
		List<ControlAp<?>> qtyEntryPages = 
				(List<ControlAp<?>>) FormMetaDataUtil.getContainerAps(
						PDM_BATCHMFTBOMRANGE, QTYENTRY_PAGE);
		
		//安装位置页签
		List<ControlAp<?>> setupEntryPages = 
				(List<ControlAp<?>>) FormMetaDataUtil.getContainerAps(
						PDM_BATCHMFTBOMRANGE, SETUPENTRY_PAGE);
		
		//配置代码页签
		List<ControlAp<?>> configCodeEntryPages = 
				(List<ControlAp<?>>) FormMetaDataUtil.getContainerAps(
						PDM_BATCHMFTBOMRANGE, "tabpage_chararule");
		
		// Field controls come from the metadata of the range form, not this form. Before each
		// header row below, the grid's current size is read, so row is the index the next appended
		// row takes.
		DynamicObjectCollection entryEntity = dataModel.getEntryEntity(ENTRY_NAME);

		int row = 0;
		// Child and control page rows keep their isupdate box editable. The ladder, setup and
		// config pages below pass false, so their field rows change only through their header
		// rows' relation groups.
		addEntryRow(materialPages, dataModel, formView, ENTRY_NAME, true);
		addEntryRow(materialControlPages, dataModel, formView, ENTRY_NAME, true);
		if (entryEntity != null) {
			// Example: if the two pages above added 10 and 5 rows to an empty grid, row is 15, the
			// qtyentry header lands at index 15 and qtyTypeRelation stores 15.
			row = entryEntity.size();
			dataModel.createNewEntryRow(ENTRY_NAME);
			setFieldListValue(dataModel, ResManager.loadKDString("阶梯用量", "BatchMFTBomEditPlugin_1", "mmc-pdm-formplugin", 
					new Object[0]), "qtyentry", row, false);
			//初始化qtyTypeRelation
			qtyTypeRelation.put("qtyentry", row);
		}
		addEntryRow(qtyEntryPages, dataModel, formView, ENTRY_NAME, false);

		if (entryEntity != null) {
			row = entryEntity.size();
			dataModel.createNewEntryRow(ENTRY_NAME);
			setFieldListValue(dataModel, ResManager.loadKDString("安装位置", "BatchMFTBomEditPlugin_2", "mmc-pdm-formplugin", 
					new Object[0]), "setupentry", row, false);
		}
		addEntryRow(setupEntryPages, dataModel, formView, ENTRY_NAME, false);
		
		if (entryEntity != null) {
			row = entryEntity.size();
			dataModel.createNewEntryRow(ENTRY_NAME);
			// The config rule header row starts ticked, unlike the ladder and setup headers.
			setFieldListValue(dataModel, ResManager.loadKDString("配置规则", "BatchMFTBomEditPlugin_3", "mmc-pdm-formplugin", 
					new Object[0]), "subentryentity", row, true);
		}
		addEntryRow(configCodeEntryPages, dataModel, formView, ENTRY_NAME, false);

		// Ticks every located workstation and config-rule row at start; groups whose keys never
		// appeared keep -1 and are skipped.
		getRowIndexRelationFiled(getView(), getModel(),
				true, "workstationentry");
		getRowIndexRelationFiled(getView(), getModel(),
				true, "subentryentity");

		// The stored indices now match the grid, so properChangedIsUpdate need not rebuild them
		// from the rows' seq values.
		staticVariableInvalid = false;
	}
	
	/**
	 * 增加表格行数及默认初始值
	 * @param controls 页签对象
	 * @param dataModel 主体数据模型对象
	 * @param formView 界面对象
	 * @param entryName 实体对象标识
	 * @param flag 是否字段修改默认是否勾选
	 **/
	private void addEntryRow(List<ControlAp<?>> controls, IDataModel dataModel, IFormView formView, String entryName, boolean flag) {
		
		DynamicObjectCollection entryEntity = dataModel.getEntryEntity(entryName);
		// Nothing is added when the page has no controls or the grid does not exist.
		if (controls == null || entryEntity == null) {
			return;
		}
		
		int row = entryEntity.size();
		for(ControlAp<?> controlAp : controls) {
			// Skipped controls do not advance row, which keeps row equal to the index of the next
			// appended row.
			if (controlAp.isHidden() || noShowField.contains(controlAp.getKey())) {
				continue;
			}
				
			dataModel.createNewEntryRow(entryName);
			setFieldListValue(dataModel, controlAp.getName().getLocaleValue(), controlAp.getKey(), row, false);
			// With flag false the tick box of this row is disabled, so the user cannot change it
			// directly.
			if (!flag) {
				formView.setEnable(false, row, new String[] {"isupdate"});
			}
			
			//跳层标识默认为可修改
			if (StringUtils.equals(controlAp.getKey(), "entryisjumplevel_ctrl")) {
				// The jump-level row is forced to ticked and locked, so it is always among the
				// fields to update.
				dataModel.setValue("isupdate", true, row);
				formView.setEnable(false, row, new String[] {"isupdate"});
			}
			
			//配置代码默认为可修改
			if (StringUtils.equals(controlAp.getKey(), "entryconfiguredcode")) {
				dataModel.setValue("isupdate", true, row);
				formView.setEnable(false, row, new String[] {"isupdate"});
			}
			
			//分子与分母默认为可修改
			if (StringUtils.equals(controlAp.getKey(), "entryqtynumerator") 
					|| StringUtils.equals("entryqtydenominator", controlAp.getKey()) ) {
				// Numerator and denominator start ticked, but they stay editable when flag is
				// true.
				dataModel.setValue("isupdate", true, row);
			}
			
			//设置控件行下标位置
			initRelationRowIndex(controlAp.getKey(), row);
			row++;
		}
	}
	
	/**
	 * One key can belong to several groups, for example entrywarehouse_ctrl or entryqtytype. Every
	 * map is therefore offered the row, and maps without the key ignore it.
	 */
	private void initRelationRowIndex(String key ,int row) {
		// 物料属性
		setStaticMapValue(materialAttrRelation, key, row);
		// 用量类型
		setStaticMapValue(qtyTypeRelation, key, row);
		// 阶梯用量
		setStaticMapValue(qtyEntryRelation, key, row);
		// 用量类型与阶梯用量
		setStaticMapValue(qtyAndQtyTypeRelation, key, row);
		// 安装位置
		setStaticMapValue(setupEntryRelation, key, row);
		// 特征组
		setStaticMapValue(configCodeRelation, key, row);
		// 工位
		setStaticMapValue(workstationRelation, key, row);
		// 仓库
		setStaticMapValue(locationRelation, key, row);
		// 分子分母
		setStaticMapValue( qtyRelation, key, row);
		// 工序
		setStaticMapValue(operationRelation, key, row);
		// 货主方
		setStaticMapValue(ownerRelation, key, row);
		// 领料方式
		setStaticMapValue(isbulkmaterialRelation, key, row);
		// 调出仓库
		setStaticMapValue(outWarehouseRelation, key, row);
		// 调出库存组织
		setStaticMapValue(outWareOrgRelation, key, row);
		// 供应组织
		setStaticMapValue(defultSupplyOrgRelation, key, row);
		
	}
	
	/**
	 * 实时修改初始化赋值静态对象中对应的下标
	 **/
	private void setStaticMapValue(Map<String, Integer> relationMap,
			String key, int row) {
		// Negative rows are ignored, and only keys the map already holds are updated, so each map
		// keeps the key set built in the static block.
		if (relationMap == null || row < 0) {
			return;
		}
		
		if (relationMap.containsKey(key)) {
			relationMap.put(key, row);
		}
	}
	
	/**
	 * 设置modellist对象内的值
	 * @param dataModel 数据模型对象
	 * @param filedname filedname字段值
	 * @param filednumber filednumber字段值
	 * @param row 设置对象的下标值
	 * @param isModify 是否修改值
	 */
	private void setFieldListValue(IDataModel dataModel, String filedname, String filednumber, int row, boolean isModify) {
		dataModel.setValue("filedname", filedname, row);
		dataModel.setValue("filednumber", filednumber, row);
		dataModel.setValue("isupdate", isModify, row);
	}

	/**
	 * 初始化变更组织（根据现用户组织、操作员权限进行动态过滤组织并赋值第一条）
	 **/
	private void initChangeOrg() {

		RequestContext requestContext = RequestContext.getOrCreate();
		long orgId = requestContext.getOrgId();
		Long userId = Long.parseLong(requestContext.getUserId());
		//获取批量修改权限项ID
		String permIDStr = this.getPermissionID("BATCHMFTBOMMODIFY");
		logger.info(String.format("获取fmm下pdm_mftbom的批量修改权限项（BATCHMFTBOMMODIFY）ID：%s;", permIDStr));
		// The default change org is derived from the user's current org and the batch-modify
		// permission item id.
		Long orgByUserOrg = ORGAndPermissionUtils.getOrgByUserOrg(
				userId, orgId, "pdm_mftbom", "fmm", permIDStr, "04");
		
		// Fills the change org before the user opens its picker; orgList below then limits what
		// the picker may offer.
		getModel().setValue(ORGCHANGE, orgByUserOrg);
		// orgList holds this user's permitted orgs, which this form's org F7 filters by.
		orgList = ORGAndPermissionUtils.getAllOrgByPermission(
				userId, "fmm", "pdm_mftbom", permIDStr, "04");
		logger.info(String.format("获取所有有fmm下pdm_mftbom的批量修改权限（BATCHMFTBOMMODIFY）的组织：%s；", orgList == null ? "[]" : orgList.toString()));
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		
		//把需要过滤的基础资料字段注册beforeF7Select事件
		//变更组织
		BasedataEdit orgChangeEdit = (BasedataEdit) this.getView().getControl(ORGCHANGE);
		orgChangeEdit.addBeforeF7SelectListener(this);
		//基准BOM起
		BasedataEdit bomFromEdit = (BasedataEdit) this.getView().getControl("bomfrom");
		bomFromEdit.addBeforeF7SelectListener(this);
		//基准BOM止
		BasedataEdit bomToEdit = (BasedataEdit) this.getView().getControl("bomto");
		bomToEdit.addBeforeF7SelectListener(this);
		//变更对象类型
		BasedataEdit mulTypeEdit = (BasedataEdit) this.getView().getControl(MULTYPE);
		if(mulTypeEdit != null) {
			mulTypeEdit.addBeforeF7SelectListener(this);
		}
		//主产品物料起
		BasedataEdit proMaterialFrom = (BasedataEdit) this.getView().getControl("promaterialfrom");
		if(proMaterialFrom != null) {
			proMaterialFrom.addBeforeF7SelectListener(this);
		}
		//主产品物料止
		BasedataEdit proMaterialTo = (BasedataEdit) this.getView().getControl("promaterialto");
		if(proMaterialTo != null) {
			proMaterialTo.addBeforeF7SelectListener(this);
		}
		//子项物料起
		BasedataEdit entryMaterialFrom = (BasedataEdit) this.getView().getControl("entrymaterialfrom");
		if(entryMaterialFrom != null) {
			entryMaterialFrom.addBeforeF7SelectListener(this);
		}
		//子项物料止
		BasedataEdit entryMaterialTo = (BasedataEdit) this.getView().getControl("entrymaterialto");
		if(entryMaterialTo != null) {
			entryMaterialTo.addBeforeF7SelectListener(this);
		}
		//工程变更特征起
		BasedataEdit featureTypeFrom = (BasedataEdit) this.getView().getControl("featuretypefrom");
		if(featureTypeFrom != null) {
			featureTypeFrom.addBeforeF7SelectListener(this);
		}
		//工程变更特征止
		BasedataEdit featureTypeTo = (BasedataEdit) this.getView().getControl("featuretypeto");
		if(featureTypeTo != null) {
			featureTypeTo.addBeforeF7SelectListener(this);
		}
		
		// Clicks on bom_query arrive in click(), which starts the BOM query.
		this.addClickListeners("bom_query");
		
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String eventName = (String) e.getProperty().getName();
		switch (eventName) {
		//变更组织
		case ORGCHANGE:
			//获取组织过滤参数
			ListShowParameter orgShowParam = (ListShowParameter) e.getFormShowParameter();
			// orgList is normally filled in initChangeOrg; it is reloaded here only when that call
			// left it empty.
			if (orgList.isEmpty()) {
				RequestContext requestContext = RequestContext.getOrCreate();
				Long userId = Long.parseLong(requestContext.getUserId());
				//获取批量修改权限项ID
				String permIDStr = this.getPermissionID("BATCHMFTBOMMODIFY");
				orgList = ORGAndPermissionUtils.getAllOrgByPermission(
						userId, "fmm", "pdm_mftbom", permIDStr, "04");
				logger.info(String.format("F7事件中获取所有有fmm下pdm_mftbom的批量修改权限（BATCHMFTBOMMODIFY）的组织：%s；", 
						orgList == null ? "[]" : orgList.toString()));
			}
			
			// The picker lists only the orgs whose ids are in orgList.
			orgShowParam.getListFilterParameter().setFilter(new QFilter("id", "in", orgList));
			List<QFilter> qFilters2 = orgShowParam.getListFilterParameter().getQFilters();
			logger.info(String.format("过滤条件为：%s；", qFilters2 == null ? "[]" : qFilters2.toString()));
			break;
		//变更对象类型
		case MULTYPE:
			ListShowParameter typeShowParam = (ListShowParameter) e.getFormShowParameter();
			List<QFilter> qFilters1 = typeShowParam.getListFilterParameter().getQFilters();
			String updateType = (String) this.getModel().getValue("updatetype");
			// For update type B, only change object types whose isecnupdate is not "0" can be
			// picked; the condition is appended to the list filter's QFilter list.
			if("B".equals(updateType))
				qFilters1.add(new QFilter("isecnupdate", "!=", "0"));
			break;
			//基准BOM起止 
		case "bomfrom":
		case "bomto":
			
	        // Both BOM pickers refuse to open, with a tip, until change object type and change org
	        // are both set.
	        boolean f7ShowFlag = emptyCheckTypeOrOrg(e);
	        if (!f7ShowFlag) {
	            return;
	        }
	        List<QFilter> ecnqFilters = getBomQFilter();
	        listShowParamF7(e, "pdm_mftbom", "createorg", ecnqFilters);
	        ListShowParameter bomFShowPara = (ListShowParameter) e.getFormShowParameter();
			break;
		default:
			break;
		}
	}
	
	/**
	* 基准BOM的F7过滤条件：
	* 1. BOM创建组织与当前变更组织一致
	* 2. BOM类型在变更对象类型范围内
	**/
	private List<QFilter> getBomQFilter() {
	
	    // The org condition is added only when a change org is selected, while the type condition
	    // is always added.
	    List<QFilter> ecnqFilters = new ArrayList<>(1);
	    //变更组织与bom组织一致。
	    Object orgObj = this.getModel().getValue(ORGCHANGE);
	    if (orgObj instanceof DynamicObject) {
	        DynamicObject org = (DynamicObject) this.getModel().getValue(ORGCHANGE);
	        QFilter bomFOrgQFilter = new QFilter("createorg", "=", org.getPkValue());
	        ecnqFilters.add(bomFOrgQFilter);
	    }
	
	    //基准BOM起、BOM止：变更对象类型（多选）范围内
	    List<Long> typePkList = getMulTypeData(this.getModel());
	    ecnqFilters.add(new QFilter("type", "in", typePkList));
	    return ecnqFilters;
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		if("bom_query".equals(key)) {
			clickBomQuery();
		}
		
	}
	
	/**
	 * 点击[BOM查询]事件
	 * 查询受影响的BOM，并打开批量修改BOM范围界面
	 **/
	private void clickBomQuery() {
		IDataModel model = this.getModel();
		// The org is checked before the types, so when both are empty only the org tip is shown.
		Object changeOrgObj = model.getValue("orgchange");
		List<Long> mulTypeData = getMulTypeData(model);
		Long changeOrg = 0l;
		if(changeOrgObj == null) {
			this.getView().showTipNotification(
	                ResManager.loadKDString("请先填写【变更组织】。", "BatchMFTBomEditPlugin_4", "mmc-pdm-formplugin", new Object[0]));
	        return;
		}
		changeOrg = (Long)((DynamicObject) changeOrgObj).getPkValue();
		if(mulTypeData == null || mulTypeData.isEmpty()) {
			this.getView().showTipNotification(
	                ResManager.loadKDString("请先填写【变更对象类型】。", "BatchMFTBomEditPlugin_5", "mmc-pdm-formplugin", new Object[0]));
	        return;
		}
		//是否仅查询状态为C的BOM
		Object isecnObj = model.getValue("isecn");
		// An unset isecn counts as false, so BOMs of any status are queried.
		boolean isecn = false;
		if(isecnObj != null) {
			isecn = (boolean) isecnObj;
		}
		//获取生效日期
		Object effectObj = model.getValue("effectivedate");
		// Without an effective date on the form, the current time is sent.
		Date effectiveDate = new Date();
		if(effectObj instanceof Date) {
			effectiveDate = (Date) effectObj;
		}
		// Returns null when changeOrg is 0 or no type is given; both cases are ruled out above.
		List<Long> bomList = queryModifyBomList(changeOrg, mulTypeData, isecn);
		//查询选择待修改的字段
		Set<String> modifyFileds = queryModifyFields(model);
		Map<String, Object> paramMap = new HashMap<>(4);
		List<String> modifyFiledList = new ArrayList<>(modifyFileds);
		//查询变更类型
		String changetype = MMCUtils.getDataModelStringData(model, "changetypegroup");
		//替换计划
		boolean replacePlanFlag = MMCUtils.getDataModelBooleanData(model, "replaceplan");
		//根据变更类型：变更设置字段相关联动
		setFiledRelation(model , changetype);
		//固定加上生效日期、物料属性
		modifyFiledList.add("entryvaliddate");
		modifyFiledList.add("entrymaterialattr_ctrl");
		// The range form receives each entry below as a custom parameter under these keys.
		paramMap.put("mulTypePK", mulTypeData);
		paramMap.put("changetype", changetype);
		paramMap.put("replacePlanFlag" , replacePlanFlag);
		paramMap.put("modifyFileds", modifyFiledList);
		paramMap.put("effectiveDate", effectiveDate);
		paramMap.put("changeOrg", changeOrg);
		//变更组织对象
		paramMap.put("changeOrgObj", changeOrgObj);
		//待修改的BOM范围
		paramMap.put("bomList", bomList);
		// 更新类型updatetype；版本存放字段version
		String updatetype = MMCUtils.getDataModelStringData(model, "updatetype");
		String version = MMCUtils.getDataModelStringData(model, "version");
		paramMap.put("updatetype", updatetype);
		paramMap.put("version", version);
		// 打开批量修改BOM范围界面
		showBatchBOMRange(paramMap);
	}

	/**
	 * 根据变更类型：变更设置字段相关联动
	 **/
	private void setFiledRelation(IDataModel model, String changetype) {
		// Any other change type leaves the grid as it is.
		if (StringUtils.equals(changetype, "C")) {
			setQtyTypeRelationIsUpdate(model);
		}
	}

	private void setQtyTypeRelationIsUpdate(IDataModel model) {
		if (model == null) {
			return;
		}
		// An index above 0 means bindFiledList placed the ladder header row, so that row is ticked
		// by index. When the index is 0 or still -1, every row whose key is entryqtytype is ticked
		// by scanning the grid.
		if (qtyTypeRelation.get("qtyentry").intValue() > 0) {
			//直接根据界面下标值设置属性为可修改状态。
			 setEntryIsUpdate(getView(), model, qtyTypeRelation, true);
		} else {
			// 遍历子实体去匹配key值
			Object filedObj = model.getValue("filedlist");
			// If filedlist is not a row collection, a tip asks the user to reload and nothing is
			// ticked.
			if (!(filedObj instanceof DynamicObjectCollection)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("界面异常，请重新加载页面。", 
								"BatchMFTBomEditPlugin_6", "mmc-pdm-formplugin", new Object[0]));
				return;
			}
			DynamicObjectCollection filedDOC = (DynamicObjectCollection) filedObj;
			for(DynamicObject filedDO : filedDOC) {
				String qtyTypeStr = MMCUtils.getDynamicObjectStringData(filedDO, "filednumber");
				if (StringUtils.equals(qtyTypeStr, "entryqtytype")) {
					filedDO.set("isupdate", true);
				}
			}
		}
	}
	
	/**
	 * 查询待修改的字段
	 **/
	private Set<String> queryModifyFields(IDataModel model) {
		// A set is used, so a key listed on several rows is returned once; its iteration order is
		// not defined.
		Set<String> modifyFields = new HashSet<>(32);
		DynamicObjectCollection fieldEntrys = model.getEntryEntity("filedlist");
			
		if (fieldEntrys == null || fieldEntrys.isEmpty()) {
			return null;
		}
			
		for(DynamicObject field : fieldEntrys) {
			boolean isModify = field.getBoolean("isupdate");
			String fieldName = field.getString("filednumber");
			if (isModify && !StringUtils.isEmpty(fieldName)) {
				modifyFields.add(fieldName);
			}
		}
			
		return modifyFields;
	}
	
	
	/**
	 *  
	 * 取出数据模型中某一属性的DynamicObject对象
	 **/
	private DynamicObject getDataModeDOValue(IDataModel model , String propertyName) {
	
	    // Returns null for a missing model, a blank property name, or a value that is not a single
	    // DynamicObject, such as a multi-select collection.
	    if (model == null || propertyName == null || "".equals(propertyName)) {
	        return null;
	    }
	    Object obj = model.getValue(propertyName);
	    return obj instanceof DynamicObject ? (DynamicObject)obj : null;
	}

	/**
	 * 判断变更对象类型与变更组织是否有值
	 **/
	private boolean emptyCheckTypeOrOrg(BeforeF7SelectEvent e) {

		List<Long> mulTypePkList = getMulTypeData(this.getModel());
		if (mulTypePkList == null || mulTypePkList.isEmpty()) {
			e.setCancel(true);
			this.getView().showTipNotification(ResManager.loadKDString("请先填写【变更对象类型】。", 
					"BatchMFTBomEditPlugin_5", "mmc-pdm-formplugin", new Object[0]));
			return false;
		}

		DynamicObject changeORGDOValue = getDataModeDOValue(this.getModel(), ORGCHANGE);
		if (changeORGDOValue == null) {
			e.setCancel(true);
			this.getView().showTipNotification(ResManager.loadKDString("请先填写【变更组织】。", 
					"BatchMFTBomEditPlugin_4", "mmc-pdm-formplugin", new Object[0]));
			return false;
		}

		return true;
	}
	
	/**
	 **功能描述:获取变更对象类型，设置为集合
	 **/
	private List<Long> getMulTypeData(IDataModel model) {
		// Always returns a list, which is empty when the model, the value or the selection is
		// missing; rows without fbasedataid are skipped.
		List<Long> pkList = new ArrayList<>(4);
		
		MulBasedataDynamicObjectCollection mulTypeDOC = null;
		if (model == null) {
			return pkList;
		}

		Object valueObj = model.getValue(MULTYPE);
		if (valueObj instanceof MulBasedataDynamicObjectCollection) {
			mulTypeDOC = (MulBasedataDynamicObjectCollection)valueObj;
		}
		
		if(mulTypeDOC == null || mulTypeDOC.isEmpty()) {
			return pkList;
		}
		
		for (int i = 0; i < mulTypeDOC.size(); i++) {
			DynamicObject mulTpeyDO = mulTypeDOC.get(i);
			DynamicObject mulType = mulTpeyDO.getDynamicObject("fbasedataid");
			if (mulType != null)
			    pkList.add(mulType.getLong("id"));
		}
		
		return pkList;
	}
	
	/**
	 * 为F7列表添加过滤条件
	 */
	private void listShowParamF7(BeforeF7SelectEvent e, String entityNum, String orgProName, List<QFilter> qFilters) {
		
	    ListShowParameter bomFShowPara = (ListShowParameter)e.getFormShowParameter();
	    ListFilterParameter lfp = bomFShowPara.getListFilterParameter();
	
	    // Each filter is handed to setFilter in list order.
	    if (qFilters != null) {
	    	for (QFilter qFilter : qFilters) {
	            lfp.setFilter(qFilter);
	        }
	    }
	}
	
	/**
	 * 展示自定义弹窗
	 **/
	@SuppressWarnings("unused")
	private void showCustomComfirm() {
		String tipInfoContent = ResManager.loadKDString("修改组件或替换组件时，需维护字段修改设置才会更新对应字段值，请确定是否已正确维护。", 
				"BatchMFTBomEditPlugin_7", "mmc-pdm-formplugin", new Object[0]);
		String noTipContent4Day = ResManager.loadKDString("不再提示", "BatchMFTBomEditPlugin_8", "mmc-pdm-formplugin", new Object[0]);
		ConfirmCallBackListener confirmCallBacks =
		    	new ConfirmCallBackListener(ResManager.loadKDString("提示", "BatchMFTBomEditPlugin_9", "mmc-pdm-formplugin", new Object[0]), this);
		MessageBoxLink link = new MessageBoxLink();
		// The Yes/No answer returns to this plugin through the ConfirmCallBackListener.
		this.getView().showConfirm("A", MessageBoxOptions.YesNo, confirmCallBacks);
	}

	/**
     * @see kd.bos.form.plugin.AbstractFormPlugin#beforeClosed(kd.bos.form.events.BeforeClosedEvent)
     * 跳过数据修改未保存的提示提示
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        e.setCheckDataChange(Boolean.FALSE);
    }
	
	/**
	 * 
	 * 根据打开前范围组织条件数据查询需要修改的bom
	 **/
	@SuppressWarnings("unchecked")
	private List<Long> queryModifyBomList(Long changeOrg, List<Long> mulTypeData, boolean isecn) {
		
		// Returns null without querying when there is no org or no type.
		if (changeOrg == 0l || mulTypeData == null || mulTypeData.isEmpty()) {
			return null;
		}
		IDataModel model = this.getModel();
		//基准BOM
		List<String> bomFroms = getStringDataList(model, "bomfrom", "number");;
		String bomTo = getStringData(model,"bomto", "number");
		
		//主产品
		List<String> proMaterialFroms = getStringDataList(model, "promaterialfrom", "number");;
		String proMaterialTo = getStringData(model,"promaterialto", "number");
		
		//子项物料
		List<String> materialFroms = getStringDataList(model, "entrymaterialfrom", "number");;
		String materialTo = getStringData(model,"entrymaterialto", "number");
		
		//变更特征
		List<String> featureTypeFroms = getStringDataList(model, "featuretypefrom", "number");;
		String featureTypeTo = getStringData(model,"featuretypeto", "number");

		List<QFilter> qfs = new ArrayList<>(8);
		QFilter orgQFilter = new QFilter("createorg", "=", changeOrg);
		qfs.add(orgQFilter);
		QFilter typeQFilter = new QFilter("type", "in", mulTypeData);
		qfs.add(typeQFilter);
		// Only enabled BOMs are considered, and with isecn only those in status C.
		QFilter enableQFilter = new QFilter("enable", "=", "1");
		qfs.add(enableQFilter);
		if(isecn) {
			QFilter isecnQFilter = new QFilter("status", "=", "C");
			qfs.add(isecnQFilter);
		}
		qfs.add(enableQFilter);
		
		// With no from values, only the to value is used. Several from values form an in-list and
		// the to value is ignored. One from value with a to value forms an inclusive range, and
		// one from value alone must match exactly. An empty list matches none of these branches,
		// so no number condition is added.
		if (bomFroms == null) {
			if(bomTo != null) {
				qfs.add(new QFilter("number", "in", bomTo));
			}
		} else if (bomFroms != null && bomFroms.size() > 1){
			qfs.add(new QFilter("number", "in", bomFroms));
		} else if (bomFroms != null && bomFroms.size() == 1) {
			//区间下限
			String largeBom = null;
			//区间上限
			String lessBom = null;
			if(bomTo != null) {
				// The two ends are ordered by String.compareTo, so they may be entered either way:
				// from B-200 and to B-100 give number >= B-100 and <= B-200.
				if(bomTo != null && bomFroms.get(0).compareTo(bomTo) < 0) {
					largeBom = bomFroms.get(0);
					lessBom = bomTo;
		        } else {
		        	largeBom = bomTo;
		        	lessBom = bomFroms.get(0);
		        }
				qfs.add(new QFilter("number", ">=", largeBom));
				qfs.add(new QFilter("number", "<=", lessBom));
			} else {
				qfs.add(new QFilter("number", "=", bomFroms.get(0)));
			}
		}
		
		// Product material numbers are turned into material ids that the change org can use. If
		// no product range is given, no product condition is added.
		QFilter materialQFilter = this.getQFilter("materialid", proMaterialFroms, proMaterialTo, changeOrg, "bd_material", "number");
		if(materialQFilter != null) {
			qfs.add(materialQFilter);
		}
		
		QFilter entrymaterialQFilter = this.getQFilter("entry.entrymaterialid", materialFroms, materialTo, changeOrg, "bd_material", "number");
		QFilter featureTypeQFilter = this.getQFilter("entry.featuretype", featureTypeFroms, featureTypeTo, changeOrg, "mpdm_featuretype", "number");
		// The feature-type condition is joined with OR to the child material condition, or used
		// alone when there is no child material condition.
		if(entrymaterialQFilter != null) {
			//子项物料与变更特征使用or
			if(featureTypeQFilter != null) {
				entrymaterialQFilter.or(featureTypeQFilter);
			}
			qfs.add(entrymaterialQFilter);
		} else if(featureTypeQFilter != null) {
			qfs.add(featureTypeQFilter);
		}
		

		List<Long> boms = new ArrayList<>(8);
		QFilter[] qFilters = new QFilter[8];
		qFilters = qfs.toArray(qFilters);
		// Only ids are fetched, and each becomes a Long in the returned list.
		DynamicObjectCollection resultBoms = QueryServiceHelper.query("pdm_mftbom", "id", qFilters);
		for(DynamicObject resultBom : resultBoms) {
			boms.add(resultBom.getLong("id"));
		}

		return boms;
	}
	/**
	 * 获取对应字段过滤
	 * @param filterFiled 过滤的字段
	 * @param froms 需要过滤的From数据
	 * @param to 需要过滤的To数据
	 * @param changeOrg - 变更对象组织 
	 * @param entityName - 需要过滤的实体
	 * @param numberField - 过滤的字段	
	 **/
	private QFilter getQFilter(String filterFiled,List<String> froms,String to,Long changeOrg,String entityName,String numberField) {
		
		// Same from/to rules as the BOM number above. A blank to with no from values returns null,
		// meaning no condition is added at all.
		List<QFilter> qFList = new ArrayList<>(2);
		if(froms == null || froms.isEmpty()) {
			if(StringUtils.isBlank(to)) {
				return null;
			}
			qFList.add(new QFilter(numberField, "=", to));
		} else if (froms != null && froms.size() > 1){
			qFList.add(new QFilter(numberField, "in", froms));
		} else if (froms != null && froms.size() == 1) {
			//区间下限
			String largeBom = null;
			//区间上限
			String lessBom = null;
			if(to != null) {
				// Example: from M005 and to M001 give number >= M001 and <= M005.
				if(to != null && froms.get(0).compareTo(to) < 0) {
					largeBom = froms.get(0);
					lessBom = to;
		        } else {
		        	largeBom = to;
		        	lessBom = froms.get(0);
		        }
				qFList.add(new QFilter(numberField, ">=", largeBom));
				qFList.add(new QFilter(numberField, "<=", lessBom));
			} else {
				qFList.add(new QFilter(numberField, "=", froms.get(0)));
			}
		}
		// Limits the matches to base data that the change org may use.
		QFilter qFilterOrg =  BaseDataServiceHelper.getBaseDataFilter(entityName , changeOrg);
		qFList.add(qFilterOrg);
		QFilter[] qFilters = qFList.toArray(new QFilter[1]);
		DynamicObjectCollection resultBoms = QueryServiceHelper.query(entityName, "id", qFilters);
		List<Long> idList = new ArrayList<>();
		for(DynamicObject resultBom : resultBoms) {
			idList.add(resultBom.getLong("id"));
		}
		
		// When nothing matches, the returned condition matches no id, so no BOM passes it.
		return new QFilter(filterFiled, "in", idList);
	}
	
	//获取long类型数据
	private Long getLongData(IDataModel dm , String proName , String filedName) {
		// Returns the field only when it is stored as a Long; any other type or a missing object
		// gives null.
		DynamicObject data = getDataModeDOValue(dm , proName);
		if (data == null) {
			return null;
		}
		Object value = data.get(filedName);
		if (value instanceof Long) {
			return (Long) value;
		}
		
		return null;
	}
	
	//获取str类型数据
	private String getStringData(IDataModel dm , String proName , String filedName) {
		DynamicObject data = getDataModeDOValue(dm , proName);
		if (data == null) {
			return null;
		}
		// Returns the field only when it is stored as a String; any other type or a missing object
		// gives null.
		Object value = data.get(filedName);
		if (value instanceof String) {
			return (String) value;
		}
		
		return null;
	}
	
	/**
	 * 获取str类型数据集合
	 * @param dm 单据数据集
	 * @param proName 获取的属性名称
	 * @param filedName 获取的字段名称
	 **/
	private List<String> getStringDataList(IDataModel dm , String proName , String filedName) {
		// Only null or empty-string arguments count as empty, so an empty list from getDataList is
		// returned as is.
		if(checkParamEmpty(dm ) || checkParamEmpty(proName) || checkParamEmpty(filedName)) {
			return null;
		}
		List<String> dataList = this.getDataList(dm, proName, filedName);
		if(checkParamEmpty(dataList)) {
			return null;
		}
		
		return dataList;
	}
	
	/**
	 * 获取多选基础资料属性内字段集合
	 * @param dm 单据数据集
	 * @param proName 获取的属性名称
	 * @param filedName 获取的字段名称
	 **/
	private List<String> getDataList(IDataModel dm , String proName , String filedName) {
		if(checkParamEmpty(dm ) || checkParamEmpty(proName) || checkParamEmpty(filedName)) {
			return null;
		}
		Object proObj = dm.getValue(proName);
		List<String> resultList = new ArrayList<>();
		// Only a row collection is read; a single base data object or any other value gives null.
		if (proObj instanceof DynamicObjectCollection) {
			DynamicObjectCollection proObjs = (DynamicObjectCollection) proObj;
			if (proObjs == null || proObjs.isEmpty()) {
				return null;
			}
			for(DynamicObject row : proObjs) {
				DynamicObject basedataObj = row.getDynamicObject("fbasedataid");
				if (basedataObj == null) {
					continue;
				}
				Object filedV = basedataObj.get(filedName);
				// Long and other values both end up in their string form, and a null value becomes
				// the text "null" through String.valueOf.
				if (filedV instanceof Long) {
					resultList.add(filedV.toString());
					continue;
				}
				resultList.add(String.valueOf(filedV));
			}
				
			return resultList;
		}
		
		return null;
	}
	
	/**
	 * Empty collections are not treated as empty here.
	 */
	private boolean checkParamEmpty(Object obj) {
		if (obj == null) {
			return true;
		}
		
		if(obj instanceof String && "".equals(obj)) {
			return true;
		}
		
		return false;
	}
	
	private void showBatchBOMRange(Map<String, Object> param) {
		BaseShowParameter rangeFormShow = new BaseShowParameter();
		rangeFormShow.setFormId(PDM_BATCHMFTBOMRANGE);
		// The range form opens as a new tab of the main page and takes param as its custom
		// parameters.
		rangeFormShow.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        rangeFormShow.setCustomParams(param);
        this.getView().showForm(rangeFormShow);
	}

	/** 关联字段行下标是否需要按界面重新初始化 */
	private static boolean staticVariableInvalid = true;
	
	/** 组织集合 */
	private List<Long> orgList = new ArrayList<>();
	/** 变更组织 */
	private static final String ORGCHANGE = "orgchange";
	
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
	}
	
	/**
	 * 根据修改数据修改字段
	 **/
	@Override
	public void propertyChanged(PropertyChangedArgs event) {
		// The from pickers are multi-select, so each change is handed to handleBomFilter to keep
		// the matching to picker in step.
		String propertyName = event.getProperty().getName();
		ChangeData[] changeSet = event.getChangeSet();
		switch(propertyName) {
			case "bomfrom":
				for (int i = 0; i < changeSet.length; i++) {
					handleBomFilter(this.getModel(),changeSet[i] , "bomfrom" , "bomto");
				}
				break;
				//主产品
			case "promaterialfrom":
				for (int i = 0; i < changeSet.length; i++) {
					handleBomFilter(this.getModel(),changeSet[i] , "promaterialfrom" , "promaterialto");
				}
				break;
				//子项物料
			case "entrymaterialfrom":
				for (int i = 0; i < changeSet.length; i++) {
					handleBomFilter(this.getModel(),changeSet[i] , "entrymaterialfrom" , "entrymaterialto");
				}
				break;
				//工程变更特征
			case "featuretypefrom":
				for (int i = 0; i < changeSet.length; i++) {
					handleBomFilter(this.getModel(),changeSet[i] , "featuretypefrom" , "featuretypeto");
				}
				break;
				//根据选择需要修改的字段修改可修改按钮
			case "isupdate":
				properChangedIsUpdate(changeSet);
				break;
				//变更类型
			case "changetypegroup":
				propertyChangedTypeGroup(changeSet);
				break;
				//更新类型
			case "updatetype":
				propertyChangeUpdateType(changeSet);
				break;
			default:
				break;
		}
	}
	
	/**
	 * 根据更新类型控制删除类型字段显示及变更类型取值
	 **/
	private void propertyChangeUpdateType(ChangeData[] changeSet) {
		
		// Update type B hides the delete-type fields and moves change type E or G back to A; any
		// other string value shows the delete-type fields again.
		for (int i = 0; i < changeSet.length; i++) {
			Object newValue = changeSet[i].getNewValue();
			if (!(newValue instanceof String)) {
				continue;
			}
			String comboStr = newValue.toString();
			if (StringUtils.equals(comboStr, "B")) {
				
				Object changeTypeGroup = getModel().getValue("changetypegroup");
				//更新类型为B时隐藏deltype、delclasstype
				getView().setVisible(false, new String[] { "deltype" });
				getView().setVisible(false, new String[] { "delclasstype" });
				//变更类型为E或G时重置为A
				if (changeTypeGroup instanceof String 
						&& (StringUtils.equals("E", changeTypeGroup.toString()) 
								|| StringUtils.equals("G", changeTypeGroup.toString()))) {
					getModel().setValue("changetypegroup", "A");
				}
			} else {
				getView().setVisible(true, new String[] { "deltype" });
				getView().setVisible(true, new String[] { "delclasstype" });
			}
		}
		
	}

	/**
	 * 根据变更类型控制替换计划的显示
	 **/
	private void propertyChangedTypeGroup(ChangeData[] changeSet) {
		
		for (int i = 0; i < changeSet.length; i++) {
			Object newValue = changeSet[i].getNewValue();
			if (!(newValue instanceof String)) {
				continue;
			}
			String comboStr = newValue.toString();
			// Change type C ticks the usage type and shows the replace plan field; any other value
			// hides that field and refreshes it on the client.
			if (StringUtils.equals(comboStr, "C")) {
				//变更类型为C时，自动将用量类型设置为可修改
				setQtyTypeRelationIsUpdate(getModel());
				//替换计划
				getView().setVisible(true, new String[] { "replaceplan" });
			} else {
				getView().setVisible(false, new String[] { "replaceplan" });
				getView().updateView("replaceplan");
			}
		}
	}
	
	/**
	 * 根据实时修改设置对应字段打钩为可修改状态。
	 * @param changeSet 修改数据
	 **/
	private void properChangedIsUpdate(ChangeData[] changeSet) {
		for (int i = 0; i < changeSet.length; i++) {
			
			DynamicObject dataEntity = changeSet[i].getDataEntity();
			
			Object newValue = changeSet[i].getNewValue();
			boolean isUpdate = false;
			// A non-Boolean new value counts as unticked.
			if (newValue instanceof Boolean) {
				isUpdate = (boolean) newValue;
			}
			String filedNumber = MMCUtils.getDynamicObjectStringData(dataEntity, "filednumber");
	
			IDataModel dm = this.getModel();
			//需要时按界面行号重新初始化静态对象中的下标
			if (staticVariableInvalid) {
				DynamicObjectCollection entryDOC = dm.getEntryEntity("filedlist");
				if (!entryDOC.isEmpty()) {
					for(DynamicObject entryDO : entryDOC) {
						int row = MMCUtils.getDynamicObjectIntegerData(entryDO, "seq");
						String filedName = MMCUtils.getDynamicObjectStringData(entryDO, "filednumber");
						initRelationRowIndex(filedName, row - 1);
					}
				}
				// The flag is static, and only this line and bindFiledList set it, both to false;
				// after either has run, no instance rebuilds again.
				staticVariableInvalid = false;
			}
			//更新界面的是否可修改属性
			getRowIndexRelationFiled(getView(), getModel(), isUpdate, filedNumber);
			
		}
	}
	
	/**
	 * <h3>Description:</h3>
	 *	描述 获取属性与修改的界面对应的相关属性
	 */
	private void getRowIndexRelationFiled(IFormView formView, IDataModel dataModel,
										boolean isUpdate, String filedNumber) {
		
		if (formView == null || dataModel == null) {
			return;
		}
		// Nothing happens unless filedlist is a row collection.
		Object filedEntry = dataModel.getValue("filedlist");
		if (!(filedEntry instanceof DynamicObjectCollection)) {
			return;
		}
		
		// filedNumber must not be null, because a switch on a null String throws
		// NullPointerException.
		switch (filedNumber) {
		// 物料属性
		case "entrymaterialattr_ctrl":
			//增加物料属性与跳层标识
			setEntryIsUpdate(formView, dataModel, materialAttrRelation, isUpdate);
			break;
		// 用量类型
		case "entryqtytype":
			//qtyEntry增加全阶梯
			 setEntryIsUpdate(formView, dataModel, qtyTypeRelation, isUpdate);
			break;
		// 阶梯用量
		case "qtyentry":
			//增加阶梯用量
			setEntryIsUpdate(formView, dataModel, qtyEntryRelation, isUpdate);
			//设置用量类型的是否可修改
			setEntryIsUpdate(formView, dataModel, qtyAndQtyTypeRelation, isUpdate);
			break;
		// 安装位置
		case "setupentry":
			// 安装位置
			setEntryIsUpdate(formView, dataModel, setupEntryRelation, isUpdate);
			break;
		case "subentryentity":
			// 特征组
			setEntryIsUpdate(formView, dataModel, configCodeRelation, isUpdate);
			break;
		case "workstationentry":
			setEntryIsUpdate(formView, dataModel, workstationRelation, isUpdate);
			break;
		// 分子
		case "entryqtynumerator":
		case "entryqtydenominator":
			// Example: ticking the numerator row writes the same tick to both the numerator and
			// denominator rows, since both keys are in qtyRelation.
			setEntryIsUpdate(formView, dataModel, qtyRelation, isUpdate);
			break;
		// 工序
		case "entryprocessseq_ctrl":
		case "entryoperationnumber_ctrl":
			setEntryIsUpdate(formView, dataModel, operationRelation, isUpdate);
			break;
		// 货主
		case "entryownertype_ctrl":
		case "entryowner_ctrl":
			setEntryIsUpdate(formView, dataModel, ownerRelation, isUpdate);
			break;
		// 领料方式
		case "entryisbulkmaterial_ctrl":
			setEntryIsUpdate(formView, dataModel, isbulkmaterialRelation, isUpdate);
			break;
		// 调出仓库
		case "entryoutorg_ctrl":
			//调出库存组织
			setEntryIsUpdate(formView, dataModel, outWareOrgRelation, isUpdate);
		// entryoutorg_ctrl has no break above, so it falls through to here and also updates the
		// outgoing org, warehouse and location rows.
		case "entryoutwarehouse_ctrl":
		case "entryoutlocation_ctrl":
			setEntryIsUpdate(formView, dataModel, outWarehouseRelation, isUpdate);
			break;
		// 供应方式
		case "entrysupplyorg_ctrl":
		case "entrywarehouse_ctrl":
		case "entrylocation_ctrl":
			// The supply org, warehouse and location rows are ticked or unticked together.
			setEntryIsUpdate(formView, dataModel, defultSupplyOrgRelation, isUpdate);
			break;
			
		default:
			break;
		}

	}
	
	/**
	 * 设置实体的明细是否可修改
	 * @param formView 界面对象
	 * @param dataModel modellist
	 * @param relationMap 关联字段与行下标
	 * @param isUpdate 是否可修改
	 **/
	private void setEntryIsUpdate(IFormView formView, IDataModel dataModel,
			Map<String, Integer> relationMap, boolean isUpdate) {
		
		if (formView == null || dataModel == null || relationMap == null) {
			return;
		}
		
		for(Entry<String, Integer> entry : relationMap.entrySet()) {

			int row = entry.getValue().intValue();
			// Rows still at -1 were never found in the grid and are skipped. The row that
			// triggered the change is also written, because its own key is in the group.
			if (row <= -1) {
				continue;
			}
			dataModel.setValue("isupdate", isUpdate, row);
		}
	}
	
	/**
	 * <h3>Description:</h3>
	 *	描述 bom单据两个基础资料的过滤是相关联动
	 */
	private void handleBomFilter(IDataModel dm,ChangeData changeData , String propFrom , String propTo) {
		
		if(changeData == null 
				|| StringUtils.isEmpty(propFrom) 
				|| StringUtils.isEmpty(propTo)) {
			return;
		}
		Object newValue = changeData.getNewValue();
		Object oldValue = changeData.getOldValue();
		DynamicObjectCollection newValueColl = new DynamicObjectCollection();
		if (newValue != null) {
			newValueColl = ((DynamicObjectCollection) newValue);
		}
		// More than one from value clears the to picker and locks it, since several values are
		// queried as an in-list; clearing all from values unlocks it.
		if (newValueColl.size() != 1) {
			dm.setValue(propTo, null);
			if (newValueColl.isEmpty()) {
				getView().setEnable(true, new String[] { propTo });
			} else {
				getView().setEnable(false, new String[] { propTo });
			}
			return;
		}
		// With exactly one from value, to is unlocked. If to is still empty it defaults to the
		// same record, so the range starts as that one value; an existing to value is kept.
		getView().setEnable(true, new String[] { propTo });
		DynamicObjectCollection oldValueColl = new DynamicObjectCollection();
		if (oldValue instanceof DynamicObjectCollection) {
			oldValueColl = (DynamicObjectCollection) oldValue;
		}
		// When the row holds no fbasedataid object, this stays a blank object rather than null.
		DynamicObject newValueOne = new DynamicObject();
		for (DynamicObject dynamicObject : newValueColl) {
			Object baseObj = dynamicObject.get("fbasedataid");
			if (baseObj instanceof DynamicObject) {
				newValueOne = (DynamicObject) dynamicObject.get("fbasedataid");
			}
		}
		Object toObj = dm.getValue(propTo);
		if (newValueOne != null && toObj == null) {
			Object pkValue = newValueOne.getPkValue();
			Long pk = 0l;
			// A key that is not a Long leaves pk at 0.
			if (pkValue instanceof Long) {
				pk = (Long) pkValue;
			}
			dm.setValue(propTo, pk);
			getView().updateView(propTo);
		}
	}

	/**
	 * 初始化公共静态对象relation
	 **/
	private static void initRelationsMap() {
		
		// These names are the keys under which the extension finds each group.
		RELATIONMAP.put("materialAttrRelation", materialAttrRelation);
		RELATIONMAP.put("qtyTypeRelation", qtyTypeRelation);
		RELATIONMAP.put("qtyEntryRelation", qtyEntryRelation);
		RELATIONMAP.put("qtyAndQtyTypeRelation", qtyAndQtyTypeRelation);
		RELATIONMAP.put("setupEntryRelation", setupEntryRelation);
		RELATIONMAP.put("configCodeRelation", configCodeRelation);
		RELATIONMAP.put("workstationRelation", workstationRelation);
		RELATIONMAP.put("locationRelation", locationRelation);
		RELATIONMAP.put("qtyRelation", qtyRelation);
		RELATIONMAP.put("operationRelation", operationRelation);
		RELATIONMAP.put("ownerRelation", ownerRelation);
		RELATIONMAP.put("isbulkmaterialRelation", isbulkmaterialRelation);
		RELATIONMAP.put("outWarehouseRelation", outWarehouseRelation);
		RELATIONMAP.put("outWareOrgRelation", outWareOrgRelation);
		RELATIONMAP.put("defultSupplyOrgRelation", defultSupplyOrgRelation);
	}

	
}
