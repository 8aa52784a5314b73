package kd.mmc.pdm.formplugin.batchmftbom;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.mmc.pdm.business.mftbom.batch.BatchBomEditBusiness;
import kd.mmc.pdm.common.util.CheckBOMUtils;
import kd.mmc.pdm.common.util.MMCUtils;
import kd.mmc.pdm.common.util.batchbom.BatchBOMUtils;

/**
 * Applies batch add, edit and replace operations to the rows of a BOM. Row checks write their
 * messages into a caller's builder.
 */
public class BatchMFTBomRangeEditPlugin extends AbstractFormPlugin implements TabSelectListener, BeforeF7SelectListener, HyperLinkClickListener {
	private static final Log logger = LogFactory.getLog(BatchMFTBomRangeEditPlugin.class);
	private List<String> modifyField = new ArrayList<>();	//变更字段标识
	/**
	 * Stays -1 until an organization is set; it is passed on to the audit check.
	 */
	private Long changeOrg = -1L;
	private DynamicObject changeOrgDO = null;	//变更组织
	private boolean replacePlanFlag = false;//替代料计划参数
	private static final Object LocaleDynamicObjectCollection = null;
	public static String ENTITY_REPLACEPLAN="mpdm_replaceplan";
	
	/**
	 * 校验新增物料
	 * @param bomInfo
	 * @param newEntry
	 * @param logEntryErrorMsg
	 * @return
	 */
	private boolean handleNewEntry(DynamicObject bomInfo, DynamicObject newEntry, StringBuilder logEntryErrorMsg) {
		// Null inputs fail without a message. Otherwise the checks run in order and stop at the
		// first failure, appending its message.
		if (bomInfo == null || newEntry == null) {
			return false;
		}
		
		// A builder created here is local, so the caller never sees its messages.
		if (logEntryErrorMsg == null) {
			logEntryErrorMsg = new StringBuilder();
		}
		
		DynamicObject materilDO = this.getMaterialToEntry(newEntry);
		String newMaterilNumber = MMCUtils.getDynamicObjectStringData(materilDO,"number");
		
		DynamicObject bomTypeDO = bomInfo.getDynamicObject("type");
		boolean isVersion = bomTypeDO.getBoolean("isversion");
		
		//BOM类型与BOM行的物料一致性检查
		int row = newEntry.getInt("seq");
		DynamicObject entrymaterialDO = MMCUtils.getDynamicObjectDynamicObjectData(newEntry, "entrymaterialid");
		boolean checkBomTypeMatchMaterial = CheckBOMUtils.checkBomTypeMatchMaterial(entrymaterialDO, bomTypeDO, row, logEntryErrorMsg);
		if(!checkBomTypeMatchMaterial) {
			return false;
		}
		
		//主产品一致性检查
		if(this.checkNewEntry(bomInfo, newEntry)) {
			logEntryErrorMsg.append(String.format(ResManager.loadKDString("新增失败，第%1$s行组件编码[%2$s]与主产品一致。","BatchMFTBomRangeEditPlugin_47","mmc-pdm-formplugin",new Object[0]),row,newMaterilNumber));
			return false;
		}
		
		//联副产品一致性检查
		Boolean coIsProduct = MMCUtils.getDynamicObjectBooleanData(bomInfo, "iscoproduct");
		boolean checkCoProduct = false;
		if(coIsProduct) {
			checkCoProduct = this.checkNewEntryCoproduct(bomInfo,newEntry);
		}
		if(checkCoProduct) {
			logEntryErrorMsg.append(String.format(ResManager.loadKDString("新增失败，第%1$s行组件编码[%2$s]与BOM联副产品一致。","BatchMFTBomRangeEditPlugin_48","mmc-pdm-formplugin",new Object[0]),row,newMaterilNumber));
			return false;
		}
		
		DynamicObject type = bomInfo.getDynamicObject("type");
		String purpose = type == null ? "" : type.getString("purpose");
		//BOM变更仅支持审核状态的物料
		if (CheckBOMUtils.checkMaterialIsAudit(newEntry,changeOrg,purpose)) {
			this.getCheckMatIsAuditMsg(logEntryErrorMsg,newEntry,changeOrg,purpose,"A");
			return false;
		}
		
		//BOM分录字段值是否合法
		String checkEntryLegal = BatchBomEditBusiness.checkEntryLegal(purpose,newEntry,"A");
		if(StringUtils.isNotEmpty(checkEntryLegal)) {
			logEntryErrorMsg.append(String.format(ResManager.loadKDString("第%1$s行组件编码","BatchMFTBomRangeEditPlugin_34","mmc-pdm-formplugin",new Object[0]),row)).append(checkEntryLegal);
			return false;
		}
		
		//对新增行数据校验
		String entryInfo = CheckBOMUtils.checkEntry(newEntry, isVersion, row, this.changeOrgDO);
		if (!StringUtils.isBlank(entryInfo)) {
			logEntryErrorMsg.append(entryInfo);
			return false;
		}
		
		// The row is appended to the BOM only after every check has passed.
		this.handleBomEntry(bomInfo,newEntry,"A",null);
		return true;
	}
	
