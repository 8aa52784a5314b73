/*
 * Runs the filter panel of a BOM report that serves both the pdm_bomforwardsearch and
 * pdm_bombacksearch forms, branching on the form or entity id where their rules differ. On load it
 * hides fields and presets the use-organisation and expand-config filters. F7 pickers are narrowed
 * by the chosen material or by the user's permitted organisations, and field changes clear or fill
 * dependent fields and toggle the tree panel. verifyQuery blocks a search until the required
 * filters pass. beforeQuery stores the material and feature-type numbers in the page cache, and
 * setExcelName later reads them to build the export file name.
 */
package kd.mmc.pdm.formplugin.mftbom.bomsearch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.IReportView;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.web.DispatchServiceHelper;
import kd.mmc.pdm.common.util.MMCUtils;
import kd.mmc.pdm.common.util.ORGAndPermissionUtils;

public class BOMBackSearchPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener, IDataModelChangeListener {
	
	// 初始化默认的查询参数
 	@Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
		// The form id decides the layout: only the back-search form hides the BOM number filter.
		// The isshowlast field is hidden on both forms here and shown again by propertyChanged
		// when the expand type is not "A".
		String formId = getView().getFormShowParameter().getFormId();
		super.initDefaultQueryParam(queryParam);
		if ("pdm_bombacksearch".equals(formId)) {
			// 隐藏BOM单号
			this.getView().setVisible(Boolean.FALSE, new String[]{"bomno"});
		}
		// 隐藏反查是否展示最新版别
		this.getView().setVisible(Boolean.FALSE, new String[]{"isshowlast"});

		// Organisation and user come from the current request, so the default use-organisation
		// depends on who opens the form and from which organisation.
		RequestContext rc = RequestContext.get();
		long orgId = rc.getOrgId();
		long userId = rc.getCurrUserId();
		// 使用组织
		initOrg(orgId,userId);

