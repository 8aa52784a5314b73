/*
 * Edits an engineering change bill whose product grid pentry lists BOMs or routes, each row paired
 * with a change object (ECO BOM or ECO route) shown in a child form inside the entryinfo
 * container. The page cache is the shared state: the child page id under mmc_eco_entryinfo, the
 * displayed object's id under mmc_pdm_selectbomid, the last clicked row under lastindex, and each
 * change object serialized under its id string. Row clicks, inserts and saves first copy the child
 * page back into its cached object, then reopen the child through showEcobomPage. Before save or
 * submit the cached object of each row that has one is written to the database.
 */
package kd.mmc.pdm.formplugin.eco;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.utils.ECNLocalCacheUtils;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterUtil;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.BizBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.ECNUtil;
import kd.mmc.pdm.common.util.MMCUtils;

/***
 *<p>变更单操作类</p>
 */
public class ECOEditPlugin extends ECOBaseEditPlugin implements RowClickEventListener, BeforeF7SelectListener{
	/**
	 * Used by setCacheBomEntry and removeAllPEntry to log an exception before it is rethrown or
	 * wrapped.
	 */
	private static final Log logger = LogFactory.getLog(ECOEditPlugin.class);
	
	
	/**
	 * Runs after an operation and acts only on a non-empty key whose result exists and succeeded.
	 * Navigation, new, copy, submit, unsubmit, audit and unaudit re-evaluate the add and delete
	 * product-row buttons, which stay hidden in view status. Save reopens the child page unless
	 * skipCheck is set, and audit and submit reopen it read-only; the last argument false makes
	 * showEcobomPage reopen even when checkChildIsChange reports no change.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs event) {
		super.afterDoOperation(event);
		IFormView fv = getView();
		IPageCache pc = getPageCache();
		String opKey = event.getOperateKey();
		if(MMCUtils.isEmptyString(opKey)){
			return;
		}
		if(event.getOperationResult() == null || !event.getOperationResult().isSuccess()) {
			return;
		}
		if(opKey.equalsIgnoreCase("nextpentry") || opKey.equalsIgnoreCase("prevpentry")
				|| opKey.equalsIgnoreCase("new") || opKey.equalsIgnoreCase("copy")
				|| opKey.equalsIgnoreCase("submit") || opKey.equalsIgnoreCase("unsubmit")
				|| opKey.equalsIgnoreCase("audit") || opKey.equalsIgnoreCase("unaudit")
				
		){
			fv.setVisible(!isViewStatus(), "acptbi_pentry_new","acptbi_pentry_delete");
			// After submit or unsubmit the remembered row and displayed object id are dropped, so
			// entryRowClick no longer sees the next click as a repeat of the same row and
			// setCacheBomEntry has no previous row to flush.
			if(opKey.equalsIgnoreCase("submit") || opKey.equalsIgnoreCase("unsubmit")) {
				String lastindex = (String)pc.get("lastindex");
				if(StringUtils.isNotEmpty(lastindex)){
					pc.remove("lastindex");
					pc.remove("lastindexchangetype");
				}
				String selectbomid = (String)pc.get("mmc_pdm_selectbomid");
				if(StringUtils.isNotEmpty(selectbomid)){
					pc.remove("mmc_pdm_selectbomid");
				}
				fv.updateView();
			}
		}
		if(opKey.equalsIgnoreCase("save")){
			// A non-empty skipCheck entry in the page cache suppresses this reload; otherwise the
			// pending childChange description, which checkChildChange shows when closing, is
			// discarded and the child page is reopened in add-new mode with the id still cached as
			// selected.
			if(StringUtils.isEmpty((String) getPageCache().get("skipCheck"))) {
				getPageCache().remove("childChange");
				String selectbomid = (String)pc.get("mmc_pdm_selectbomid");
				showEcobomPage(selectbomid, OperationStatus.ADDNEW, false);
			}
		}
		// Audit and submit reopen the child page read-only with whatever id is cached as selected
		// at this point; after audit the operation result is also passed to
		// ECNAfterAuditUtils.throwMsg.
		if(opKey.equalsIgnoreCase("audit")  || opKey.equalsIgnoreCase("submit")) {
			String selectbomid = (String)pc.get("mmc_pdm_selectbomid");
			showEcobomPage(selectbomid, OperationStatus.VIEW, false);
			if(opKey.equalsIgnoreCase("audit"))
				ECNAfterAuditUtils.throwMsg(event,getView());
		}
	}
	
	/**
	 * Applies the same rule as afterDoOperation once the bill data loads: the product-row add and
	 * delete buttons show only outside view status.
	 */
	@Override
	public void afterLoadData(EventObject event) {
		super.afterLoadData(event);
		getView().setVisible(!isViewStatus(), "acptbi_pentry_new","acptbi_pentry_delete");
	}
	
	/**
	 * For save and submit, persists the change objects of the product rows before the bill's own
	 * operation runs. putModelToCache goes first so edits still on the child page reach the cache,
	 * and its return value is used directly for the row it belongs to. Objects already in the
	 * database are loaded into existEcoBomMap so setEcoDataByPentry can update them; each row's
	 * object is merged by that method, doSecondSaveDeal runs, BOM changes pass through
	 * setSubMaterial, and the whole list is saved in one call.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs event) {
		super.beforeDoOperation(event);
		Object srcObj = event.getSource();
		// Any source that is not an AbstractOperate leaves opKey null, so nothing further happens
		// for it.
		AbstractOperate srcAO = srcObj == null ? null : srcObj instanceof AbstractOperate ? (AbstractOperate)srcObj : null;
		String opKey = srcAO == null ? null : srcAO.getOperateKey();
		
		if(MMCUtils.isEmptyString(opKey)){
			return;
		}
		if ("save".equals(opKey) || "submit".equals(opKey)) {
			IFormView fv = getView();
			IDataModel dm = fv.getModel();
			IPageCache pc = getPageCache();
			
			DynamicObject org = (DynamicObject)fv.getModel().getValue("org");
			
			String serialiationCacheType = getSerialiationCacheType();
			
			DynamicObjectCollection pentry = dm.getEntryEntity("pentry");
			Set<Long> ecoBomIdSet = getEcoBomIdSet();
			DynamicObject currentEcoBom = putModelToCache(); //保存之前，将工程变更选择的数据，更新到缓存里
			List<DynamicObject> saveDataList = new ArrayList<>(pentry.size());
			
			Map<Long, DynamicObject> existEcoBomMap = new HashMap<>(16);
			if(!ecoBomIdSet.isEmpty()){//查询之前保存过的ecobom，后面需要跟新数据行
				// A blank object is built only to obtain the change entity's type, which the bulk
				// load by id needs; the loaded objects are then indexed by their id.
				DynamicObject ecoBomDy = ORM.create().newDynamicObject(this.getEcoEntityByChangeType());
				DynamicObject[] dyColl = BusinessDataServiceHelper.load(ecoBomIdSet.toArray(), ecoBomDy.getDynamicObjectType());
				if(dyColl != null && dyColl.length >0){
					for(int i = 0; i < dyColl.length; i++){
						existEcoBomMap.put(dyColl[i].getLong("id"), dyColl[i]);
					}
				}
			}
			
			//循环组织ECOBOM数据
			for(DynamicObject dynamicObj : pentry){
				Long ecobomid = this.getEcoBomId(dynamicObj);
				DynamicObject fmmEcobom = null;
				//如果工程变更已选的ecobom，直接取排放在外面的
				
				if (currentEcoBom != null
						&& ecobomid.equals(currentEcoBom.getLong("id"))) {
					fmmEcobom = currentEcoBom;
				} else {
					// Objects other than the one on display come from the page cache, keyed by the
					// decimal id string; a row with no cached string, or one that deserializes to
					// null, is left out of the save.
					String ecobomStr = (String) pc.get(String.valueOf(ecobomid));
					if (StringUtils.isNotEmpty(ecobomStr)) {
						fmmEcobom = ECNLocalCacheUtils.deSerializeFromBase64(
								ecobomStr, serialiationCacheType);
					}
				}

				if (fmmEcobom != null) {
					saveDataList.add(setEcoDataByPentry(dynamicObj, fmmEcobom,existEcoBomMap));
				}
			}

			doSecondSaveDeal();
		
			// An empty list skips the database call, so no change object is written for this
			// operation.
			if(!saveDataList.isEmpty()){
				if (this.isBomChange()) {
					//组织子件数据
					saveDataList = setSubMaterial(saveDataList, org);
				}
				SaveServiceHelper.save(saveDataList.toArray(new DynamicObject[saveDataList.size()]));
			}
		}
	}
	
	
	/**
	 * Copies the child page back into the cached change object for mmc_pdm_selectbomid and returns
	 * that object, or null when no child page id is cached or the child model has not finished
	 * loading (the latter also shows a retry tip). If a cached object exists, its entries are
	 * replaced by the child's collections plus selected header fields and it is re-serialized; if
	 * not, the child's whole data entity is cached under the id instead.
	 */
	public DynamicObject putModelToCache(){
		IFormView fv = this.getView();
		IPageCache pc = this.getPageCache();
		//获取子页面的标识
		String entrypageid = (String)pc.get("mmc_eco_entryinfo");
		if(StringUtils.isEmpty(entrypageid)){
			return null;
		}
		
		//获取子页面数据
		DynamicObjectCollection dycol = null;
		DynamicObject currentEcoBom = null;
		IDataModel ebomDM = fv.getView(entrypageid).getModel();
		//获取子页面模型
		if(ebomDM!= null && ebomDM.isDataLoaded()){
			String subEntryNumber = getSubEntryNumber();
			dycol = ebomDM.getEntryEntity(subEntryNumber);
			// productno holds the number of the product row shown in the child; an empty value
			// skips the version-control lookup, otherwise e.g. productno 2 is parsed to 2 and
			// passed to getControlVersion.
			String seq = ebomDM.getValue("productno").toString();
			//获取当前所选的bom
			String ecobomid = (String)pc.get("mmc_pdm_selectbomid");
			//获取序列化方式
			String serialiationCacheType = getSerialiationCacheType();
			
			boolean isBomChange = this.isBomChange();
			boolean isRouteChange = this.isRouteChange();
			//获取缓存里的bom
			DynamicObject fmmEcobom = null;
			if(StringUtils.isNotEmpty(ecobomid)){
				String fmmEcobomStr = (String)pc.get(ecobomid);
				if(StringUtils.isNotEmpty(fmmEcobomStr)){
					fmmEcobom = ECNLocalCacheUtils.deSerializeFromBase64(fmmEcobomStr, serialiationCacheType);
					if(fmmEcobom !=null){
						// Entries replace the cached collections wholesale, so rows deleted on the
						// child page disappear from the cache too. Route changes also carry the
						// shown entry, entryentity and relentryentity; BOM changes carry copentry.
						fmmEcobom.set(subEntryNumber, dycol);
						if (isRouteChange) {
							fmmEcobom.set(this.getShowSubEntryNumber(),ebomDM.getEntryEntity(this.getShowSubEntryNumber()));
							fmmEcobom.set("entryentity",ebomDM.getEntryEntity("entryentity"));
							fmmEcobom.set("relentryentity",ebomDM.getEntryEntity("relentryentity"));
						} else if (isBomChange) {
							fmmEcobom.set("copentry", ebomDM.getEntryEntity("copentry"));
						}
						String contVersion = "".equals(seq)?"":getControlVersion(Integer.parseInt(seq));
						// Header fields group, yieldrate, configuredcode and iscoproduct are
						// copied only for BOM changes whose row uses version control D; other rows
						// keep the values already cached.
						if(isBomChange)
						{
							if("D".equals(contVersion))
							{
								fmmEcobom.set("group",ebomDM.getValue("group"));
								fmmEcobom.set("yieldrate",ebomDM.getValue("yieldrate"));
								fmmEcobom.set("configuredcode",ebomDM.getValue("configuredcode"));
								fmmEcobom.set("iscoproduct",ebomDM.getValue("iscoproduct"));
							}
						}
						// Route changes always copy ismainprocess, fremark and routereplace from
						// the child header.
						if(isRouteChange)
						{
							fmmEcobom.set("ismainprocess",ebomDM.getValue("ismainprocess"));
							fmmEcobom.set("fremark",ebomDM.getValue("fremark"));
							fmmEcobom.set("routereplace",ebomDM.getValue("routereplace"));
							
						}
						pc.put(ecobomid, ECNLocalCacheUtils.serializeToBase64(fmmEcobom, serialiationCacheType));
						currentEcoBom = fmmEcobom;
					}
					
				}
				//当前如果是选择的新增bom，则需要把子页面数据缓存。
				if(fmmEcobom == null){
					// Reached when nothing usable was cached under the id, so the child's entire
					// data entity is serialized under that id and becomes the return value.
					if (isBomChange) {
						
						DynamicObjectCollection copentryColl = (DynamicObjectCollection) ebomDM.getEntryEntity("copentry");
						int copSize = copentryColl == null ? 0 : copentryColl.size();
						DynamicObject ebomObj = ebomDM.getDataEntity();
						pc.put(ecobomid, ECNLocalCacheUtils.serializeToBase64(ebomObj, serialiationCacheType));
						currentEcoBom = ebomObj;
						
						DynamicObjectCollection copentryColl2 = (DynamicObjectCollection) currentEcoBom.getDynamicObjectCollection("copentry");
						// The copentry row count is read from the model before serialization and
						// compared with the data entity's own copentry collection afterwards; a
						// non-zero count against an empty collection raises an error notification
						// while the object is still returned.
						if(copSize > 0 && (copentryColl2 == null || copentryColl2.isEmpty())){
							String errorMsg = "copentry丢失了！！！！";
							this.getView().showErrorNotification(errorMsg);
						}
						
						
					} else {
						DynamicObject ebomObj = ebomDM.getDataEntity();
						pc.put(ecobomid, ECNLocalCacheUtils.serializeToBase64(ebomObj, serialiationCacheType));
						currentEcoBom = ebomObj;
					}
				}
			}
		
			return currentEcoBom;
		}else{
			this.getView().showTipNotification(ResManager.loadKDString("页面缓存加载中，请稍后重试。", "ECOEditPlugin_26",
					"mmc-pdm-formplugin", new Object[0]));
			return null;
		}
	}
	/**
	 * Dispatches a lookup list opening on a product-row field to the filter builder for that
	 * field; the names are distinct, so at most one builder runs. Events with a negative row
	 * index, or without a property name, get no extra filtering.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void beforeF7Select(BeforeF7SelectEvent e) {
		int rowIndex = e.getRow();
		
		IDataEntityProperty srcDEP = e.getProperty();
		String srcDEPName = srcDEP == null ? null : srcDEP.getName();
		if (MMCUtils.isEmptyString(srcDEPName)) {
			return;
		}

		if ("pentrynewversion".equalsIgnoreCase(srcDEPName) && rowIndex >= 0) {
			//产品分录 - 变更BOM版本
			this.createBomVersionf7(e);
		}
		if ("pentrybom".equalsIgnoreCase(srcDEPName) && rowIndex >= 0) {
			createBomf7(e);
		}
		if ("bomtype".equalsIgnoreCase(srcDEPName) && rowIndex >= 0) {
			createBomTypef7(e);
		}
		if ("proentrymaterialid".equalsIgnoreCase(srcDEPName) && rowIndex >= 0) {
			createProEntryMaterialIdf7(e);
		}
		if ("pentryroute".equalsIgnoreCase(srcDEPName) && rowIndex >= 0) {
			createRoutef7(e);
		}
		if ("pentrynewrtversion".equalsIgnoreCase(srcDEPName) && rowIndex >= 0) {
			this.createRouteVersionf7(e);
		}
		if("ecotype".equalsIgnoreCase(srcDEPName) && rowIndex >= 0){
			createEcoTypef7(e);
		}
	}
	/**
	 * Handles the lists opened by the lookup builders: pdm_bom from createBomf7, bd_materialinfo
	 * from createProEntryMaterialIdf7 and pdm_route from createRoutef7. Each uses the grid's
	 * currently selected row as its target, and nothing happens when the action id is empty or no
	 * data came back.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		IFormView fv = this.getView();
		IDataModel dm = fv.getModel();
		AbstractFormDataModel afdm = dm instanceof AbstractFormDataModel ? (AbstractFormDataModel)dm : null;
		
		String actID = event.getActionId();
		Object returnDataObj = event.getReturnData();
		ListSelectedRowCollection returnLSRC = returnDataObj instanceof ListSelectedRowCollection ? (ListSelectedRowCollection)returnDataObj : null;
		int returnLSRCSize = returnLSRC == null || returnLSRC.isEmpty() ? 0 : returnLSRC.size();
		
		if (MMCUtils.isEmptyString(actID) || returnDataObj == null) {
			return;
		}
		// BOM selections are reduced to ids, checked by checkReturnIdIsExists against the ids
		// already on pentrybom, and loaded with only the listed header fields; if the check fails
		// or nothing loads, the grid is left as it is.
		if ("pdm_bom".equalsIgnoreCase(actID) && returnLSRCSize > 0) {
			List<Long> returnBOMPKList = this.getIdFromReturnValue(returnLSRC);
			boolean filterExist = this.checkReturnIdIsExists(new HashSet<>(returnBOMPKList), "pentrybom");
			if(!filterExist){
				return;
			}
			if (MMCUtils.isEmptyList(returnBOMPKList)) {
				return;
			}
			String selectProperties = "id,createorg,number,type,type.purpose,version,material,materialid,ecn,auxproperty,ecn.number,optioncontrol";
			DynamicObject[] bomDOs = BusinessDataServiceHelper.load("pdm_mftbom", selectProperties
					, new QFilter[]{new QFilter("id", "in", returnBOMPKList)});
			if (MMCUtils.isEmptyArray(bomDOs)) {
				return;
			}
			// Init mode keeps the setValue calls below from firing propertyChanged per field, so
			// its pentrybom branch does not rebuild the cache for each one; productEntryShow and
			// updateCacheBom do that once after endInit.
			dm.beginInit();
			Long tempPk = null;
			EntryGrid grid = (EntryGrid)this.getView().getControl("pentry");
			int[] selectRows = grid.getSelectRows();
			Object bomPKObj = null;
			Long bomPK = null;
			DynamicObject bomType = null;
			Long bomTypeId = null;
			DynamicObject bomMaterialDO = null;
			Long bomMaterialPK = null;
			DynamicObject bomVersionDO = null;
			Long bomVersionPK = null;
			DynamicObject ecn = null;
			String ECNVersion = null;
			DynamicObject auxproperty = null;
			DynamicObject bomMaterialMasterDO = null;
			Object bomMaterialMasterPKObj = null;
			Long bomMaterialMasterPK = null;
			Date validdate = new Date();
			DynamicObject defEcoType =  getDefaultEcoType();
			Long auxpropertyPK;
			// Extra BOMs are inserted after the selected row in selection order. Example: with row
			// 2 selected and three BOMs picked, the first BOM fills row 2 and the others go to new
			// rows 3 and 4.
			int insertIndex = selectRows[0] + 1;
			// The outer loop follows the order of returned ids and the inner loop finds the loaded
			// BOM for each, so row order matches the selection rather than the load order.
			for (Long id : returnBOMPKList) {
				for (DynamicObject bomDO : bomDOs) {
					bomPKObj = bomDO.getPkValue();
					bomPK = Long.parseLong(bomPKObj.toString());
					if (bomPK.equals(id)) {
						bomType = bomDO.getDynamicObject("type");
						bomTypeId = bomType.getLong("id");
						bomMaterialDO = MMCUtils.getDynamicObjectDynamicObjectData(bomDO, "material");
						bomMaterialPK = ECNUtil.getDynamicObjectId(bomMaterialDO);
						bomVersionDO = MMCUtils.getDynamicObjectDynamicObjectData(bomDO, "version");
						bomVersionPK = ECNUtil.getDynamicObjectId(bomVersionDO);
						
						ecn = MMCUtils.getDynamicObjectDynamicObjectData(bomDO, "ecn");
						ECNVersion = MMCUtils.getDynamicObjectStringData(ecn, "number");
						auxproperty = MMCUtils.getDynamicObjectDynamicObjectData(bomDO, "auxproperty");
						auxpropertyPK = ECNUtil.getDynamicObjectId(auxproperty);
						bomMaterialMasterDO = MMCUtils.getDynamicObjectDynamicObjectData(bomDO, "materialid");
						bomMaterialMasterPKObj = bomMaterialMasterDO == null ? null : bomMaterialMasterDO.getPkValue();
						// A BOM without a material master yields -1 for that field.
						bomMaterialMasterPK = bomMaterialMasterPKObj == null ? -1L : Long.parseLong(bomMaterialMasterPKObj.toString());
						//取父项物料为空，使用任意父项物料
						if(bomMaterialPK == null || bomMaterialPK.equals(0L) || bomMaterialPK.equals(-1L)){
							// When the BOM has no material record (null, 0 or -1), one is looked
							// up from the material master in the BOM's creating organization; if
							// none is found the id keeps its old value.
							bomMaterialDO = MaterialMftQueryHelper.getDataCacheByMaterialID(bomMaterialMasterPK,bomDO.getDynamicObject("createorg").getLong("id"),null);
							if(bomMaterialDO!=null)
							{
								bomMaterialPK = bomMaterialDO.getLong("id");
							}
						}
						// tempPk is still null on the first match, so the first BOM fills the
						// selected row even when several were picked; only later matches create
						// rows.
						if (returnBOMPKList.size() == 1 || tempPk == null) {
							//如果一次选择一个BOM则不插入新行
							dm.setValue("pentrybom", bomPK, selectRows[0]);
							dm.setValue("bomtype", bomTypeId, selectRows[0]);
							dm.setValue("proentrymaterial", bomMaterialPK, selectRows[0]);
							dm.setValue("proentrymaterialid", bomMaterialMasterPK, selectRows[0]);
							dm.setValue("bomauxproperty", auxpropertyPK, selectRows[0]);
							dm.setValue("pentryecn", ECNVersion, selectRows[0]);
							dm.setValue("pentryoldversion", bomVersionPK, selectRows[0]);
							// The material master comes from the BOM, so its cell is locked on
							// this row.
							fv.setEnable(Boolean.FALSE, selectRows[0], "proentrymaterialid");
							tempPk = bomPK;
						} else {
							// New rows are built as complete entry objects so references go in as
							// objects, and they also get today's valid date and the default change
							// type, which the filled first row does not receive here.
							DynamicObject obj = dm.getDataEntity();
							DynamicObjectCollection coll = obj.getDynamicObjectCollection("pentry");
							DynamicObjectType entryType = coll.getDynamicObjectType();
							DynamicObject dynobj = new DynamicObject(entryType);
							dynobj.set("pentrybom", bomDO);
							dynobj.set("bomtype", bomDO.getDynamicObject("type"));
							dynobj.set("proentrymaterial", bomMaterialDO);
							dynobj.set("proentrymaterialid", bomMaterialMasterDO);
							dynobj.set("bomauxproperty", auxproperty);
							dynobj.set("pentryoldversion", bomVersionDO);
							dynobj.set("pentryvaliddate", validdate);
							dynobj.set("ecotype", defEcoType);
							int seqi = dm.createNewEntryRow("pentry",insertIndex++, dynobj);
							fv.setEnable(Boolean.FALSE, seqi, "proentrymaterialid");
						}
					}
				}
			}
			dm.endInit();
			fv.updateView("pentry");
			// After the grid refresh the first affected row is reselected and shown in the child
			// page, then updateCacheBom builds and caches a fresh change object and reopens the
			// child page.
			this.productEntryShow(selectRows[0]);
			updateCacheBom(selectRows[0]);
		}
		// Only the first selected material is used, and a missing key becomes -1. This setValue
		// runs outside init mode, so the proentrymaterialid branch of propertyChanged handles
		// validation and cache updates.
		if("bd_materialinfo".equalsIgnoreCase(actID) && returnLSRCSize > 0){
			ListSelectedRow returnLSR = returnLSRC.get(0);
			Object returnPKObj = returnLSR.getPrimaryKeyValue();
			Long returnPK = returnPKObj == null ? -1L : Long.parseLong(returnPKObj.toString());
			EntryGrid grid = (EntryGrid)this.getView().getControl("pentry");
			int[] selectRows = grid.getSelectRows();
			this.getModel().setValue("proentrymaterialid", returnPK, selectRows[0]);
		}
		// Route selections follow the BOM pattern: the first route fills the selected row through
		// setEntryValue and each later one gets an appended row.
		if ("pdm_route".equalsIgnoreCase(actID) && returnLSRCSize > 0) {
			List<Long> returnRoutePKList = this.getIdFromReturnValue(returnLSRC);
			boolean filterExist = this.checkReturnIdIsExists(new HashSet<>(returnRoutePKList), "pentryroute");
			if(!filterExist){
				return;
			}
			if (MMCUtils.isEmptyList(returnRoutePKList)) {
				return;
			}
			String selectProperties = "id,createorg,number,name,version,ismainprocess,processtype,material,auxproperty";
			DynamicObject[] routeDOs = BusinessDataServiceHelper.load("pdm_route", selectProperties
					, new QFilter[]{new QFilter("id", "in", returnRoutePKList)});
			if (MMCUtils.isEmptyArray(routeDOs)) {
				return;
			}
			dm.beginInit();
			Long tempPk = null;
			EntryGrid grid = (EntryGrid)this.getView().getControl("pentry");
			int[] selectRows = grid.getSelectRows();
			Date validdate = new Date();
			DynamicObject defEcoType =  getDefaultEcoType();
			int appendIndex = selectRows[0] + 1;
			for (Long id : returnRoutePKList) {
				for (DynamicObject routeDO : routeDOs) {
					// Keys are compared with equals against a Long, so a route matches only when
					// its primary key is a Long equal to the returned id.
					if(routeDO.getPkValue().equals(id)){
						if(returnRoutePKList.size() == 1 || tempPk == null){
							//选择一个工艺路线 
							setEntryValue(routeDO,selectRows[0],validdate,defEcoType,afdm,fv);
							tempPk = (Long)routeDO.getPkValue();
						}else {
							// Routes after the first are appended after the selected row, in selection order.
							int[] appendRows = dm.appendEntryRow("pentry", appendIndex++, 1);
							int rowIndex = appendRows[0];
							setEntryValue(routeDO,rowIndex,validdate,defEcoType,afdm,fv);
						}
					}
				}
			}
			
			dm.endInit();
			fv.updateView("pentry");
			this.productEntryShow(selectRows[0]);
			updateCacheBom(selectRows[0]);
		}
	}
	
	
	/**
	 * Writes one route's header into a product row. The material record is looked up from the
	 * route's material master in the bill's organization, and 0 is stored when none exists; the
	 * old route version, auxiliary property and given valid date are copied, the change type is
	 * set only when a default exists, and the material master cell is locked.
	 */
	private void setEntryValue(DynamicObject routeDO,int rowIndex, Date validdate,DynamicObject defEcoType,IDataModel dm,IFormView fv) {
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");

		DynamicObject materialDO = MMCUtils.getDynamicObjectDynamicObjectData(routeDO, "material");
		Long routeMaterialMasterPK = ECNUtil.getDynamicObjectId(materialDO);
		//从工式中取父项物料
		DynamicObject materialMftDo=MaterialMftQueryHelper.getDataCacheByMaterialID(routeMaterialMasterPK, org.getLong("id"), null);	
		DynamicObject routeVersionDO = MMCUtils.getDynamicObjectDynamicObjectData(routeDO, "version");
		Long routeVersionPK = ECNUtil.getDynamicObjectId(routeVersionDO);
		DynamicObject auxproperty = MMCUtils.getDynamicObjectDynamicObjectData(routeDO, "auxproperty");
		Long auxpropertyPK = ECNUtil.getDynamicObjectId(auxproperty);

		dm.setValue("pentryroute", routeDO.getPkValue(), rowIndex);
		dm.setValue("pentryroutename", routeDO.getString("name"), rowIndex);
		dm.setValue("proentrymaterial",materialMftDo==null? Long.valueOf(0):materialMftDo.getPkValue(), rowIndex);
		dm.setValue("proentrymaterialid", routeMaterialMasterPK, rowIndex);
		dm.setValue("bomauxproperty", auxpropertyPK, rowIndex);
		dm.setValue("pentryoldrtversion", routeVersionPK, rowIndex);
		dm.setValue("pentryvaliddate", validdate, rowIndex);
		if(defEcoType != null){
			dm.setValue("ecotype", defEcoType.getPkValue(), rowIndex);
		}
		fv.setEnable(Boolean.FALSE, rowIndex, "proentrymaterialid");
	}
	
