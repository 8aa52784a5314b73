/*
 * Drives the process-route tab of an engineering-change form that opens as a child of a parent
 * change view holding a "pentry" grid, on top of the general process-route edit plugin. On
 * creation it restores the route from a Base64 string in the parent's page cache. Before binding
 * it shows or hides the entry buttons from the parent's version-control value. The editop_entry
 * and disableop_entry buttons open a list of the route's process entries, and the close callback
 * copies the picked ones into processentry through genEntryData. Edits to acttime3 are mirrored
 * into related rows under a page-cache guard flag.
 */
package kd.mmc.pdm.formplugin.ecoroute;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.utils.ECNLocalCacheUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.fmm.formplugin.processroute.FMMProcessRountEditPlugin;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.bom.ecoroute.EcoCommonHelper;
import kd.mmc.pdm.common.util.MMCUtils;

public class EcoRouteEditFormPlugin extends FMMProcessRountEditPlugin {
	
	// 日志
	private static Log logger = LogFactory.getLog(EcoRouteEditFormPlugin.class);
	
	/*------------------------------以下工序计划字段--------------------------------------------*/
	// 执行变更日期
	private static final String PROP_PENTRYVALIDDATE = "pentryvaliddate";			
	// 变更类型
	private static final String PROP_ENTRYMODE3 = "entrymode3";						
	/**
	 * Values this class handles: A rows are renumbered after add or insert, C and E come from the
	 * editop_entry and disableop_entry pickers, and B is the extra first row genEntryData writes
	 * for each C entry.
	 */
	private static final String PROP_ENTRYMODE = "entrymode";						
	// 工序分录新编号
	private static final String PROP_OPERATIONNO3 = "operationno3";					
	// 执行时间
	private static final String PROP_ACTTIME3 = "acttime3";
	private static final String PROP_ACTTIME = "acttime";
	// 工时变更原因
	private static final String PROP_ESREMARK3 = "esremark3";
	private static final String PROP_ESREMARK = "esremark";
	// 影响分析状态
	private static final String PROP_ESTIMATESTATUS3 = "estimatestatus3";
	private static final String PROP_ESTIMATESTATUS = "estimatestatus";
	
	/*------------------------------以下工序字段-------------------------------------------------*/
	// 生效日期
	private static final String PROP_ENTRYVALIDDATE = "entryvaliddate";
	private static final String PROP_ENTRYVALIDDATE3 = "entryvaliddate3";
	// 原工序记录id
	private static final String PROP_OLDPROCESSENTRYID3 = "oldprocessentryid3";
	/**
	 * The old id points at the route's process entry a row was copied from; genEntryData sets the
	 * new id to that same id, or to 0 on the C row of a change pair.
	 */
	private static final String PROP_NEWPROCESSENTRYID3 = "newprocessentryid3";
	private static final String PROP_OLDPROCESSENTRYID = "oldprocessentryid";
	private static final String PROP_NEWPROCESSENTRYID = "newprocessentryid";

	// 子实体工序分录
	private static final String PROP_ENTRY3 = "processentry1";
	/**
	 * Rows are written and deleted here, while selection, grid state and acttime locking use
	 * processentry1.
	 */
	private static final String PROP_ENTRY = "processentry";


	private static final String PROP_RELENTRYENTITY = "relentryentity";			// 工艺路线工步物料分录使用
    private static final String PROP_ENTRYENTITY = "entryentity";					// 工艺路线操作分录

	/**
	 * Grid on the parent change view, not on this form; its focus row picks which change line is
	 * read.
	 */
	private static final String PROP_PENTRY = "pentry";										// 工程变更单分录


	// 工程变更工艺路线缓存key
	public static final String CACHE_ECOROUTESTR = "cache_ecoroutestring";	
	
	
	/**
	 * Adds six pairs to the superclass map; each key is a processentry1 field and each value is
	 * the processentry field it is paired with.
	 */
	@Override
	public Map<String, String> genShowFieldMap() {
		Map<String, String> map = super.genShowFieldMap();
		map.put(PROP_OLDPROCESSENTRYID3, PROP_OLDPROCESSENTRYID);
		map.put(PROP_NEWPROCESSENTRYID3, PROP_NEWPROCESSENTRYID);
		map.put(PROP_ENTRYMODE3, PROP_ENTRYMODE);
		map.put(PROP_ACTTIME3, PROP_ACTTIME);
		map.put(PROP_ESREMARK3, PROP_ESREMARK);
		map.put(PROP_ESTIMATESTATUS3, PROP_ESTIMATESTATUS);
		return map;
	}
	