	/**
	 * 校验编辑后生效日期是否在原BOM行生效日期内，在范围内时返回false
	 * @param modifyEntry
	 * @param bomEntry
	 * @param opKey
	 */
	private boolean checkBomEntryValidDate(DynamicObject modifyEntry, DynamicObject bomEntry,String opKey) {
		// Null rows count as outside the range.
		if(modifyEntry == null || bomEntry == null) {
			return true;
		}
		boolean resultFlag = true;
		Date modifVaildDate = MMCUtils.getDynamicObjectDateData(modifyEntry, "entryvaliddate");
		Date bomEntryValidDate = MMCUtils.getDynamicObjectDateData(bomEntry, "entryvaliddate");
		Date bomEntryInvalidDate = MMCUtils.getDynamicObjectDateData(bomEntry, "entryinvaliddate");
		// The range is inclusive at both ends, valid <= new date <= invalid. All three dates must
		// be set.
		if(!modifVaildDate.before(bomEntryValidDate) && !modifVaildDate.after(bomEntryInvalidDate)) {
			if(StringUtils.equals(opKey, "D")) {
			}
			resultFlag = false;
		}
		return resultFlag;
	}
	
	/**
	 * 判断新增的单据体行是否有相同的物料、版本以及特性属性
	 * 有一样则提示不能新增物料相同的分录行
	 * @param bomEntry
	 * @param modifyEntry
	 * @param modifyEntryDOC
	 * @param purpose
	 * @return
	 */
	private boolean checkBomExistEntry(DynamicObjectCollection bomEntry, DynamicObject modifyEntry, DynamicObjectCollection modifyEntryDOC,String purpose,String opKey) {
		if(bomEntry == null || modifyEntry == null) {
			return true;
		}
		boolean resultFlag = true;
		//用途为B时取分录物料，否则取物料信息的母版物料
		DynamicObject modifyMaterial = null;
		// Purpose B compares the entry material itself. Other purposes compare the master material
		// of the entry's material info.
		if("B".equals(purpose)) {
			modifyMaterial = MMCUtils.getDynamicObjectDynamicObjectData(modifyEntry, "entrymaterialid");
		}else {
			DynamicObject modifyMaterialInfo = MMCUtils.getDynamicObjectDynamicObjectData(modifyEntry, "entrymaterial");
			modifyMaterial = MMCUtils.getDynamicObjectDynamicObjectData(modifyMaterialInfo, "masterid");
		}
		long mMaterialNumber = MMCUtils.getDynamicObjectPK(modifyMaterial);
		DynamicObject modifyVersion = MMCUtils.getDynamicObjectDynamicObjectData(modifyEntry, "entryversion");
		long mVersionNumber = MMCUtils.getDynamicObjectPK(modifyVersion);
		DynamicObject modifyAuxproAO = MMCUtils.getDynamicObjectDynamicObjectData(modifyEntry, "entryauxproperty");
		long mAuxproAONumber = MMCUtils.getDynamicObjectPK(modifyAuxproAO);
		StringBuilder modifyEntryStr = new StringBuilder();
		// The key is the three primary keys as decimal text with no separator. Material 101,
		// version 0 and aux 7 give "10107".
		modifyEntryStr.append(mMaterialNumber).append(mVersionNumber).append(mAuxproAONumber);
		//循环单据体分录，判断是否有相同的物料、版本以及特性属性
		for(DynamicObject entry : bomEntry) {
			DynamicObject entryMaterial = null;
			if("B".equals(purpose)) {
				entryMaterial = MMCUtils.getDynamicObjectDynamicObjectData(entry, "entrymaterialid");
			}else {
				DynamicObject entryMaterialInfo = MMCUtils.getDynamicObjectDynamicObjectData(entry, "entrymaterial");
				entryMaterial = MMCUtils.getDynamicObjectDynamicObjectData(entryMaterialInfo, "masterid");
			}
			long eMaterialNumber = MMCUtils.getDynamicObjectPK(entryMaterial);
			DynamicObject entryVersion = MMCUtils.getDynamicObjectDynamicObjectData(entry, "entryversion");
			long eVersionNumber = MMCUtils.getDynamicObjectPK(entryVersion);
			DynamicObject entryAuxproAO = MMCUtils.getDynamicObjectDynamicObjectData(entry, "entryauxproperty");
			long eAuxproAONumber = MMCUtils.getDynamicObjectPK(entryAuxproAO);
			StringBuilder entryEntryStr = new StringBuilder();
			entryEntryStr.append(eMaterialNumber).append(eVersionNumber).append(eAuxproAONumber);
			
			boolean isRepalce = MMCUtils.getDynamicObjectBooleanData(entry, "entryisreplace");
			
			// Replacement rows never match. A matching row whose range contains the new valid date
			// is added to modifyEntryDOC, and the result becomes false. True means no such row was
			// found.
			if(StringUtils.equals(modifyEntryStr, entryEntryStr) && !isRepalce) {
				//复制时，校验是否在原BOM分录生效失效范围内
				boolean validdate = this.checkBomEntryValidDate(modifyEntry, entry, opKey);
				if(!validdate) {
					resultFlag =false;
					DynamicObject copyEntry = entry;
					// The row itself, not a copy, goes into modifyEntryDOC.
					modifyEntryDOC.add(copyEntry);
				}
			}
		}
		return resultFlag;
	}
	
