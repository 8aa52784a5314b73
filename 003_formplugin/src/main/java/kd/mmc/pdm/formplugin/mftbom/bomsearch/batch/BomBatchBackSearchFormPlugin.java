/*
 * Runs the batch reverse BOM query report form, built on BomBatchSearchFormPlugin, around an entry
 * grid called queryentry. Each row of that grid holds either a material or a feature type, never
 * both, and its unit defaults from the chosen item. Rows are typed in directly or imported from
 * Excel through a modal import form. Before a query runs, verifyQuery checks the header filter and
 * every row, and addCustomParam then passes the rows on as a custom parameter. The page cache flag
 * isIgnoreChangeListener is shared between the change handler and its own reverting writes.
 */
package kd.mmc.pdm.formplugin.mftbom.bomsearch.batch;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.filter.ReportFilter;
import kd.mmc.pdm.common.util.MMCUtils;
import kd.mmc.pdm.common.util.PdmParamSetHelper;

/**
 * <p>
 * 描述：BOM批反插件
 * <p>
 *
 */
public class BomBatchBackSearchFormPlugin extends BomBatchSearchFormPlugin {
	private static Log log = LogFactory.getLog(BomBatchBackSearchFormPlugin.class);

	/**
	 * Column order for TableValueSetter in addToEntry; each row array there must list its values
	 * in exactly this order, because columns are matched by position.
	 */
	private static String[] fieldArray = new String[] { "querymaterial", "queryfeaturetype", "querybomversion",
			"queryinsteadnum", "queryqty", "queryunit" };