	/**
	 * @description 产品Bom改变时将新的bom对象存放页面缓存里面
	 * @param seq
	 * @return void
	 */
	private void updateCacheBom(int seq){
		IFormView fv = this.getView();
		IDataModel dm = fv.getModel();
		IPageCache pc = fv.getPageCache();
		// Builds a new change object for product row seq and makes it the displayed one. The
		// existing object id comes from the row stored under lastindex (row 0 when unset, e.g.
		// lastindex 3 reads row 3) and is passed with seq to genEcoBOMByPEntry or
		// genEcoRouteByPEntry; a bill that is neither a BOM nor a route change is left untouched.
		String indexSeq = (String)this.getView().getPageCache().get("lastindex");
	
		DynamicObject entryDO = (DynamicObject)fv.getModel().getEntryRowEntity("pentry", Integer.parseInt((indexSeq==null)?"0":indexSeq));
		String serialiationCacheType = this.getSerialiationCacheType();
		Long ecoBomId = getEcoBomId(entryDO);
		
		DynamicObject ecobom = null;
		if(this.isBomChange()){
			ecobom = genEcoBOMByPEntry(entryDO, seq, ecoBomId);
		}else if(this.isRouteChange()){
			ecobom = genEcoRouteByPEntry(entryDO, seq, ecoBomId);
		}else{
			return;
		}
		// The new object is cached under its id and as mmc_pdm_selectbomid, so the next
		// putModelToCache or setCacheBomEntry merges into it.
		String ecobomJson = ECNLocalCacheUtils.serializeToBase64(ecobom, serialiationCacheType);
		Long fmmBomid = ecobom.getLong("id");
		pc.put("mmc_pdm_selectbomid", String.valueOf(fmmBomid));
		pc.put(String.valueOf(fmmBomid), ecobomJson);
		
		// Both the id and the data field of the row receive the object id, in init mode so no
		// change handler fires for them; the child page is then reopened blank with the change
		// check.
		dm.beginInit();
		if(this.isBomChange()){
			dm.setValue("ecobomid", fmmBomid, seq);
			dm.setValue("ecobomdata", fmmBomid, seq);
		}else if(this.isRouteChange()){
			dm.setValue("ecorouteid", fmmBomid, seq);
			dm.setValue("ecoroutedata", fmmBomid, seq);
		}
		dm.endInit();
		this.showEcobomPage("", OperationStatus.ADDNEW, true);
	}
	
	/**
	 * @description 产品信息切换
	 * @param seqIndex
	 * @return void
	 */
	private void productEntryShow(int seqIndex){
		IFormView fv = this.getView();
		EntryGrid grid = (EntryGrid)this.getView().getControl("pentry");
		// Selects a product row and pushes its header values into the child page, then empties the
		// child's sub entries (and copentry for BOM changes) through deleteSubEntrys. The material
		// record id falls back to 0 when its key is missing or not a Long, while the material
		// master key is read directly, so the row is expected to have one.
		grid.selectRows(seqIndex);
		DynamicObject entryDO = (DynamicObject)fv.getModel().getEntryRowEntity("pentry", seqIndex);
		
		String seq = entryDO.getString("seq");
		DynamicObject material = MMCUtils.getDynamicObjectDynamicObjectData(entryDO, "proentrymaterial");
		Object materialObject = material==null?null:material.getPkValue();
		Long materailid = materialObject==null?0:(materialObject instanceof Long?(Long)materialObject:0);
		DynamicObject masterialDO = MMCUtils.getDynamicObjectDynamicObjectData(entryDO, "proentrymaterialid");
		Long materailmasterid = (Long)masterialDO.getPkValue();
		DynamicObject baseunitDO = MMCUtils.getDynamicObjectDynamicObjectData(masterialDO, "baseunit");
		
		//获取显示的子页面
		String pageid = (String)fv.getPageCache().get("mmc_eco_entryinfo");
		IFormView efv = fv.getView(pageid);
		
		if(this.isBomChange()){
			//获取bom的数据
			DynamicObject pentrybom = MMCUtils.getDynamicObjectDynamicObjectData(entryDO, "pentrybom");
			String bomnumber = pentrybom == null ? null : MMCUtils.getDynamicObjectStringData(pentrybom, "number");
			DynamicObject version = MMCUtils.getDynamicObjectDynamicObjectData(pentrybom, "version");
			Long versionid = this.getDynamicObjectId(version);
			// BOM changes copy type, number, material pair, version, optioncontrol and iscoproduct
			// from the row's BOM; productno receives the row's seq value.
			efv.getModel().setValue("type", entryDO.getDynamicObject("bomtype"));
			//给bom设置数据
			efv.getModel().setValue("productno", seq);
			efv.getModel().setValue("number", bomnumber);
			efv.getModel().setValue("material", materailid);
			efv.getModel().setValue("materialid", materailmasterid);
			efv.getModel().setValue("version", versionid);
			efv.getModel().setValue("optioncontrol", MMCUtils.getDynamicObjectStringData(pentrybom, "optioncontrol"));
			efv.getModel().setValue("iscoproduct", MMCUtils.getDynamicObjectBooleanData(pentrybom, "iscoproduct"));
		}else if(this.isRouteChange()){
			// Route changes read the route and old route version from the row and fill the child's
			// route header, including the unit taken from the material master's base unit.
			DynamicObject pentryRoute = MMCUtils.getDynamicObjectDynamicObjectData(entryDO, "pentryroute");
			DynamicObject version = MMCUtils.getDynamicObjectDynamicObjectData(entryDO, "pentryoldrtversion");
			Long versionid = this.getDynamicObjectId(version);
			DynamicObject auxproperty = MMCUtils.getDynamicObjectDynamicObjectData(pentryRoute, "auxproperty");
			Long auxpropertyPK = getDynamicObjectId(auxproperty);
		
			efv.getModel().setValue("processtype", pentryRoute.getString("processtype"));
			//给工艺路线设置数据
			efv.getModel().setValue("productno", seq);
			efv.getModel().setValue("number", pentryRoute.getString("number"));
			efv.getModel().setValue("name", pentryRoute.getString("name"));
			efv.getModel().setValue("version", versionid);
			efv.getModel().setValue("ismainprocess",pentryRoute.get("ismainprocess"));
			efv.getModel().setValue("routereplace", pentryRoute.get("routereplace"));
			efv.getModel().setValue("fremark", pentryRoute.get("fremark"));
			efv.getModel().setValue("material", materailmasterid);
			efv.getModel().setValue("unit", baseunitDO.getPkValue());
			efv.getModel().setValue("auxproperty", auxpropertyPK);
		}
		String subEntrys = this.getSubEntryNumber();
		IDataModel subdm = efv.getModel();
		deleteSubEntrys(efv, subdm, subEntrys);
		if(this.isBomChange()){
			deleteSubEntrys(efv, subdm, "copentry");
		}
		
		
	}
	
