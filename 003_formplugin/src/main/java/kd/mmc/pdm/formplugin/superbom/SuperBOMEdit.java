/*
 * Drives the super BOM edit form: it keeps each component row's unit, quantity fraction and type
 * consistent, and mirrors the selected row into the option-control and character-rule tab pages.
 * Field edits arrive through propertyChanged, which filters out non-changes, resolves the affected
 * entry row and sends it to the entry updaters, the option-control handlers and the header rule
 * for optioncontrol. Tab switches and the row navigation operations refresh the child page for the
 * current entry row and then show or hide controls per tab. The option-control fields on the
 * header act as an editing buffer: changeOptVal copies each accepted value back to the entry field
 * of the same name without the _optctl suffix. Sets, page keys and helpers prefixed with m, and
 * the no-argument getEntryRowIndex, come from SuperBOMBaseEdit and are shared with it.
 */
package kd.mmc.pdm.formplugin.superbom;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.mmc.pdm.common.enums.MaterialAttrEnum;
import kd.mmc.pdm.common.enums.SuperBOMEntryTypeEnum;
import kd.mmc.pdm.common.util.ChangeDataUtil;
import kd.mmc.pdm.common.util.MMCUtils;
import kd.mmc.pdm.common.util.UnitUtils;

public class SuperBOMEdit extends SuperBOMBaseEdit implements BeforeF7SelectListener, TabSelectListener {