	/**
	 * 处理版本BOM分录数据信息
	 * @param bomInfo 版本BOM
	 * @param newEntry 需要修改或者新增的数据
	 * @param opType 操作类型
	 * @param opEntryDOC 需要修改或者删除的分录
	 */
	private void handleBomEntry(DynamicObject bomInfo, DynamicObject newEntry, 
			String opType, DynamicObjectCollection opEntryDOC) {
		// A fresh map means no replacement group counts as already split.
		Map<String,String> newAndOldReplaceG = new HashMap<>(1);
		this.handleBomEntry(bomInfo,newEntry,opType,opEntryDOC,newAndOldReplaceG);
	}
	
	/**
	 * 处理版本BOM分录数据信息
	 * @param bomInfo 版本BOM
	 * @param newEntry 需要修改或者新增的数据
	 * @param opType 操作类型
	 * @param opEntryDOC 需要修改或者删除的分录
	 */
	private void handleBomEntry(DynamicObject bomInfo, DynamicObject newEntry, 
			String opType, DynamicObjectCollection opEntryDOC, Map<String,String> newAndOldReplaceG) {
		//需要操作的分录信息
		DynamicObjectCollection bomEntryDOC = bomInfo.getDynamicObjectCollection("entry");
		bomInfo.getDynamicObject("type");
		DataEntityPropertyCollection properties = bomEntryDOC.getDynamicObjectType().getProperties();
		DataEntityPropertyCollection newEntryProperties = newEntry.getDynamicObjectType().getProperties();
		bomEntryDOC.getDynamicObjectType();
		//将主键删除，让系统自己生成主键
		this.handleQtyEntryPK(newEntry.getDynamicObjectCollection("qtyentry"));
		if("A".equals(opType)) {//新增
			DynamicObject addNew = bomEntryDOC.addNew();
			for(int i=0;i<properties.size();i++) {
				String proName = properties.get(i).getName();
				// These four child collections are copied row by row into the new row's own
				// collections. The collection object itself is never shared.
				if("qtyentry".equals(proName) || "setupentry".equals(proName) || StringUtils.equals("subentryentity", proName)
						 || StringUtils.equals("workstationentry", proName)) {
					Object bomQtyEntryObj = addNew.get(proName);
					Object newQtyEntryObj = newEntry.get(proName);
					if(bomQtyEntryObj instanceof DynamicObjectCollection && newQtyEntryObj instanceof DynamicObjectCollection) {
						this.addQtyEntry((DynamicObjectCollection) bomQtyEntryObj, (DynamicObjectCollection) newQtyEntryObj);
					}
					continue;
				}
				// Properties missing from the source row's type keep the new row's defaults.
				if(!newEntryProperties.containsKey(proName)) {
					continue;
				}
				if(StringUtils.equals(proName, "multilanguagetext")) {
					Object multiObj = newEntry.get(proName);
					if(multiObj instanceof LocaleDynamicObjectCollection) {
						LocaleDynamicObjectCollection multiDOC = (LocaleDynamicObjectCollection)multiObj;
						for(DynamicObject multiDO : multiDOC) {
							//将主键删除，让系统自己生成主键
							multiDO.set("pkid", null);
						}
					}
					continue;
				}
				addNew.set(proName,newEntry.get(proName));
			}
			// After addNew the size already includes the new row, so 5 existing rows give seq 6.
			addNew.set("seq", bomEntryDOC.size());
		}else if("B".equals(opType)) {//编辑
			// Edit and replace need target rows. With none, the BOM is left unchanged.
			if (opEntryDOC == null || opEntryDOC.isEmpty()) {
				return;
			}
			//需要修改的字段
			List<String> mPropList = BatchBOMUtils.getModifyFieldList(
					this.modifyField, properties,bomInfo);
			logger.info(String.format("修改字段：%s", mPropList));
			for (DynamicObject opEntry : opEntryDOC) {
				//处理物料信息
				this.handlePropertyData(bomEntryDOC,mPropList,newEntry,opEntry,"B",newAndOldReplaceG);
			}
		}else if("C".equals(opType)){//替换
			if (opEntryDOC == null || opEntryDOC.isEmpty()) {
				return;
			}
			List<String> rplacePropList = BatchBOMUtils.getReplaceFieldList(
					this.modifyField, properties,bomInfo);
			
			for (DynamicObject opEntry : opEntryDOC) {
				this.handlePropertyData(bomEntryDOC,rplacePropList,newEntry,opEntry,"C",newAndOldReplaceG);
			}
		}
	}
	