	/**
	 * Finishes the four confirmations raised elsewhere: pentryvaliddate and ecotype from
	 * propertyChanged, continue_close from checkChildChange, and changetype from the changetype
	 * branch. Data for the first two was parked in the page cache before the dialog opened, so the
	 * answer can be applied once the dialog closes.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		IFormView fv = this.getView();
		IDataModel dm = fv.getModel();
		IPageCache pc = this.getPageCache();
		String callBackID = event.getCallBackId();
		if (MMCUtils.isEmptyString(callBackID)) {
			return;
		}
		MessageBoxResult mbr = event.getResult();
		if (mbr == null) {
			return;
		}

		// The old date was stored as epoch milliseconds and the row as an index; without both the
		// answer is ignored. Yes or OK keeps the new date and rebuilds the child entries; No or
		// Cancel restores the old date through setValueWithIgnoreChange; any other result does
		// nothing.
		if ("pentryvaliddate".equals(callBackID)) {
			final String validDataStr = (String)pc.get("pentryvaliddate");
			final Date validData = MMCUtils.isEmptyString(validDataStr) ? null : new Date(Long.parseLong(validDataStr));
			final String rowStr = (String)pc.get("pentryvaliddate-row");
			final int row = rowStr == null ? -1 : Integer.parseInt(rowStr);
			if (validData == null || row < 0) {
				return;
			}
			if (!(mbr.compareTo(MessageBoxResult.No) == 0 || mbr.compareTo(MessageBoxResult.Cancel) == 0)) {
				if (!(mbr.compareTo(MessageBoxResult.Yes) == 0 || mbr.compareTo(MessageBoxResult.OK) == 0)) {
					return;
				}
				final Date newValidDate = (Date)MMCUtils.getDataModelDateData(dm, "pentryvaliddate", row);
				String pgid = (String)pc.get("mmc_eco_entryinfo");
				if (StringUtils.isNotEmpty(pgid)) {
					IFormView efv = this.getView().getView(pgid);
					if (efv == null) {
						return;
					}
					String subEntryNumber = getShowSubEntryNumber();
					String entryModeField = this.getEntryModeField(subEntryNumber);
					String acttimeField = this.getActtimeField(subEntryNumber);
					String entryValidDate = this.getEntryValidDateField(subEntryNumber);
					// The new date is applied to the shown entries and, for BOM changes, to
					// copentry, whose mode, acttime and valid-date field names are fixed here.
					deleteEntryByPentryValidate(efv, subEntryNumber, entryModeField, acttimeField, entryValidDate, newValidDate);
					if (this.isBomChange()) {
						deleteEntryByPentryValidate(efv, "copentry", "copentrymode", "copacttime",
								"copentryvaliddate", newValidDate);
					}
					efv.updateView("pentryvaliddate");
					fv.sendFormAction(efv);
				}
			}else{
				setValueWithIgnoreChange(dm, "pentryvaliddate", validData, row);
				fv.updateView("pentryvaliddate", row);
			}
		} else if("continue_close".equals(callBackID)) {
			// 6 is the result of the button that checkChildChange labels for leaving directly;
			// closeConfirm then stops checkChildChange from asking again while the close operation
			// runs. Any other answer just forgets the pending description.
			if(mbr.getValue() == 6) {
				this.getPageCache().remove("childChange");
				this.getPageCache().put("closeConfirm", "true");
				this.getView().invokeOperation("close");
			}else {
				this.getPageCache().remove("childChange");
			}
		}
		else if("ecotype".equalsIgnoreCase(callBackID)){
			// The row and the previous change type id were parked by propertyChanged; a missing
			// row or an id of 0 or less ends the callback.
			String rowStr = (String)pc.get("ecotype-row");
			String ecotypeStr = (String)pc.get("ecotype");
			int rowIndex = StringUtils.isEmpty(rowStr) ? -1 :Integer.parseInt(rowStr);
			long ecoTye = StringUtils.isEmpty(ecotypeStr) ? -1 :Long.parseLong(ecotypeStr);
			if (rowIndex < 0 || ecoTye <= 0) {
				return;
			}
			// Unlike the date confirmation, any answer other than No or Cancel counts as
			// acceptance: acttime on every shown entry (and copentry for BOM changes) is reset to
			// the row's valid date, editable only when the new type allows adjustment. No or
			// Cancel puts the old type back through setValueWithIgnoreChange.
			if (!(mbr.compareTo(MessageBoxResult.No) == 0 || mbr.compareTo(MessageBoxResult.Cancel) == 0)) {
				String pgid = (String)pc.get("mmc_eco_entryinfo");
				if (StringUtils.isEmpty(pgid)) {
					return;
				}
				IFormView efv = this.getView().getView(pgid);
				if (efv == null) {
					return;
				}
				String subEntryNumber = this.getShowSubEntryNumber();
				//更新子页面生效时间
				Date pentryvaliddate = (Date)dm.getValue("pentryvaliddate", rowIndex);
				DynamicObject newEcoType =  (DynamicObject)dm.getValue("ecotype", rowIndex);
				boolean isAdjustTime = isAdjustActtime(newEcoType);
				this.setActtimeByPentryValidDate(efv, subEntryNumber, pentryvaliddate, isAdjustTime);
				if (this.isBomChange()) {
					this.setActtimeByPentryValidDate(efv, "copentry", pentryvaliddate, isAdjustTime);
				}
				fv.sendFormAction(efv);
			}else{
				this.setValueWithIgnoreChange(dm, "ecotype", ecoTye, rowIndex);
				this.getView().updateView("ecotype", rowIndex);
			}
		}
		else if("changetype".equals(callBackID)){
			// Accepting removes every product row together with its persisted change objects;
			// rejecting restores the change type saved in pc_changetype through
			// setValueWithIgnoreChange.
			if (!(mbr.compareTo(MessageBoxResult.No) == 0 || mbr.compareTo(MessageBoxResult.Cancel) == 0)) {
				if (!(mbr.compareTo(MessageBoxResult.Yes) == 0 || mbr.compareTo(MessageBoxResult.OK) == 0)) {
					return;
				}
				//删除现在的产品分录行信息
				dm.beginInit();
				this.removeAllPEntry();
				dm.endInit();
				fv.updateView("pentry");
			}else{
				String oldChangeType = (String)pc.get("pc_changetype");
				this.setValueWithIgnoreChange(dm, "changetype", oldChangeType, -1);
			}
		}
	}
	
	/**
	 * Rows in mode A get the new date as both valid date and acttime; rows in mode B, C or E are
	 * deleted; other modes are untouched. Deletion happens in one call after the loop so indexes
	 * read during the loop stay valid. Example: modes A, B, A, E update rows 0 and 2 and delete
	 * rows 1 and 3.
	 */
	private void deleteEntryByPentryValidate(IFormView efv ,String subEntryNumber,
			String entryModeField, String acttimeField, String entryValidDate,Date newValidDate) {
		List<Integer> del = new ArrayList<>(16);
		IDataModel ebomDM = efv.getModel();
		if (ebomDM == null) {
			return;
		}
		DynamicObjectCollection entrys = ebomDM.getEntryEntity(subEntryNumber);
		for (int i = 0; i < entrys.size(); i++) {
			DynamicObject entry = entrys.get(i);
			String mode = MMCUtils.getDynamicObjectStringData(entry, entryModeField);
			if (StringUtils.equals(mode, "A")) {
				ebomDM.setValue(entryValidDate, newValidDate, i);
				ebomDM.setValue(acttimeField, newValidDate, i);
			} else if (StringUtils.equals(mode, "B") || StringUtils.equals(mode, "C")
					|| StringUtils.equals(mode, "E")) {
				del.add(Integer.valueOf(i));
			}
		}
		if (!del.isEmpty()) {
			int[] delRows = del.stream().mapToInt(Integer::intValue).toArray();
			ebomDM.deleteEntryRows(subEntryNumber, delRows);
			efv.updateView(subEntryNumber);
		}
		
	}
	
	/**
	 * Sets acttime on every row of the sub entry to the product row's valid date; isLock is passed
	 * straight to setEnable, so the cell is editable when it is true. Callers pass the
	 * isAdjustActtime result for the change type.
	 */
	private void setActtimeByPentryValidDate(IFormView efv,String subEntryNumber,
			Date pentryvaliddate,boolean isLock){
		IDataModel edm = efv.getModel();
		
		if(edm == null){
			return;
		}
		String acttimeField = this.getActtimeField(subEntryNumber);
		
		DynamicObjectCollection entrys = edm.getEntryEntity(subEntryNumber);
		for(int rowIndx = 0;rowIndx < entrys.size();rowIndx++){
			edm.setValue(acttimeField, pentryvaliddate, rowIndx);
			efv.setEnable(isLock, rowIndx, acttimeField);
		}
		
	}
	
	
	/**
	 * Handles the product toolbar: new appends a row, delete removes the selected rows and resets
	 * the row-tracking cache, and insert adds a row at the selected position after saving the
	 * child page. New and inserted rows get their material master locked and their dates set by
	 * dealPenrtryDate.
	 */
	@Override
	public void itemClick(ItemClickEvent event)  {
		super.itemClick(event);
		IFormView fv = getView();
		IDataModel dm = fv.getModel();
		String itemKey = event.getItemKey();
		IPageCache pc = this.getPageCache();
		if (itemKey.equalsIgnoreCase("acptbi_pentry_new")) {
			int seqIndex = dm.createNewEntryRow("pentry");
			fv.setEnable(Boolean.valueOf(false), seqIndex, new String[] { "proentrymaterialid" });
			this.dealPenrtryDate(seqIndex);
		} else {
			if (itemKey.equalsIgnoreCase("acptbi_pentry_delete")) {
				EntryGrid pEntryEG = (EntryGrid)getControl("pentry");
				AbstractGrid.GridState pEntryGS = pEntryEG == null ? null : pEntryEG.getEntryState();
				int[] pEntryRowIndexes = pEntryGS == null ? new int[0] : pEntryGS.getSelectedRows();
				if (pEntryRowIndexes.length <= 0) {
					fv.showTipNotification(ResManager.loadKDString("请选择一行产品。", "ECOEditPlugin_5",
							"mmc-pdm-formplugin", new Object[0]));
					return;
				} 
				int count = 0;
				String serialiationCacheType = getSerialiationCacheType();
				Set<Long> keyStringSet = new HashSet<>(16);
				// Each deletion shifts later rows up by one, so the index is reduced by the number
				// already deleted. Example: selected rows 1 and 3 delete row 1, then row 3 - 1 =
				// 2, which is the old row 3; this relies on the indexes arriving in ascending
				// order.
				for (int pEntryRowIndex : pEntryRowIndexes) {
					pEntryRowIndex -= count;
					count++;
					DynamicObject pEntryBOMDO = MMCUtils.getDataModelDynamicObjectData(dm, "pentrybom",
							pEntryRowIndex);
					DynamicObject pEntryRouteDO = MMCUtils.getDataModelDynamicObjectData(dm, "pentryroute",
							pEntryRowIndex);
					// Rows with a BOM or route drop their cached change objects and collect the
					// ids for clearEhCacheData; the ids are parsed as longs, so they must be
					// numeric text.
					if (null != pEntryBOMDO || null != pEntryRouteDO) {
						DynamicObject entryRow = (DynamicObject) dm.getEntryRowEntity("pentry",
								pEntryRowIndex);
						String ecobomid = entryRow.getString("ecobomid");
						String ecoRouteid = entryRow.getString("ecorouteid");
						if (StringUtils.isNotEmpty(ecobomid)) {
							pc.remove(ecobomid);
							keyStringSet.add(Long.parseLong(ecobomid));
						}
						if (StringUtils.isNotEmpty(ecoRouteid)) {
							pc.remove(ecoRouteid);
							keyStringSet.add(Long.parseLong(ecoRouteid));

						}
					}
					dm.deleteEntryRow("pentry", pEntryRowIndex);
				}
				if(pEntryEG != null) {
					pEntryEG.clearEntryState();
				}
				//删除所有分录，需要清空所有缓存数据
				String lastindex = (String) pc.get("lastindex");
				// After deletion the remembered row, the displayed object with its cache entry and
				// the child page id are removed, and the child page is reopened blank.
				if (StringUtils.isNotEmpty(lastindex)) {
					pc.remove("lastindex");
					pc.remove("lastindexchangetype");
				}
				String selectbomid = (String) pc.get("mmc_pdm_selectbomid");
				if (StringUtils.isNotEmpty(selectbomid)) {
					pc.remove("mmc_pdm_selectbomid");
					pc.remove(selectbomid);
				}
				String entryinfo = (String) pc.get("mmc_eco_entryinfo");
				if (StringUtils.isNotEmpty(entryinfo)) {
					pc.remove("mmc_eco_entryinfo");
				}
				clearEhCacheData(keyStringSet, serialiationCacheType);
				showEcobomPage("", OperationStatus.ADDNEW, true);
			} else if (itemKey.equalsIgnoreCase("acptbi_pentry_insert")) {
				EntryGrid entryGrid = (EntryGrid)getView().getControl("pentry");
				int[] selectedId = entryGrid.getSelectRows();
				if (null == selectedId || selectedId.length == 0) {
					fv.showTipNotification(ResManager.loadKDString("请选择一行产品。", "ECOEditPlugin_5",
							"mmc-pdm-formplugin", new Object[0]));
					return;
				} 
				// The insert goes at the first selected index; the new row is selected and
				// dealInsertEvent then flushes and resets the child page.
				int seqIndex = dm.insertEntryRow("pentry",entryGrid.getSelectRows()[0]);
				fv.setEnable(Boolean.valueOf(false), seqIndex, new String[] { "proentrymaterialid" });
				this.dealPenrtryDate(seqIndex);
				entryGrid.selectRows(seqIndex);
				dealInsertEvent(pc, fv);
			}
		}
	}
	
	/**
	 * Copies the child page's entries into the cached object of the displayed id, like
	 * putModelToCache but without header fields, then clears mmc_pdm_selectbomid and reopens the
	 * child blank. When nothing is cached for that id only the reset and reopen happen.
	 */
	private void dealInsertEvent(IPageCache pc,IFormView fv) {
		String selectbomid = (String) pc.get("mmc_pdm_selectbomid");
		String bomstr = pc.get(selectbomid);
		DynamicObject fmmEcobom = null;
		String serialiationCacheType = this.getSerialiationCacheType();
		if(StringUtils.isNotBlank(bomstr)){
			fmmEcobom = ECNLocalCacheUtils.deSerializeFromBase64(bomstr, serialiationCacheType);
			String pgid = (String)pc.get("mmc_eco_entryinfo");
			IFormView efv = this.getView().getView(pgid);
			if(efv != null && efv.getModel()!=null){
				IDataModel edm = efv.getModel();
				String subEntryNumber = this.getSubEntryNumber();
				DynamicObjectCollection entrycol = edm.getEntryEntity(subEntryNumber);
				fmmEcobom.set(subEntryNumber, entrycol);
				if (this.isRouteChange()) {
					fmmEcobom.set(this.getShowSubEntryNumber(),edm.getEntryEntity(this.getShowSubEntryNumber()));
					fmmEcobom.set("entryentity",edm.getEntryEntity("entryentity"));
					fmmEcobom.set("relentryentity",edm.getEntryEntity("relentryentity"));
				} else if (this.isBomChange()) {
					fmmEcobom.set("copentry",edm.getEntryEntity("copentry"));
				}
				String fbomstr = ECNLocalCacheUtils.serializeToBase64(fmmEcobom, serialiationCacheType);
				pc.put(selectbomid, fbomstr);
			}
		}
		if(StringUtils.isNotEmpty(selectbomid)){
			pc.remove("mmc_pdm_selectbomid");
		}
		this.showEcobomPage("", OperationStatus.ADDNEW, true);
	}
	