		// The expand-config filter is always preset to this fixed id. verifyQuery rejects the
		// query if the user later clears it.
		getModel().setValue("bomexpandconfig",1637711947497568256L);//将BOMexpandconfig 设置为1637711947497568256L
    }

	/**
	 * 用于初始化查询筛选条件中的使用组织
	 * @param orgId 当前组织
	 */
	public void initOrg(Long orgId,Long userId){
		IReportView view = this.getView();
        IDataModel model = view.getModel();
        // An org id of 0 means there is no current organisation, so the field is set to 0 and the
        // permission lookup is skipped.
        if(orgId==0){
        	model.setValue("org",0L);
        	return;
            }
        String entityNum = model.getDataEntityType().getName();
        String appId = model.getDataEntityType().getAppId();
        // The organisation is resolved through ORGAndPermissionUtils from this report's entity
        // name and app id plus fixed permission arguments. Whatever it returns is written to the
        // org field as is.
        Long orgByUserOrg = ORGAndPermissionUtils.getOrgByUserOrg(userId,orgId,entityNum,appId,"47150e89000000ac","04");

        model.setValue("org",orgByUserOrg);
    }

    @Override
    public void registerListener(EventObject e) {
		String formId = getView().getFormShowParameter().getFormId();
		//注册F7事件
		BasedataEdit bomVersionText = (BasedataEdit) this.getView().getControl("bomversion");
		BasedataEdit configCodeText = (BasedataEdit) this.getView().getControl("configcode");
		BasedataEdit materialnoText = (BasedataEdit) this.getView().getControl("materialno");
		BasedataEdit bomNoText = (BasedataEdit) this.getView().getControl("bomno");
		BasedataEdit orgText = (BasedataEdit) this.getView().getControl("org");
		bomVersionText.addBeforeF7SelectListener(this);
		if(configCodeText!=null){
			configCodeText.addBeforeF7SelectListener(this);
		}
		materialnoText.addBeforeF7SelectListener(this);
		orgText.addBeforeF7SelectListener(this);
		// The back-search form hides bomno in initDefaultQueryParam, so no F7 listener is attached
		// to it there.
		if (!"pdm_bombacksearch".equals(formId)) {
			bomNoText.addBeforeF7SelectListener(this);
		}
    }

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		String formId = getView().getFormShowParameter().getFormId();
		// Checks run in a fixed order and stop at the first failure: one tip is shown and false is
		// returned, so the query does not run.
		FilterInfo filterInfo = queryParam.getFilter();
		Date searchDate = filterInfo.getDate("searchdate");
		DynamicObject materialObj = filterInfo.getDynamicObject("materialno");
		filterInfo.getDynamicObject("bomtype");
		DynamicObject org = filterInfo.getDynamicObject("org");
		filterInfo.getDynamicObject("configcode");
		DynamicObject bomexpandconfig = filterInfo.getDynamicObject("bomexpandconfig");
		BigDecimal demandcount = filterInfo.getBigDecimal("demandcount");
		String showtype = filterInfo.getString("showtype");
		if(showtype == null || "".equals(showtype)){
			this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u5c55\u5f00\u65b9\u5f0f\u3002", "BOMBackSearchPlugin_0", "mmc-pdm-formplugin", new Object[0]));
			return false;
		}
		if(searchDate==null){
			this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u586b\u5199\u67e5\u8be2\u65f6\u95f4\u3002", "BOMBackSearchPlugin_1", "mmc-pdm-formplugin", new Object[0]));
			return false;
		}
		// The forward form requires a material. The back-search form accepts an empty material
		// when a feature type is given, which the next block checks.
		if(materialObj==null){
			// 校验物料
			if(!"pdm_bombacksearch".equals(formId)) {
				// 不是BOM反查界面报错
				this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u586b\u5199\u7269\u6599\u7f16\u7801\u3002", "BOMBackSearchPlugin_2", "mmc-pdm-formplugin", new Object[0]));
				return false;
			}
		}

		if("pdm_bombacksearch".equals(formId)){
			// 校验特征类or 物料：不能同时为空
			DynamicObject featureType = filterInfo.getDynamicObject("featuretypeid");
			if(featureType==null && materialObj == null){
				this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u586b\u5199\u7269\u6599\u7f16\u7801\u6216\u7279\u5f81\u7c7b\u3002", "BOMBackSearchPlugin_3", "mmc-pdm-formplugin", new Object[0]));
				return false;
			}
		}

		if(bomexpandconfig==null){
			this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u586b\u5199BOM\u5c55\u5f00\u8bbe\u7f6e\u3002", "BOMBackSearchPlugin_4", "mmc-pdm-formplugin", new Object[0]));;
			return false;
		}
		if(org==null){
			this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u586b\u5199\u4f7f\u7528\u7ec4\u7ec7\u3002", "BOMBackSearchPlugin_5", "mmc-pdm-formplugin", new Object[0]));;
			return false;
		}
		// Zero and negative demand counts get different tips. For example, -1 passes the zero
		// check and fails the next one.
		if(BigDecimal.ZERO.compareTo(demandcount) == 0){
			this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u586b\u5199\u9700\u6c42\u6570\u91cf\u3002", "BOMBackSearchPlugin_6", "mmc-pdm-formplugin", new Object[0]));;
			return false;
		}
		if(BigDecimal.ZERO.compareTo(demandcount) > 0){
			this.getView().showTipNotification(ResManager.loadKDString("\u9700\u6c42\u6570\u91cf\u5fc5\u987b\u5927\u4e8e0\u3002", "BOMBackSearchPlugin_7", "mmc-pdm-formplugin", new Object[0]));;
			return false;
		}

		// levelcount must lie within 1..30 inclusive. For example, 0 and 31 are rejected and 30
		// passes.
		int levelCount = filterInfo.getInt("levelcount");
		if(levelCount<1 || levelCount>30){
			// 显示层数要求在1-30之间
			this.getView().showTipNotification(ResManager.loadKDString("\u663e\u793a\u5c42\u6570\u5fc5\u987b\u57281-30\u8303\u56f4\u5185\u3002", "BOMBackSearchPlugin_11", "mmc-pdm-formplugin", new Object[0]));;
			return false;
		}
		return true;
	}

	@Override
    public void formatDisplayFilterField(FormatShowFilterEvent evt) {
        super.formatDisplayFilterField(evt);
    }
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		// 事件源属性
		IDataEntityProperty srcDEP = e.getProperty();
		String srcDEPName = (srcDEP == null ? null : srcDEP.getName());
		IFormView view = this.getView();
		IDataModel model = view.getModel();
		// 列表显示参数
		FormShowParameter fsp = e.getFormShowParameter();
		// Only list-style pickers that carry a filter parameter can be narrowed. Any other picker
		// returns here unchanged.
		if(fsp==null) return;
		ListShowParameter lsp = (fsp instanceof ListShowParameter ? (ListShowParameter)fsp : null);
		// 查询过滤参数
		ListFilterParameter lfp = (lsp == null ? null : lsp.getListFilterParameter());
		if(lsp==null)return;
		if(lfp==null)return;
		// Opening the material picker before a use-organisation is chosen throws, so the user must
		// fill org first.
		if("materialno".equalsIgnoreCase(srcDEPName)){
			DynamicObject orgObj = (DynamicObject) model.getValue("org");
			if(orgObj==null){
				throw new KDBizException(ResManager.loadKDString("\u8bf7\u586b\u5199\u4f7f\u7528\u7ec4\u7ec7\u3002", "BOMBackSearchPlugin_5", "mmc-pdm-formplugin", new Object[0]));
			}
		}
		List<QFilter> qFilterList = new ArrayList<>();
		if("bomversion".equalsIgnoreCase(srcDEPName)){
			DynamicObject materialInfoObj = (DynamicObject) model.getValue("materialno");
			if(materialInfoObj!=null){
				// The version picker filters on the material's masterid, not its id.
				long materialId = materialInfoObj.getLong("masterid");
				QFilter qFilter = new QFilter("material","=", materialId);
				qFilterList.add(qFilter);
			}
		}
		//过滤有权限的组织
		if("org".equals(srcDEPName)){
			RequestContext requestContext = RequestContext.get();
			long userID = Long.parseLong(requestContext.getUserId());
			String formId = this.getView().getFormShowParameter().getFormId();
			// Permitted organisations are looked up for the pdm app and this form's id. A user
			// with all-organisation permission gets no id filter.
			HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(userID,BizAppServiceHelp.getAppIdByAppNumber("pdm"), formId, "47150e89000000ac");
			if(!hasPermOrgResult.hasAllOrgPerm()){
				List<Long> orgIds = hasPermOrgResult.getHasPermOrgs();
				qFilterList.add(new QFilter("id","in",orgIds));
			}
		}
		// The picker's QFilters are replaced only when at least one filter was built. Otherwise
		// the picker keeps its own parameter.
		if(!MMCUtils.isEmptyList(qFilterList)){
			lfp.setQFilters(qFilterList);
			lsp.setListFilterParameter(lfp);
			e.setFormShowParameter(lsp);
		}
	}
	
	 /**
     * 添加数据属性变化监听，动态的修改表格中的数据属性值或状态
     * @param e
     */
 	@Override
    public void propertyChanged(PropertyChangedArgs e) {
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        // Dispatches on the name of the changed field. Each branch reacts to one filter field.
        String propertyName = e.getProperty().getName();
 		if("bomtype".equals(propertyName.toString())){ // BOM类别
        	DynamicObject value = (DynamicObject) model.getValue("bomtype");
		}
 		else if("materialno".equals(propertyName.toString())){ //物料编码
			BasedataEdit configCodeText = (BasedataEdit) this.getView().getControl("configcode");
 			
 			// Version, config code and substitute quantity belong to the previous material, so
 			// they are cleared before the new material is read.
 			model.setValue("bomversion",null); // 选择的启用BOM版本置为空
 			if(configCodeText!=null){
					model.setValue("configcode",null);
			}
			model.setValue("insteadnum" ,null); // 使用代替料
 			// 选择物料带出单位（基本单位）；若基本单位为空，则提示物料无允许使用的基本单位
 			DynamicObject materialObj = (DynamicObject) model.getValue("materialno");
 			// Clearing the material stops after the reset. A material without a base unit throws;
 			// otherwise its base unit is copied into matunit.
 			if(materialObj==null) return;
 			DynamicObject baseUnit = (DynamicObject) materialObj.get("baseunit"); // 基本单位
 			if(baseUnit==null) throw new KDBizException(ResManager.loadKDString("\u7269\u6599\u5bf9\u5e94\u7684\u57fa\u672c\u5355\u4f4d\u4e3a\u7a7a\u3002", "BOMBackSearchPlugin_8", "mmc-pdm-formplugin", new Object[0]));
 			model.setValue("matunit", baseUnit); // 单位
			view.updateView();
		}
 		else if("showtype".equals(propertyName.toString())){ //展开方式
 			String showType = (String)model.getValue("showtype");//展开类型
 			// Expand type "A" hides isshowlast. Any other value, null included, shows it.
 			if("A".equals(showType)){
 				 // 隐藏反查是否展示最新版别
				this.getView().setVisible(Boolean.FALSE, new String[]{"isshowlast"});
				view.updateView();
 			}else{
 				 // 显示反查是否展示最新版别
				this.getView().setVisible(Boolean.TRUE, new String[]{"isshowlast"});
				view.updateView();
 			}
		}
		//使用组织
		else if(propertyName.toString().equals("org")){
			//切换使用组织后模拟点击BOM单号
			initSelectBomNo(view);
		}
		else if(propertyName.equals("showtree")){
			// The first change-set entry's new value is cast to boolean. Turning the tree on also
			// runs the search through the report filter control; turning it off only hides the
			// panel.
			Object showTree = e.getChangeSet()[0].getNewValue();
			boolean isShowTree = (boolean) showTree;
			setTreeDisplay(isShowTree);
			//更改完状态后立即查询
			if(isShowTree) {
				ReportFilter rptFilter = (ReportFilter) this.getControl("reportfilterap");
				rptFilter.search();
			}
		}else if("defaultconfigcode".equals(propertyName.toString())){ //默认配置代码
			DynamicObject material = (DynamicObject) this.getModel().getValue("materialno");
			// When switched on, the material's default configured code is loaded; it is null if no
			// material is chosen or none is marked default. When switched off, configcode is
			// cleared. Either way only configcode is refreshed.
			Object defaultConfigCode = e.getChangeSet()[0].getNewValue();
			boolean isDefaultConfigCode = (boolean) defaultConfigCode;
			if(isDefaultConfigCode){
				DynamicObject configCode = getDefaultConfigCode(material);
				this.getModel().setValue("configcode",configCode);

			}else{
				this.getModel().setValue("configcode",null);
			}
			this.getView().updateView("configcode");
		}
    }


	/**
	 * 获取物料的默认的配置代码
	 */
	private DynamicObject getDefaultConfigCode(DynamicObject material){
		if(material == null){
			return null;
		}
		// bd_configuredcode is read from cache by the material's id and isdefault "1". This
		// differs from the version picker, which filters on masterid.
		long matId = material.getLong("id");
		QFilter matfilter = new QFilter("material" ,"=", matId);
		QFilter isDefault = new QFilter("isdefault" , "=", "1");
		DynamicObject configcodeObj = BusinessDataServiceHelper.loadSingleFromCache("bd_configuredcode",new QFilter[]{matfilter,isDefault});

		return configcodeObj;
	}

	private void setTreeDisplay(boolean isShowTree){
		// Hiding collapses the left panel and drops the minimum size to 0 so the report takes the
		// space. Showing restores the panel with a 300 minimum width and height.
		SplitContainer splitc = (SplitContainer) this.getControl("splitcontainerap");
		if(!isShowTree){
			splitc.hidePanel(SplitDirection.left, true);
			splitc.setSubContainerMinWidth(0);
			splitc.setSubContainerMinHeight(0);
		}else{
			splitc.hidePanel(SplitDirection.left, false);
			splitc.setSubContainerMinWidth(300);
			splitc.setSubContainerMinHeight(300);
		}
	}
	
	/* 按ID加载BOM类型（id、状态、启用标识）*/
	public DynamicObject getBomType(DynamicObject bomtypeObj){
		// bomtypeObj must not be null. Only the id, status and enable fields are loaded.
		long id = bomtypeObj.getLong("id");
		return BusinessDataServiceHelper.loadSingleFromCache("mpdm_bomtype","id,status,enable", new QFilter[] { new QFilter("id","=",id)});
	}

	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		String entityId = this.getView().getEntityId();
		// Only the forward-search entity applies the showtree value to the split panel after data
		// is bound.
		if("pdm_bomforwardsearch".equals(entityId)){//BOM展开
			IReportView view = this.getView();
			IDataModel model = view.getModel();
			boolean isShowTree = (boolean) model.getValue("showtree");
			setTreeDisplay(isShowTree);
		}
	}

	/**
	 * 模拟点击BOM单号，然后刷新界面
	 */
	public void initSelectBomNo(IFormView view){
		// The payload asks the bomno control to run its click method with no arguments. It is
		// dispatched through the pdm app's FormService for this page id.
		String clickParams = "[{\"key\":\"bomno\",\"methodName\":\"click\",\"args\":[],\"postData\":[{},[]]}]";
		String result = (String) DispatchServiceHelper.invokeBOSServiceByAppId("pdm","FormService", "batchInvokeAction", new Object[] { this.getView().getPageId(), clickParams });
		// Any result containing "showErrMsg" counts as failure: an error is shown and the view
		// refresh is skipped.
		if (result.contains("showErrMsg")){
			view.showErrorNotification(ResManager.loadKDString("BOM\u5355\u53f7\u5237\u65b0\u5931\u8d25\u3002", "BOMBackSearchPlugin_12", "mmc-pdm-formplugin", new Object[0]));
			return;
		}
		view.updateView();
	}

	@Override
	public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
		// Only these column keys get sorting and filtering switched on. Other columns keep
		// whatever the framework set.
		Set<String> set = new TreeSet<>(Arrays.asList("materialattr","materialid","materialname","entrymaterialid","entrymaterialname","featuretype","featuretypename","entrymaterialattr","entryconfigcode","entryqtytype","bomlevel","level"));
		for(SortAndFilterEvent sort:allColumns){
			if(set.contains(sort.getColumnName())){
				sort.setSort(true);
				sort.setFilter(true);
			}
		}
	}

	@Override
	public void setExcelName(List<String> list) {
		String entityId = this.getView().getEntityId();
		// The name is a localized prefix plus the numbers that beforeQuery cached, where a single
		// space marks an absent value.
		String name = "";
		if("pdm_bomforwardsearch".equals(entityId)){//BOM展开
			name = ResManager.loadKDString("BOM\u6b63\u67e5_", "BOMBackSearchPlugin_9", "mmc-pdm-formplugin", new Object[0]);
			name += getPageCache().get("materialno");
		}else if("pdm_bombacksearch".equals(entityId)){//BOM反查
			name = ResManager.loadKDString("BOM\u53cd\u67e5_", "BOMBackSearchPlugin_10", "mmc-pdm-formplugin", new Object[0]);
			String materialno = getPageCache().get("materialno");
			String featuretypeid = getPageCache().get("featuretypeid");
			// With material M1 and feature type F1 the prefix gets "M1-F1". With no material it
			// gets "F1", and with no feature type it gets "M1".
			if(!" ".equals(materialno) && !" ".equals(featuretypeid)){
				name += materialno +"-"+ featuretypeid;
			}else if(" ".equals(materialno)){
				name += featuretypeid;
			}else if(" ".equals(featuretypeid)){
				name += materialno;
			}
		}
		// The name is added before the super call, so the parent receives the list with it already
		// in place.
		list.add(name);
		super.setExcelName(list);
	}

	
	/**
	 * 前端查询之前
	 */
	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		String showType = (String)getModel().getValue("showtype");
		// Expand type "B" clears the sort info, so that query runs without a preset sort.
		if("B".equals(showType)){
			queryParam.setSortInfo(null);
		}
		// The material number, or a single space when none is chosen, is cached for setExcelName.
		DynamicObject materialno = queryParam.getFilter().getDynamicObject("materialno");
		if(materialno != null)
			getPageCache().put("materialno",materialno.getString("number"));
		else
			getPageCache().put("materialno"," ");
		// featuretypeid is cached only on the back-search entity, where the feature-type filter is
		// used.
		if("pdm_bombacksearch".equals(this.getView().getEntityId())){
			DynamicObject featuretypeid = queryParam.getFilter().getDynamicObject("featuretypeid");
			if(featuretypeid != null)
				getPageCache().put("featuretypeid",featuretypeid.getString("number"));
			else
				getPageCache().put("featuretypeid"," ");
		}
		super.beforeQuery(queryParam);
	}

}