	/**
	 * 描述：需排序及过滤的字段集合
	 */
	@Override
	public Set<String> sortAndFilterFieldSet() {
		// A TreeSet is used, so the field names come back in alphabetical order, and each call
		// builds a new set.
		return new TreeSet<>(Arrays.asList("level", "materialattr", "rootmaterialid", "rootfeaturetype", "materialid",
				"entrymaterialid", "pconfigcode", "entryqtytype", "featuretype",
				"featuretypename"));
	};

    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
    	super.initDefaultQueryParam(queryParam);
    	// Runs after the parent's defaults, so this fixed record id is what the bomexpandconfig
    	// field holds when the form opens.
    	this.getModel().setValue("bomexpandconfig", Long.valueOf(1637711947497568256L));
    }
    
	@SuppressWarnings("rawtypes")
    @Override
	public void propertyChanged(PropertyChangedArgs e) {
		// The flag is "true" only around the reverting setValue calls below, so the change event
		// those writes raise returns here without clearing fields a second time.
		String isIgnoreChangeListener = (String)this.getPageCache().get("isIgnoreChangeListener");
		if ("true".equals(isIgnoreChangeListener)) {
			return;
		}
		String propertyName = e.getProperty().getName();
		ChangeData[] changeData = e.getChangeSet();
		// Only the first entry of the change set is read, so the handler treats each event as a
		// single-cell change.
		Object oldValue = changeData[0].getOldValue();
		Object newValue = changeData[0].getNewValue();
		int rowIndex = changeData[0].getRowIndex();
		IFormView view = getView();
		IDataModel model = view.getModel();
		if ("querymaterial".equals(propertyName)) {
			// Version and instead number depend on the material, so they are cleared before any
			// check; when the new material is then rejected and reverted, they stay cleared. The
			// unit is cleared only when no feature type holds the row, since the unit then came
			// from the material.
			model.setValue("querybomversion", null, rowIndex);
			model.setValue("queryinsteadnum", null, rowIndex);
			Object queryFeatureType = model.getValue("queryfeaturetype", rowIndex);
			if (queryFeatureType == null) {
				model.setValue("queryunit", null, rowIndex);
			}
			// Clearing the material ends here and leaves the row without a unit.
			if (newValue == null) {
				return;
			}

			// A row may hold a material or a feature type but not both. For example, if row index
			// 2 already has a feature type and a material is picked, the tip names row 3 (rowIndex
			// + 1) and the material reverts to oldValue.
			if (queryFeatureType != null) {
				getView().showTipNotification(String
						.format(ResManager.loadKDString("当前第“%1$s”行数据已存在特征类，不允许同时输入物料编码数据。",
								"BomBatchBackSearchFormPlugin_0", "mmc-pdm-formplugin", new Object[0]), rowIndex + 1));
				// Turns the flag on so that the propertyChanged raised by this setValue is
				// skipped; the flag is set back to "false" right after.
				getPageCache().put("isIgnoreChangeListener", "true");
				model.setValue("querymaterial", oldValue, rowIndex);
				getPageCache().put("isIgnoreChangeListener", "false");
			} else {
				DynamicObject materialObj = (DynamicObject) newValue;
				// The unit defaults to the material's base unit. If the material has none, a tip
				// is shown and the row keeps an empty unit.
				DynamicObject baseUnit = (DynamicObject) materialObj.get("baseunit");
				if (baseUnit == null) {
					getView().showTipNotification(ResManager.loadKDString("物料对应的基本单位为空。",
							"BomBatchBackSearchFormPlugin_1", "mmc-pdm-formplugin", new Object[0]));
					return;
				}
				model.setValue("queryunit", baseUnit, rowIndex);
				view.updateView("querybomversion", rowIndex);
				view.updateView("queryinsteadnum", rowIndex);
				view.updateView("queryunit", rowIndex);
			}
		} else if ("queryfeaturetype".equals(propertyName)) {
			// Mirrors the material branch, but reads the unit from the feature type's "basicunit"
			// field and leaves version and instead number untouched.
			Object queryMaterial = model.getValue("querymaterial", rowIndex);
			if (queryMaterial == null) {
				model.setValue("queryunit", null, rowIndex);
			}
			if (newValue == null) {
				return;
			}

			if (queryMaterial != null) {
				getView().showTipNotification(String
						.format(ResManager.loadKDString("当前第“%1$s”行数据已存在物料编码类，不允许同时输入特征类数据。",
								"BomBatchBackSearchFormPlugin_2", "mmc-pdm-formplugin", new Object[0]), rowIndex + 1));
				getPageCache().put("isIgnoreChangeListener", "true");
				model.setValue("queryfeaturetype", oldValue, rowIndex);
				getPageCache().put("isIgnoreChangeListener", "false");
			} else {
				DynamicObject featureType = (DynamicObject) newValue;
				DynamicObject baseUnit = (DynamicObject) featureType.get("basicunit");
				if (baseUnit == null) {
					getView().showTipNotification(ResManager.loadKDString("特征类对应的基本单位为空。",
							"BomBatchBackSearchFormPlugin_3", "mmc-pdm-formplugin", new Object[0]));
					return;
				}
				model.setValue("queryunit", baseUnit, rowIndex);
				view.updateView("queryunit", rowIndex);
			}
		}
	}

    @Override
	public void setExcelName(List<String> list) {
    	// The file name is the localized prefix followed by getExcelName(searchdate, org). It is
    	// added to the list before the parent call, so it is already there when the parent handles
    	// the list.
    	String name = ResManager.loadKDString("BOM批量反查_", "BomBatchBackSearchFormPlugin_4", "mmc-pdm-formplugin", new Object[0]);
		Date searchDate =(Date) this.getModel().getValue("searchdate");
		DynamicObject org =(DynamicObject) this.getModel().getValue("org");
		name = name + this.getExcelName(searchDate, org);
		list.add(name);
    	super.setExcelName(list);
    }
    
    @Override
    public void beforeQuery(ReportQueryParam reportQueryParam) {
    	// The entry rows are put into the custom parameter before the parent's beforeQuery runs.
    	this.addCustomParam( reportQueryParam);
        super.beforeQuery(reportQueryParam);
        // Once a query starts, the filter panel collapses and the toolbar and result list are
        // shown.
        ReportFilter reportfilterap = (ReportFilter) this.getControl("reportfilterap");
        //隐藏过滤面板
        reportfilterap.setCollapse(true);
        this.getView().setVisible(true, new String[] {"toolbarap","reportlistap"});
    }
    
    public void addCustomParam(ReportQueryParam reportQueryParam) {
    	DynamicObjectCollection queryEntry = this.getModel().getEntryEntity("queryentry");
    	Map<String, Object> customParam = reportQueryParam.getCustomParam();
		// When no map exists, a new one is created; otherwise the existing map gets the extra key.
		// Either way the map is set back on the parameter.
		if(customParam == null ) {
			customParam = new HashMap<>(16);
		}
		customParam.put("queryentry", queryEntry);
		reportQueryParam.setCustomParam(customParam);
    }
    
    @Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		IDataEntityProperty srcDEP = e.getProperty();
		String srcDEPName = srcDEP == null ? null : srcDEP.getName();
		IFormView view = this.getView();
		IDataModel model = view.getModel();
		FormShowParameter fsp = e.getFormShowParameter();
		// Only list-style pickers that carry a ListFilterParameter are handled; any other picker
		// opens unchanged.
		if (fsp == null) {
			return;
		}
		ListShowParameter lsp = fsp instanceof ListShowParameter ? (ListShowParameter) fsp : null;
		ListFilterParameter lfp = lsp == null ? null : lsp.getListFilterParameter();
		if (lsp == null) {
			return;
		}
		if (lfp == null) {
			return;
		}
		int rowIndex = e.getRow();
		// Material and feature type picks depend on the organization, so they are cancelled with a
		// tip while org is empty.
		if("querymaterial".equalsIgnoreCase(srcDEPName) ||"queryfeaturetype".equalsIgnoreCase(srcDEPName)  ) {
			DynamicObject orgObj = (DynamicObject)model.getValue("org");
			if(orgObj==null) {
				this.getView().showTipNotification(ResManager.loadKDString("请填写使用组织。", "BomBatchBackSearchFormPlugin_5", "mmc-pdm-formplugin", new Object[0]));
				e.setCancel(true);
				return;	
			}	
		}
		List<QFilter> qFilterList = new ArrayList<>();
		// The BOM version picker lists only versions whose material equals this row's material.
		// With no material on the row, no filter is added.
		if ("querybomversion".equalsIgnoreCase(srcDEPName)) {
			DynamicObject materialInfoObj = (DynamicObject) model.getValue("querymaterial", rowIndex);
			if (materialInfoObj != null) {
				qFilterList.add(new QFilter("material", "=", materialInfoObj.getPkValue()));
			}
		} 
		// Filters are applied only when one was built, so other pickers keep their default list
		// filter; setQFilters replaces the filter list with this one.
		if (!MMCUtils.isEmptyList(qFilterList)) {
			lfp.setQFilters(qFilterList);
			lsp.setListFilterParameter(lfp);
			e.setFormShowParameter(lsp);
		}

	}
    
    @Override
    public boolean verifyQuery(ReportQueryParam reportQueryParam) {
        // The header values come from the report filter, but the rows are read from the model. The
        // checks run in order: showtype, searchdate, org, bomexpandconfig, each row, and then the
        // row count. The first failure shows a tip and returns false.
        FilterInfo filterInfo = reportQueryParam.getFilter();
        Date searchDate = (Date) filterInfo.getDate("searchdate");
        DynamicObject org= (DynamicObject) filterInfo.getDynamicObject("org");
        String showtype = (String) filterInfo.getString("showtype");
        DynamicObject bomexpandconfig = (DynamicObject) filterInfo.getDynamicObject("bomexpandconfig");
        if(showtype==null || "".equals(showtype)) {
        	this.getView().showTipNotification(ResManager.loadKDString("请选择展开方式。", "BomBatchBackSearchFormPlugin_6", "mmc-pdm-formplugin", new Object[0]));
        	return false;
        }
        if(searchDate==null) {
        	this.getView().showTipNotification(ResManager.loadKDString("请填写查询时间。", "BomBatchBackSearchFormPlugin_7", "mmc-pdm-formplugin", new Object[0]));
        	return false;
        }
        if(org==null ) {
			this.getView().showTipNotification(ResManager.loadKDString("请填写使用组织。", "BomBatchBackSearchFormPlugin_5", "mmc-pdm-formplugin", new Object[0]));
			return false;	
		}
        if(bomexpandconfig ==null ) {
			this.getView().showTipNotification(ResManager.loadKDString("请填写BOM展开设置。", "BomBatchBackSearchFormPlugin_15", "mmc-pdm-formplugin", new Object[0]));
			return false;
		}
    	
		DynamicObjectCollection queryEntry = this.getModel().getEntryEntity("queryentry");
		if (!queryEntry.isEmpty()) {
			for(int i=0;i<queryEntry.size();i++) {
				DynamicObject entry = queryEntry.get(i);
				DynamicObject querymaterial = entry.getDynamicObject("querymaterial");
				DynamicObject queryfeaturetype = entry.getDynamicObject("queryfeaturetype");
				// Each row needs exactly one of material or feature type; the tip gives the
				// 1-based row number.
				if (querymaterial == null && queryfeaturetype == null) {
					this.getView()
							.showTipNotification(
									String.format(ResManager.loadKDString("请注意：第“%1$s”行必须填写“物料编码”与“特征类查询”其中一项。",
											"BomBatchBackSearchFormPlugin_8", "mmc-pdm-formplugin", new Object[0]), i + 1));
					return false;
				}
				if (null != querymaterial && null != queryfeaturetype) {
					this.getView().showTipNotification(String
							.format(ResManager.loadKDString("第“%1$s”行数据特征类与物料编码不允许在一行中同时填写。",
									"BomBatchBackSearchFormPlugin_9", "mmc-pdm-formplugin", new Object[0]), i + 1));
					return false;
				}
				
				BigDecimal demandcount = entry.getBigDecimal("queryqty");
				// Zero asks for a quantity, and a negative value is rejected as not greater than
				// 0. For example, with -1, ZERO.compareTo(-1) is 1, so the second check fires.
				if (BigDecimal.ZERO.compareTo(demandcount) == 0) {
					this.getView().showTipNotification(String.format(
							ResManager.loadKDString("请填写第“%1$s”行分录的需求数量。", "BomBatchBackSearchFormPlugin_10", "mmc-pdm-formplugin", new Object[0]), i + 1));
					return false;
				}
				if (BigDecimal.ZERO.compareTo(demandcount) > 0) {
					this.getView().showTipNotification(String.format(
							ResManager.loadKDString("第“%1$s”行分录需求数量必须大于0。", "BomBatchBackSearchFormPlugin_11", "mmc-pdm-formplugin", new Object[0]), i + 1));
					return false;
				}
			}
			
			// The row limit is checked only after every row passes. For example, 501 rows against
			// a limit of 500 shows a tip with both numbers.
			int maxSize = this.getMaxQuerySize();
			if (queryEntry.size() > maxSize) {
				this.getView()
						.showTipNotification(String.format(ResManager.loadKDString("物料数据量“%1$s”超过最大限制数“%2$s”，请重新查询。",
								"BomBatchBackSearchFormPlugin_12", "mmc-pdm-formplugin", new Object[0]), queryEntry.size(), maxSize));
				return false;
			}
			
		}else {
			// An empty entry grid never reaches the query.
			this.getView().showTipNotification(ResManager.loadKDString("查询数据清单中无数据。", "BomBatchBackSearchFormPlugin_13", "mmc-pdm-formplugin", new Object[0]));
			return false;
		}
        return true;
    }

    @Override
    public void registerListener(EventObject e) {
        // Registers this plugin as the before-F7 listener on the four entry base-data fields;
        // beforeF7Select then tells them apart by property name.
        BasedataEdit bomVersionBaseData = (BasedataEdit) this.getControl("querybomversion");
        bomVersionBaseData.addBeforeF7SelectListener(this);
        BasedataEdit materialBaseData = (BasedataEdit) this.getControl("querymaterial");
        materialBaseData.addBeforeF7SelectListener(this);
        
        BasedataEdit featureTypeBaseData = (BasedataEdit) this.getControl("queryfeaturetype");
        featureTypeBaseData.addBeforeF7SelectListener(this);
        
        BasedataEdit insteadNumBaseData = (BasedataEdit) this.getControl("queryinsteadnum");
        insteadNumBaseData.addBeforeF7SelectListener(this);
   }

	@Override
	public void addToEntry(String excelData) {
		// The parent handles the data first. The same string is then parsed as a JSON array of row
		// objects, and a null or empty array adds no rows.
		super.addToEntry(excelData);
		JSONArray excelDataArray = JSON.parseArray(excelData);
		if (excelDataArray == null || excelDataArray.isEmpty()) {
			return;
		}
    	TableValueSetter vs = new TableValueSetter(fieldArray);
    	IFormView view = this.getView();
    	AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
    	// All rows are created between beginInit and endInit, and the entry view is refreshed once
    	// at the end.
    	model.beginInit();
		for (int i = 0; i < excelDataArray.size(); i++) {
			JSONObject jsonData = (JSONObject) excelDataArray.get(i);
			List<Object[]> listValues = new ArrayList<>(16);
			List<Object> listValue = new ArrayList<>(16);
			// Ids are read as Long, so a missing key gives null and leaves that cell empty.
			Long materialId = jsonData.getLong("querymaterial");
			Long unitId = jsonData.getLong("queryunit");
			Long bomVersionId = jsonData.getLong("querybomversion");
			Long featureTypeId = jsonData.getLong("queryfeaturetype");
			Long insteadNumId = jsonData.getLong("queryinsteadnum");
			BigDecimal qty = jsonData.getBigDecimal("queryqty");
			// The add order must match fieldArray: material, feature type, version, instead
			// number, quantity, unit.
			listValue.add(materialId);
			listValue.add(featureTypeId);
			listValue.add(bomVersionId);
			listValue.add(insteadNumId);
			listValue.add(qty);
			listValue.add(unitId);
			
			// Each pass builds one value array, so each JSON object adds exactly one row to the
			// setter.
			listValues.add(listValue.toArray());
			if (!listValues.isEmpty()) {
				for (Object[] value: listValues) {
					vs.addRow(value);
				}
			}
		}
		model.batchCreateNewEntryRow("queryentry", vs);
		model.endInit();
		view.updateView("queryentry");
	}
	
	private int getMaxQuerySize() {
		// The row limit comes from the PDM parameter BomBatchBackSearch_MaxSize.
		return PdmParamSetHelper.getIntParamValue("BomBatchBackSearch_MaxSize");
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate formOperate = (AbstractOperate) args.getSource();
		String key = formOperate.getOperateKey();
		// An import needs the organization, so the operation is cancelled with a tip while org is
		// empty.
		if ("importexcelentry".equals(key)) {
			DynamicObject org =(DynamicObject) this.getModel().getValue("org");
			if(org==null) {
				this.getView().showTipNotification(ResManager.loadKDString("请填写使用组织。", "BomBatchBackSearchFormPlugin_5", "mmc-pdm-formplugin", new Object[0]));
				args.setCancel(true);
				return;	
			}			
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String key = args.getOperateKey();
		if ("importexcelentry".equals(key)) {
			// Opens pdm_bomexcelimport as a modal form and tags it with bombatchquerytype
			// "bombatchbacksearch". The close callback id equals the form id, so the import result
			// can be matched to this request.
			Map<String, Object> para = new HashMap<>();
			String importEntity = "pdm_bomexcelimport";
			para.put("formId", importEntity);
			FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
			showParameter.setCustomParam("bombatchquerytype", "bombatchbacksearch");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCloseCallBack(new CloseCallBack(this, importEntity));
			showParameter.setCaption(ResManager.loadKDString("批量反查数据引入", "BomBatchBackSearchFormPlugin_14", "mmc-pdm-formplugin", new Object[0]));
			getView().showForm(showParameter);
		}
	}

}