	/**
	 * 非销售BOM类型时移除配置号字段
	 * @param propList
	 * @param bomTypeDO
	 */
	public void isConfigCodeEdit(List<String> propList,DynamicObject bomTypeDO) {
		if(propList == null || propList.isEmpty()) {
			return ;
		}
		if(bomTypeDO != null) {
			boolean issalebom = MMCUtils.getDynamicObjectBooleanData(bomTypeDO, "issalebom");
			// The configured code field stays only for sale BOM types. With a null type the list
			// is left untouched.
			if(!issalebom || !propList.contains("entryconfiguredcode")) {
				propList.remove("entryconfiguredcode");
			}
		}
	}
	
	/**
	 * 处理BOM行数据
	 * @param bomEntryDOC 需要操作的数据集合 
	 * @param propField 需要修改的字段列表
	 * @param newEntry 目标数据
	 * @param opEntry 操作的数据
	 * @return
	 */
	private DynamicObject handlePropertyData(DynamicObjectCollection bomEntryDOC,
			List<String> propField, DynamicObject newEntry,DynamicObject opEntry,String opType,Map<String,String> newAndOldReplaceG) {
		// Returns null when an input is missing. Otherwise opEntry is changed in place and
		// returned.
		if(propField == null || newEntry == null || opEntry == null) {
			return null;
		}
		
		// Replace may split replacement groups; edit only overwrites fields.
		if(StringUtils.equals(opType,"C")) {
			this.handleReplaceEntryPropertyData(bomEntryDOC,newEntry,propField,opEntry,opType,newAndOldReplaceG);
		}else {
			this.setEditPropData(propField, opEntry, newEntry,opType);
		}
		return opEntry;
	}
	