	/**
	 * Picks the entry-mode field of the current tab and copies in the mode of the processentry row
	 * that the selected processentry1 row points to. The tab's child controls are enabled only
	 * when that mode is not empty, B or E.
	 */
	@Override
	public void showPageTagDataExt(int idx1, String currnetTag, IDataModel model, IFormView view) {	
		super.showPageTagDataExt(idx1, currnetTag, model, view);	
		
		String entryModeField = "";
		switch (currnetTag) {
		case "detailpage":
			entryModeField = "entrymode1";
			break;
		case "schepage":
			entryModeField = "entrymode2";
			break;
		case "activitypage":
			entryModeField = "entrymode4";
			break;
		case "outsourcingpage":
			entryModeField = "entrymode5";
			break;
		case "configrulepage":
			entryModeField = "entrymode6";
			break;
		default:
			break;
		}
		
		if (!StringUtils.isEmpty(entryModeField)) {
			if (idx1 > -1 ) {
				// "row3" holds the processentry row index for display row idx1. For example, idx1
				// = 2 with row3 = 5 copies entrymode of processentry row 5.
				Object vObj = model.getValue(PROP_ENTRYMODE, ((Integer)model.getValue("row3", idx1)).intValue());
				model.setValue(entryModeField, vObj);
			} else {
				// With no selected row the mode is cleared, which makes isEnable false below.
				model.setValue(entryModeField, "");
			}
			
			String vStr = (String) model.getValue(entryModeField);
			
			boolean isEnable = !"".equals(vStr) && !"B".equals(vStr) 
					&& !"E".equals(vStr);
			
			setEnableChildTag(isEnable, currnetTag, model, view);
		}
		
		
	}
	