	/**
	 * Passes every change in the set to the per-row overload; events whose property has no name
	 * are ignored.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs event){
		super.propertyChanged(event);
		String propertyName = event.getProperty().getName();
		if(propertyName == null || "".equals(propertyName)){
			return;
		}
		ChangeData[] changeDatas  = event.getChangeSet();
		for(ChangeData changeData : changeDatas){
			this.propertyChanged(propertyName,changeData);
		}
	}
	
	/**
	 * Reacts to one field change on the bill. A value of true under isIgnoreChangeListener, set by
	 * updateBomProductEntryShow and updateRouteProductEntryShow while they fill a row, stops all
	 * handling. Each branch keeps the row, the child page and the cached change object in step;
	 * the bomtype, pentrybom and pentryroute branches act only for the matching change kind.
	 */
	@SuppressWarnings("deprecation")
	protected void propertyChanged(String propertyName, ChangeData propertyValue) {
		if ("true".equals((String)this.getPageCache().get("isIgnoreChangeListener"))) {
			return;
		}
		IFormView fv = getView();//父视图
		IPageCache pc = getPageCache();
		IDataModel dm = fv.getModel();//父界面模型
		
		ChangeData propertyValueCD = propertyValue;
		String serialiationCacheType = getSerialiationCacheType();
		boolean isBomChange = this.isBomChange();
		boolean isRouteChange = this.isRouteChange();
		
		int rowIndex = propertyValue.getRowIndex();
		
		
		Object propertyOldValueObj = propertyValueCD.getOldValue();
		DynamicObject propertyOldValueDO = propertyOldValueObj == null ? null : (propertyOldValueObj instanceof DynamicObject ? (DynamicObject)propertyOldValueObj : null);

		Object propertyValueObj = propertyValueCD == null ?propertyValue : propertyValueCD.getNewValue();
		DynamicObject propertyValueDO = propertyValueObj instanceof DynamicObject ? (DynamicObject) propertyValueObj : null;
		if(propertyName.equalsIgnoreCase("bomtype")){
			if(!isBomChange){
				return;
			}
			Object newValue = propertyValue == null ? null : propertyValueCD.getNewValue();
			changeSubPageType(newValue);
		}else if (propertyName.equalsIgnoreCase("pentrybom")) {	
			if(!isBomChange){
				return;
			}
			Object tempvalue = propertyValue.getNewValue();
			if (tempvalue == null) {
				// Clearing the BOM empties the row and child page; in both cases updateCacheBom
				// then builds a fresh change object for the row.
				clearPageContent(fv, dm, rowIndex);
				updateCacheBom(rowIndex);
			} else {
				updateBomProductEntryShow(rowIndex, tempvalue);
				updateCacheBom(rowIndex);
			}
		}else if (propertyName.equalsIgnoreCase("pentryvaliddate")) {
			Date propertyOldData = propertyOldValueObj instanceof Date ? (Date)propertyOldValueObj : null;
			Date propertyValueDate = propertyValueObj instanceof Date ? (Date)propertyValueObj : null;
			//没有BOM和物料的，不用提示将会丢失信息
			DynamicObject obj = (DynamicObject)dm.getEntryRowEntity("pentry",rowIndex);
			// Rows missing their BOM or route, or missing a material master, skip the date logic.
			if(isBomChange && (obj.get("pentrybom") == null || obj.get("proentrymaterialid")==null))
			{
				return;
			}
			if(isRouteChange && (obj.get("pentryroute") == null || obj.get("proentrymaterialid")==null))
			{
				return;
			}
			
			// A cleared date is put back to the old value and handling stops; a first date on a
			// row (no old value) needs no child update.
			if(propertyValueDate == null && propertyOldData != null){
				//不能为空
				propertyValueDate = propertyOldData;
				dm.setValue("pentryvaliddate", propertyValueDate, rowIndex);
				return;
			}else if(propertyValueDate != null && propertyOldData == null){
				return;
			}
			
			//更新子页面生效时间
			String pgid = (String)this.getPageCache().get("mmc_eco_entryinfo");
			if(StringUtils.isEmpty(pgid)){
				return;
			}
			IFormView efv = this.getView().getView(pgid);
			if(efv == null){
				return;
			}
			IDataModel edm = efv.getModel();
			if(edm == null){
				return;
			}
			edm.setValue("pentryvaliddate", propertyValueDate);
			//获取新的变更类型,判断修改生效日期后是否锁定实际时间
			
			DynamicObject ecoType = MMCUtils.getDataModelDynamicObjectData(dm, "ecoType", rowIndex);
			boolean adjustActTime = this.isAdjustActtime(ecoType);
			List<Integer> idxs = new ArrayList<>(16);
			String subEntryNumber = this.getShowSubEntryNumber();
			// isUpdate reports child rows whose mode is set and is not A; such rows make the
			// change need confirmation, while mode A rows are only collected for a date update.
			boolean isUpdate = getSubAddEntryModeRow(edm, idxs, subEntryNumber);
			List<Integer> idxs2 = new ArrayList<>(16);
			boolean isUpdate2 = false;
			if (this.isBomChange()) {
				isUpdate2 = getSubAddEntryModeRow(edm, idxs2, "copentry");
			}
			
			//有非新增的分录时，需要确认后删除
			if(isUpdate || isUpdate2){
				// With such rows present the old date and row are parked and a confirmation opens;
				// the message shows the row 1-based, e.g. index 0 prints row 1. Otherwise, when
				// the change type allows adjusting, only the mode A rows get the new date.
				pc.put("pentryvaliddate", propertyOldData==null?"0":String.valueOf(propertyOldData.getTime()));
				pc.put("pentryvaliddate-row", String.valueOf(rowIndex));
				fv.showConfirm(String.format(ResManager.loadKDString("修改产品分录第%s行的“生效日期”，将自动删除该产品分录对应的非新增组件分录，确定修改？", "ECOEditPlugin_6",
						"mmc-pdm-formplugin", new Object[0]), rowIndex + 1), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("pentryvaliddate"));	
			}else{
				if(!adjustActTime){
					return;
				}
				setSubAddEntryModeActtimeValue(efv, edm, idxs, subEntryNumber, propertyValueDate);
				//修改EntryMode为A的分录的实施时间
				setSubAddEntryModeActtimeValue(efv, edm, idxs2, "copentry", propertyValueDate);
				fv.sendFormAction(efv);
			}
		}
		else if (propertyName.equalsIgnoreCase("entryversioncontrol")) {
			if(null != propertyValue ){
				this.initVersionControll(fv,propertyValue,dm);
			}
		}else if (propertyName.equalsIgnoreCase("proentrymaterialid")) {
			Object newValue = propertyValue ==  null ? null : propertyValue.getNewValue();
			int newIndex = -1;
			if(null != propertyValue){
				newIndex = propertyValue.getRowIndex();
			}
			if (newValue == null) {
				this.clearPageContent(fv, dm, newIndex);
				this.claerPageCacheByEcobomid(newIndex);
			} else {
				// The five version and property fields are cleared in init mode, so no handler
				// runs for them, and each is then refreshed explicitly.
				dm.beginInit();
				dm.setValue("pentryoldversion", null, newIndex);
				dm.setValue("bomauxproperty", null, newIndex);
				dm.setValue("pentrynewversion", null, newIndex);
				dm.setValue("pentryoldrtversion", null, newIndex);
				dm.setValue("pentrynewrtversion", null, newIndex);
				dm.endInit();
				this.getView().updateView("pentryoldversion",newIndex);
				this.getView().updateView("bomauxproperty",newIndex);
				this.getView().updateView("pentrynewversion",newIndex);
				this.getView().updateView("pentryoldrtversion",newIndex);
				this.getView().updateView("pentrynewrtversion",newIndex);
				
				// For version control D rows without an enabled code rule, bomCodeNumberStart
				// clears the material and handling stops.
				boolean fg = bomCodeNumberStart(fv, newIndex);
				if(!fg){
					return;
				}
				this.clearSubPageEntry();
				DynamicObject entryDO = (DynamicObject)this.getModel().getEntryRowEntity("pentry", newIndex);
				DynamicObject org = (DynamicObject)this.getModel().getValue("org");
				if(isBomChange) {
					// BOM changes need a BOM type first; without one a message is shown and the
					// previous material master is restored.
					DynamicObject bomType = entryDO.getDynamicObject("bomtype");
					if(bomType == null){
						this.getView().showMessage(String.format(ResManager.loadKDString("请录入BOM类型，再填写第%s行产品分录信息。", "ECOEditPlugin_7",
								"mmc-pdm-formplugin", new Object[0]), newIndex + 1));
						dm.setValue("proentrymaterialid", propertyOldValueObj, newIndex);
						return;
					}
					//是否需要验证从工式页面得到主产品
					if(this.isNeedMaterialMft(bomType))
					{
						// When isNeedMaterialMft holds for the type, the material must have a
						// production record marked as main product; that record's id fills
						// proentrymaterial and drives the child page, otherwise the master value
						// drives it.
						DynamicObject materialMasterId = (DynamicObject)newValue;
						DynamicObject mft = MaterialMftQueryHelper.getDataCacheByMaterial(materialMasterId, org);
						if(mft == null || !mft.getBoolean("ismainproduct")){
							this.getView().showMessage(String.format(ResManager.loadKDString("第%1$s行产品分录的物料%2$s没有物料生产信息,或不是可主产品。", "ECOEditPlugin_8",
									"mmc-pdm-formplugin", new Object[0]), (newIndex + 1),materialMasterId.getString("number")));
							dm.setValue("proentrymaterialid", propertyOldValueObj, newIndex);
							return;
						}
						dm.setValue("proentrymaterial", mft.getLong("id"), newIndex);
						showInitVersionInfo(mft, "proentrymaterial", newIndex);
					}else
					{
						showInitVersionInfo(newValue, "proentrymaterialid", newIndex);
					}
				}else{
					DynamicObject materialMasterId = (DynamicObject)newValue;
					DynamicObject mft = MaterialMftQueryHelper.getDataCacheByMaterial(materialMasterId, org);
					if(mft != null){
						dm.setValue("proentrymaterial", mft.getLong("id"), newIndex);
					}
					showInitVersionInfo(newValue, "proentrymaterialid", newIndex);
				}
				
				//校验物料的物料生产,更新缓存BOM的父项物料
				if (isBomChange) {
					// An existing id (not null, empty or 0) updates the cached object's material
					// fields, taking the object from the cache, else from the database if it
					// exists there, else as a new object with that id; the id also becomes the
					// displayed one.
					String ecoBomId = entryDO.getString("ecobomid");
					if(ecoBomId!=null && !"".equals(ecoBomId) && !"0".equals(ecoBomId))
					{
						String bomstr = (String)pc.get(ecoBomId);
						DynamicObject fmmEcobom= null;
						if(StringUtils.isNotBlank(bomstr)){
							fmmEcobom = ECNLocalCacheUtils.deSerializeFromBase64(bomstr, serialiationCacheType);
						} else if(QueryServiceHelper.exists("pdm_ecobom", ecoBomId)){
							fmmEcobom = BusinessDataServiceHelper.loadSingle(ecoBomId, "pdm_ecobom");
						} else{
							fmmEcobom = BusinessDataServiceHelper.newDynamicObject("pdm_ecobom");
							fmmEcobom.set("id", ecoBomId);
						}
						fmmEcobom.set("material", entryDO.getDynamicObject("proentrymaterial"));
						fmmEcobom.set("materialid", entryDO.getDynamicObject("proentrymaterialid"));
						String fbomstr = ECNLocalCacheUtils.serializeToBase64(fmmEcobom, serialiationCacheType);
						pc.put(ecoBomId, fbomstr);
						pc.put("mmc_pdm_selectbomid", String.valueOf(ecoBomId));
					}else {
						// Without an id a new change object is generated and cached, and its
						// number is copied into the child page.
						genEcoBomidAndEcoBom(entryDO, newIndex);
						
						//展开eco
						String pgid = (String)this.getPageCache().get("mmc_eco_entryinfo");
						if(StringUtils.isEmpty(pgid)){
							return;
						}
						IFormView efv = this.getView().getView(pgid);
						IDataModel subdm = efv.getModel();
						String selectId = (String)pc.get("mmc_pdm_selectbomid");
						String bomString = (String)pc.get(selectId);
						DynamicObject bom = ECNLocalCacheUtils.deSerializeFromBase64(bomString, serialiationCacheType);
						subdm.setValue("number", bom.get("number"));
						this.getView().sendFormAction(efv);
					}
				}else if(isRouteChange){
					String ecoRouteId = entryDO.getString("ecorouteid");					
					if (ecoRouteId != null && !"".equals(ecoRouteId)
							&& !"0".equals(ecoRouteId)) {
						String routestr = (String) pc.get(ecoRouteId);
						DynamicObject fmmEcoRoute = null;
						if(StringUtils.isNotBlank(routestr)){
							fmmEcoRoute = ECNLocalCacheUtils.deSerializeFromBase64(routestr, serialiationCacheType);
						} else if(QueryServiceHelper.exists("pdm_ecoroute", ecoRouteId)){
							fmmEcoRoute = BusinessDataServiceHelper.loadSingle(ecoRouteId, "pdm_ecoroute");
						} else{
							fmmEcoRoute = BusinessDataServiceHelper.newDynamicObject("pdm_ecoroute");
							fmmEcoRoute.set("id", ecoRouteId);
						}
						
						fmmEcoRoute.set("material", entryDO.getDynamicObject("proentrymaterialid"));
						// The unit is the material master's base unit.
						fmmEcoRoute.set("unit", entryDO.getDynamicObject("proentrymaterialid").get("baseunit"));
						String froutestr = ECNLocalCacheUtils.serializeToBase64(fmmEcoRoute, serialiationCacheType);
						pc.put(ecoRouteId, froutestr);
						pc.put("mmc_pdm_selectbomid", String.valueOf(ecoRouteId));						
					} else {
						genEcoRouteidAndEcoRoute(entryDO, newIndex);
						
						//展开eco
						String pgid = (String)this.getPageCache().get("mmc_eco_entryinfo");
						if(StringUtils.isEmpty(pgid)){
							return;
						}
						IFormView efv = this.getView().getView(pgid);
						IDataModel subdm = efv.getModel();
						String selectId = (String)pc.get("mmc_pdm_selectbomid");
						String bomString = (String)pc.get(selectId);
						DynamicObject route = ECNLocalCacheUtils.deSerializeFromBase64(bomString, serialiationCacheType);
						subdm.setValue("number", route.get("number"));
						subdm.setValue("name", route.get("name"));
						this.getView().sendFormAction(efv);
					}
				}
				// BOM changes then set the product's new version and reopen the child page with
				// the change check.
				if(isBomChange){
					this.setProductNewVersion(newValue, "proentrymaterialid", newIndex);
					this.showEcobomPage("", OperationStatus.ADDNEW, true);
				}
			}
		} else if (!propertyName.equalsIgnoreCase("pentrynewversion")
				&& !propertyName.equalsIgnoreCase("pentrynewrtversion")){
			// The auxiliary property is copied into the cached object of the row, which also
			// becomes the displayed one; rows without an id or without a usable cached object are
			// left alone.
			if(propertyName.equalsIgnoreCase("bomauxproperty")){
				Object newValue = propertyValue == null ? null : propertyValue.getNewValue();
				int newIndex =  -1;
				if(propertyValue != null){
					newIndex = propertyValue.getRowIndex();
				}
				DynamicObject entryDO = (DynamicObject)this.getModel().getEntryRowEntity("pentry", newIndex);
				
				Long ecobomid = getEcoBomId(entryDO);
				if(!PlatformUtils.isNullLong(ecobomid)){
					String bomstr = (String)pc.get(String.valueOf(ecobomid));
					DynamicObject fmmEcobom = ECNLocalCacheUtils.deSerializeFromBase64(bomstr, serialiationCacheType);
					if(fmmEcobom != null){
						fmmEcobom.set("auxproperty", (DynamicObject)newValue);
						String fbomstr = ECNLocalCacheUtils.serializeToBase64(fmmEcobom, serialiationCacheType);
						pc.put(String.valueOf(ecobomid), fbomstr);
						pc.put("mmc_pdm_selectbomid", String.valueOf(ecobomid));
					}
				}
			}
			else if("ecotype".equalsIgnoreCase(propertyName)){
				// A row is skipped here only when both its BOM or route and its material master
				// are missing, while the date branch skips when either is.
				DynamicObject obj = (DynamicObject)dm.getEntryRowEntity("pentry",rowIndex);
				if(isBomChange)
				{
					if((obj.get("pentrybom") == null && obj.get("proentrymaterialid")==null))
					{
						return;
					}
				}
				else if(isRouteChange)
				{
					if(obj.get("pentryroute") == null && obj.get("proentrymaterialid")==null){
						return;
					}
				}
				if(propertyOldValueDO != null && propertyValueDO != null){
					boolean adjustActTimeOld = propertyOldValueDO.getBoolean("adjustacttime");
					boolean adjustActTimeNew = propertyValueDO.getBoolean("adjustacttime");
					// Only a switch from a type allowing acttime adjustment to one that does not
					// asks first; the old type id and row are parked for confirmCallBack.
					if(!adjustActTimeNew && adjustActTimeOld){
						pc.put("ecotype", String.valueOf(propertyOldValueDO.getPkValue()));
						
						pc.put("ecotype-row", String.valueOf(rowIndex));
						String number = propertyValueDO.getString("number");
						fv.showConfirm(String.format(
									ResManager.loadKDString(
											"%s变更类型对应“允许实施调整时间”字段已变更，是否更新组件实施时间为产品信息行生效时间？",
											"ECOEditPlugin_9",
											"mmc-pdm-formplugin", new Object[0]),
									number),
									MessageBoxOptions.OKCancel,
									new ConfirmCallBackListener("ecotype"));
						return;
					}			
				}
				
				// In every other case acttime on the child entries is reset at once to the row's
				// valid date, editable according to the new type.
				String pgid = (String)this.getPageCache().get("mmc_eco_entryinfo");
				if(StringUtils.isEmpty(pgid)){
					return;
				}
				IFormView efv = this.getView().getView(pgid);
				if(efv == null){
					return;
				}
				
				//更新子页面生效时间
				DynamicObject newEcoType =  (DynamicObject)propertyValue.getNewValue();
				boolean isAdjustTime = isAdjustActtime(newEcoType);
				Date pentryvaliddate = (Date)dm.getValue("pentryvaliddate", rowIndex);
				this.setActtimeByPentryValidDate(efv, this.getShowSubEntryNumber(), pentryvaliddate, isAdjustTime);
				if (this.isBomChange()) {
					this.setActtimeByPentryValidDate(efv, "copentry", pentryvaliddate, isAdjustTime);
				}
				fv.sendFormAction(efv);
			}else if ("pentryroute".equalsIgnoreCase(propertyName)) {
				if(!isRouteChange){
					return;
				}
				Object tempvalue = propertyValue.getNewValue();
				int newIndex = propertyValue.getRowIndex();
				//1.切换行维度
				if (tempvalue == null) {
					clearPageContent(fv, dm, newIndex);
					updateCacheBom(newIndex);
				} else {
					//2.更新行的数据
					updateRouteProductEntryShow(newIndex, tempvalue);
					//3.更新页面缓存
					updateCacheBom(newIndex);
				}
			}else if("changetype".equalsIgnoreCase(propertyName)){
				// The previous change type is parked, defaulting to A, so rejecting the
				// confirmation can restore it; with no product rows the child page is simply
				// reopened for the new type.
				pc.put("pc_changetype", propertyOldValueObj == null ? "A" : propertyOldValueObj.toString());
				if(this.getView().getModel().getEntryRowCount("pentry") > 0){
					//删除现在的产品分录行信息
					String msg = ResManager.loadKDString("修改“变更对象”，会自动删除此行的组件信息数据，确定修改？",
							"ECOEditPlugin_28", "mmc-pdm-formplugin", new Object[0]);
					if(isRouteChange){
						msg = ResManager.loadKDString("修改“变更对象”将自动删除变更信息数据，是否确定修改？",
								"ECOEditPlugin_30", "mmc-pdm-formplugin", new Object[0]);
					}
					fv.showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("changetype"));
				}else{
					this.showEcobomPage("", OperationStatus.ADDNEW, true);
				}
			}
			
		}else {
			//1.更新产品物料版本信息
			Object newValue = propertyValue == null ? null : propertyValue.getNewValue();
			// Reached only for pentrynewversion and pentrynewrtversion: the new version goes to
			// the child page through showInitVersionInfo and into the cached object of the row,
			// which becomes the displayed one.
			int newIndex = propertyValue == null ? -1 : propertyValue.getRowIndex();
        	this.showInitVersionInfo(newValue, propertyName, newIndex);
			//2.更新缓存中版本信息
        	DynamicObject entryDO = (DynamicObject)this.getModel().getEntryRowEntity("pentry", newIndex);
			
			Long ecobomid = getEcoBomId(entryDO);
			if(!PlatformUtils.isNullLong(ecobomid)){
				String bomstr = (String)pc.get(String.valueOf(ecobomid));
				if(!StringUtils.isEmpty(bomstr)){
					DynamicObject fmmEcobom = ECNLocalCacheUtils.deSerializeFromBase64(bomstr,serialiationCacheType);
					fmmEcobom.set("version", (DynamicObject)newValue);
					String fbomstr = ECNLocalCacheUtils.serializeToBase64(fmmEcobom, serialiationCacheType);
					pc.put(String.valueOf(ecobomid), fbomstr);
					pc.put("mmc_pdm_selectbomid", String.valueOf(ecobomid));
				}
			}
		}
	}
	
	/**
	 * Collects indexes of mode A rows into idxs and returns true when any row has another
	 * non-blank mode. Example: modes A, blank, B give idxs [0] and true.
	 */
	protected boolean getSubAddEntryModeRow(IDataModel edm,List<Integer> idxs,String subEntryNumber) {
		DynamicObjectCollection entrys = edm.getEntryEntity(subEntryNumber);
		String entryModeField = this.getEntryModeField(subEntryNumber);
		boolean isUpdate =Boolean.FALSE;
		for (int i = 0; i < entrys.size(); i++) {
			DynamicObject entry = entrys.get(i);
			String mode = MMCUtils.getDynamicObjectStringData(entry, entryModeField);
			if (StringUtils.equals(mode, "A")) {
				idxs.add(Integer.valueOf(i));
			} else if(StringUtils.isNotBlank(mode)){
				isUpdate = Boolean.TRUE;
			}
		}
		return isUpdate;
	}
	
	/**
	 * Writes the date into both the valid-date and acttime fields of the listed rows; an empty
	 * list skips even the view refresh.
	 */
	protected void setSubAddEntryModeActtimeValue(IFormView efv,IDataModel edm,
			List<Integer> idxs,String subEntryNumber,Date propertyValueDate) {
		
		if (idxs.isEmpty()) {
			return;
		}
		String acttimeField = this.getActtimeField(subEntryNumber);
		String entryValidDateField = this.getEntryValidDateField(subEntryNumber);
		for (Integer i : idxs) {
			edm.setValue(entryValidDateField, propertyValueDate, i);
			edm.setValue(acttimeField, propertyValueDate, i);
		}
		efv.updateView(subEntryNumber);
		efv.updateView("pentryvaliddate");
	}
	
	
	/**
	 * True only for a row that has a material master and version control D.
	 */
	protected boolean isInitVersonAndSendEcoType(int rowIndex){
		DynamicObject entryDO = (DynamicObject)this.getModel().getEntryRowEntity("pentry", rowIndex);
		if(entryDO.getDynamicObject("proentrymaterialid") != null){
			String versionControl = entryDO.getString("entryversioncontrol");
			if(versionControl!=null && "D".equals(versionControl)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Rows with version control D need an enabled code rule in bos_coderule for the change entity;
	 * without one a tip names the BOM or route rule, material and material master are cleared, and
	 * false is returned. Other rows always pass.
	 */
	private boolean bomCodeNumberStart(IFormView fv,int index){
		DynamicObject entryDO = (DynamicObject)this.getModel().getEntryRowEntity("pentry", index);
		String versionControl = entryDO.getString("entryversioncontrol");
		if("D".equals(versionControl)){
			QFilter filter1 = new QFilter("bizobjectid","=",this.getEntityByChangeType());
			QFilter filter2 = new QFilter("enable","=","1");
			
			Boolean flag = QueryServiceHelper.exists("bos_coderule", new QFilter[]{filter1,filter2});
			if(flag){
				return true;
			}
			if(isBomChange()) {
				fv.showTipNotification(ResManager.loadKDString("BOM编码规则不存在或未启用，请核验。",
						"ECOEditPlugin_10", "mmc-pdm-formplugin", new Object[0]));
			} else {
				fv.showTipNotification(ResManager.loadKDString("工艺路线编码规则不存在或未启用，请核验。",
						"ECOEditPlugin_20", "mmc-pdm-formplugin", new Object[0]));
			}
			fv.getModel().setValue("proentrymaterial", null, index);
			fv.getModel().setValue("proentrymaterialid", null, index);
			return false;
		}
		return true;
		
	}
	
	/**
	 * Fills a product row and the child page from a newly chosen BOM. The material master falls
	 * back to the material's masterid, and the material record to a lookup in the BOM's creating
	 * organization. The cached object's entry and copentry are nulled so components of the
	 * previous BOM do not survive. Row writes run with isIgnoreChangeListener set and in init mode
	 * so they do not re-enter propertyChanged; productno gets the 1-based row number, e.g. index 0
	 * gives 1.
	 */
	private void updateBomProductEntryShow(int newIndex,Object tempvalue){
		IFormView fv = this.getView();
		IDataModel dm = this.getModel();
		DynamicObject entryDO = (DynamicObject)fv.getModel().getEntryRowEntity("pentry", newIndex);
		
		int seq = newIndex + 1;
		DynamicObject newBom = (DynamicObject)tempvalue;
		DynamicObject material = MMCUtils.getDynamicObjectDynamicObjectData(newBom, "material");
		DynamicObject masterialDO = MMCUtils.getDynamicObjectDynamicObjectData(newBom, "materialid");
		DynamicObject org = MMCUtils.getDynamicObjectDynamicObjectData(newBom, "createorg");
		Object materialObject = material==null?null:material.getPkValue();
		Long materailid = materialObject==null?0:(materialObject instanceof Long?(Long)materialObject:0);
		if(masterialDO == null){
			masterialDO = material == null ? null : MMCUtils.getDynamicObjectDynamicObjectData(material, "masterid");
		}
		// A missing master yields 0, which the lookup below then receives.
		Long materialMasterid = masterialDO == null ? 0 : (Long)masterialDO.getLong("id");
		if(material == null ||  materailid.equals(0L)){
			material = MaterialMftQueryHelper.getDataCacheByMaterialID(materialMasterid, org.getLong("id"), null);
			if(material!=null)
			{
				materailid = material.getLong("id");
			}
		}
		String bomnumber = MMCUtils.getDynamicObjectStringData(newBom, "number");
		DynamicObject version = MMCUtils.getDynamicObjectDynamicObjectData(newBom, "version");
		DynamicObject configuredcode =MMCUtils.getDynamicObjectDynamicObjectData(newBom, "configuredcode");
		Long versionid = this.getDynamicObjectId(version);
		DynamicObject auxproperty = MMCUtils.getDynamicObjectDynamicObjectData(newBom, "auxproperty");
		Long auxpropertyPK = getDynamicObjectId(auxproperty);
		String ecobomid = entryDO.getString("ecobomid");
		IPageCache pc = fv.getPageCache();
		String bomString = pc.get(ecobomid);
		String serialiationCacheType = this.getSerialiationCacheType();
		if(!StringUtils.isEmpty(bomString)){
			DynamicObject tempbom = ECNLocalCacheUtils.deSerializeFromBase64(bomString, serialiationCacheType);
			if (tempbom != null) {
				tempbom.set("entry",null);
				tempbom.set("copentry",null);
				String fbomstr = ECNLocalCacheUtils.serializeToBase64(tempbom, serialiationCacheType);
				pc.put(ecobomid, fbomstr);
			}
		}
		
		getPageCache().put("isIgnoreChangeListener", "true");
		dm.beginInit();
		dm.setValue("bomtype", newBom.getDynamicObject("type"), newIndex);
		dm.setValue("pentrybom", newBom, newIndex);
		dm.setValue("proentrymaterial", materailid, newIndex);
		dm.setValue("proentrymaterialid", materialMasterid, newIndex);
		dm.setValue("bomauxproperty", auxpropertyPK, newIndex);
		dm.setValue("pentryoldversion",versionid, newIndex);
		dm.endInit();
		getPageCache().put("isIgnoreChangeListener", "false");
		String pageid = (String) fv.getPageCache().get("mmc_eco_entryinfo");
		IFormView efv = fv.getView(pageid);
		efv.getModel().setValue("productno", seq);
		efv.getModel().setValue("number", bomnumber);
		efv.getModel().setValue("material", materailid);
		efv.getModel().setValue("materialid", materialMasterid);
		efv.getModel().setValue("version", versionid);
		efv.getModel().setValue("type", newBom.getDynamicObject("type"));
		if(null != configuredcode){
			efv.getModel().setValue("configuredcode", configuredcode.getPkValue());
		}
		fv.updateView("pentry");
		fv.sendFormAction(efv);
	}
	
	/**
	 * Route counterpart of updateBomProductEntryShow: the material record is always looked up from
	 * the route's material in its creating organization, clearRouteEntry empties the cached
	 * object's route entries, and the child header is written in init mode with process type A.
	 */
	private void updateRouteProductEntryShow(int newIndex,Object tempvalue){
		IFormView fv = this.getView();
		IDataModel dm = this.getModel();
		DynamicObject entryDO = (DynamicObject)fv.getModel().getEntryRowEntity("pentry", newIndex);
		
		int seq = newIndex + 1;
		DynamicObject newRoute = (DynamicObject)tempvalue;
		//物料从物料生产中取
		DynamicObject masterialDO= MMCUtils.getDynamicObjectDynamicObjectData(newRoute, "material");
		DynamicObject org=MMCUtils.getDynamicObjectDynamicObjectData(newRoute,"createorg");
		DynamicObject material = MaterialMftQueryHelper.getDataCacheByMaterialID(this.getDynamicObjectId(masterialDO), org.getLong("id"), null);
		String routnumber = MMCUtils.getDynamicObjectStringData(newRoute, "number");
		String routname = MMCUtils.getDynamicObjectStringData(newRoute, "name");
		DynamicObject version = MMCUtils.getDynamicObjectDynamicObjectData(newRoute, "version");
		DynamicObject configuredcode = MMCUtils.getDynamicObjectDynamicObjectData(newRoute, "configcode");
		Long versionid = this.getDynamicObjectId(version);
		DynamicObject auxproperty = MMCUtils.getDynamicObjectDynamicObjectData(newRoute, "auxproperty");
		Long auxpropertyPK = getDynamicObjectId(auxproperty);
		String ecoRouteid = entryDO.getString("ecorouteid");
		IPageCache pc = fv.getPageCache();
		String routeString = pc.get(ecoRouteid);
		String serialiationCacheType = this.getSerialiationCacheType();
		if(!StringUtils.isEmpty(routeString)){
			DynamicObject tempRoute = ECNLocalCacheUtils.deSerializeFromBase64(routeString, serialiationCacheType);
			if (tempRoute != null) {
				this.clearRouteEntry(tempRoute);
				String froutestr = ECNLocalCacheUtils.serializeToBase64(tempRoute, serialiationCacheType);
				pc.put(ecoRouteid, froutestr);
			}
		}
		getPageCache().put("isIgnoreChangeListener", "true");
		dm.beginInit();
		dm.setValue("proentrymaterial", this.getDynamicObjectId(material), newIndex);
		dm.setValue("proentrymaterialid", this.getDynamicObjectId(masterialDO), newIndex);
		dm.setValue("bomauxproperty", auxpropertyPK, newIndex);
		dm.setValue("pentryoldrtversion",versionid, newIndex);
		dm.setValue("pentryroutename", routname, newIndex);
		dm.endInit();
		getPageCache().put("isIgnoreChangeListener", "false");
		String pageid = (String) fv.getPageCache().get("mmc_eco_entryinfo");
		IFormView efv = fv.getView(pageid);
		IDataModel efModel = efv.getModel();
		efModel.beginInit();
		efModel.setValue("createorg", this.getDynamicObjectId(org));
		efModel.setValue("processtype", "A");
		efModel.setValue("productno", seq);
		efModel.setValue("number", routnumber);
		efModel.setValue("name", routname);
		efModel.setValue("material", this.getDynamicObjectId(masterialDO));
		efModel.setValue("version", versionid);
		efModel.setValue("ismainprocess", newRoute.getBoolean("ismainprocess"));
		efModel.setValue("fremark", newRoute.get("fremark"));
		efModel.setValue("routereplace", newRoute.get("routereplace"));
		if(null != configuredcode){
			efModel.setValue("configcode", configuredcode.getPkValue());
		}
		efModel.endInit();
		fv.updateView("pentry");
		fv.sendFormAction(efv);
	}
	
	
	/**
	 * Pushes the new BOM type to the child header only when the child model has loaded.
	 */
	private void changeSubPageType(Object newValue){
		IPageCache pc = this.getView().getPageCache();
		String entrypageid = (String)pc.get("mmc_eco_entryinfo");
		IFormView efv  = this.getView().getView(entrypageid);
		IDataModel ebomDM = efv.getModel();
		if(!ebomDM.isDataLoaded()){
			return;
		}
		ebomDM.setValue("type", newValue);
		this.getView().sendFormAction(efv);
		
	}
	/**
	 * Empties the child page's entries when a child page id is cached.
	 */
	private void clearSubPageEntry(){
		String pgid = (String)this.getPageCache().get("mmc_eco_entryinfo");
		if(StringUtils.isEmpty(pgid)){
			return;
		}
		IFormView efv = this.getView().getView(pgid);
		this.clearEcoBomEntry(efv);
	}
	
	/**
	 * Deletes every row of the named entry in one call with indexes 0 to n-1, e.g. three rows
	 * delete 0, 1 and 2; an empty or missing collection returns early. The child is then set to
	 * add-new status, refreshed and sent to the client.
	 */
	private void deleteSubEntrys(IFormView efv,IDataModel subdm,String subEntryNumber){
		
			DynamicObjectCollection subDyncol = subdm.getEntryEntity(subEntryNumber);
			if(PlatformUtils.isNullCollection(subDyncol)){
				return;
			}
			ArrayList<Integer> indexes = new ArrayList<Integer>();
			for(int i =0;i < subDyncol.size();i++){
				indexes.add(Integer.valueOf(i));
			}
			int[] delRows = indexes.stream().mapToInt(Integer::intValue).toArray();
			subdm.deleteEntryRows(subEntryNumber, delRows);
			
			efv.setStatus(OperationStatus.ADDNEW);
			efv.updateView(subEntryNumber);
			this.getView().sendFormAction(efv);
	}
	
	/**
	 * Pushes a product-row change into the child page for version control D rows: the material
	 * record with its master for BOM changes, the material master, or the new BOM or route
	 * version. A missing control value reads as the text null and matches nothing. For route
	 * changes the edit and disable entry buttons are hidden on D rows. The child is always set to
	 * add-new status and sent.
	 */
	private void showInitVersionInfo(Object newValue,String propertyName,int newIndex){
		String pgid = (String)this.getPageCache().get("mmc_eco_entryinfo");
		if(StringUtils.isEmpty(pgid)){
			return;
		}
		IFormView efv = this.getView().getView(pgid);
		IDataModel subdm = efv.getModel();
		
		String versionControl = String.valueOf(this.getModel().getValue("entryversioncontrol",newIndex));
		if(versionControl.equals("D")){
			if(propertyName.equalsIgnoreCase("proentrymaterial") && isBomChange()){
				subdm.setValue("material", newValue);
				//获取物料主数据，并同步给父项物料
				DynamicObject materialMasterId = (DynamicObject)this.getMaterialMasterByObject(newValue);
				subdm.setValue("materialid", materialMasterId.getPkValue());
			}
			if(propertyName.equalsIgnoreCase("proentrymaterialid")){
				if(isBomChange()){
					subdm.setValue("materialid", newValue);
				} else {
					subdm.setValue("material", newValue);
				}
			}
			if(propertyName.equalsIgnoreCase("pentrynewversion")){
				subdm.setValue("version", newValue);
			}
			
			if(propertyName.equalsIgnoreCase("pentrynewrtversion")){
				subdm.setValue("version", newValue);
			}
		}
		
		if(isRouteChange()){
			boolean isVisible = !versionControl.equals("D");
			efv.setVisible(isVisible,"editop_entry");
			efv.setVisible(isVisible,"disableop_entry");
		}
		
		efv.setStatus(OperationStatus.ADDNEW);
		this.getView().sendFormAction(efv);
	}
	
	/**
	 * Only the first product row may take version control D; elsewhere a message is shown and the
	 * old value restored. Switching to D clears BOM and route, unlocks the material master and
	 * locks the BOM and route pickers. Leaving D clears the row and unlocks the BOM picker; other
	 * switches just empty the child entries.
	 */
	private void initVersionControll(IFormView fv,ChangeData propertyValue,IDataModel dm){
		String newValue = String.valueOf(propertyValue.getNewValue());
		String oldValue = String.valueOf(propertyValue.getOldValue());
		int newIndex = propertyValue.getRowIndex();
		if("D".equals(newValue)){
			if(newIndex > 0){
				this.getView().showMessage(ResManager.loadKDString("当前系统的初始版本只允许体现在产品分录的第一行分录中。", "ECOEditPlugin_11",
						"mmc-pdm-formplugin", new Object[0]));
				dm.setValue("entryversioncontrol",oldValue,newIndex);
				return;
			}
			//清空产品分录后，物料改为可编辑，并设置BOM为不可编辑
			dm.setValue("pentrybom", null, newIndex);
			dm.setValue("pentryroute", null,newIndex);
			dm.setValue("pentryroutename", null, newIndex);
			fv.setEnable(Boolean.valueOf(true), newIndex, "proentrymaterialid");
			fv.setEnable(Boolean.valueOf(false), newIndex, "pentrybom");
			fv.setEnable(Boolean.valueOf(false), newIndex, "pentryroute");
		}else{
			if("D".equals(oldValue)){
				this.clearPageContent(fv, dm, newIndex);
				fv.setEnable(Boolean.TRUE, newIndex, "pentrybom");
			}else{
				this.clearSubPageEntry();
			}
		}
	}
	/**
	 * Drops the cached object of the row and resets the row's id field to 0.
	 */
	private void claerPageCacheByEcobomid(int index){
		IPageCache pc = this.getView().getPageCache();
		String ecoSubField = this.getEcoBomIdField();
		String ecoBomid = String.valueOf(this.getModel().getValue(ecoSubField, index));
		pc.remove(ecoBomid);
		this.getModel().setValue(ecoSubField, "0", index);
	}
	
	/**
	 * Clears the row's material and version fields in init mode, then, when a loaded child page
	 * exists, blanks its header (plus name and routeid for route changes) and its entries.
	 */
	private void clearPageContent(IFormView fv, IDataModel dm, int seq) {
		dm.beginInit();
		dm.setValue("proentrymaterial", null, seq);
		dm.setValue("proentrymaterialid",null, seq);
		dm.setValue("pentryoldversion", null, seq);
		dm.setValue("bomauxproperty", null, seq);
		dm.setValue("pentrynewversion", null, seq);
		dm.setValue("pentryoldrtversion", null, seq);
		dm.setValue("pentrynewrtversion", null, seq);
		dm.endInit();
		
		String pgid = (String)this.getPageCache().get("mmc_eco_entryinfo");
		if(StringUtils.isEmpty(pgid)){
			return;
		}
		IFormView efv = this.getView().getView(pgid);
		IDataModel subdm = efv.getModel();
		if(!subdm.isDataLoaded()){
			return;
		}
		subdm.setValue("number", null);
		subdm.setValue("material", null);
		subdm.setValue("version", null);
		if (this.isRouteChange()) {
			subdm.setValue("name", null);
			subdm.setValue("routeid", null);
		}
		this.clearEcoBomEntry(efv);
		fv.updateView("pentry");
		fv.sendFormAction(efv);
	}
	
	/**
	 * Registers the toolbar click handler, lookup listeners on each product-row base data field
	 * that has a control, and the row click listener of pentry; a null event registers nothing
	 * beyond the base class.
	 */
	@Override
	public void registerListener(EventObject event) {
		super.registerListener(event);
		if(event == null)
		{
			return;
		}
		addItemClickListeners(new String[] { "acptb_pentry" });
		
		BasedataEdit pEntryNewVersionBE = (BasedataEdit)this.getControl("pentrynewversion");
		if(pEntryNewVersionBE!=null){
			pEntryNewVersionBE.addBeforeF7SelectListener(this);
		}
		BasedataEdit pentrybom = (BasedataEdit)this.getControl("pentrybom");
		if (pentrybom != null) {
			pentrybom.addBeforeF7SelectListener(this);
		}
		BizBasedataEdit pentryMaterial = (BizBasedataEdit)this.getControl("proentrymaterial");
		if(pentryMaterial!=null){
			pentryMaterial.addBeforeF7SelectListener(this);
		}
		BasedataEdit pentryroute = (BasedataEdit)this.getControl("pentryroute");
		if (pentryroute != null) {
			pentryroute.addBeforeF7SelectListener(this);
		}
		BasedataEdit pentryNewRtVersion = (BasedataEdit)this.getControl("pentrynewrtversion");
		if (pentryNewRtVersion != null) {
			pentryNewRtVersion.addBeforeF7SelectListener(this);
		}
		BasedataEdit pentryEcoType = (BasedataEdit)this.getControl("ecotype");
		if(pentryEcoType != null){
			pentryEcoType.addBeforeF7SelectListener(this);
		}
		BasedataEdit bomType = (BasedataEdit)this.getControl("bomtype");
		if(bomType != null){
			bomType.addBeforeF7SelectListener(this);
		}
		
		EntryGrid entryGrid = (EntryGrid)this.getView().getControl("pentry");
		entryGrid.addRowClickListener(this);
	}

	/**
	 * Switches the child page to the clicked product row. A click on the row already shown under
	 * the same change type is ignored; otherwise the previous row's child edits are saved by
	 * setCacheBomEntry before lastindex moves. A row without a change object gets one generated
	 * and a blank child page; a row with one becomes the displayed id and opens read-only outside
	 * status A, or in status A either for editing from the database or blank.
	 */
	@Override
	public void entryRowClick(RowClickEvent evt) {
		IFormView fv = this.getView();
		IPageCache pc = this.getPageCache();
		IDataModel dm = fv.getModel();
		
		EntryGrid entryGrid = (EntryGrid)evt.getSource();
		if (!StringUtils.equals("pentry", entryGrid.getKey())) {
			return;
		}
		
		int index = evt.getRow();
		
		//界面状态，例如A
		String status = MMCUtils.getDataModelStringData(dm,"billstatus");
		
		int lastindex = -1;
		String lastindxChangeType = "";
		if (StringUtils.isNotEmpty((String) pc.get("lastindex"))) {
			lastindex = Integer.parseInt((String) pc.get("lastindex"));
			lastindxChangeType = (String) pc.get("lastindexchangetype");
		}
		//一定是点击到分录中的某一行，滤掉其他行单击事件的反馈
		if (index >= 0) {
			String changeType = this.getChangeType();
			// Example: lastindex 2 with the same change type and a second click on row 2 returns
			// here; after a change type switch the same row reloads.
			if(index == lastindex && lastindxChangeType.equals(changeType)) {
				return;
			}
			//产品分录前行缓存赋值
			setCacheBomEntry(lastindex, status, lastindxChangeType);
			
			pc.put("lastindex", String.valueOf(index));
			pc.put("lastindexchangetype", changeType);
			
			DynamicObject entryDO = (DynamicObject)this.getModel().getEntryRowEntity("pentry", index);
			
				Long ecoBomId = this.getEcoBomId(entryDO);
				if(PlatformUtils.isNullLong(ecoBomId))
				{
					if(this.isBomChange()){
						genEcoBomidAndEcoBom(entryDO, index);
					}else{
						genEcoRouteidAndEcoRoute(entryDO, index);
					}
					this.showEcobomPage("", OperationStatus.ADDNEW, true);
				}
				else{
					
					
					String ebomid =   String.valueOf(ecoBomId);
					pc.put("mmc_pdm_selectbomid", ebomid);
					if(StringUtils.isNotEmpty(ebomid)){
						if (!"A".equals(status)) {
							//非暂存状态的打开查看
							this.showEcobomPage(ebomid, OperationStatus.VIEW, true);
						} else {
							//处理是否存在
							boolean isexist = checkIsExistsDB(ebomid);
							// Edit mode from the database is used only when the object exists
							// there and nothing is cached for it; when a cached copy exists the
							// child opens in add-new mode instead. D rows first get their cached
							// version replaced by the row's new version.
							String ebomstr =  (String)pc.get(ebomid);
							if(isVersionCtrlD(index)){
								String str = initVersionSetNewVersion(ebomstr,index);
								pc.put(ebomid, str);
							}  
							
							if (isexist && StringUtils.isEmpty(ebomstr)) {
								this.showEcobomPage(ebomid, OperationStatus.EDIT, true);
							} else {
								this.showEcobomPage("", OperationStatus.ADDNEW, true);
							}
						}
					}else{
						this.showEcobomPage("", OperationStatus.ADDNEW, true);
					}
				}
		}
	}
	
	/**
	 * Saves the child page into the cached object of the previous row, only in status A, for a
	 * valid index, and when the change type has not changed since. A row without an id first gets
	 * one generated for pdm_ecobom or pdm_ecoroute. With nothing cached the child's data entity is
	 * cached with its id overwritten; otherwise the child entries and selected header fields are
	 * merged as in putModelToCache, without iscoproduct.
	 */
	private void setCacheBomEntry(int lastindex,
			String status,String lastindxChangeType) {
		if(lastindex < 0 || !"A".equals(status)){
			return;
		}
		if(!lastindxChangeType.equals(this.getChangeType())) {
			return;
		}
		IPageCache pc = this.getView().getPageCache();
		IFormView fv = this.getView();
		IDataModel dm = fv.getModel();
		//获取子页面的标识
		String entrypageid = (String)pc.get("mmc_eco_entryinfo");
		IDataModel ebomDM = fv.getView(entrypageid).getModel();
		String serialiationCacheType = this.getSerialiationCacheType();
		boolean isLoad = ebomDM == null ? Boolean.FALSE : ebomDM.isDataLoaded();
		if (isLoad && StringUtils.isNotEmpty(entrypageid)) {
			try{
			DynamicObjectCollection dycol = null;
			Object yieldrate = null;
			Object group = null;
			Object configuredcode = null;
			String subEntryNumber = this.getSubEntryNumber();
			
			boolean isBomChange = this.isBomChange();
			boolean isRouteChange = this.isRouteChange();
			dycol = ebomDM.getEntryEntity(subEntryNumber);
			if(isBomChange){
				yieldrate = ebomDM.getValue("yieldrate");
				group = ebomDM.getValue("group");
				configuredcode = ebomDM.getValue("configuredcode");
			}
			DynamicObject entryRowEntity = (DynamicObject)dm.getEntryRowEntity("pentry",lastindex);
			Long ecobomid = this.getEcoBomId(entryRowEntity);
			if (ecobomid == null || ecobomid.equals(0L)) {
				dm.beginInit();
				if(isBomChange) {
					ecobomid = ORM.create().genLongId("pdm_ecobom");
					dm.setValue("ecobomid", ecobomid, lastindex);
				} else if(isRouteChange) {
					ecobomid = ORM.create().genLongId("pdm_ecoroute");
					dm.setValue("ecorouteid", ecobomid, lastindex);
				}
				dm.endInit();
			}
			String ecobomids = String.valueOf(ecobomid);
			String fmmEcobomStr = pc.get(ecobomids);
			if(StringUtils.isEmpty(fmmEcobomStr)){
				DynamicObject ebomObj =(DynamicObject)ebomDM.getDataEntity();
				ebomObj.set("id", ecobomid);
				//初始化缓存的bom对象
				pc.put(ecobomids, ECNLocalCacheUtils.serializeToBase64(ebomObj,serialiationCacheType));
			}else{
				DynamicObject fmmEcobom =ECNLocalCacheUtils.deSerializeFromBase64(fmmEcobomStr,serialiationCacheType);
				if(fmmEcobom != null){
				fmmEcobom.set(subEntryNumber, dycol);
				if (this.isRouteChange()) {
					fmmEcobom.set(this.getShowSubEntryNumber(),ebomDM.getEntryEntity(this.getShowSubEntryNumber()));
					fmmEcobom.set("entryentity",ebomDM.getEntryEntity("entryentity"));
					fmmEcobom.set("relentryentity",ebomDM.getEntryEntity("relentryentity"));
				} else if (isBomChange) {
					fmmEcobom.set("copentry", ebomDM.getEntryEntity("copentry"));
				}
					if(isBomChange && null!=entryRowEntity)
					{
						String contrVersion = entryRowEntity.getString("entryversioncontrol");
						if("D".equals(contrVersion))
						{
							fmmEcobom.set("group",group);
							fmmEcobom.set("yieldrate",yieldrate);
							fmmEcobom.set("configuredcode",configuredcode);
						}
					}
					if(isRouteChange)
					{
						fmmEcobom.set("ismainprocess",ebomDM.getValue("ismainprocess"));
						fmmEcobom.set("fremark",ebomDM.getValue("fremark"));
						fmmEcobom.set("routereplace",ebomDM.getValue("routereplace"));
						
					}
				pc.put(ecobomids, ECNLocalCacheUtils.serializeToBase64(fmmEcobom,serialiationCacheType));
				}
			}
			}catch(KDException e){
				// Framework exceptions are logged and rethrown unchanged.
				logger.error(e);
				throw e;
			}
		}
	}
	
	/**
	 * True when the product row at index uses version control D.
	 */
	private boolean isVersionCtrlD(int index){
		DynamicObjectCollection dyncol = this.getModel().getEntryEntity("pentry");
		DynamicObject dyn =(DynamicObject) dyncol.get(index);
		String versionCtr = dyn.getString("entryversioncontrol");
		return "D".equals(versionCtr);
	}
	
	/**
	 * True when the product row at index uses version control B.
	 */
	private boolean isVersionCtrlB(int index){
		DynamicObjectCollection dyncol = this.getModel().getEntryEntity("pentry");
		DynamicObject dyn =(DynamicObject) dyncol.get(index);
		String versionCtr = dyn.getString("entryversioncontrol");
		return "B".equals(versionCtr);
	}
	
	/**
	 * Returns the cached string with the version replaced by the row's new version for D rows
	 * (pentrynewversion or pentrynewrtversion); other rows get the same object re-serialized, and
	 * a null string comes back unchanged.
	 */
	private String initVersionSetNewVersion(String ebomstr,int index){
		DynamicObjectCollection dyncol = this.getModel().getEntryEntity("pentry");
		DynamicObject dyn =(DynamicObject) dyncol.get(index);
		String versionCtr = dyn.getString("entryversioncontrol");
		DynamicObject newversion = null;
		if(isBomChange()){
			newversion = (DynamicObject)dyn.get("pentrynewversion");
		} else if(isRouteChange()){
			newversion = (DynamicObject)dyn.get("pentrynewrtversion");
		}
		if(null == ebomstr){
			return ebomstr;
		}
		String serialiationCacheType = getSerialiationCacheType();
		DynamicObject fmmEcobom =ECNLocalCacheUtils.deSerializeFromBase64(ebomstr,serialiationCacheType);
		if("D".equals(versionCtr)){
			fmmEcobom.set("version", newversion);
		}
		String bomstr = ECNLocalCacheUtils.serializeToBase64(fmmEcobom, serialiationCacheType);
		return bomstr;
	}
	
	/**
	 * Creates the change object for a row from genEcoBOMByPEntry with id 0. For version control D
	 * it takes the row's new version and a number from the pdm_mftbom code rule in the bill's
	 * organization. It is cached under its id, marked displayed, and the id is written to the row
	 * in init mode.
	 */
	private void genEcoBomidAndEcoBom(DynamicObject entryDO,int index){
		IFormView fv = this.getView();
		IDataModel dm = fv.getModel();
		IPageCache pc = fv.getPageCache();
		DynamicObject org = (DynamicObject)fv.getModel().getValue("org");
		DynamicObject ecoBom = genEcoBOMByPEntry(entryDO, index, 0L);
		//如果版本控制D不用生成新bom，只要改变版本。
		String versionControl = entryDO.getString("entryversioncontrol");
		if("D".equals(versionControl)){
			DynamicObject newversion = MMCUtils.getDynamicObjectDynamicObjectData(entryDO, "pentrynewversion");
			ecoBom.set("version", newversion);
			String newnumber = CodeRuleServiceHelper.getNumber("pdm_mftbom", ecoBom, String.valueOf(org.getPkValue()));
			ecoBom.set("number", newnumber);
		}
		String ecobomJson = ECNLocalCacheUtils.serializeToBase64(ecoBom,this.getSerialiationCacheType());
		Long fmmBomid = ecoBom.getLong("id");
		pc.put("mmc_pdm_selectbomid", String.valueOf(fmmBomid));
		pc.put(String.valueOf(fmmBomid), ecobomJson);
		
		dm.beginInit();
		dm.setValue("ecobomid", fmmBomid, index);
		dm.setValue("ecobomdata", fmmBomid, index);
		dm.endInit();
	}
	
	/**
	 * Route counterpart of genEcoBomidAndEcoBom: the version comes from pentrynewrtversion and the
	 * number from the pdm_route code rule.
	 */
	private void genEcoRouteidAndEcoRoute(DynamicObject entryDO,int index) {
		IFormView fv = this.getView();
		IDataModel dm = fv.getModel();
		IPageCache pc = fv.getPageCache();
		DynamicObject org = (DynamicObject) fv.getModel().getValue("org");
		DynamicObject ecoRoute = genEcoRouteByPEntry(entryDO, index, 0L);
		// 版本控制D不用生成新的工艺路线，版本改变
		String versionControl = entryDO.getString("entryversioncontrol");
		if ("D".equals(versionControl)) {
			DynamicObject newversion = MMCUtils
					.getDynamicObjectDynamicObjectData(entryDO,
							"pentrynewrtversion");
			ecoRoute.set("version", newversion);
			String newnumber = CodeRuleServiceHelper.getNumber("pdm_route",
					ecoRoute, String.valueOf(org.getPkValue()));
			ecoRoute.set("number", newnumber);
		}
		String ecobomJson = ECNLocalCacheUtils.serializeToBase64(ecoRoute,
				this.getSerialiationCacheType());
		Long fmmRtid = ecoRoute.getLong("id");
		pc.put("mmc_pdm_selectbomid", String.valueOf(fmmRtid));
		pc.put(String.valueOf(fmmRtid), ecobomJson);

		dm.beginInit();
		dm.setValue("ecorouteid", fmmRtid, index);
		dm.setValue("ecoroutedata", fmmRtid, index);
		
		dm.endInit();
	}
	//上次打开主键
	public boolean checkChildIsChange(String pkid,OperationStatus opstatus){
		// Decides whether the child page must be reopened by comparing a key built from id, change
		// type and status with the last one stored in lastopenkeystring. No displayed id always
		// counts as changed.
		IPageCache pc = this.getPageCache();
		String ecobomid = (String)pc.get("mmc_pdm_selectbomid");
		if(StringUtils.isEmpty(ecobomid)){
			return true;
		}
		String bomjson = pc.get(ecobomid);
		
		// Example: no id, change type A and ADDNEW give 0_A_ADDNEW. When the displayed object is
		// cached, its serialized text is appended so any cache change counts, except that outside
		// VIEW with isLcCacheType the key is stored and true returned at once.
		String pkStr = (pkid == null ? "0" : pkid) + "_" + getChangeType() + "_" + opstatus;
		if(StringUtils.isNotEmpty(bomjson)){
			if (!OperationStatus.VIEW.equals(opstatus) && isLcCacheType()) {
				pc.put("lastopenkeystring", pkStr);
				return true;
			} else {
				pkStr = pkStr + bomjson;
			}
		}
		String lastOpenKeyString = (String)pc.get("lastopenkeystring");
		if(StringUtils.equals(lastOpenKeyString, pkStr)){
			return false;
		}
		pc.put("lastopenkeystring", pkStr);
		return true;
	}
	
	/**
	 * Opens the change entity form for the current change type inside the entryinfo container, by
	 * id when one is given, in the given status. With checkChange true it does nothing unless
	 * checkChildIsChange reports a change. The previous child page is closed and its id cleared
	 * first, and the new page id, taken from the parameter before showing, is recorded for later
	 * lookups.
	 */
	public void showEcobomPage(String pkid, OperationStatus opstatus,boolean checkChange) {
		if(!checkChildIsChange(pkid, opstatus) && checkChange){
			return;
		}
		IFormView fv = this.getView();
		IPageCache pc = this.getPageCache();
		BaseShowParameter lsp = new BaseShowParameter();
		String pageId = lsp.getPageId();
		lsp.setFormId(this.getEcoEntityByChangeType());
		lsp.getOpenStyle().setTargetKey("entryinfo");
		lsp.getOpenStyle().setShowType(ShowType.InContainer);
		if (StringUtils.isNotEmpty(pkid)) {
			lsp.setPkId(pkid);
		}
		lsp.setParentFormId(fv.getFormShowParameter().getFormId());
		lsp.setStatus(opstatus);
		
		String oldpage = (String) pc.get("mmc_eco_entryinfo");
		if(!StringUtils.isEmpty(oldpage)) {
			IFormView efv = (IFormView) fv.getView(oldpage);
			pc.put("mmc_eco_entryinfo", null);
			efv.close();
		}
		fv.showLoading(new LocaleString(ResManager.loadKDString("加载中，请稍候。", "ECOEditPlugin_12",
				"mmc-pdm-formplugin", new Object[0])));
		fv.showForm(lsp);
		pc.put("mmc_eco_entryinfo", pageId);
	}

	/**
	 * Shows the first product row in the child page when the bill binds. If that row has a change
	 * object it becomes the displayed and remembered row: status A opens it for editing, other
	 * statuses read-only, and status C skips the change check so it always reopens. Otherwise a
	 * blank child page opens.
	 */
	public void beforeBindData(EventObject evt) {
		IFormView fv = this.getView();
		IDataModel dm = fv.getModel();
		IPageCache pc = this.getPageCache();
		DynamicObjectCollection pentry = (DynamicObjectCollection) dm.getEntryEntity("pentry");
		
		String status = MMCUtils.getDataModelStringData(dm,"billstatus");
		if (!PlatformUtils.isNullCollection(pentry)) {
			DynamicObject entry = (DynamicObject) pentry.get(0);
			String ecobomid = String.valueOf(this.getEcoBomId(entry));
			if(!StringUtils.isEmpty(ecobomid) && !"0".equals(ecobomid)){
				pc.put("mmc_pdm_selectbomid", ecobomid);
				pc.put("lastindex", "0");
				pc.put("lastindexchangetype", this.getChangeType());
				if("A".equals(status)){
					this.showEcobomPage(ecobomid, OperationStatus.EDIT, true);
				}else{
					this.showEcobomPage(ecobomid, OperationStatus.VIEW, !"C".equals(status));
				}
			}else{
				this.showEcobomPage("", OperationStatus.ADDNEW, true);
			}
		} else {
			this.showEcobomPage("", OperationStatus.ADDNEW, true);
		}
	}

	/**
	 * In status A the close checks for data changes, but ecobomid and ecorouteid are first marked
	 * unchanged on every row so generated ids alone do not prompt; other statuses skip the check.
	 * With isLcCacheType the change object ids are recorded for pageRelease. When the bill itself
	 * is unchanged in status A, checkChildChange may cancel the close over child edits.
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		IFormView fv = this.getView();
		IDataModel dm = fv.getModel();
		
		e.setSkipNoField(true);
		
		dm.getDataEntity(true);
		String billStatus = MMCUtils.getDataModelStringData(dm, "billstatus");
		if(StringUtils.equals(billStatus, "A")) {
			e.setCheckDataChange(true);
			DynamicObjectCollection entrys = (DynamicObjectCollection) dm.getEntryEntity("pentry");
			for (DynamicObject entry : entrys) {
				int ordinal = entry.getDynamicObjectType().getProperty("ecobomid").getOrdinal();
				entry.getDataEntityState().setBizChanged(ordinal, false);
				ordinal = entry.getDynamicObjectType().getProperty("ecorouteid").getOrdinal();
				entry.getDataEntityState().setBizChanged(ordinal, false);
			}
		}else {
			e.setCheckDataChange(false);
		}
		if(isLcCacheType()) {
			Set<Long> ecoBomIdSet = this.getEcoBomIdSet();
			this.getPageCache().put("clearEcoBomIds", ecoBomIdSet.toString());
		}
		
		if(fv.getModel().getDataChanged()||!StringUtils.equals(billStatus, "A")) {
			return;
		}
		if(checkChildChange(e)){
			return;
		}
	}
	
	/**
	 * Asks before closing when the child page has unsaved changes; skipCheck returns false at
	 * once. The number field is marked unchanged first, so a generated number does not count, and
	 * comCtrl runs before the check. Without an earlier confirmation the child's own change
	 * description is used; when the child is unchanged or a confirmation was already given, the
	 * description stored under childChange is used instead. Either prompt cancels the close and
	 * returns true.
	 */
	private boolean checkChildChange(BeforeClosedEvent e) {
		if(StringUtils.isNotEmpty((String)this.getPageCache().get("skipCheck"))) {
			return false;
		}
		IFormView view = getView().getView(this.getPageCache().get("mmc_eco_entryinfo"));
		int number = view.getModel().getDataEntity().getDynamicObjectType().getProperty("number").getOrdinal();

		view.getModel().getDataEntity().getDataEntityState().setBizChanged(number, false);
		this.comCtrl(view);
		boolean check = view.getModel().getDataChanged();
		
		// Button results 2 and 6 get the labels for returning to edit and for leaving directly;
		// confirmCallBack acts on 6.
		Map<Integer,String> map = new HashMap<>(16);
		map.put(2, ResManager.loadKDString("返回编辑", "ECOEditPlugin_13", "mmc-pdm-formplugin", new Object[0]));
		map.put(6, ResManager.loadKDString("直接退出", "ECOEditPlugin_14", "mmc-pdm-formplugin", new Object[0]));
		if(check && StringUtils.isEmpty((String)this.getPageCache().get("closeConfirm"))) {
			String changeDesc = view.getModel().getChangeDesc();
			if(StringUtils.isNotEmpty(changeDesc)) {
				String bomNumber = String.valueOf(view.getModel().getValue("number"));
				String headTag = ResManager.loadKDString("单据头", "ECOEditPlugin_15", "mmc-pdm-formplugin", new Object[0]);
				String entryTagA = ResManager.loadKDString("组件信息", "ECOEditPlugin_17", "mmc-pdm-formplugin", new Object[0]);
				String entryTagB = ResManager.loadKDString("工序信息", "ECOEditPlugin_22", "mmc-pdm-formplugin", new Object[0]);
				// A description starting with the head tag has that tag replaced by
				// getChangeDescByChangeTypeA for the number; one starting with a component or
				// operation tag gets getChangeDescByChangeTypeB prefixed.
				if (changeDesc.indexOf(headTag) == 0) {
					changeDesc = changeDesc.replace(headTag, this.getChangeDescByChangeTypeA(bomNumber));
				}else if(changeDesc.indexOf(entryTagA) ==0 || changeDesc.indexOf(entryTagB) == 0) {
					changeDesc = this.getChangeDescByChangeTypeB(bomNumber) + changeDesc;
				}
				this.getView().showConfirm(
						ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\n若不保存，将丢失这些更改。", "ECOEditPlugin_19",
								"mmc-pdm-formplugin", new Object[0]),changeDesc,MessageBoxOptions.OKCancel, ConfirmTypes.Save,
						new ConfirmCallBackListener("continue_close"),map);
						e.setCancel(true);
						return true;
			}
		}else {
			String changeDesc = (String) this.getPageCache().get("childChange");
			if(StringUtils.isNotEmpty(changeDesc)) {
				this.getView().showConfirm(
						ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\n若不保存，将丢失这些更改。", "ECOEditPlugin_19",
								"mmc-pdm-formplugin", new Object[0]),changeDesc,MessageBoxOptions.OKCancel, ConfirmTypes.Save,
						new ConfirmCallBackListener("continue_close"),map);
						e.setCancel(true);
						return true;
			}
		}
		return false;
	}
	
	/**
	 * Filters the material master list by getMaterialIdFilter for the row and routes the result to
	 * closedCallBack as bd_materialinfo.
	 */
	private void createProEntryMaterialIdf7(BeforeF7SelectEvent e) {
		ListShowParameter fsp = (ListShowParameter) e.getFormShowParameter();
		if (fsp == null) {
			return;
		}
		int rowIndex = e.getRow();
		QFilter filter = getMaterialIdFilter(rowIndex);
		if (filter != null) {
			fsp.getListFilterParameter().setFilter(filter);
		}
		ListShowParameter lsp = (ListShowParameter)fsp;
		CloseCallBack ccb = new CloseCallBack(this, "bd_materialinfo");
		if(null != lsp){
			lsp.setCloseCallBack(ccb);
		}
	}
	
	/**
	 * Limits BOM types by purpose: A only for version control D rows, A or C for B rows; other
	 * rows are unfiltered. setFilter replaces any earlier filter.
	 */
	private void createBomTypef7(BeforeF7SelectEvent e) {
		
		ListShowParameter fsp = (ListShowParameter) e.getFormShowParameter();
		if (fsp == null) {
			return;
		}
		int rowIndex = e.getRow();
		if(isVersionCtrlD(rowIndex)){
			QFilter filter = new QFilter("purpose","=","A");
			fsp.getListFilterParameter().setFilter(filter);
		}
		if(this.isVersionCtrlB(rowIndex)) {
			QFilter filter = new QFilter("purpose","in",Arrays.asList("A", "C"));
			fsp.getListFilterParameter().setFilter(filter);
		}
	}
	
	/**
	 * Limits new BOM versions to those of the row's material master, excluding versions whose
	 * masterid equals the old version's id; without a material only versions with no masterid
	 * qualify. One of the two material filters is always added, so the filter list is always
	 * applied.
	 */
	private void createBomVersionf7(BeforeF7SelectEvent e) {
		FormShowParameter fsp = e.getFormShowParameter();
		ListShowParameter lsp = fsp instanceof ListShowParameter ? (ListShowParameter)fsp : null;
		ListFilterParameter lfp = lsp == null ? null : lsp.getListFilterParameter();
		if (lfp == null) {
			return;
		}
		int rowIndex = e.getRow();
		IFormView fv = this.getView();
		IDataModel dm = fv.getModel();
		
		List qFilterList = new ArrayList<>(16);
		//排除掉原有版本
		DynamicObject pEntryOldVersionDO = MMCUtils.getDataModelDynamicObjectData(dm, "pentryoldversion", rowIndex);
		Object pEntryOldVersionPKObj = pEntryOldVersionDO == null ? null : pEntryOldVersionDO.getPkValue();
		if(pEntryOldVersionPKObj != null){
			
			qFilterList.add(new QFilter("masterid", "!=", Long.parseLong(pEntryOldVersionPKObj.toString())));
		}
		
		//父项物料
		DynamicObject pEntryBOMMaterialDO = getMaterialMasterByRow(dm, rowIndex);
		Object pEntryBOMMaterialPKObj = pEntryBOMMaterialDO == null ? null : pEntryBOMMaterialDO.getPkValue();
		
		if (pEntryBOMMaterialPKObj != null) {
			qFilterList.add(new QFilter("material", "=",
					Long.parseLong(pEntryBOMMaterialPKObj.toString())));
		}else{
			qFilterList.add(new QFilter("masterid", "is null",null));
		}
		
		if (!MMCUtils.isEmptyList(qFilterList)) {
			lfp.setQFilters(qFilterList);
			lsp.setListFilterParameter(lfp);
			e.setFormShowParameter(lsp);
		}
	}

	/**
	 * Builds the BOM list filter for the grid's selected row, not the event row: default base data
	 * filters, ids from getBomOrRouteIdSet excluded, the row's BOM type, status C, enable 1,
	 * type.isecnupdate true, type purpose A or C for version control B rows and A, B or C
	 * otherwise, and the bill's organization as creator. The choice returns to closedCallBack as
	 * pdm_bom.
	 */
	private void createBomf7(BeforeF7SelectEvent event) {
		IFormView fv = this.getView();
		IDataModel dm = fv.getModel();
		BasedataProp pEntryBOMBP = this.getBomOrRouteBaseProp("pentrybom");
		if (pEntryBOMBP == null) {
			return;
		}

		EntryGrid entryGrid = (EntryGrid)this.getView().getControl("pentry");
		if (entryGrid.getSelectRows().length == 0) {
			return;
		}
		int rowIndex = entryGrid.getSelectRows()[0];
		// 取bom类型值
		DynamicObject bomType = (DynamicObject)this.getModel().getValue("bomtype", rowIndex);
		
		FormShowParameter fsp = event.getFormShowParameter();
		if (fsp == null) {
			return;
		}
		ListShowParameter lsp = fsp instanceof ListShowParameter ? (ListShowParameter)fsp : null;
		ListFilterParameter lfp = lsp == null ? null : lsp.getListFilterParameter();
		if (lfp == null) {
			return;
		}
		
		@SuppressWarnings("deprecation")
		CloseCallBack ccb = new CloseCallBack(this, "pdm_bom");
		lsp.setCloseCallBack(ccb);
		
		List qFilterList =new ArrayList();
		List defaultFilterList = FilterUtil.buildBaseDataPropertyQFilters(dm, "pdm_mftbom", pEntryBOMBP, "pdm",
				"47150e89000000ac");
		if (!MMCUtils.isEmptyList(defaultFilterList)) {
			qFilterList.addAll(defaultFilterList);
		}
		
		Set<Long> bomPKSet = this.getBomOrRouteIdSet("pentrybom", dm);
		if(!PlatformUtils.isNullSet(bomPKSet)){
			qFilterList.add(new QFilter("id", "not in", bomPKSet));
		}
		//过滤 bom类型
		if(bomType != null)
		{
			qFilterList.add(new QFilter("type", "=", bomType.getPkValue()));
		}
		
		qFilterList.add(new QFilter("status", "=", "C"));
		qFilterList.add(new QFilter("enable", "=", "1"));
		qFilterList.add(new QFilter("type.isecnupdate", "=", true));
		List lst = null;
		if(isVersionCtrlB(rowIndex)) {
			lst = Arrays.asList("A", "C");
			qFilterList.add(new QFilter("type.purpose","in",lst));
		}else {
			lst = Arrays.asList("A", "B", "C");
			qFilterList.add(new QFilter("type.purpose","in",lst));
		}
		
		DynamicObject org = (DynamicObject)this.getModel().getValue("org");
		if(null != org){
			qFilterList.add(new QFilter("createorg","=", Long.parseLong(org.getPkValue().toString())));
		}
		
		if (!MMCUtils.isEmptyList(qFilterList)) {
			lfp.setQFilters(qFilterList);
			lsp.setListFilterParameter(lfp);
			event.setFormShowParameter(lsp);
		}
		
	}
	
	/**
	 * Route list filter: default base data filters, ids from getBomOrRouteIdSet excluded, status
	 * C, enable 1, process type A and the bill's organization as creator; the choice returns to
	 * closedCallBack as pdm_route.
	 */
	private void createRoutef7(BeforeF7SelectEvent event) {
		IFormView fv = this.getView();
		IDataModel dm = fv.getModel();
		BasedataProp pEntryRouteBP = this.getBomOrRouteBaseProp("pentryroute");
		if (pEntryRouteBP == null) {
			return;
		}
		EntryGrid entryGrid = (EntryGrid)this.getView().getControl("pentry");
		if (entryGrid.getSelectRows().length == 0) {
			return;
		}
		FormShowParameter fsp = event.getFormShowParameter();
		if (fsp == null) {
			return;
		}
		ListShowParameter lsp = fsp instanceof ListShowParameter ? (ListShowParameter)fsp : null;
		ListFilterParameter lfp = lsp == null ? null : lsp.getListFilterParameter();
		if (lfp == null) {
			return;
		}
		@SuppressWarnings("deprecation")
		CloseCallBack ccb = new CloseCallBack(this, "pdm_route");
		lsp.setCloseCallBack(ccb);
		
		List qFilterList =new ArrayList();
		List defaultFilterList = FilterUtil.buildBaseDataPropertyQFilters(dm, "pdm_route", pEntryRouteBP, "pdm",
				"47150e89000000ac");
		if (!MMCUtils.isEmptyList(defaultFilterList)) {
			qFilterList.addAll(defaultFilterList);
		}
		
		Set<Long> routePKSet = this.getBomOrRouteIdSet("pentryroute", dm);
		if(!PlatformUtils.isNullSet(routePKSet)){
			qFilterList.add(new QFilter("id", "not in", routePKSet));
		}
		qFilterList.add(new QFilter("status", "=", "C"));
		qFilterList.add(new QFilter("enable", "=", "1"));
		qFilterList.add(new QFilter("processtype", "=", "A"));
		
		DynamicObject org = (DynamicObject)this.getModel().getValue("org");
		if(null != org){
			qFilterList.add(new QFilter("createorg","=", Long.parseLong(org.getPkValue().toString())));
		}
		
		if (!MMCUtils.isEmptyList(qFilterList)) {
			lfp.setQFilters(qFilterList);
			lsp.setListFilterParameter(lfp);
			event.setFormShowParameter(lsp);
		}
	}
		
	/**
	 * Adds to the existing filters a validity window containing the current time and, when an
	 * organization is set, its base data filter for mpdm_processversion.
	 */
	private void createRouteVersionf7(BeforeF7SelectEvent e) {
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		//生效日期
		QFilter filter = new QFilter("effectivedate", "<=", new Date());
		filter.and(new QFilter("expirationdate", ">=", new Date()));
		//组织公共
		DynamicObject org = (DynamicObject)this.getView().getModel().getValue("org");
		if (org != null) {
			Long pkValue = org.getLong("id");
			QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_processversion", pkValue);
			filter.and(baseDataFilter);
		}
		showParameter.getListFilterParameter().getQFilters().add(filter);
	}
	
	
	/**
	 * Route changes limit change types to status type A; BOM changes leave the list unfiltered.
	 */
	private void createEcoTypef7(BeforeF7SelectEvent e){
		if(isRouteChange()){
			ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
			//过滤新增的状态变更类型
			QFilter filter = new QFilter("statustype","=","A");
			showParameter.getListFilterParameter().getQFilters().add(filter);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		this.initDataByBom(e);
	}

	/**
	 * When the bill is opened with custom parameter ids holding one BOM id, fills the header from
	 * that BOM (org, type, change type A) and creates one product row in init mode with BOM, type,
	 * material pair, old version, the organization's default change type (0 when none), today as
	 * valid and execution date, and execution mode A. Example: ids 1001 gives one row whose
	 * pentrybom is 1001.
	 */
	private void initDataByBom(EventObject e) {
		BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
		Object bomId = billShowParameter.getCustomParam("ids");
		if (bomId == null) {
			return;
		}
		Long id = Long.parseLong(bomId.toString());
		QFilter qFilter = new QFilter("id", "=", id);
		DynamicObject bomObj = QueryServiceHelper.queryOne("pdm_mftbom", "createorg,type,material,materialid,version",
				qFilter.toArray());
		this.getModel().setValue("org", bomObj.get("createorg"));
		this.getModel().setValue("type", bomObj.get("type"));
		this.getModel().setValue("changetype", "A");
		// 新增默认赋值
		Date currentDate = new Date();
		DynamicObject ecoType = EcoUtils.getDefaultEcoType(bomObj.getLong("createorg"));
		IDataModel dataModel = getModel();
		AbstractFormDataModel model = (AbstractFormDataModel) dataModel;
		model.beginInit();
		TableValueSetter vs = new TableValueSetter(new String[0]);
		vs.addField("pentrybom", new Object[0]);
		vs.addField("bomtype", new Object[0]);
		vs.addField("proentrymaterial", new Object[0]);
		vs.addField("proentrymaterialid", new Object[0]);
		vs.addField("pentryoldversion", new Object[0]);
		vs.addField("ecotype", new Object[0]);
		vs.addField("pentryvaliddate", new Object[0]);
		vs.addField("pentryexecdate", new Object[0]);
		vs.addField("pentryexecmode", new Object[0]);

		vs.addRow(new Object[] { id, bomObj.getLong("type"), bomObj.getLong("material"), bomObj.getLong("materialid"),
				bomObj.getLong("version"), ecoType == null ? 0L : ecoType.getLong("id"), currentDate, currentDate, "A" });
		model.batchCreateNewEntryRow("pentry", vs);
		model.endInit();
		this.getView().updateView("pentry");
	}
	
	/**
	 * Empties the child's sub entries, and copentry for BOM changes, once the child model has
	 * loaded.
	 */
	public void clearEcoBomEntry(IFormView efv){
		IDataModel subdm = efv.getModel();
		if(!subdm.isDataLoaded()){
			return;
		}
		String subEntrys = this.getSubEntryNumber();
		deleteSubEntrys(efv, subdm, subEntrys);
		if (this.isBomChange()) {
			deleteSubEntrys(efv, subdm, "copentry");
		}
	}
	
	/**
	 * Clears the lccache entries of the ids recorded by beforeClosed; nothing is done when none
	 * were recorded or parsing yields none.
	 */
	@Override
	public void pageRelease(EventObject e) {
		super.pageRelease(e);
		String str = (String)this.getPageCache().get("clearEcoBomIds");
		if(!StringUtils.isEmpty(str)) {
			Set<Long> ecoBomIdSet = PlatformUtils.ParseStringToLongSet(str);
			if(ecoBomIdSet == null || ecoBomIdSet.isEmpty()) {
				return;
			}
			this.clearEhCacheData(ecoBomIdSet,"lccache");
		}
	}
	
	/**
	 * Deletes all product rows along with their persisted data: ECO BOMs, ECO routes and, for
	 * version control B rows, new BOM versions are deleted by id, their cache entries removed, and
	 * the row-tracking keys dropped before the grid is emptied. Any failure is logged and rethrown
	 * as a KDBizException with code delete-ecobom-fial. The child page is then reopened without
	 * the change check.
	 */
	private void removeAllPEntry() {
		IFormView view = this.getView();
		IDataModel dm = view.getModel();
		DynamicObjectCollection pentry = (DynamicObjectCollection) dm.getEntryEntity("pentry");

		Set<Long> ecoBomIdSet = new HashSet<>(16);

		Set<Long> ecoRouteIdSet = new HashSet<>(16);

		Set<Long> newVsersionIdSet = new HashSet<>(16);
		int size = pentry == null ? 0 : pentry.size();
		DynamicObject entry = null;
		for (int i = 0; i < size; i++) {
			entry = (DynamicObject) pentry.get(i);
			Long ecoBomId = entry.getLong("ecobomid");
			if (ecoBomId != null && !ecoBomId.equals(0L)) {
				ecoBomIdSet.add(ecoBomId);
			}
			Long routeId = entry.getLong("ecorouteid");
			if (routeId != null && !routeId.equals(0L)) {
				ecoRouteIdSet.add(routeId);
			}
			String versionCtrl = entry.getString("entryversioncontrol");
			if (("B").equals(versionCtrl)) {
				DynamicObject newVersion = entry.getDynamicObject("pentrynewversion");
				if (newVersion != null) {
					newVsersionIdSet.add((Long) newVersion.getPkValue());
				}
			}
		}

		try {
			IPageCache pc = getPageCache();
			EntryGrid pEntryEG = (EntryGrid) getControl("pentry");
			if (!ecoBomIdSet.isEmpty()) {
				DeleteServiceHelper.delete("pdm_ecobom",
						(new QFilter[] { new QFilter("id", "in", ecoBomIdSet) }));
				this.clearEhCacheData(ecoBomIdSet, this.getSerialiationCacheType());
				for (Object data : ecoBomIdSet.toArray()) {
					pc.remove(String.valueOf(data));
				}
			}
			if (!ecoRouteIdSet.isEmpty()) {
				DeleteServiceHelper.delete("pdm_ecoroute",
						(new QFilter[] { new QFilter("id", "in", ecoRouteIdSet) }));

				this.clearEhCacheData(ecoRouteIdSet, this.getSerialiationCacheType());
				for (Object data : ecoRouteIdSet.toArray()) {
					pc.remove(String.valueOf(data));
				}
			}
			if (!newVsersionIdSet.isEmpty()) {
				DeleteServiceHelper.delete("bd_bomversion_new",
						(new QFilter[] { new QFilter("id", "in", newVsersionIdSet) }));
			}
			// 删除所有分录，需要清空所有缓存数据
			String lastindex = (String) pc.get("lastindex");
			if (StringUtils.isNotEmpty(lastindex)) {
				pc.remove("lastindex");
				pc.remove("lastindexchangetype");
			}
			String entryinfo = (String) pc.get("mmc_eco_entryinfo");
			if (StringUtils.isNotEmpty(entryinfo)) {
				pc.remove("mmc_eco_entryinfo");
			}
			String selectBomId = (String) pc.get("mmc_pdm_selectbomid");
			if (StringUtils.isNotEmpty(selectBomId)) {
				pc.remove("mmc_pdm_selectbomid");
			}
			this.getView().getModel().deleteEntryData("pentry");
			if (pEntryEG != null) {
				pEntryEG.clearEntryState();
			}
		} catch (Exception e1) {
			logger.error(e1);
			throw new KDBizException(e1,
					new ErrorCode("delete-ecobom-fial",
							String.format(ResManager.loadKDString("删除工程变更数据失败。", "ECOEditPlugin_25",
									"mmc-pdm-formplugin", new Object[0]))),
					new Object[0]);
		}
		this.showEcobomPage("", OperationStatus.ADDNEW, false);
	}
}