	/**
	 * 处理替换时物料属性
	 * @param bomEntryDOC 单据体分录
	 * @param newEntry 新数据
	 * @param propField 修改的字段
	 * @param opEntry 需要操作的行
	 * @param opType 操作类型
	 * @param newAndOldReplaceG 新替代组编号与原替代组编号的对应关系
	 */
	private void handleReplaceEntryPropertyData(DynamicObjectCollection bomEntryDOC, DynamicObject newEntry,
			List<String> propField, DynamicObject opEntry,String opType,Map<String,String> newAndOldReplaceG) {
		String entryrePlaceGroup = opEntry.getString("entryreplacegroup");
		// The group is split only when the replace plan parameter is on and the row belongs to a
		// replacement group. Otherwise the row is overwritten in place.
		if(replacePlanFlag && StringUtils.isNotEmpty(entryrePlaceGroup)) {
			Date validTime = newEntry.getDate("entryvaliddate");
			//原分录失效日期取新生效日期的前一秒
			Date  invalidDate =getNewEntryValidDate(validTime);
			CloneUtils cloneUtils = new CloneUtils(false,true);
			// opEntry's id picks which clone in the group becomes the master copy.
			long masterEntryPk = opEntry.getLong("id");//组主对象主键
			DynamicObject masterCloneEntry = null;
			DynamicObjectCollection cloneEntryRows=  new DynamicObjectCollection();
			// Keys of this map are generated group numbers, so this is true only for a row already
			// moved into a group created earlier in the same run. Such a row is edited in place
			// and not split again.
			if(newAndOldReplaceG.containsKey(entryrePlaceGroup)) {
				//单据体的替代组已拆分过一组数据
				this.setReplaceEntryMaterialInfo(opEntry, newEntry);
				this.setEditPropData(propField, opEntry, newEntry, opType);
			}else {
				for (int i = 0; i < bomEntryDOC.size(); i++) {
					DynamicObject entryRowData = bomEntryDOC.get(i);
					long masterRowPk = entryRowData.getLong("id");
					if(StringUtils.equals(entryrePlaceGroup, entryRowData.getString("entryreplacegroup"))) {
						DynamicObject cloneEntryRow =(DynamicObject) cloneUtils.clone(entryRowData);
						if(masterRowPk==masterEntryPk) {
							masterCloneEntry = cloneEntryRow;
						}else {
							cloneEntryRows.add(cloneEntryRow);
						}
						// Every row of the old replacement group, the master included, is closed
						// one second before the new valid date. The clone is taken before this
						// set, so the copies keep the original invalid date.
						entryRowData.set("entryinvaliddate", invalidDate);//更新原分录的失效日期
					}
				}
				// A new group is built only when the old group has rows besides opEntry. If
				// opEntry is alone, the rows are only closed and no clone is added.
				if(!cloneEntryRows.isEmpty()) {//复制的替代组分录加入新替代组
					int maxSeq=bomEntryDOC.size();
					// The group number is a new long id for the replace plan entity, "_" and the
					// current row count, e.g. "<id>_12" for 12 rows.
					String newReplaceGroupNo = genReplaceGroupNo(bomEntryDOC.size());
					// The master clone takes seq maxSeq+1 and the other clones follow it. With 12
					// rows the master gets 13 and the clones get 14, 15 and so on. Without a
					// master the clones start at 13.
					maxSeq=setReplaceCopyMasterEntryData(bomEntryDOC, masterCloneEntry, newEntry, propField, opType, newReplaceGroupNo,
							maxSeq);
					newAndOldReplaceG.put(newReplaceGroupNo, entryrePlaceGroup);
					for(int i=0;i<cloneEntryRows.size();i++) {
						DynamicObject rowData = cloneEntryRows.get(i);
						rowData.set("entryvaliddate", validTime);
						rowData.set("seq", maxSeq+i+1);
						rowData.set("entryreplacegroup", newReplaceGroupNo);
					}
					bomEntryDOC.addAll(cloneEntryRows);
				}
			}
		}else {
			this.setReplaceEntryMaterialInfo(opEntry, newEntry);
			this.setEditPropData(propField, opEntry, newEntry,opType);
		}
	}
	