	/**
	 * Null when the form has no route id; callers check this with PlatformUtils.isNullLong.
	 */
	private Long getRouteId() {
		return (Long)getModel().getValue("routeid");
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);

		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		
		// Both keys open the same picker. The key is passed on as the callback action id, and
		// closedCallBack uses it to choose mode C or E.
		if ("editop_entry".equalsIgnoreCase(operateKey) 
				|| "disableop_entry".equalsIgnoreCase(operateKey)) {
			Long routeId = getRouteId();
			if (PlatformUtils.isNullLong(routeId)) {
				getView().showTipNotification(
						ResManager.loadKDString("工程变更工艺路线不存在对应的工艺路线ID。", "EcoRouteEditFormPlugin_1",
								"mmc-pdm-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			
			openRouteOperationF7(operateKey, routeId);
		} else if ("donothing_delete".equalsIgnoreCase(operateKey)) { // 删除选中工序及与其原工序相同的分录
			
			EntryGrid entryEG = (EntryGrid) getControl(PROP_ENTRY3);
			
			AbstractGrid.GridState entryGS = entryEG == null ? null : entryEG.getEntryState();
			if (entryGS == null) return;
			
			final int[] entryRowIndexes = entryGS.getSelectedRows();
			
			if (entryRowIndexes.length <= 0) {
				getView().showTipNotification(ResManager.loadKDString("请选择一条工序分录数据。", "EcoRouteEditFormPlugin_2",
						"mmc-pdm-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}

			// A set, so a row that is both selected and matched by id is deleted only once.
			Set<Integer> dealRowIndexes = new HashSet<>(entryRowIndexes.length);
			
			IDataModel dm = getModel();
			
			Integer size  = getModel().getEntryRowCount(PROP_ENTRY3); //集合总共多少条数据
			
			List<String> entryidList  = new ArrayList<>(entryRowIndexes.length);
			for (int i = 0; i < entryRowIndexes.length; i++) {
				int index = entryRowIndexes[i];
				
				DynamicObject rowentity = dm.getEntryRowEntity(PROP_ENTRY3, index);
				if(rowentity!=null) {
					String entryid =  rowentity.getString("oldprocessentryid3");
					// Empty ids and "0" are skipped, so rows not copied from a route entry never
					// pull in other rows.
					if(kd.bos.dataentity.utils.StringUtils.isNotEmpty(entryid)) {
						if(!entryid.equals("0")) {
							entryidList.add(entryid);
						}
					}
					dealRowIndexes.add(index);
				}
			}
			// Reads processentry1 rows by index and deletes the same indexes from processentry
			// below, so both entries must list rows in the same order.
			for(int k=0;k<size;k++) {
				DynamicObject rentity = dm.getEntryRowEntity(PROP_ENTRY3, k);
				if(rentity!=null) {
					String entryid =  rentity.getString("oldprocessentryid3");
					if(entryidList.contains(entryid)) {
						dealRowIndexes.add(k);
					}
				}	
			}
			int [] d =dealRowIndexes.stream().mapToInt(Integer::intValue).toArray();
			
			dm.deleteEntryRows(PROP_ENTRY, d);
			// 重新设置执行时间是否可编辑
			DynamicObject ecoType = (DynamicObject) getPentryPropertyValue("ecotype",-1);
			setFiledEnable(ecoType);
			
		}
	}
	
	/**
	 * Returns processseq of the first selected operation row, else of the focused row, else "1",
	 * for use in numbering new operations.
	 */
	private String getProcessSeq() {
		EntryGrid entryGrid =  (EntryGrid)getView().getControl(PROP_ENTRYENTITY);
		String processSeq ="";
		if(entryGrid.getSelectRows().length > 0) {
			processSeq = (String) getModel().getValue("processseq", entryGrid.getSelectRows()[0]);
		}else {
			AbstractGrid.GridState entryGS = entryGrid == null ? null : entryGrid.getEntryState();
			int entryRowIndex =  entryGS == null ? -1 : entryGS.getFocusRow();
			if(entryRowIndex>=0) {
				processSeq = (String) getModel().getValue("processseq", entryRowIndex);
			}
		}
		if(StringUtils.isEmpty(processSeq)) {
			processSeq="1";
		}
		
		return processSeq;
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);

		if (closedCallBackEvent == null)
			return;

		String actID = closedCallBackEvent.getActionId();
		Object retDataObj = closedCallBackEvent.getReturnData();

		/* 判断标准，缺一不可 */
		if (MMCUtils.isEmptyString(actID) || retDataObj == null)
			return;

		// Any other return type leaves the size at 0, so nothing is generated.
		ListSelectedRowCollection returnLSRC =  retDataObj instanceof ListSelectedRowCollection ? 
				(ListSelectedRowCollection) retDataObj : null;
		int returnLSRCSize = returnLSRC == null || returnLSRC.isEmpty() ? 0 : returnLSRC.size();
		
		if ("editop_entry".equalsIgnoreCase(actID) || "disableop_entry".equalsIgnoreCase(actID)) {
			if (returnLSRCSize <= 0) return;
			
			Set<Long> returnRoutePKSet = new HashSet<Long>(returnLSRCSize);
			
			for (int index = 0; index < returnLSRCSize; index++) {
				ListSelectedRow returnLSR = returnLSRC.get(index);
				if (returnLSR == null) continue;
				// The picker lists pdm_route_processentry, so each primary key is a process-entry
				// id of the current route.
				Long returnPK = (Long) returnLSR.getPrimaryKeyValue();
				returnRoutePKSet.add(returnPK);
			}
			
			String entryMode = "C";

			if ("disableop_entry".equalsIgnoreCase(actID))
				entryMode = "E";

			genEntryData(returnRoutePKSet, entryMode);
		}
	}
	/**
	 * After add or insert, every A row in processentry1 is renumbered in grid order from the
	 * route's highest operation number in steps of 10. For example, max 30 with three A rows gives
	 * 40, 50 and 60. Earlier A rows are renumbered each time.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		if("donothing_addnew".equalsIgnoreCase(operateKey) || "donothing_insert".equalsIgnoreCase(operateKey)) {
			int count = 0;
			Long routeId = getRouteId();
			String processSeq = getProcessSeq();
			int maxOperationNo = EcoCommonHelper.getMaxOperationNo(routeId,processSeq);
			
			IDataModel model = getModel();
			for(int i =0;i<getModel().getEntryRowCount(PROP_ENTRY3);i++){
				if("A".equals(getModel().getValue(PROP_ENTRYMODE3, i))){
					count++;
					int opNo = maxOperationNo +count*10;
					model.setValue(PROP_OPERATIONNO3, opNo, i);
				}
			}
		}
	
	}

	/**
	 * Get Route Operation F7 Service
	 * 
	 * @param opKey
	 * @param routeId
	 */
	public void openRouteOperationF7(String opKey, Long routeId) {
		// Opens a multi-select list whose close callback carries opKey as its action id, so
		// closedCallBack can tell the two buttons apart.
		String entitykey = "pdm_route_processentry";

		ListShowParameter lsp = ShowFormHelper.createShowListForm(entitykey, true);

		if (lsp != null) {
			CloseCallBack ccb = new CloseCallBack(this, opKey);
			lsp.setCloseCallBack(ccb);
			ListFilterParameter lfp = lsp.getListFilterParameter() == null ? new ListFilterParameter() : lsp.getListFilterParameter();

			lfp.setOrderBy("entryseq");
			lfp.setQFilters(getRouteProcessEntryQFilterList(routeId));

			lsp.setListFilterParameter(lfp);
			lsp.setHasRight(true);
			getView().showForm(lsp);
		}
	}

	/**
	 * Limits the picker to this route's entries with parent "1". It drops entries already
	 * referenced by a processentry1 row, and when the parent change line has a change date it
	 * keeps only entries whose entryinvaliddate is on or after that date.
	 */
	private List<QFilter> getRouteProcessEntryQFilterList(Long routeId) {
		List<QFilter> qFilterList = new ArrayList<>(16);
		qFilterList.add(new QFilter("routeid", "=", routeId));
		qFilterList.add(new QFilter("parent", "=", "1"));

		// 此处过滤忽略重复过滤的数据
		Set<Long> ignoreMFTInfoPKSet = getExistOpEntryId();
		if (!MMCUtils.isEmptySet(ignoreMFTInfoPKSet))
			qFilterList.add(new QFilter("entryid", "not in", ignoreMFTInfoPKSet));

		// 过滤掉失效日期小于变更日期的数据
		Date validDate = (Date) getPentryPropertyValue(PROP_PENTRYVALIDDATE,-1);
		if (validDate != null) {
			qFilterList.add(new QFilter("entryinvaliddate", ">=", validDate));
		}

		return qFilterList;
	}

	/**
	 * Collects the old process-entry ids already present, skipping those PlatformUtils.isNullLong
	 * rejects; an empty set adds no exclusion filter.
	 */
	private Set<Long> getExistOpEntryId() {
		DynamicObjectCollection entryDOC = (DynamicObjectCollection) getModel().getEntryEntity(PROP_ENTRY3);
		int entryDOCSize = MMCUtils.isEmptyList(entryDOC) ? 0 : entryDOC.size();

		Set<Long> ignoreMFTInfoPKSet = new HashSet<>(16);
		for (int index = 0; index < entryDOCSize; index++) {
			DynamicObject entryDO = (DynamicObject) entryDOC.get(index);
			Long entryBOMEntryPK =  entryDO.getLong(PROP_OLDPROCESSENTRYID3);
			if (PlatformUtils.isNullLong(entryBOMEntryPK))
				continue;
			ignoreMFTInfoPKSet.add(entryBOMEntryPK);
		}

		return ignoreMFTInfoPKSet;
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		
		// Set while this handler writes acttime itself, so its own write does not re-enter the
		// logic.
		if("true".equals(getPageCache().get("isIgnoreChangeListener"))){
			return;
		}
		
		if("1".equals(getPageCache().get("flag"))){
			return;
		}
		
		String name = e.getProperty().getName();
		ChangeData[] changeData = e.getChangeSet();
		// Only the first change in the set is handled, and header-level changes (row index below
		// 0) are ignored.
		Object newValue =  changeData[0].getNewValue();
		int rowIndex = changeData[0].getRowIndex();
		if (rowIndex < 0) return;
		
		IFormView fv =  getView();
		IDataModel dm = fv.getModel();

		// A new acttime3 becomes the row's valid date unless the row is B or E. On a C row it is
		// also copied to the first B row with the same old id, which re-enters this handler for
		// that B row. In every case the time is mirrored into processentry's acttime.
		if(PROP_ACTTIME3.equals(name)){
			String entrymode = (String) dm.getValue(PROP_ENTRYMODE3, rowIndex);
			List<String> values = Arrays.asList("B","E");
			
			if(!values.contains(entrymode)) {
				// 生效日期同步为新的执行时间
				dm.setValue(PROP_ENTRYVALIDDATE3, newValue, rowIndex);
			}
			
			if("C".equalsIgnoreCase(entrymode)){
				long entryProcessEntryid = (long) dm.getValue(PROP_OLDPROCESSENTRYID3, rowIndex);
				DynamicObjectCollection entryEntity = dm.getEntryEntity(PROP_ENTRY3);
				for(int i=0;i< entryEntity.size();i++) {
					DynamicObject entry = entryEntity.get(i);
					if("B".equals(entry.getString(PROP_ENTRYMODE3)) && entryProcessEntryid == entry.getLong(PROP_OLDPROCESSENTRYID3)) {
						dm.setValue(PROP_ACTTIME3, newValue, i);
						break;
					}
				}
			}
			
			// The flag is reset to "false" rather than to its earlier value.
			getPageCache().put("isIgnoreChangeListener", "true");
			//同步工序分录时间
			dm.setValue(PROP_ACTTIME, newValue, rowIndex);
			getPageCache().put("isIgnoreChangeListener", "false");
		}
		
	}

	/**
	 * Copies the parent's serialization type into this page cache when a parent cache is given, so
	 * later calls without a parent can read it back from here.
	 */
	private String getSerialiationCacheType(IPageCache parentpage) {
		IPageCache pc = getPageCache();
		if (parentpage != null) {
			String cacheType = parentpage.get("SerializeCacheType");
			pc.put("SerializeCacheType", cacheType);
			return cacheType;
		} else {
			return pc.get("SerializeCacheType");
		}
	}

	/**
	 * Without a parent view or model it returns at once and every button keeps its default state.
	 */
	public void beforeBindData(EventObject evt) {
		IFormView fv = getView();
		IDataModel dm = fv.getModel();
		
		IFormView parentfv = fv.getParentView();
		if(parentfv == null) {
			return;
		}
		IDataModel parentdm = parentfv.getModel();
		if(parentdm == null) {
			return;
		}
		
		EntryGrid entryGrid =  (EntryGrid) parentfv.getControl(PROP_PENTRY);
		IDataModel pdm = parentfv.getModel();
		IPageCache parentpc = parentfv.getPageCache();
		
		// "lastindex" is read from the parent's cache; when it is blank no change line is chosen
		// and all five entry buttons are hidden.
		String lindex = parentfv.getPageCache().get("lastindex");
		
		getSerialiationCacheType(parentpc);	
		
		if (kd.bos.dataentity.utils.StringUtils.isNotBlank(lindex)) {
			
			int lastIndex =Integer.parseInt(lindex);
			String contrVersion = pdm.getValue("entryversioncontrol", lastIndex) == null ? null
					: pdm.getValue("entryversioncontrol", lastIndex).toString();
			// 当变更版控类型为 D，按照成品的逻辑做
			if(null != contrVersion && "D".equals(contrVersion)) {
				Object org = pdm.getValue("org");//变更组织
				setFieldValue(dm, "createorg", org);
				fv.setVisible(false, new String[]{"editop_entry"});//隐藏取工艺路线
				fv.setVisible(false, new String[]{"disableop_entry"});//隐藏 预重取量变更
				fv.setEnable(true, new String[]{"donothing_addnew"});//启用自增
				fv.setEnable(true, new String[]{"donothing_insert"});//启用插入
				fv.setEnable(true, new String[]{"donothing_delete"});//启用删除
			}
			
			// 当变更版控类型不为 D，按照自制件逻辑做
			if(null != contrVersion && !"D".equals(contrVersion)) {
				fv.setVisible(true, new String[]{"editop_entry"});//显示取工艺路线
				fv.setVisible(true, new String[]{"disableop_entry"});//显示预重取量变更
			}
		}else {	//变更分录未选择
			fv.setVisible(false, new String[]{"editop_entry"});//隐藏取工艺路线
			fv.setVisible(false, new String[]{"disableop_entry"});//隐藏 预重取量变更
			fv.setVisible(false, new String[]{"donothing_addnew"});//隐藏自增
			fv.setVisible(false, new String[]{"donothing_insert"});//隐藏 插入
			fv.setVisible(false, new String[]{"donothing_delete"});//隐藏删除
		}

		AbstractGrid.GridState entryGS = entryGrid == null ? null : entryGrid.getEntryState();
		int entryRowIndex = entryGS == null ? -1: entryGS.getFocusRow();
		if (entryRowIndex >= 0) {
			// Row numbers are 1-based, so parent focus row 0 gives productno "1".
			String number = String.valueOf(entryRowIndex + 1);
			setFieldValue(dm, "productno", number);
			
			String contrVersion = pdm.getValue("entryversioncontrol", entryRowIndex) == null ? null
					: pdm.getValue("entryversioncontrol", entryRowIndex).toString();
			
			// 当变更版控类型为 D，按照成品的逻辑做
			if(null != contrVersion && "D".equals(contrVersion)) {
				DynamicObject pDo = (DynamicObject) parentfv.getModel().getEntryRowEntity(PROP_PENTRY, entryRowIndex);
				String ecorouteid = pDo.getString("ecorouteid");
				
				if (kd.bos.dataentity.utils.StringUtils.isNotBlank(ecorouteid)) {
					// The parent caches the serialized route under the row's ecorouteid; it is
					// stored here only if it differs from what is cached already.
					String ecoRoute = parentfv.getPageCache().get(ecorouteid);
					
					if (!isSameEcoRoute(ecoRoute)) {
						setEcoRouteCacheString(ecoRoute);
					}
					
				}
			}

		}
	}
	
	/**
	 * 获取工程变更工艺路线的缓存信息
	 * 
	 * @return
	 */
	private String getEcoRouteCacheString() {
		return getPageCache().get(CACHE_ECOROUTESTR);
	}

	/**
	 * 设置工程变更工艺路线的缓存信息
	 * 
	 * @param ecoBomStr
	 */
	private void setEcoRouteCacheString(String ecoBomStr) {
		getPageCache().put(CACHE_ECOROUTESTR, ecoBomStr);
	}

	/**
	 * Null-safe string equality: both null counts as the same, and one null counts as different.
	 */
	private boolean isSameEcoRoute(String ecoRouteStr) {
		String cacheStr = getEcoRouteCacheString();

		if (ecoRouteStr == null && cacheStr == null) {
			return true;
		} else if (ecoRouteStr == null || cacheStr == null) {
			return false;
		}

		return ecoRouteStr.equals(cacheStr);
	}
	
	/**
	 * Reads a field from the parent's pentry grid. A negative rowIndex means the parent's focus
	 * row, falling back to row 0 when nothing has focus and the grid has rows. Returns null when
	 * the parent view, model or grid is absent.
	 */
	private Object getPentryPropertyValue(String propertyName, int rowIndex) {
		
		IFormView parentfv = getView().getParentView();//工程变更页面
		
		if(parentfv == null) return null;
		
		IDataModel parentdm = parentfv.getModel();
		if(parentdm == null) return null;
		
		EntryGrid parentEntryEG = (EntryGrid) parentfv.getControl(PROP_PENTRY);
		if(parentEntryEG == null) return null;
		
		if(rowIndex<0) {
			int parententryRowIndex = parentEntryEG.getEntryState().getFocusRow();
			DynamicObjectCollection pentrys = parentdm.getEntryEntity(PROP_PENTRY);
			if(parententryRowIndex < 0 && !pentrys.isEmpty()) {
				parententryRowIndex = 0;
			}
			return parentdm.getValue(propertyName, parententryRowIndex);
		}else {
			return parentdm.getValue(propertyName, rowIndex);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		DynamicObject ecoType= (DynamicObject) getPentryPropertyValue("ecotype",-1);
		setFiledEnable(ecoType);
		// Runs after binding so the parent's loading mask is removed once this tab shows data.
		closeShowLoading();
	}

	/**
	 * Only a parent of entity pdm_bom_eco has its loading mask hidden.
	 */
	private void closeShowLoading() {
		IFormView formView = getView().getParentView();
		if (null != formView && formView.getEntityId().equals("pdm_bom_eco")) {
			formView.hideLoading();
		}
	}

	/**
	 * Sets acttime3 editable on every processentry1 row exactly when the change type allows
	 * adjusting act time. A null change type leaves the rows as they are.
	 */
	private void setFiledEnable(DynamicObject ecoType) {
		if(ecoType != null) {
			boolean isAdjustActtime = isAdjustActTime(ecoType);
			int rowCount = getModel().getEntryRowCount(PROP_ENTRY3);
			IFormView view =getView();
			for(int i=0;i<rowCount;i++) {
				view.setEnable(isAdjustActtime, i,PROP_ACTTIME3);
			}
		}
	}

	/**
	 * True only when adjustacttime is set and adjusttype is "A".
	 */
	private boolean isAdjustActTime(DynamicObject ecoType) {
		return ecoType == null ? Boolean.FALSE : ecoType.getBoolean("adjustacttime")
				&& "A".equals(ecoType.getString("adjusttype"));
	}
	
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);

		EntryProp prop = e.getEntryProp();
		String key = prop.getName();
		// New processentry rows start with the parent change date in both acttime fields, then get
		// the same acttime3 lock as existing rows.
		if(PROP_ENTRY.equals(key)) {
			DynamicObject ecoType= (DynamicObject) getPentryPropertyValue("ecotype",-1);
			Date pentryvaliddate = (Date) getPentryPropertyValue(PROP_PENTRYVALIDDATE,-1);
			RowDataEntity[] rowDataEntities = e.getRowDataEntities();
			if(pentryvaliddate != null) {
				IDataModel dm = getModel();
				for(RowDataEntity rowData : rowDataEntities) {
					int row = rowData.getRowIndex();
					dm.setValue(PROP_ACTTIME, pentryvaliddate, row);
					dm.setValue(PROP_ACTTIME3, pentryvaliddate, row);
				}
			}
			setFiledEnable(ecoType);
		}
	}

	@Override
	public void afterCreateNewData(EventObject evt) {
		super.afterCreateNewData(evt);
		
		IFormView fv = getView();
		IDataModel dm = fv.getModel();
		
		// Works only inside a parent view; the parent's cache supplies the route to load.
		IPageCache parentpc = fv.getParentView() == null ? null : (IPageCache)fv.getParentView().getService(IPageCache.class);
		if (parentpc == null) {
			return;
		}
		try {
			// "mmc_pdm_selectbomid" holds a key, and the serialized route is stored in the parent
			// cache under that key.
			String ecoRouteid = parentpc.get("mmc_pdm_selectbomid");
			String routeJson = parentpc.get(ecoRouteid);
			if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(routeJson) && !isSameEcoRoute(routeJson)) {

				// 将缓存类型同步一下
				String cacheType = getSerialiationCacheType(parentpc);
				// The string is cached before deserializing, so if deserializing throws, a later
				// call with the same string returns early as already loaded.
				setEcoRouteCacheString(routeJson);
				DynamicObject ecoRouteObj = ECNLocalCacheUtils.deSerializeFromBase64(routeJson, cacheType);

				DynamicObjectCollection entrys3 = null;
				DynamicObjectCollection entrys = null;
				DynamicObjectCollection entryentity = null;
				DynamicObjectCollection relentryentity = null;

				if (ecoRouteObj != null) {
					// The whole restore runs between beginInit and endInit, so the values load as
					// initial data rather than as field-by-field edits.
					dm.beginInit();

					dm.setValue("id",(Long)ecoRouteObj.getLong("id"));
					dm.setValue("number", ecoRouteObj.get("number"));
					dm.setValue("name", ecoRouteObj.get("name"));
					dm.setValue("material", ecoRouteObj.get("material"));
					dm.setValue("createorg", ecoRouteObj.get("createorg"));
					dm.setValue("version", ecoRouteObj.get("version"));
					dm.setValue("status", ecoRouteObj.get("status"));
					dm.setValue("routeid", ecoRouteObj.get("routeid"));
					
					dm.setValue(PROP_PENTRYVALIDDATE, ecoRouteObj.get(PROP_PENTRYVALIDDATE));
					dm.setValue("productno", ecoRouteObj.get("productno"));
					dm.setValue("ismainprocess", ecoRouteObj.get("ismainprocess"));
					dm.setValue("fremark", ecoRouteObj.get("fremark"));
					dm.setValue("routereplace", ecoRouteObj.get("routereplace"));
					dm.setValue("processtype", ecoRouteObj.get("processtype"));
					dm.setValue("unit", ecoRouteObj.get("unit"));
					dm.setValue("ctrlstrategy", ecoRouteObj.get("ctrlstrategy"));
					
					//工序分录
					entrys = (DynamicObjectCollection) ecoRouteObj.getDynamicObjectCollection(PROP_ENTRY);
					entrys3 = (DynamicObjectCollection) ecoRouteObj.getDynamicObjectCollection(PROP_ENTRY3);
					entryentity = (DynamicObjectCollection) ecoRouteObj.getDynamicObjectCollection(PROP_ENTRYENTITY);
					relentryentity = (DynamicObjectCollection) ecoRouteObj.getDynamicObjectCollection(PROP_RELENTRYENTITY);
					
					// Each entry collection is replaced only when the serialized route has rows
					// for it; otherwise the form's current rows stay.
					if (!PlatformUtils.isNullCollection(entrys)) {
						dm.setValue(PROP_ENTRY, entrys);
					}
					if (!PlatformUtils.isNullCollection(entrys3)) {
						dm.setValue(PROP_ENTRY3, entrys3);
					}
					if (!PlatformUtils.isNullCollection(entryentity)) {
						dm.setValue(PROP_ENTRYENTITY, entryentity);
					}
					if (!PlatformUtils.isNullCollection(relentryentity)) {
						dm.setValue(PROP_RELENTRYENTITY, relentryentity);
					}
					
					dm.endInit();

				}
			} 
		} catch (Exception e1) {
			// On failure the parent's loading mask is hidden before rethrowing, so the parent view
			// is not left blocked.
			logger.error(e1);
			closeShowLoading();
			throw e1;
		}

	}
	
	/**
	 * "id" is never copied from a route row, so each new row keeps the id addNew gave it.
	 */
	private Set<String> getNotUpdateEntryFieldSet() {
		Set<String> fieldSet = new HashSet<>(16);
		fieldSet.add("id");
		return fieldSet;
	}
	
	/**
	 * 生成工序数据
	 * @param routeEntryIdSet
	 * @param entryMode
	 */
	public void genEntryData(Set<Long> routeEntryIdSet, String entryMode) {
		// Loads the full route and copies each of its process entries whose id is in the set, in
		// route order rather than pick order. For mode C each entry gives two rows: a B row (old
		// and new id = entry id) and a C row (old id = entry id, new id 0, valid date = change
		// date). For example, picking entry 101 gives B(101, 101) then C(101, 0). Mode E gives one
		// E row (101, 101).
		IFormView fv = getView();
		IDataModel dm = fv.getModel();

		AbstractFormDataModel afdm = dm instanceof AbstractFormDataModel ? (AbstractFormDataModel) dm : null;
		
		// Needs the concrete data model and the processentry1 grid state; without either nothing
		// is added.
		if (afdm == null) return;

		EntryGrid entryEG = (EntryGrid) getControl(PROP_ENTRY3);
		AbstractGrid.GridState entryGS = entryEG == null ? null : entryEG.getEntryState();
		if (entryGS == null) return;
		
		Long routeId = getRouteId();
		
		DynamicObject pEntryRouteDO = BusinessDataServiceHelper.loadSingle(routeId, "pdm_route");
		
		DynamicObjectCollection processEntryColl = (DynamicObjectCollection) pEntryRouteDO.getDynamicObjectCollection(PROP_ENTRY);
		if (PlatformUtils.isNullCollection(processEntryColl)) return;
		
		Set<String> unIncludeFieldSet = getNotUpdateEntryFieldSet();
		DynamicObjectCollection ecoProcessEntryColl = (DynamicObjectCollection) getModel().getEntryEntity(PROP_ENTRY);
		DynamicObject newEcoRouteProcessEntry = null;
		
		Date pentryvaliddate = (Date) getPentryPropertyValue(PROP_PENTRYVALIDDATE, -1);
		
		for (DynamicObject processEntry : processEntryColl) {
			Long processEntryId = (Long) processEntry.getPkValue();
			
			if (!routeEntryIdSet.contains(processEntryId)) continue;
			
			newEcoRouteProcessEntry = ecoProcessEntryColl.addNew();
			EcoCommonHelper.putAllProperties(processEntry, newEcoRouteProcessEntry, unIncludeFieldSet);
			newEcoRouteProcessEntry.set(PROP_ENTRYMODE, entryMode);
			newEcoRouteProcessEntry.set(PROP_OLDPROCESSENTRYID, processEntryId); //之前操作Id
			newEcoRouteProcessEntry.set(PROP_NEWPROCESSENTRYID, processEntryId); //之后操作Id
			newEcoRouteProcessEntry.set(PROP_ACTTIME, pentryvaliddate);
			// Every generated row starts with estimate status "A", and its act time is the parent
			// change date, which may be null.
			newEcoRouteProcessEntry.set(PROP_ESTIMATESTATUS, "A");
			if("C".equals(entryMode)) {
				newEcoRouteProcessEntry.set(PROP_ENTRYMODE, "B");
				newEcoRouteProcessEntry = ecoProcessEntryColl.addNew();
				EcoCommonHelper.putAllProperties(processEntry, newEcoRouteProcessEntry, unIncludeFieldSet);
				newEcoRouteProcessEntry.set(PROP_ENTRYMODE, entryMode);
				newEcoRouteProcessEntry.set(PROP_OLDPROCESSENTRYID, processEntryId); //之前操作Id
				newEcoRouteProcessEntry.set(PROP_NEWPROCESSENTRYID, 0L); //之后操作Id
				newEcoRouteProcessEntry.set(PROP_ACTTIME, pentryvaliddate);
				newEcoRouteProcessEntry.set(PROP_ESTIMATESTATUS, "A");
				newEcoRouteProcessEntry.set(PROP_ENTRYVALIDDATE, pentryvaliddate);
			}
		}

		// 更新缓存
		dm.updateEntryCache(ecoProcessEntryColl);
		fv.updateView(PROP_ENTRY);
		
		showData(dm, 0);	
	}
	
	/**
	 * Writes only when EcoCommonHelper.isDifferent reports a change, which avoids needless change
	 * events. A DynamicObject value is stored as its primary key.
	 */
	private void setFieldValue(IDataModel dm, String fieldNumber, Object newValue) {
		Object oldValue = dm.getValue(fieldNumber);

		if (EcoCommonHelper.isDifferent(oldValue, newValue)) {
			if (newValue instanceof DynamicObject) {
				dm.setValue(fieldNumber, ((DynamicObject) newValue).getPkValue());
			} else {
				dm.setValue(fieldNumber, newValue);
			}
		}
	}
	

}