    @Override
    public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
    }

    @Override
    public void registerListener(EventObject evt){
		// The base class registers its listeners first; a null event then stops before any control
		// lookups.
		super.registerListener(evt);
    	if (evt == null) {
    		return;
		}
		
		addItemClickListeners(new String[]{"bar_treemaintain"});
		
		// Each control is looked up and null-checked, so a form layout without one of these keys
		// still loads.
		Tab tab = this.getControl("tab_entry");
		if (tab != null) {
			tab.addTabSelectListener(this);
		}
		
		BasedataEdit material = (BasedataEdit) this.getControl("material");
		if(material != null){
			material.addBeforeF7SelectListener(this);
		}
		
		// The copentrymaterial and entryunit pickers are hooked too, but beforeF7Select only
		// builds a filter for entrymaterial, so these open unfiltered.
		BasedataEdit copEntryMaterialBE = (BasedataEdit) this.getControl("copentrymaterial");
		if (copEntryMaterialBE != null) {
			copEntryMaterialBE.addBeforeF7SelectListener(this);
		}
		
		BasedataEdit entryMaterialBE = (BasedataEdit) this.getControl("entrymaterial");
		if (entryMaterialBE != null) {
			entryMaterialBE.addBeforeF7SelectListener(this);
		}
		
		BasedataEdit entryUnit = (BasedataEdit) this.getControl("entryunit");
		if(entryUnit != null) {
			entryUnit.addBeforeF7SelectListener(this);
		}
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt){
		super.beforeDoOperation(evt);
		if (evt == null) {
    		return;
		}
		
		FormOperate op = (FormOperate) evt.getSource();
		String opKey = op.getOperateKey();
		
		String errMessage = "";
		int entryRowIndex = this.getEntryRowIndex();

		// Moving to the next or previous component is blocked while the header minimum option
		// quantity exceeds the maximum, so the user cannot leave a row in that state.
		switch (opKey) {
		case "nextentry":
		case "preventry":
			errMessage = this.checkOptQtyMessage(entryRowIndex);
			break;

		default:
			break;
		}
		
		// An empty message means the check passed; otherwise the tip is shown and the operation is
		// cancelled before it runs.
		if (errMessage.length() > 0) {
			this.getView().showTipNotification(errMessage);
			evt.setCancel(true);
		}
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
    	super.afterDoOperation(evt);
		if (evt == null) {
    		return;
		}
    	
    	OperationResult or = evt.getOperationResult();
    	List evInfoList = or == null ? null : or.getAllErrorOrValidateInfo();
    	// Any error or validation info means the operation did not fully succeed, so the child
    	// pages are not refreshed.
    	if (!MMCUtils.isEmptyList(evInfoList)) {
    		return;
		}
    	
    	String opKey = evt.getOperateKey();
    	if (MMCUtils.isEmptyString(opKey)) {
    		return;
		}
    	
    	Tab entryTab = this.getControl("tab_entry");
    	String tabPageKey = entryTab == null ? null : entryTab.getCurrentTab();
    	
    	int entryRowIndex = this.getEntryRowIndex();
    	
    	// Only tab pages in mTabPage with a selected component row are refreshed; row navigation
    	// passes true for isUpdateSubEntry and every other operation passes false.
    	if (mTabPage.contains(tabPageKey) && entryRowIndex >= 0) {
    		if (!opKey.equalsIgnoreCase("nextentry") 
    				&& !opKey.equalsIgnoreCase("preventry")) {
    			this.updateChildPage(tabPageKey, false);
    		} else {
    			this.updateChildPage(tabPageKey, true);
    		}
    		
    		this.updateTabCtl(tabPageKey);
    	}
    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
    	if (evt == null) {
    		return;
		}
    	
    	// The superclass handler runs before this class's dispatch, so its changes to the model
    	// are already applied when the entry logic reads it.
    	super.propertyChanged(evt);
    	
		IDataEntityProperty dataEntityProperty = evt.getProperty();
		String propertyName = dataEntityProperty == null ? null : dataEntityProperty.getName();
		if (MMCUtils.isEmptyString(propertyName)) {
			return;
		}
		// 数据改变分析
		ChangeData[] changeDatas = evt.getChangeSet();
		for (ChangeData changeSet : changeDatas) {
			// Change entries whose old and new values ChangeDataUtil does not count as a real
			// change are skipped, so writing the same value back causes no cascade.
			if (ChangeDataUtil.isRealChanged(changeSet)) {
				this.propertyChanged(propertyName, changeSet);
			}
		}
    }
    
    /**
     * 属性变化，<br/>
     *
     * @param propertyName
     * @param changeSet
     */
    protected void propertyChanged(String propertyName, ChangeData changeSet) {

    	// Order matters: entry fields are recalculated first, then option-control values are
    	// copied to the row, and the header optioncontrol rule runs last.
    	if (!this.validPropertyChanged(propertyName)) {
			return;
		}
    	
     	int entryRowIndex = this.getEntryRowIndex(changeSet);
    	// A negative index stops everything here, including fieldMustInput; a header material
    	// change with no component row selected therefore leaves optioncontrol untouched.
    	if (entryRowIndex < 0) {
			return;
		}
    	
    	this.propertyChangedEntry(propertyName, entryRowIndex);
    	
    	// Only keys listed in mOptCtls reach the option-control handlers, which also covers the
    	// synthetic changes from manualCtlPropertyChanged.
    	if (mOptCtls.contains(propertyName) && entryRowIndex > -1) {
    		this.changeOptVal(propertyName, entryRowIndex, changeSet);
    	}
    	
    	fieldMustInput(propertyName);
    }
    
    
    
    /**
     * 件为缺省配置的必录的相关设定
     * 
     * @param propertyName
     */
    private void fieldMustInput(String propertyName) {
		
    	IFormView viev = this.getView();
    	IDataModel model = viev.getModel();
    	
    	
    	// When the header material's configproperties is 3, optioncontrol becomes mandatory and is
    	// defaulted; for any other value it is cleared and made optional. A null material returns
    	// with no change.
    	if ( "material".equals(propertyName)){
    		FieldEdit optioncontrolEdit = (FieldEdit)viev.getControl("optioncontrol");
    		
    		DynamicObject matObj = (DynamicObject) model.getValue("material");
    		if(matObj == null)return;
        	String configproperties = matObj.getString("configproperties");
        	if ("3".equals(configproperties)){
        		optioncontrolEdit.setMustInput(true);
        		model.setValue("optioncontrol", 'A');
        	}else{
        		model.setValue("optioncontrol", null);
        		optioncontrolEdit.setMustInput(false);
        	}
        
        	
    	}
    	
    	
    	
		
	}

	/**
	 * 属性变化描述描述：<br/>
	 * 
	 * @param propertyName
	 * @param entryRowIndex
	 */
	private void propertyChangedEntry(String propertyName, int entryRowIndex) {

		// Property names without a case here are ignored; each updater rereads the row from the
		// model instead of using the change value.
		switch (propertyName) {
		case "entrymaterial":
			this.updateEntryMaterial(entryRowIndex);
			break;
		case "entryqty":
			this.updateEntryQty(entryRowIndex);
			break;
		case "entrytype":
			this.updateEntryType(entryRowIndex);
			break;
		}
	}
    
    /**
     * 属性值变更是否有效<br/>
     *
     * @param propertyName
     * @return
     */
    private Boolean validPropertyChanged(String propertyName) {

		// Returns FALSE when the name is empty or the view, model or page cache is missing; an
		// empty name still goes on to the other checks but cannot return TRUE.
		Boolean validPropertyChanged = Boolean.TRUE;
		if (MMCUtils.isEmptyString(propertyName)) {
			validPropertyChanged = Boolean.FALSE;
		}

		IFormView fv = this.getView();
		if (fv == null) {
			validPropertyChanged = Boolean.FALSE;
			return validPropertyChanged;
		}

		IDataModel dm = fv.getModel();
		if (dm == null) {
			validPropertyChanged = Boolean.FALSE;
			return validPropertyChanged;
		}

		IPageCache pc = this.getPageCache();
		if (pc == null) {
			validPropertyChanged = Boolean.FALSE;
		}

		return validPropertyChanged;
	}

    /**
     * 返回entry的rowindex<br/>
     *
     * @param propertyValueCD
     * @return
     */
    private int getEntryRowIndex(ChangeData propertyValueCD) {
		int entryRowIndex = -1;
		// A blank change set gives -1, which makes the caller stop.
		if (StringUtils.isBlank(propertyValueCD)) {
			return entryRowIndex;
		}

		// Header fields report a negative row index, so the currently selected component row is
		// used instead; entry fields use their own row.
		if (propertyValueCD.getRowIndex() < 0) {
			entryRowIndex = this.getEntryRowIndex();
		} else {
			entryRowIndex = propertyValueCD.getRowIndex();
		}

		return entryRowIndex;
	}

    /**
     * 根据组件类型校验组件物料<br/>
     * 
     * @param entryRowIndex
     */
    private void updateEntryType(int entryRowIndex) {
    	IFormView fv = this.getView();
		IDataModel dm = fv.getModel();

		String entryType = MMCUtils.getDataModelStringData(dm, "entrytype", entryRowIndex);

		DynamicObject entrymaterial = MMCUtils.getDataModelDynamicObjectData(dm, 
				"entrymaterial", entryRowIndex);

		String materialtype = "";
		// A component with no material type skips the check, so only a known type can cause
		// clearing.
		if (StringUtils.isNotBlank(entrymaterial)) {
			materialtype = MMCUtils.getDynamicObjectStringData(entrymaterial, 
					"materialtype");
		}

		// 选配类组件的物料类型不在允许范围内时清空物料
		if (StringUtils.isNotBlank(materialtype)) {
			// Example: entry type OPTIONCLASS with a material type not in mMaterialType clears the
			// row's component; any other entry type keeps it.
			if (StringUtils.equalsIgnoreCase(entryType, SuperBOMEntryTypeEnum.OPTIONCLASS.getValue())
					&& !mMaterialType.contains(materialtype)) {
				dm.setValue("entrymaterial", null, entryRowIndex);
			}
		}
    }
    
    /**
     * 根据组件获取单位，修改组件单位<br/>
     *
     * @param entryRowIndex
     */
    private void updateEntryMaterial(int entryRowIndex) {
		IFormView fv = this.getView();
		IDataModel dm = fv.getModel();

		DynamicObject entrymaterial = MMCUtils.getDataModelDynamicObjectData(dm, 
				"entrymaterial", entryRowIndex);
		Object baseUnit = null;

		// If the component or its base unit is missing, baseUnit stays null and the row's unit is
		// cleared, so the unit never points at another material's unit.
		if (StringUtils.isNotBlank(entrymaterial)) {
			DynamicObject baseunitObj = MMCUtils.getDynamicObjectDynamicObjectData(entrymaterial, 
					"baseunit");
			if (StringUtils.isNotBlank(baseunitObj)) {
				baseUnit = baseunitObj.getPkValue();
			}
		}

		dm.setValue("entryunit", baseUnit, entryRowIndex);
		// The unit field is refreshed explicitly on the changed row so the grid shows the new
		// value.
		fv.updateView("entryunit", entryRowIndex);
    }
    
    /**
     * 修改分母变更分子数量<br/>
     *
     * @param entryRowIndex
     */
    private void updateEntryQty(int entryRowIndex) {
		IFormView fv = this.getView();
		IDataModel dm = fv.getModel();
		
		BigDecimal entryqty = MMCUtils.getDataModelBigDecimalData(dm, 
				"entryqty", entryRowIndex);
		BigDecimal entryqtydenominator = MMCUtils.getDataModelBigDecimalData(dm, 
				"entryqtydenominator", entryRowIndex);
		// A missing, zero or negative denominator is replaced by 1 and written back to the row, so
		// the division below never divides by zero.
		if (StringUtils.isBlank(entryqtydenominator) || entryqtydenominator.compareTo(BigDecimal.ZERO) <= 0) {
			entryqtydenominator = BigDecimal.ONE;
			dm.setValue("entryqtydenominator", entryqtydenominator, entryRowIndex);
		}
		
		if (StringUtils.isNotBlank(entryqty)) {
			DynamicObject unitDy = MMCUtils.getDataModelDynamicObjectData(dm, 
					"entryunit", entryRowIndex);
			int precision = UnitUtils.getPrecision(unitDy);
			int roundingMode = UnitUtils.getRoundType(unitDy);

			// The unit's precision and round type drive the division. Example: qty 10, denominator
			// 3, precision 2 rounding half up gives 3.33; with denominator 0 it becomes 1 and the
			// result is 10.
			BigDecimal entryqtynumerator = entryqty.divide(entryqtydenominator, precision, roundingMode);

			dm.setValue("entryqtynumerator", entryqtynumerator, entryRowIndex);
		}
	}
    
    
    /**
     * 切换焦点<br/>
     */
	public void tabSelected(TabSelectEvent evt) {
	        
		// The event is checked by the base class first; if the check fails, neither the material
		// lock nor the tab controls are touched.
		if (!validTabSelected(evt)) {
			return;
		}
		
		IFormView fv = this.getView();
        IDataModel dm = fv.getModel();

        String tabPageKey = evt.getTabKey();

        int entryRowIndex = this.getEntryRowIndex();
        DynamicObject entryDO = dm.getEntryRowEntity("entry", entryRowIndex);

        // 设置组件是否可编辑,缺省是
        fv.setEnable(Boolean.TRUE, new String[] { "material" });
        
        // 子选项卡才执行呼叫更新
        if (!mTabPage.contains(tabPageKey)) {
			// Pages outside mTabPage return here, so their control visibility is not changed by
			// updateTabCtl.
			return;
		}
        
        if (entryRowIndex >= 0) {
        	if (tabPageKey.equalsIgnoreCase("tabpage_setupentry") && 
        			StringUtils.isNotBlank(entryDO)) {
        		
    			String materailattr = MMCUtils.getDynamicObjectStringData(entryDO, "entrymaterialattr");
    			
            	// A phantom-part component cannot have installation positions: the setup panel is
            	// hidden and the method returns before the child page and tab controls are
            	// updated. The row number in the message is index plus one.
            	if (MaterialAttrEnum.PHANTOMPART.getValue().equalsIgnoreCase(materailattr)) {
            		fv.showTipNotification(
         					String.format(
         							ResManager.loadKDString("第%s行组件的物料属性为虚拟件，无法设置安装位置。", "SuperBOMEdit_0", "mmc-pdm-formplugin"),
         							entryRowIndex + 1));
        			fv.setVisible(Boolean.FALSE, new String[] { "flex_setupentry" });
        			return;
				}
    		}
        	
			// 执行切换更新，非更新数据
			updateChildPage(tabPageKey, true);
        } else {
        	// With no selected component row only the tip is shown, but the tab's control
        	// visibility is still applied below.
        	fv.showTipNotification(
                 ResManager.loadKDString("请选择一行组件。", "SuperBOMEdit_1", "mmc-pdm-formplugin"));
        }
        this.updateTabCtl(tabPageKey);
    }
	
	/**
	 * 根据TAB页面设置控件显示<br/>
	 *
	 * @param tabPageKey
	 */
	private void updateTabCtl(String tabPageKey) {
		IFormView fv = this.getView();
        // Controls are shown first and hidden afterwards, so a key returned by both lists ends up
        // hidden.
        List<String> oprVisbleCtl = this.getOprVisibleCtls(tabPageKey);
        if (oprVisbleCtl.size() > 0) {
            fv.setVisible(Boolean.TRUE
            		, oprVisbleCtl.toArray(new String[oprVisbleCtl.size()]));
        }

        List<String> oprHideCtl = this.getOprHideCtls(tabPageKey);
        if (oprHideCtl.size() > 0) {
            fv.setVisible(Boolean.FALSE
            		, oprHideCtl.toArray(new String[oprHideCtl.size()]));
        }
	}
    
	
    @Override
    public void afterAddRow(AfterAddRowEventArgs evt){
		super.afterAddRow(evt);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent evt) {
    	super.beforeClosed(evt);

		IFormView fv = this.getView();
		if (fv == null) {
			return;
		}

		IDataModel dm = fv.getModel();
		if (dm == null) {
			return;
		}

		String billStatus = MMCUtils.getDataModelStringData(dm, 
				"status");

		// Unsaved-change checking on close only runs while status is A; in any other status the
		// form closes without that check.
		if (StringUtils.equals(billStatus, "A")) {
			evt.setCheckDataChange(true);
		} else {
			evt.setCheckDataChange(false);
		}
    }
    
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {

		// The base class check decides whether the picker is handled at all.
		if (!this.valideBeforeF7Select(evt)) {
			return;
		}

		QFilter filter = null;

		int rowIndex = evt.getRow();

		IDataEntityProperty srcDEP = evt.getProperty();
		String srcDEPName = srcDEP == null ? "" : srcDEP.getName();
		if (StringUtils.isBlank(srcDEPName)) {
			return;
		}

		if ("entrymaterial".equals(srcDEPName)) {
			filter = getEntryMaterialFilter(rowIndex);
		}

		// With no filter the picker's parameters are left unchanged; otherwise the filter replaces
		// the list filter. The cast assumes the F7 opens a list form.
		if (null != filter) {
			FormShowParameter fsp = evt.getFormShowParameter();
			ListShowParameter lsp = (ListShowParameter) fsp;

			ListFilterParameter lfp = lsp.getListFilterParameter();

			lfp.setFilter(filter);
			lsp.setListFilterParameter(lfp);

			evt.setFormShowParameter(lsp);
		}
	}
    
    /**
     * 触发子页面更新<br/>
     *
     * @param tabPageKey
     * @param isUpdateSubEntry
     */
    protected void updateChildPage(String tabPageKey, boolean isUpdateSubEntry) {

    	// This implementation does not read isUpdateSubEntry; only the match-control and
    	// character-rule pages trigger a refresh, and other page keys do nothing.
    	switch (tabPageKey) {
    	case "tabpage_matchctlentry":
    	case "tabpage_chararule":
    		this.updateFlexOptCtl(tabPageKey);
    		break;
    	default:
			break;
    	}
   }
    
    /**
     * 更新配置子页面<br/>
     *
     * @param tabPageKey
     */
    private void updateFlexOptCtl(String tabPageKey) {
		
    	// Returns early only when the view check fails and the page cache is blank at once.
    	if (!checkViewNotNull() && StringUtils.isBlank(this.getPageCache())) {
    		return;
        }
    	
		IFormView fv = this.getView();
        IDataModel dm = fv.getModel();

        int entryRowIndex = this.getEntryRowIndex();
        DynamicObject entryDO = null;
        if (entryRowIndex >= 0) {
            entryDO = dm.getEntryRowEntity("entry", entryRowIndex);
        }

        String suffix = getPageSuffix(tabPageKey);
        // No selected row, or no suffix for this page, means there is nothing to mirror.
        if (null == entryDO || StringUtils.isBlank(suffix)) {
        	return;
        }
        
        // 表头通用赋值
        updateFlexOptHeadCtl(dm, entryRowIndex, entryDO, suffix);
        
        // 配选控件赋值
        updateOptCtl(tabPageKey, entryDO, suffix, entryRowIndex);
        
	}
    
    private void updateFlexOptHeadCtl(IDataModel dm, int entryRowIndex, 
    		DynamicObject entryDO, String suffix) {
    	
    	// 开始变量赋值
        dm.beginInit();

        // 组件
        DynamicObject entryMFTInfoDO = MMCUtils.getDynamicObjectDynamicObjectData(entryDO,
        		"entrymaterial"); // Material
        Object entryMFTInfoPKObj = entryMFTInfoDO == null ? null : entryMFTInfoDO.getPkValue();
        // A missing primary key becomes 0, and any key of 0 or less is written as null. The
        // sequence shown is the index plus one, so index 0 is row 1.
        Long entryMFTInfoPK = entryMFTInfoPKObj == null ? 0L :
        	Long.parseLong(entryMFTInfoPKObj.toString());

        dm.setValue("entryseq" + suffix, entryRowIndex + 1);
        dm.setValue("entrymaterial" + suffix, entryMFTInfoPK <= 0L ? null : entryMFTInfoPK);

        // 单位
        DynamicObject entryMFTUnitDO = MMCUtils.getDynamicObjectDynamicObjectData(entryDO,
        		"entryunit");
        Object entryMFTUnitPKObj = entryMFTUnitDO == null ? null : entryMFTUnitDO.getPkValue();
        Long entryMFTUnitPK = entryMFTUnitPKObj == null ? 0L :
        	Long.parseLong(entryMFTUnitPKObj.toString());

        dm.setValue("entryunit" + suffix, entryMFTUnitPK <= 0L ? null : entryMFTUnitPK);

        // 变量赋值结束
        dm.endInit();
    }
    
    /**
     * 更新配选控件（非通用控件）<br/>
     *
     * @param tabPageKey
     * @param entryDO
     * @param suffix
     * @param entryRowIndex
     */
    private void updateOptCtl(String tabPageKey, DynamicObject entryDO, String suffix, int entryRowIndex) {
    	
    	IFormView fv = this.getView();
        IDataModel dm = fv.getModel();
        
        Object entrytype = MMCUtils.getDynamicObjectData(entryDO, "entrytype");
		// The mutual-exclusion option can only be edited when the row's entry type is B; every
		// other type, including blank, disables it.
		if (StringUtils.isNotBlank(entrytype) && StringUtils.equalsIgnoreCase(String.valueOf(entrytype), "B") ){
			fv.setEnable(Boolean.TRUE, new String[] { "mutuexcopt_optctl" });
		}else {
			fv.setEnable(Boolean.FALSE, new String[] { "mutuexcopt_optctl" });
		}
		
        // 表头赋值
        for (String tabHeadField : mTabHeadFields) {
            fv.updateView(tabHeadField + suffix);
        }          
        
	    // 配选控件赋值
        // 替换件Tab页初始化配选控件略微特殊
        if (StringUtils.equalsIgnoreCase(tabPageKey, "tabpage_matchctlentry")) {
		    	// 开始变量赋值
		        dm.beginInit();
		        
	            for (String optCtl : mOptCtls) {
	                // Removing the page suffix from the control key gives the entry property name;
	                // for example with suffix _optctl, qtyopt_optctl reads the row's qtyopt.
	                String optKey = optCtl.replace(suffix, "");
	                Object srcObj = entryDO.get(optKey);
	
	                dm.setValue(optCtl, srcObj);
	            }
	        // 变量赋值结束
	        dm.endInit();
	        // The cache is updated after endInit so the values loaded without events are kept
	        // before each control is redrawn.
	        dm.updateCache();
	        
	        for (String optCtl : mOptCtls) {
	            fv.updateView(optCtl);
	        }
        }
        
        
        DynamicObject entryMatoBJ = (DynamicObject) dm.getValue("entrymaterial", entryRowIndex);
        // A row without a component shows an error and returns before the opt control state is set
        // and before the manual triggers run.
        if(entryMatoBJ == null){
        	this.getView().showErrorNotification(
		                ResManager.loadKDString("请先填写组件编码。", "SuperBOMEdit_2", "mmc-pdm-formplugin"));
        	return;
        }
        String configProperties = entryMatoBJ.getString("configproperties");
        // 配置属性为2或3的组件不可选配
        if (!"2".equals(configProperties) && !"3".equals(configProperties)) {
        	fv.setEnable(Boolean.TRUE, new String[] { "opt_optctl" });
        }else {
        	// For configproperties 2 or 3 the opt flag is forced to false before it is disabled,
        	// so a disabled control never keeps true.
        	dm.setValue("opt_optctl", false);
        	fv.setEnable(Boolean.FALSE, new String[] { "opt_optctl" });
        }
	        
        // 手动触发选配控件，激活控件默认值
        manualCtlPropertyChanged("opt_optctl", entryRowIndex);
        // 手动触发选配控件，激活是否数量选配默认值
        manualCtlPropertyChanged("qtyopt_optctl", entryRowIndex);
    }
    
    /**
     * 手动触发选配值改变，依据默认值操作控件<br/>
     * 针对false、true 两种值
     * 
     * @param ctlKey
     * @param entryRowIndex
     */
    private void manualCtlPropertyChanged(String ctlKey, int entryRowIndex) {
	    IDataModel md = getModel();
	    Object optctl = MMCUtils.getDataModelData(md, ctlKey);
	    // Old and new value are the same object; propertyChanged(String, ChangeData) is called
	    // directly, which bypasses the isRealChanged filter in the event handler, so the handlers
	    // still run.
	    ChangeData qtyoptOptctlChange = new ChangeData(entryRowIndex, md.getDataEntity()
	    		, optctl, optctl);
	
	    // 手动触发
	    propertyChanged(ctlKey, qtyoptOptctlChange);
	}
    
    /**
     * 获取组件的Filter<br/>
     *
     * @return
     */
    private QFilter getEntryMaterialFilter(int rowIndex) {
    	
    	QFilter qfilter = null;
    	// A negative row, such as a header-level picker, gets no filter.
    	if (rowIndex < 0) {
			return qfilter;
		}
		
    	IDataModel dm = this.getModel();
    	DynamicObject material = MMCUtils.getDataModelDynamicObjectData(dm, "material");
    	if (material == null) {
    		return qfilter;
		}
    	
    	//替换件只有再选主件为配置件时才需要过滤一层    	
    	String configProperties = material.getString("configproperties");
    	// Only a configurable header material (configproperties 3) restricts the component list,
    	// excluding materials whose configproperties is 3 or 2; any other header material allows
    	// all components.
    	if ("3".equals(configProperties)) {
    		List<String> list = new ArrayList<String>(10);
    		list.add("3");
    		list.add("2");
    		qfilter = new QFilter("configproperties","not in",list);
		}
    	    	
    	return qfilter;
	}
    
    /**
     * 根据选配值处理<br/>
     *
     * @param propertyName
     * @param entryRowIndex
     * @param changeSet
     */
    private void changeOptVal(String propertyName, int entryRowIndex, ChangeData changeSet) {

		String valideMessage = "";
		IFormView fv = this.getView();
		IDataModel dm = fv.getModel();

		switch (propertyName) {
		// 通用选配
		case "opt_optctl":
			updateOptCtl(changeSet);
			break;
		// 最大数量选配
		case "maxqtyopt_optctl":
			valideMessage = checkOptQtyMessage(entryRowIndex);
			break;
		// 数量选配
		case "qtyopt_optctl":
			this.updateQtyOpt(entryRowIndex, changeSet);
			break;
		// After updating the preferred flags this case falls through to default, which only
		// breaks.
		case "preferopt_optctl": // 优选
			updateFirstChoose(entryRowIndex, changeSet);
		default:
			break;
		}
		

		if (valideMessage.length() > 0) {
			fv.showTipNotification(valideMessage);
		} else {
			// The header control key without _optctl gives the entry field; for example opt_optctl
			// writes the new value to opt on the row.
			String optPropName = propertyName.replace("_optctl", "");
			dm.setValue(optPropName, ChangeDataUtil.getNewValue(changeSet), entryRowIndex);
		}
	}

	/**
	 * 更新【优选】，Model值以及控件状态<br/>
	 * 
	 * @param entryRowIndex
	 * @param changeSet
	 */
	public void updateFirstChoose(int entryRowIndex, ChangeData changeSet) {

		IFormView fv = this.getView();
		IDataModel dm = fv.getModel();

		// Only switching the flag on changes other rows; switching it off returns and leaves the
		// row value to changeOptVal.
		boolean firstChoose = (Boolean)changeSet.getNewValue();

		if (!firstChoose) {
			return;
		}
		DynamicObjectCollection supBomEntryCol = dm.getEntryEntity("entry");
		// Every row is cleared and only the current row is set, so at most one component stays
		// preferred. The writes go straight to the entry objects and raise no property change.
		for (DynamicObject supBomEntry : supBomEntryCol) {
			supBomEntry.set("preferopt", Boolean.valueOf(false));
		}

		DynamicObject entryObj = (DynamicObject) supBomEntryCol.get(entryRowIndex);

		entryObj.set("preferopt", Boolean.valueOf(true));
	}
	
	/**
	 * 更新【其他选配】，Model值以及控件状态<br/>
	 *
	 * @param changeSet
	 */
	private void updateOptCtl(ChangeData changeSet) {
		 
       IFormView fv = this.getView();
       IDataModel dm = fv.getModel();

       Object propValueObj = ChangeDataUtil.getNewValue(changeSet);
       // 变更值为True时启用优选控件
       if (StringUtils.isNotBlank(propValueObj)
       		&& (Boolean) propValueObj) {
            fv.setEnable(Boolean.TRUE
            		, new String[] { "preferopt_optctl" });
       } else {
           fv.setEnable(Boolean.FALSE
	          , new String[] { "preferopt_optctl" });
           dm.setValue("preferopt_optctl", Boolean.FALSE);
	   }
	}
	
	
	/**
	 * 处理【是否数量选配】控制变化操作<br/>
	 *
	 * @param entryRowIndex
	 * @param changeSet
	 */
	private void updateQtyOpt(int entryRowIndex, ChangeData changeSet) {
		IFormView fv = this.getView();
		IDataModel dm = fv.getModel();

		Object propValueObj = ChangeDataUtil.getNewValue(changeSet);
		// The minimum and maximum quantity controls are editable only while quantity option is
		// true.
		if (StringUtils.isNotBlank(propValueObj) && (Boolean) propValueObj) {
			fv.setEnable(Boolean.TRUE, new String[] { "minqtyopt_optctl" });
			fv.setEnable(Boolean.TRUE, new String[] { "maxqtyopt_optctl" });
		} else {
			fv.setEnable(Boolean.FALSE, new String[] { "minqtyopt_optctl" });
			fv.setEnable(Boolean.FALSE, new String[] { "maxqtyopt_optctl" });
		}

		if (!(Boolean) propValueObj) {
			// Turning quantity option off resets both limits to zero and redraws them.
			dm.setValue("minqtyopt_optctl", BigDecimal.ZERO);
			dm.setValue("maxqtyopt_optctl", BigDecimal.ZERO);
			fv.updateView("minqtyopt_optctl");
			fv.updateView("maxqtyopt_optctl");
		} else {
			BigDecimal maxQtyOpt = MMCUtils
					.getDataModelBigDecimalData(dm,
							"maxqtyopt_optctl");
			BigDecimal minQtyOpt = MMCUtils
					.getDataModelBigDecimalData(dm,
							"minqtyopt_optctl");
			BigDecimal entryqty = MMCUtils
					.getDataModelBigDecimalData(dm,
							"entryqty", entryRowIndex);
			// Limits are seeded only when both are still zero. Example: entryqty 5 with min 0 and
			// max 0 gives min 5 and max 5; an existing range of 2 to 8 is kept.
			if (maxQtyOpt.compareTo(BigDecimal.ZERO) == 0
					&& minQtyOpt.compareTo(BigDecimal.ZERO) == 0) {
				dm.setValue("minqtyopt_optctl", entryqty);
				dm.setValue("maxqtyopt_optctl", entryqty);
			}
		}
	}
    
    /**
   	 * 配选：异常信息<br/>
   	 *
   	 * @return
   	 */
   	private String checkOptQtyMessage(int entryRowIndex) {

   		String errMessage = "";

   		IFormView fv = this.getView();
   		IDataModel dm = fv.getModel();

   		BigDecimal maxQtyOpt = MMCUtils.getDataModelBigDecimalData(dm, 
   				"maxqtyopt_optctl");
   		BigDecimal minQtyOpt = MMCUtils.getDataModelBigDecimalData(dm, 
   				"minqtyopt_optctl");

   		// Reads the header controls, not the row. Example: min 5 and max 3 on index 0 gives a
   		// message naming row 1; equal values pass.
   		if (minQtyOpt.compareTo(maxQtyOpt) > 0) {
   			errMessage = String.format(
   					ResManager.loadKDString("组件第%s行,选配控制“最小数量”大于“最大数量”。", "SuperBOMEdit_3", "mmc-pdm-formplugin"),
   					entryRowIndex + 1);
   		}

   		return errMessage;
   	}

    
    
}