	/**
	 * 批量替代反写替代组编号时，存在替代组主记录，需要修改
	 * @param bomEntryDOC
	 * @param masterCloneEntry
	 * @param newEntry
	 * @param propField
	 * @param opType
	 * @param newReplaceGroupNo
	 * @param seq 
	 * @return
	 */
	private int setReplaceCopyMasterEntryData(DynamicObjectCollection bomEntryDOC,DynamicObject masterCloneEntry, DynamicObject newEntry,
			List<String> propField, String opType, String newReplaceGroupNo, int seq) {
		
		if (masterCloneEntry != null) {
			// Material, version and aux property are set first. setEditPropData runs afterwards,
			// so a field listed in propField overrides them.
			this.setReplaceEntryMaterialInfo(masterCloneEntry, newEntry);
			this.setEditPropData(propField, masterCloneEntry, newEntry,opType);
			seq++;
			masterCloneEntry.set("seq", seq);
			masterCloneEntry.set("entryreplacegroup", newReplaceGroupNo);
			bomEntryDOC.add(masterCloneEntry);
		}
		return seq;
	}
	
	private static String genReplaceGroupNo(int seq) {
		return ORM.create().genLongId(ENTITY_REPLACEPLAN)+"_"+seq;
	}
	
	private Date getNewEntryValidDate(Date validTime) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(validTime);
		// Calendar is lenient by default, so subtracting from second 0 rolls back into the
		// previous minute. For example, a valid date of 08:00:00 gives 07:59:59, one second before
		// the new rows take effect.
		int second = calendar.get(Calendar.SECOND)-1;
		calendar.set(Calendar.SECOND,second);
		return calendar.getTime();
	}

	/**
	 * 设置替代物料属性值
	 * @param newEntry
	 * @param opEntry
	 */
	private void setReplaceEntryMaterialInfo(DynamicObject opEntry, DynamicObject newEntry) {
		DynamicObject replaceMaterialInfo = MMCUtils.getDynamicObjectDynamicObjectData(newEntry,"new_entrymaterial");
		DynamicObject replaceMaterial = MMCUtils.getDynamicObjectDynamicObjectData(newEntry,"new_entrymaterialid");
		DynamicObject replaceVersion = MMCUtils.getDynamicObjectDynamicObjectData(newEntry,"new_entryversion");
		DynamicObject replaceAux = MMCUtils.getDynamicObjectDynamicObjectData(newEntry,"new_entryauxproperty");
		opEntry.set("entrymaterial", replaceMaterialInfo);
		opEntry.set("entrymaterialid", replaceMaterial);
		opEntry.set("entryversion", replaceVersion);
		opEntry.set("entryauxproperty", replaceAux);
	}

	/**
	 * 设置编辑字段属性值
	 * @param propField
	 * @param opEntry
	 * @param newEntry
	 */
	private void setEditPropData(List<String> propField, DynamicObject opEntry, DynamicObject newEntry,String opType) {
		DataEntityPropertyCollection properties = opEntry.getDynamicObjectType().getProperties();
		for (String field : propField) {
			if("qtyentry".equals(field) || "setupentry".equals(field) || StringUtils.equals("subentryentity", field)
					 || StringUtils.equals("workstationentry", field)) {
				Object opQtyEntryObj = opEntry.get(field);
				Object newQtyEntryObj = newEntry.get(field);
				if(opQtyEntryObj instanceof DynamicObjectCollection && newQtyEntryObj instanceof DynamicObjectCollection) {
					this.updateChildEntry((DynamicObjectCollection)opQtyEntryObj,(DynamicObjectCollection)newQtyEntryObj,opType);
				}
				continue;
			}
			if(properties.containsKey(field)) {
				opEntry.set(field, newEntry.get(field));
			}
		}
	}
	
	/**
	 * 更新子分录数据
	 * @param opQtyEntryDOC 子分录数据源
	 * @param changeEntry 新数据子分录
	 * @param type 操作类型
	 */
	private void updateChildEntry(DynamicObjectCollection opQtyEntryDOC,
			DynamicObjectCollection changeEntry,String type) {
		if(changeEntry == null || opQtyEntryDOC == null) {
			return ;
		}
		DataEntityPropertyCollection properties = opQtyEntryDOC.getDynamicObjectType().getProperties();
		// Child rows are replaced wholesale: existing rows are cleared, then each source row is
		// copied over every property of the target type. An empty source leaves the collection
		// empty.
		if(opQtyEntryDOC.size() > 0) {
			opQtyEntryDOC.clear();
		}
		for(DynamicObject dynamicObject : changeEntry) {
			if (properties != null) {
				DynamicObject addRow = opQtyEntryDOC.addNew();
				for(IDataEntityProperty proName : properties) {
					addRow.set(proName, dynamicObject.get(proName));
				}
			}
		}
	}
	
	private void addQtyEntry(DynamicObjectCollection bomQtyEntry,
			DynamicObjectCollection newQtyEntry) {
		
		// Rows are appended here; existing child rows are kept.
		if(newQtyEntry == null || bomQtyEntry == null) {
			return ;
		}
		DataEntityPropertyCollection properties = bomQtyEntry.getDynamicObjectType().getProperties();
		for(DynamicObject dynamicObject : newQtyEntry) {
			DynamicObject addRow = bomQtyEntry.addNew();
			for(IDataEntityProperty proName : properties) {
				if(StringUtils.equals(proName.getName(), "multilanguagetext")) {
					Object multiObj = dynamicObject.get(proName);
					if(multiObj instanceof LocaleDynamicObjectCollection) {
						LocaleDynamicObjectCollection multiDOC = (LocaleDynamicObjectCollection)multiObj;
						for(DynamicObject multiDO : multiDOC) {
							//将主键删除，让系统自己生成主键
							multiDO.set("pkid", null);
						}
					}
					continue;
				}
				addRow.set(proName, dynamicObject.get(proName));
			}
		}
	}
	
	/**
	 * 将复制生成的默认主键清空，让系统自己生成主键
	 * @param dynamicObjectCollection
	 */
	private void handleQtyEntryPK(DynamicObjectCollection dynamicObjectCollection) {
		if(dynamicObjectCollection == null) {
			return;
		}
		for(DynamicObject dynamicObject : dynamicObjectCollection) {
			dynamicObject.set("id", null);
		}
	}
}
