/*
 * Turns one batch change request on many manufacturing BOMs into a single change order
 * (pdm_bom_eco), one change BOM (pdm_ecobom) per affected BOM, and a batch log
 * (pdm_batchmftbomlog). doEcnmodify loads the BOMs and drops those that fail the type and material
 * checks. It then dispatches on the change type letter to builders that match change rows to BOM
 * entries live at the effective date and emit before, after, expire and add rows. The builders
 * share instance maps: failedMap holds messages, proBomMap holds the header's product BOMs, and
 * repeatBomEntryReplaceMap holds flagged BOMs. The header and the log are built only after these
 * maps are filled.
 */
package kd.mmc.pdm.formplugin.batchmftbom;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.common.util.CheckBOMUtils;
import kd.mmc.pdm.common.util.MMCUtils;
import kd.mmc.pdm.common.util.batchbom.BatchBOMUtils;

/**
 * A singleton whose fields hold scratch state for one run and are reused across calls. Callers go
 * through getInstance and doEcnmodify, which is synchronized and resets four of the maps before it
 * starts.
 */
public class BatchBomToECNBusiness {

	/**
	 * Shared instance, created lazily. It is volatile, so a reference written by one thread is
	 * visible to others.
	 */
	private static volatile BatchBomToECNBusiness batchBomToECNBusiness;

	/**
	 * Keyed by the generated id of each change BOM, with the source BOM as the value. createEcoBom
	 * fills it and createProductInfo turns each entry into one product row of the order, so its
	 * size is the count doEcnmodify returns.
	 */
	private Map<Long, DynamicObject> proBomMap = new HashMap<>(100);

	/**
	 * Maps a BOM id to the failure text collected for that BOM. A non-null value marks the BOM as
	 * failed in the log (changestatus B), and the text is echoed into the caller's errorMsg. Most
	 * writers append with a newline, but deleteEntry, modifyEntry, invalidateMat,
	 * addInvalideErrorMessage and the replace-material branch of isAllExist overwrite it.
	 */
	private Map<Long, String> failedMap = new HashMap<>(100);

	/**
	 * Shared formatter, used only to render the effective date inside messages. doEcnmodify parses
	 * the incoming date with its own instance of the same pattern.
	 */
	SimpleDateFormat formatData = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * 是否按替代方案处理
	 */
	private boolean replacePlanFlag = false;

	/**
	 * BOM标识是否进行替代
	 */
	private Map<Long, Boolean> repeatBomEntryReplaceMap = new HashMap<>(16);

	/**
	 * Maps a BOM number to the expire rows that createExpirBeforeEcoBomEntry produced for members
	 * of that BOM's replace groups. BatchBomPageOPUtils receives it when the log content is
	 * written.
	 */
	private Map<String, List<DynamicObject>> bomEcoEntryRepalceMap = new HashMap<>(32);

	/**
	 * Handed to BatchBomPageOPUtils together with bomEcoEntryRepalceMap when each log entry writes
	 * its content.
	 */
	private Map<Long, List<DynamicObject>> replacePlanBomEntryMap = new HashMap<>(32);

	/**
	 * 替代方案实体标识
	 */
	private static String ENTITY_REPLACEPLAN = "mpdm_replaceplan";

	/**
	 * BOM分录行id与工程变更新增行的对应关系
	 */
	private Map<Long, DynamicObject> updateRowToEcnRow = new HashMap<>(16);


	/**
	 * Private, so getInstance is the only way to get an instance.
	 */
	private BatchBomToECNBusiness() {

	}

	/**
	 * Returns the one shared instance, creating it on the first call.
	 */
	public static BatchBomToECNBusiness getInstance() {
		if (batchBomToECNBusiness == null) {
			batchBomToECNBusiness = new BatchBomToECNBusiness();
		}
		return batchBomToECNBusiness;
	}

	/**
	 * 工程变更单保存
	 *
	 * @param dm
	 * @param bomIds        选中的bomid集合
	 * @param changeEntrys  变更参数
	 * @param param         其他参数
	 * @param errorMsg      错误信息
	 * @return 成功条数
	 */
	public synchronized int doEcnmodify(IDataModel dm, Long[] bomIds, DynamicObjectCollection changeEntrys, Map<String, Object> param, StringBuffer errorMsg) {

		// The right to create change orders is checked before any state is touched, so a refused
		// call leaves the previous run's maps as they were.
		if (!hasNewECNPermission()) {
			//变更失败：当前用户没有【工程变更单的】新增权限。
			throw new KDBizException(ResManager.loadKDString("变更失败：当前用户没有【工程变更单的】新增权限。", "BatchBomToECNBusiness_0", "mmc-pdm-formplugin", new Object[0]));
		}

		// Clears state left by the previous call. updateRowToEcnRow is cleared per BOM in
		// replaceEntry instead, and replacePlanFlag is reassigned further down.
		proBomMap.clear();
		failedMap.clear();

		bomEcoEntryRepalceMap.clear();
		repeatBomEntryReplaceMap.clear();
		// Null input returns 0 before anything is loaded or saved. An empty changeEntrys is not
		// caught here and carries on.
		if (bomIds == null || changeEntrys == null) {
			return 0;
		}

		// BOM id to the fully loaded pdm_mftbom object. Ids that load nothing are simply absent
		// from the map.
		Map<Object, DynamicObject> bomMap = businessDataLoadBomData(bomIds);
		if (bomMap == null) {
			throw new KDBizException(ResManager.loadKDString("未查到BOM信息。", "BatchBomToECNBusiness_1", "mmc-pdm-formplugin", new Object[0]));
		}

		// Removes from bomMap every BOM that fails the type or material checks and saves a
		// separate log for those BOMs. If no BOM survives, the method returns at once with
		// filterBomType's result.
		int success = filterBomType(bomMap, changeEntrys, param, errorMsg);
		if (bomMap.isEmpty()) {
			return success;
		}

		// The entry set is a live view of bomMap, so every builder below sees only the BOMs that
		// passed filtering.
		Set<Map.Entry<Object, DynamicObject>> bomSet = bomMap.entrySet();
		List<DynamicObject> retEcoBom = new ArrayList<>(100);

		// A missing changetype becomes the text "null" and falls to the default branch, leaving
		// retEcoBom empty.
		String changeType = String.valueOf(param.get("changetype"));
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date validateDate = null;
		try {
			// effectiveDate is required and must match yyyy-MM-dd HH:mm:ss. A missing value throws
			// a NullPointerException when toString is called, and a malformed one is rethrown as
			// KDBizException.
			validateDate = format.parse(param.get("effectiveDate").toString());
		} catch (ParseException e) {
			throw new KDBizException(e, new ErrorCode("",e.getMessage()));
		}

		// Field names with the UI suffixes stripped. The builders compare field names against this
		// list.
		List<String> modifyFiledList = clearModifyFieldSuffix(param);
		// replacePlanFlag is parsed from its text form, and a missing key means false. When false,
		// other members of a replace group are re-added as plain rows instead of being moved into
		// a new group.
		replacePlanFlag = param.containsKey("replacePlanFlag") ?
				JSONArray.parseObject(param.get("replacePlanFlag").toString(), Boolean.class) : false;

		// Each branch returns at most one change BOM per BOM. B, F and H throw when the list is
		// empty. D throws only if, in addition, no BOM was flagged in repeatBomEntryReplaceMap. A
		// and C may return an empty list, and E and G build nothing.
		switch (changeType) {
			case "A": //新增
				retEcoBom = addNewEntry(bomSet, changeEntrys, modifyFiledList);
				break;
			case "B": // 修改
				retEcoBom = modifyEntry(bomSet, changeEntrys, modifyFiledList, validateDate);
				if (retEcoBom.isEmpty()) {
					throw new KDBizException(ResManager.loadKDString("修改失败：选择的BOM中，组件不存在或已失效。", "BatchBomToECNBusiness_2", "mmc-pdm-formplugin", new Object[0]));
				}

				break;
			case "C": // 替代
				retEcoBom = replaceEntry(bomSet, changeEntrys, modifyFiledList, validateDate);
				break;
			case "D": // 失效
				retEcoBom = invalidateMat(bomSet, changeEntrys, modifyFiledList, validateDate);
				// A D run whose only results were replace-group date failures ends with an empty
				// list but a flagged BOM. It therefore carries on and reports those failures
				// through failedMap instead of this generic error.
				if (retEcoBom.isEmpty() && repeatBomEntryReplaceMap.isEmpty()) {
					throw new KDBizException(ResManager.loadKDString("修改失败：选择的BOM中，组件不存在或已失效。", "BatchBomToECNBusiness_2", "mmc-pdm-formplugin", new Object[0]));
				}

				break;

			case "E":

				break;
			case "F": // 新增选项
				retEcoBom = addFeatureEntry(bomSet, changeEntrys, modifyFiledList, validateDate, changeType);
				if (retEcoBom.isEmpty()) {
					throw new KDBizException(ResManager.loadKDString("新增失败：选择的BOM中，组件不存在。", "BatchBomToECNBusiness_3", "mmc-pdm-formplugin", new Object[0]));
				}

				break;

			case "G": // 删除选项

				break;

			case "H": // 修改选项类
				retEcoBom = deleteEntry(bomSet, changeEntrys, modifyFiledList, validateDate, "H");
				if (retEcoBom.isEmpty()) {
					throw new KDBizException(ResManager.loadKDString("修改选项类失败：选择的BOM中，组件不存在。", "BatchBomToECNBusiness_4", "mmc-pdm-formplugin", new Object[0]));
				}

				break;
			default:
				break;
		}

		// Built after the switch because createProductInfo reads proBomMap, which the builders
		// fill.
		DynamicObject retEcoObj = createEcoHeadInfo(param, validateDate);
		DynamicObjectCollection pentry = retEcoObj.getDynamicObjectCollection("pentry");
		// One product row per BOM in proBomMap. This count is the success figure returned at the
		// end.
		int pEntrySize = pentry.size();

		// Built at this point so each BOM's log status reflects failedMap as the builders left it.
		DynamicObject logObj = createLogInfo(changeEntrys, param, bomSet);

		// Reassigns every entry field of each change BOM to its own current value before the
		// change BOMs are saved.
		resetECOBomEntryData(retEcoBom);
		List<IOperateInfo> ecoErrorInfo = new ArrayList<>(100);

		//有变更BOM时才保存工程变更单
		if (!retEcoBom.isEmpty()) {
			// The order header is saved on its own, before the transaction below opens. Its errors
			// are put into ecoErrorInfo, so they also force the rollback below.
			OperationResult ecoSaveRet = OperationServiceHelper.executeOperate("save", "pdm_bom_eco", new DynamicObject[] {retEcoObj}, OperateOption.create());
			ecoErrorInfo = ecoSaveRet.getAllErrorOrValidateInfo();
		}
		// The change BOM saves and the log save share one transaction. Any error gathered so far,
		// including header errors, rolls all of them back.
		try (TXHandle h = TX.required()) {
			if (!retEcoBom.isEmpty()) {
				// Every generated entry row gets the same starting values: estimate status A,
				// continuous point A, estimable, no group key or reference key, action time and
				// transition start at the effective date, and zero transition quantity.
				for (DynamicObject ecoBom : retEcoBom) {
					DynamicObjectCollection coll = ecoBom.getDynamicObjectCollection("entry");
					if (coll == null || coll.isEmpty()) {
						continue;
					}
					for (int i = 0; i < coll.size(); i++) {
						DynamicObject ecoBomEntry = (DynamicObject) coll.get(i);
						ecoBomEntry.set("estimatestatus", "A");
						ecoBomEntry.set("continuouspoint", "A");
						ecoBomEntry.set("iscanestimate", true);
						ecoBomEntry.set("groupkey", false);
						ecoBomEntry.set("refkey", false);
						ecoBomEntry.set("acttime", validateDate);
						ecoBomEntry.set("transtartdate", validateDate);
						ecoBomEntry.set("tranqty", BigDecimal.ZERO);
					}

				}
				OperationResult ecoBomSaveRet = OperationServiceHelper.executeOperate("save", "pdm_ecobom", retEcoBom.toArray(new DynamicObject[retEcoBom.size()]), OperateOption.create());
				List<IOperateInfo> ecoBomErrorInfo = ecoBomSaveRet.getAllErrorOrValidateInfo();
				ecoErrorInfo.addAll(ecoBomErrorInfo);
			}

			// The log is saved even when no change BOM was built. An E or G run, or a run where
			// every BOM failed matching, therefore still leaves a log.
			OperationResult logSaveRet = OperationServiceHelper.executeOperate("save", "pdm_batchmftbomlog", new DynamicObject[] {logObj}, OperateOption.create());
			List<IOperateInfo> logErrorInfo = logSaveRet.getAllErrorOrValidateInfo();
			ecoErrorInfo.addAll(logErrorInfo);
			if (!ecoErrorInfo.isEmpty()) {
				h.setRollback(true);
			}
		}

		// The header was saved outside the rolled-back transaction, so it is deleted here by
		// primary key before the combined errors are thrown.
		if (!ecoErrorInfo.isEmpty()) {
			DeleteServiceHelper.delete(retEcoObj.getDataEntityType(), new Object[] {retEcoObj.getPkValue()});
			throw new KDBizException(String.format(ResManager.loadKDString("保存变更单失败:%s。", "BatchBomToECNBusiness_5", "mmc-pdm-formplugin", new Object[0]), ecoErrorInfo.toString()));
		}

		// Adds messages for BOMs that passed filtering but failed later. BOMs removed by
		// filterBomType were already written to errorMsg there.
		setMessageInfo(bomSet, errorMsg);
		// Returns the number of product rows on the header, not the number of change rows.
		return pEntrySize;
	}

	/**
	 * 重新设置工程变更的分录行
	 *
	 * @param retEcoBom
	 */
	private void resetECOBomEntryData(List<DynamicObject> retEcoBom) {

		// Walks each change BOM's entry collection. The property list comes from the collection's
		// row type, so one list serves every row.
		for (int i = 0; i < retEcoBom.size(); i++) {
			DynamicObject ecoBOM = retEcoBom.get(i);
			DynamicObjectCollection entryDOC = ecoBOM.getDynamicObjectCollection("entry");
			DataEntityPropertyCollection properties = entryDOC.getDynamicObjectType().getProperties();
			if (entryDOC != null) {
				resetEntryData(entryDOC, properties);
			}

		}
	}

	/**
	 * 重新设置分录行的值
	 *
	 * @param entryDOC
	 * @param properties
	 */
	private void resetEntryData(DynamicObjectCollection entryDOC, DataEntityPropertyCollection properties) {

		// For every row and every named property of the row type, reads the current value and sets
		// it back unchanged.
		for (int j = 0; j < entryDOC.size(); j++) {
			DynamicObject entry = (DynamicObject) entryDOC.get(j);
			for (int k = 0; k < properties.size(); k++) {
				String field = properties.get(k).getName();
				if(StringUtils.isNotEmpty(field) && properties.containsKey(field)) {
					Object entryowner = entry.get(field);
					entry.set(field, entryowner);
				}
			}
		}
	}

	/**
	 * 清除需要修改的字段后缀
	 *
	 * @param param
	 * @return
	 */
	private List<String> clearModifyFieldSuffix(Map<String, Object> param) {
		// Parses the modifyFileds JSON array of strings; a missing key throws a
		// NullPointerException. Each name is cut at the first of _ctrl, _qty or _set it contains,
		// checked in that order. For example, entryqty_ctrl gives entryqty, and a name without any
		// of these markers is kept as it is.
		List<String> modifyFiledList = JSONArray.parseArray(param.get("modifyFileds").toString(), String.class);
		modifyFiledList = modifyFiledList.stream().map((field) -> {
			if (field.contains("_ctrl")) {
				return field.substring(0, field.indexOf("_ctrl"));
			} else if (field.contains("_qty")) {
				return field.substring(0, field.indexOf("_qty"));
			} else if (field.contains("_set")) {
				return field.substring(0, field.indexOf("_set"));
			} else {
				return field;
			}
		}).collect(Collectors.toList());
		return modifyFiledList;
	}

	/**
	 * 加载BOM数据
	 *
	 * @param bomIds
	 * @return
	 */
	private Map<Object, DynamicObject> businessDataLoadBomData(Long[] bomIds) {
		// Creates an empty pdm_mftbom only to get its full entity type, so load returns BOMs with
		// all their fields. Null slots are skipped and the map is keyed by the id field as a Long.
		// An empty load yields an empty map, not null.
		DynamicObject mftBom = ORM.create().newDynamicObject("pdm_mftbom");
		DynamicObject[] load = BusinessDataServiceHelper.load(bomIds, mftBom.getDynamicObjectType());
		Map<Object, DynamicObject> bomMap = new HashMap<>(32);
		if (load == null || load.length == 0) {
			return bomMap;
		}

		for (int i = 0; i < load.length; i++) {
			DynamicObject bom = load[i];
			if (bom == null) {
				continue;
			}

			bomMap.put(bom.getLong("id"), bom);
		}

		return bomMap;
	}

	/**
	 * 设置失败信息
	 *
	 * @param bomSet
	 * @param errorMsg
	 */
	private void setMessageInfo(Set<Map.Entry<Object, DynamicObject>> bomSet, StringBuffer errorMsg) {

		// Appends a "number：message" line for each BOM in the set that has a non-empty failedMap
		// entry. The key is parsed back to a long because bomSet keys are Objects.
		for (Map.Entry<Object, DynamicObject> entry : bomSet) {
			long bomid = Long.parseLong(entry.getKey().toString());
			DynamicObject bomObj = entry.getValue();

			String bomNumber = bomObj == null ? "" : bomObj.getString("number");
			if (failedMap.containsKey(bomid)) {
				String msg = failedMap.get(bomid);
				if (StringUtils.isNotEmpty(msg)) {
					errorMsg.append(bomNumber).append("：").append(msg).append("\n");
				}
			}
		}
	}

	/**
	 * 过滤BOM
	 *
	 * @param bomMap
	 * @param changeEntrys
	 * @param param
	 * @param errorMsg
	 * @return
	 */
	private int filterBomType(Map<Object, DynamicObject> bomMap, DynamicObjectCollection changeEntrys, Map<String, Object> param, StringBuffer errorMsg) {
		// Walks bomMap with an explicit iterator so failing BOMs can be removed in place. The
		// failing entries are also collected into bomSet so they get a log of their own.
		String changeTypeParam = String.valueOf(param.get("changetype"));
		int sucess = 0;
		Iterator<Map.Entry<Object, DynamicObject>> iterator = bomMap.entrySet().iterator();
		Set<Map.Entry<Object, DynamicObject>> bomSet = new HashSet<>(bomMap.size());
		DynamicObject bomType = null;
		while (iterator.hasNext()) {
			Map.Entry<Object, DynamicObject> next = iterator.next();
			DynamicObject bomInfo = next.getValue();
			if (bomInfo == null) {
				continue;
			}

			Object bomPk = next.getKey();
			boolean isAddEntry = true;
			// First check: the option-class change types F, G and H need a feature-configured BOM.
			// A failure rejects the BOM with one message.
			boolean isBomTypeEntryType = checkBomTypeEntryType(bomInfo, changeTypeParam);
			bomType = bomInfo.getDynamicObject("type");
			if (isBomTypeEntryType) {
				// 新增选项，删除选项和修改选项功能只适用于组件配置方式为“特征选配”的配置BOM单。
				String sourceMsg = ResManager.loadKDString("非特征选配的配置BOM不允许维护选项类。", "BatchBomToECNBusiness_6", "mmc-pdm-formplugin", new Object[0]);
				errorMsg.append(bomInfo.getString("number")).append("：").append(sourceMsg).append("\n");
				failedMap.put(Long.valueOf(bomPk.toString()), sourceMsg);
				bomSet.add(next);
				isAddEntry = false;
			} else if(bomType != null && ("A".equals(bomType.getString("purpose")) || "C".equals(bomType.getString("purpose")))) {
				for (int i = 0; i < changeEntrys.size(); i++) {
					DynamicObject changeEntry = (DynamicObject) changeEntrys.get(i);
					StringBuilder logEntryErrorMsg = new StringBuilder();
					boolean isCheckMatMftInfo = BatchBomToECNBusiness.checkBomMatMftInfo(bomType, changeEntry, changeTypeParam, logEntryErrorMsg);
					if (isCheckMatMftInfo) {
						String errorInfo = logEntryErrorMsg.toString();
						errorMsg.append(bomInfo.getString("number")).append("：").append(errorInfo).append("\n");
						String msgInfo = failedMap.get(Long.valueOf(bomPk.toString()));
						failedMap.put(Long.valueOf(bomPk.toString()), (msgInfo == null ? "" : msgInfo) + errorInfo);
						bomSet.add(next);
						isAddEntry = false;
					}
                }
			}
			if (!isAddEntry) {
				iterator.remove();
			}
		}
		// The rejected BOMs get a log of their own, saved at once and outside the transaction used
		// later. A save error is only appended to errorMsg, not thrown.
		if (!bomSet.isEmpty()) {
			DynamicObject logObj = createLogInfo(changeEntrys, param, bomSet);
			OperationResult logSaveRet = OperationServiceHelper.executeOperate("save", "pdm_batchmftbomlog", new DynamicObject[]{logObj}, OperateOption.create());
			List<IOperateInfo> logErrorInfo = logSaveRet.getAllErrorOrValidateInfo();
			if (!logErrorInfo.isEmpty()) {
				errorMsg.append(logErrorInfo.toString()).append("\n");
			}
		}
		return sucess;
	}

	/**
	 * 判断变更行组件的物料生产信息是否不存在
	 *
	 * @param bomTypeDO
	 * @param changeEntry
	 * @param opKey
	 * @param logEntryErrorMsg
	 * @return
	 */
	public static boolean checkBomMatMftInfo(DynamicObject bomTypeDO, DynamicObject changeEntry, String opKey,
											 StringBuilder logEntryErrorMsg) {
		// Returns true, meaning failure, only when the purpose is A or C and the change row has no
		// entrymaterial. The message names the operation through CheckBOMUtils, the row's seq and
		// the number of the row's entrymaterialid.
		boolean isCheckMatMftInfo = false;
		String purpose = MMCUtils.getDynamicObjectStringData(bomTypeDO, "purpose");
		DynamicObject entryMaterialDO = MMCUtils.getDynamicObjectDynamicObjectData(changeEntry, "entrymaterial");
		DynamicObject materialDO = MMCUtils.getDynamicObjectDynamicObjectData(changeEntry, "entrymaterialid");
		if (("A".equals(purpose) || "C".equals(purpose)) && entryMaterialDO == null) {
			//第xx行组件编码xx的物料生产信息不存在。
			String materBumber = MMCUtils.getDynamicObjectStringData(materialDO, "number");
            int row = MMCUtils.getDynamicObjectIntegerData(changeEntry, "seq");
			isCheckMatMftInfo = true;
            logEntryErrorMsg.append(String.format(ResManager.loadKDString("%1$s失败，第%2$s行组件编码[%3$s]的物料生产信息不存在。", "BatchBomToECNBusiness_7",
                    "mmc-pdm-formplugin", new Object[0]),
                    new CheckBOMUtils().getOpTypeMsg(opKey),
                    row, materBumber));
		}
		return isCheckMatMftInfo;
	}

	/**
	 * 选项类操作时，判断BOM是否不是特征选配的配置BOM；不是则返回true
	 *
	 * @param bomDO     BOM
	 * @param changeTypeParam
	 * @return 判断结果
	 */
	private boolean checkBomTypeEntryType(DynamicObject bomDO, String changeTypeParam) {
		// Returns true, meaning reject, when the change type is F, G or H and the BOM type is not
		// both purpose B and config type B. For example, purpose B with config type A under F
		// gives true. Any other change type, or a null BOM, gives false.
		boolean isSuccess = false;
		if (bomDO != null) {
			DynamicObject typeDO = MMCUtils.getDynamicObjectDynamicObjectData(bomDO, "type");
			String purpose = MMCUtils.getDynamicObjectStringData(typeDO, "purpose");
			String configType = MMCUtils.getDynamicObjectStringData(typeDO, "configtype");
			if ((StringUtils.equals("F", changeTypeParam)
					|| StringUtils.equals("G", changeTypeParam)
					|| StringUtils.equals("H", changeTypeParam))
					&& (!StringUtils.equals("B", purpose) || !StringUtils.equals("B", configType))) {
				isSuccess = true;
			}
		}
		return isSuccess;
	}

	/**
	 * 新增选项
	 *
	 * @param bomSet
	 * @param changeEntrys
	 * @param modifyFiledList
	 * @param validateDate    有效日期
	 * @param opKey
	 */
	private List<DynamicObject> addFeatureEntry(Set<Map.Entry<Object, DynamicObject>> bomSet, DynamicObjectCollection changeEntrys,
												List<String> modifyFiledList, Date validateDate, String opKey) {
		// Builds one change BOM per BOM from all the change rows, with no check that matching
		// entries exist. An empty changeEntrys builds nothing.
		List<DynamicObject> retBom = new ArrayList<>(100);

		for (Map.Entry<Object, DynamicObject> entry : bomSet) {
			DynamicObject bomObj = entry.getValue();

			if (!changeEntrys.isEmpty()) {
				DynamicObject retEcoBom = createEcoBom(bomObj, changeEntrys, opKey, modifyFiledList);
				retBom.add(retEcoBom);
			}
		}

		return retBom;
	}

	/**
	 * bom头校验特征选配
	 *
	 * @param changeEntrys 修改的结果
	 * @param bomObj       BOM
	 * @param opKey        操作类型
	 * @return 行校验集合
	 */
	private DynamicObjectCollection bomHeadFeatureValidate(DynamicObjectCollection changeEntrys, DynamicObject bomObj, String opKey) {
		// Keeps the change rows whose entrymaterial differs from the BOM header material by
		// primary key. A missing material on either side counts as 0, so a row without a material
		// on a BOM without one is also dropped.
		DynamicObjectCollection existBomEntry = new DynamicObjectCollection();

		DynamicObject matInfo = bomObj.getDynamicObject("material");
		// bom头物料
		long matInfoId = matInfo == null ? 0 : (Long) matInfo.getPkValue();

		for (DynamicObject changEntry : changeEntrys) {
			DynamicObject changeEntryMat = changEntry.getDynamicObject("entrymaterial");
			// 分录物料
			long changeEntryMatId = changeEntryMat == null ? 0 : (Long) changeEntryMat.getPkValue();

			// 跳过与BOM头物料相同的变更行
			if (changeEntryMatId == matInfoId) {
				// bom头物料编码
				DynamicObject mat = bomObj.getDynamicObject("material");
				String materialNumber = "";
				DynamicObject material = null;
				if (mat != null) {
					material = mat.getDynamicObject("masterid");
				}

				if (material != null) {
					materialNumber = material.getString("number");
				}

				continue;
			}

			existBomEntry.add(changEntry);
		}

		return existBomEntry;
	}

	/**
	 * 选项类变更
	 *
	 * @param bomSet
	 * @param changeEntrys
	 * @param modifyFiledList
	 * @param posiztionValidate 生效时间点
	 * @param opKey
	 * @return
	 */
	private List<DynamicObject> deleteEntry(Set<Map.Entry<Object, DynamicObject>> bomSet, DynamicObjectCollection changeEntrys,
                                            List<String> modifyFiledList, Date posiztionValidate, String opKey) {

		// Used for H. A BOM counts only if it has entries and isEntryExist finds every change row.
		// The matched rows, carrying BOM entry ids, become a change BOM. If matching yields
		// nothing, the BOM's failure text is replaced with the not-found message.
		List<DynamicObject> retBom = new ArrayList<>(100);
		for (Map.Entry<Object, DynamicObject> entry : bomSet) {
			DynamicObject bomObj = entry.getValue();
			DynamicObjectCollection bomEntryCol = bomObj.getDynamicObjectCollection("entry");
			if (!bomEntryCol.isEmpty() && isEntryExist(changeEntrys, bomObj, posiztionValidate, opKey)) {
				// 保留选择的BOM组件
				DynamicObjectCollection existChangeEntrys = getBOMExistChangeEntrys(changeEntrys, bomEntryCol, opKey, posiztionValidate);
				if (!existChangeEntrys.isEmpty()) {
					DynamicObject retEcoBom = createEcoBom(bomObj, existChangeEntrys, opKey, modifyFiledList);
					retBom.add(retEcoBom);
					continue;
				} else {
					String validateDateStr = formatData.format(posiztionValidate);
					String msg = String.format(ResManager.loadKDString("BOM“%1$s”在生效时间“%2$s”点，不存在需要失效的组件信息。", "BatchBomToECNBusiness_9", "mmc-pdm-formplugin", new Object[0]), bomObj.getString("number"), validateDateStr);
					failedMap.put(Long.valueOf(bomObj.getPkValue().toString()), msg);
				}
			}
		}

		return retBom;
	}

	/**
	 * 判断当前用户是否有新增工程变更单的权限
	 */
	private boolean hasNewECNPermission() {
		// Asks the permission service whether the current request's user has the new permission on
		// pdm_bom_eco in the pdm app.
		RequestContext curUserID = RequestContext.getOrCreate();
		Long userId = curUserID.getCurrUserId();

		boolean hasPer = PermissionServiceHelper.hasNewPermission(userId, "pdm", "pdm_bom_eco");
		return hasPer;
	}

	/**
	 * 新增组件
	 *
	 * @param bomSet
	 * @param changeEntrys
	 * @param modifyFiledList
	 * @return
	 */
	private List<DynamicObject> addNewEntry(Set<Map.Entry<Object, DynamicObject>> bomSet, DynamicObjectCollection changeEntrys, List<String> modifyFiledList) {
		// For A, each BOM filters the change rows twice: rows equal to its own header material are
		// dropped, then rows equal to one of its co-products. The BOM gets a change BOM only if
		// rows remain. The filtering is per BOM, so different BOMs can keep different rows.
		List<DynamicObject> retBom = new ArrayList<>(100);
		for (Map.Entry<Object, DynamicObject> entry : bomSet) {
			DynamicObject bomObj = entry.getValue();
			// 去除变更行中bom头物料行
			DynamicObjectCollection headValidateCol = bomHeadMatValidate(changeEntrys, bomObj, "A");
			// 去除变更行中与联副产品相同的行
			DynamicObjectCollection existChangeEntrys = copEntryValidate(headValidateCol, bomObj, "A");
			if (!existChangeEntrys.isEmpty()) {
				DynamicObject retEcoBom = createEcoBom(bomObj, existChangeEntrys, "A", modifyFiledList);
				retBom.add(retEcoBom);
			}
		}

		return retBom;
	}

	/**
	 * 修改组件
	 *
	 * @param bomSet
	 * @param changeEntrys
	 * @param modifyFiledList
	 * @return
	 */
	private List<DynamicObject> modifyEntry(Set<Map.Entry<Object, DynamicObject>> bomSet, DynamicObjectCollection changeEntrys, List<String> modifyFiledList, Date posiztionValidate) {
		// For B, a BOM is processed only when it has entries and isAllExist matched every change
		// row at the effective date. getExistChangeEntrys then returns copies carrying the matched
		// BOM entry ids, which createEcoBom needs to find the rows to cut. An empty result
		// replaces the BOM's failure text with the not-found message.
		List<DynamicObject> retBom = new ArrayList<>(100);
		for (Map.Entry<Object, DynamicObject> entry : bomSet) {
			DynamicObject bomObj = entry.getValue();
			DynamicObjectCollection bomEntryCol = bomObj.getDynamicObjectCollection("entry");
			if (!bomEntryCol.isEmpty() && isAllExist(changeEntrys, bomObj, posiztionValidate, "B")) {
				// 保留选择的BOM组件
				DynamicObject bomType = bomObj.getDynamicObject("type");
				// The BOM type's purpose decides how materials are compared in
				// getExistChangeEntrys. A missing type gives an empty purpose, which uses the
				// master-material comparison.
				String purpose = bomType == null ? "" : bomType.getString("purpose");
				DynamicObjectCollection existChangeEntrys = getExistChangeEntrys(changeEntrys, bomEntryCol, "B", purpose, posiztionValidate);
				if (!existChangeEntrys.isEmpty()) {
					DynamicObject retEcoBom = createEcoBom(bomObj, existChangeEntrys, "B", modifyFiledList);
					retBom.add(retEcoBom);
					continue;
				} else {
					String validateDateStr = formatData.format(posiztionValidate);
					String msg = String.format(ResManager.loadKDString("BOM“%1$s”在生效时间“%2$s”点，不存在需要修改的组件信息。", "BatchBomToECNBusiness_10", "mmc-pdm-formplugin", new Object[0]), bomObj.getString("number"), validateDateStr);
					failedMap.put(Long.valueOf(bomObj.getPkValue().toString()), msg);
				}
			}
		}

		return retBom;
	}

	/**
	 * 替代组件
	 *
	 * @param bomSet       BOM列表
	 * @param changeEntrys 修改的结果
	 * @param modifyFiledList
	 * @return 工程变更表
	 */
	private List<DynamicObject> replaceEntry(Set<Map.Entry<Object, DynamicObject>> bomSet, DynamicObjectCollection changeEntrys, List<String> modifyFiledList, Date posiztionValidate) {
		List<DynamicObject> retBom = new ArrayList<>(100);
		for (Map.Entry<Object, DynamicObject> entry : bomSet) {
			DynamicObject bomObj = entry.getValue();
			DynamicObjectCollection bomEntryCol = bomObj.getDynamicObjectCollection("entry");
			// For C, existence is checked on the component being replaced, while the two filters
			// below check the replacing component (the new_ fields) against the header material
			// and the co-products.
			if (!bomEntryCol.isEmpty() && isAllExist(changeEntrys, bomObj, posiztionValidate, "C")) {
				DynamicObjectCollection validateChangeEntrys = bomHeadMatValidate(changeEntrys, bomObj, "C");
				// 去除新组件已在联副产品中存在的变更行
				DynamicObjectCollection validateCopEntryCol = copEntryValidate(validateChangeEntrys, bomObj, "C");
				// 保留选择的BOM组件
				DynamicObject bomType = bomObj.getDynamicObject("type");
				String purpose = bomType == null ? "" : bomType.getString("purpose");
				DynamicObjectCollection existChangeEntrys = getExistChangeEntrys(validateCopEntryCol, bomEntryCol, "C", purpose, posiztionValidate);
				// Cleared for each BOM because it maps this BOM's entry ids to the add rows
				// created in this BOM's change BOM. createEcoBom refills it through the
				// replace-group handling.
				updateRowToEcnRow.clear();
				if (!existChangeEntrys.isEmpty()) {
					// The field list is adjusted per BOM by the BatchBOMUtils helper before the
					// rows are built.
					List<String> mPropList = BatchBOMUtils.getModifyFieldList(modifyFiledList, bomObj);
					DynamicObject retEcoBom = createEcoBom(bomObj, existChangeEntrys, "C", mPropList);
					long bomPk = bomObj.getLong("id");
					// With the replace plan on, a BOM whose new component repeats a member of its
					// group is built but not returned. createEcoBom has also left that BOM out of
					// proBomMap.
					if (replacePlanFlag && repeatBomEntryReplaceMap.containsKey(bomPk) && repeatBomEntryReplaceMap.get(bomPk)) {
						continue;
					}
					retBom.add(retEcoBom);
					continue;
				} else {
					String validateDateStr = formatData.format(posiztionValidate);
					String msg = String.format(ResManager.loadKDString("BOM“%1$s”在生效时间“%2$s”点，不存在需要替代的组件信息。",
							"BatchBomToECNBusiness_11", "mmc-pdm-formplugin", new Object[0]), bomObj.getString("number"), validateDateStr);
					// Appends to any messages already recorded for this BOM, such as co-product
					// clashes, instead of replacing them.
					String erroMsg = failedMap.get(Long.valueOf(bomObj.getPkValue().toString()));
					if (erroMsg != null) {
						erroMsg = erroMsg +"\n"+ msg;
					} else {
						erroMsg = msg;
					}

					failedMap.put(Long.valueOf(bomObj.getPkValue().toString()), erroMsg);
				}
			}
		}
		return retBom;
	}

	/**
	 * 批量操作：组件失效
	 *
	 * @param bomSet       BOM列表
	 * @param changeEntrys 修改的结果
	 * @param modifyFiledList
	 * @param posiztionDate 有效日期
	 * @return 工程变更表
	 */
	private List<DynamicObject> invalidateMat(Set<Map.Entry<Object, DynamicObject>> bomSet, DynamicObjectCollection changeEntrys, List<String> modifyFiledList, Date posiztionDate) {
		// For D, the flow is the same as for B, but a BOM flagged in repeatBomEntryReplaceMap
		// during the build is skipped whatever replacePlanFlag is. Its date failure stays in
		// failedMap.
		List<DynamicObject> retBom = new ArrayList<>(100);
		for (Map.Entry<Object, DynamicObject> entry : bomSet) {
			DynamicObject bomObj = entry.getValue();
			DynamicObjectCollection bomEntryCol = bomObj.getDynamicObjectCollection("entry");
			if (!bomEntryCol.isEmpty() && isAllExist(changeEntrys, bomObj, posiztionDate, "D")) {
				// 保留选择的BOM组件
				DynamicObject bomType = bomObj.getDynamicObject("type");
				String purpose = bomType == null ? "" : bomType.getString("purpose");
				DynamicObjectCollection existChangeEntrys = getExistChangeEntrys(changeEntrys, bomEntryCol, "D", purpose, posiztionDate);
				if (!existChangeEntrys.isEmpty()) {
					DynamicObject retEcoBom = createEcoBom(bomObj, existChangeEntrys, "D", modifyFiledList);

					long bomPk = bomObj.getLong("id");
					if (repeatBomEntryReplaceMap.containsKey(bomPk) && repeatBomEntryReplaceMap.get(bomPk)) {
						continue;
					}
					retBom.add(retEcoBom);
					continue;
				} else {
					String validateDateStr = formatData.format(posiztionDate);
					String msg = String.format(ResManager.loadKDString("BOM“%1$s”在生效时间“%2$s”点，不存在需要失效的组件信息。", "BatchBomToECNBusiness_9", "mmc-pdm-formplugin", new Object[0]), bomObj.getString("number"), validateDateStr);
					failedMap.put(Long.valueOf(bomObj.getPkValue().toString()), msg);
				}
			}
		}
		return retBom;
	}


	/**
	 * 校验bom头的父项
	 *
	 * @param changeEntrys 修改内容参数
	 * @param bomObj       BOM
	 * @param changeType   操作类型
	 * @return 校验后的组件
	 */
	private DynamicObjectCollection bomHeadMatValidate(DynamicObjectCollection changeEntrys, DynamicObject bomObj, String changeType) {
		// Drops the change rows whose component equals the BOM header material by primary key. For
		// C, new_entrymaterial is compared instead, so the replacing component is what gets
		// checked. Missing materials count as 0 on both sides.
		DynamicObjectCollection existBomEntry = new DynamicObjectCollection();
		DynamicObject matInfo = bomObj.getDynamicObject("material");
		//bom头物料
		long matInfoId = matInfo == null ? 0 : (Long) matInfo.getPkValue();
		for (DynamicObject changEntry : changeEntrys) {
			DynamicObject changeEntryMat = changEntry.getDynamicObject("entrymaterial");
			if ("C".equals(changeType)) {
				// 替代操作的组件列需要过滤替代后的组件编码
				changeEntryMat = changEntry.getDynamicObject("new_entrymaterial");
			}

			long changeEntryMatId = changeEntryMat == null ? 0 : (Long) changeEntryMat.getPkValue();

			if (changeEntryMatId == matInfoId) {
				//bom头物料编码
				DynamicObject mat = bomObj.getDynamicObject("material");
				String materialNumber = "";
				DynamicObject material = null;
				if (mat != null) {
					material = mat.getDynamicObject("masterid");
				}

				if (material != null) {
					materialNumber = material.getString("number");
				}

				continue;
			}

			existBomEntry.add(changEntry);
		}

		return existBomEntry;
	}


	/**
	 * 校验联副产品：变更行组件（替代时为新组件）的物料、版本、辅助属性不能与BOM的联副产品相同
	 *
	 * @param changeEntrys 变更表
	 * @param bomObj       BOM单
	 * @param changeType   变更类型
	 * @return 校验后的组件列表
	 */
	private DynamicObjectCollection copEntryValidate(DynamicObjectCollection changeEntrys, DynamicObject bomObj, String changeType) {
		// A change row is dropped when its material, version and auxiliary property all match one
		// co-product row; for C the new_ values are used. Missing values count as 0. Each distinct
		// co-product material adds one message to failedMap per call, even if several rows hit it.
		DynamicObjectCollection copBomEntry = new DynamicObjectCollection();
		DynamicObjectCollection copentryCol = bomObj.getDynamicObjectCollection("copentry");

		Set<String> existIdSet = new HashSet<>(100);
		for (DynamicObject changEntry : changeEntrys) {
			boolean flag = false;
			//组件
			DynamicObject changeEntryMat = changEntry.getDynamicObject("entrymaterial");
			DynamicObject changeEntryVer = changEntry.getDynamicObject("entryversion");
			DynamicObject changeEntryAux = changEntry.getDynamicObject("entryauxproperty");

			if ("C".equals(changeType)) {
				// 替代操作需要过滤替代组件的数据
				changeEntryMat = changEntry.getDynamicObject("new_entrymaterial");
				changeEntryVer = changEntry.getDynamicObject("new_entryversion");
				changeEntryAux = changEntry.getDynamicObject("new_entryauxproperty");
			}

			long changeEntryMatId = changeEntryMat == null ? 0 : (Long) changeEntryMat.getPkValue();
			long changeEntryVerId = changeEntryVer == null ? 0 : (Long) changeEntryVer.getPkValue();
			long changeEntryAuxId = changeEntryAux == null ? 0 : (Long) changeEntryAux.getPkValue();

			for (int k = 0; k < copentryCol.size(); k++) {
				DynamicObject copEntryBomEntry = (DynamicObject) copentryCol.get(k);
				//这里是联副产品中的物料信息
				DynamicObject entryMat = copEntryBomEntry.getDynamicObject("copentrymaterial");
				long entryMatId = entryMat == null ? 0 : (Long) entryMat.getPkValue();

				DynamicObject entryVer = copEntryBomEntry.getDynamicObject("copentryversion");
				long entryVerId = entryVer == null ? 0 : (Long) entryVer.getPkValue();

				DynamicObject entryAux = copEntryBomEntry.getDynamicObject("copentryauxproperty");
				long entryAuxpty = entryAux == null ? 0 : (Long) entryAux.getPkValue();

				if (entryMatId == changeEntryMatId
						&& entryVerId == changeEntryVerId
						&& entryAuxpty == changeEntryAuxId) {
					flag = true;
					DynamicObject mat = copEntryBomEntry.getDynamicObject("copentrymaterial");
					// mat is the same field as entryMat above, and existIdSet is keyed on its id
					// as text.
					if (!existIdSet.contains(mat.getPkValue().toString())) {
						existIdSet.add(mat.getPkValue().toString());
						// 组件编码或新组件编码“%1$s”，已在BOM“%2$s”的联副产品中存在，请修改。
                        String msg = String.format(ResManager.loadKDString("组件编码或新组件编码“%1$s”，已在BOM“%2$s”的联副产品中存在，请修改。",
								"BatchBomToECNBusiness_12", "mmc-pdm-formplugin", new Object[0]),
                                getMaterialMFTInfoNumber(mat),
								bomObj.getString("number"));
						String errorMsg = failedMap.get(Long.valueOf(bomObj.getPkValue().toString()));
						errorMsg = errorMsg == null ? msg : errorMsg + "\n" + msg;
						failedMap.put(Long.valueOf(bomObj.getPkValue().toString()), errorMsg);
					}

				}
			}
			if (!flag) {
				copBomEntry.add(changEntry);
			}
		}

		return copBomEntry;
	}

	/**
	 * 获取物料生产信息编码
	 *
	 * @param mat
	 * @return
	 */
	private String getMaterialMFTInfoNumber(DynamicObject mat) {
		// Reads the number through masterid. Returns empty text when either object is missing.
		String matNumber = "";
		if (mat != null) {
			DynamicObject masterDO = mat.getDynamicObject("masterid");
			if (masterDO != null) {
				matNumber = masterDO.getString("number");
			}

		}
		return matNumber;
	}

	/**
	 * 组件都存在才可以进行操作，以BOM_entry单据体为依据进行校验
	 *
	 * @param changeEntrys
	 * @param bomObj
	 * @param validateDate 有效时间
	 * @param changeType
	 * @return
	 */
	private boolean isAllExist(DynamicObjectCollection changeEntrys, DynamicObject bomObj, Date validateDate, String changeType) {
		// Every change row must match at least one BOM entry live at validateDate on material,
		// version, auxiliary property and configuration code. Each unmatched row appends a message
		// and makes the result false, but the loop still checks all rows so every message is
		// collected.
		boolean retFlag = true;
		DynamicObjectCollection bomEntryCol = bomObj.getDynamicObjectCollection("entry");

		for (DynamicObject changEntry : changeEntrys) {
			boolean flag = false;
			DynamicObject changeEntryMat = changEntry.getDynamicObject("entrymaterial");
			long changeEntryMatId;
			String matNum;
			// Rows without entrymaterial are compared by entrymaterialid on both sides. Otherwise
			// the row's entrymaterial key is compared with the BOM entries' entrymaterial key.
			if (changeEntryMat == null) {
				DynamicObject changeMaterialid = changEntry.getDynamicObject("entrymaterialid");
				changeEntryMatId = changeMaterialid == null ? 0 : (Long) changeMaterialid.getPkValue();
				matNum = changeMaterialid == null ? "" : changeMaterialid.getString("number");
			} else {
				changeEntryMatId = changeEntryMat == null ? 0 : (Long) changeEntryMat.getPkValue();
				// 被替代的组件编码
				matNum = changeEntryMat == null ? ""
						: changeEntryMat.getDynamicObject("masterid").getString("number");
			}

			DynamicObject changeEntryVer = changEntry.getDynamicObject("entryversion");
			long changeEntryVerId = changeEntryVer == null ? 0 : (Long) changeEntryVer.getPkValue();

			DynamicObject changeEntryAux = changEntry.getDynamicObject("entryauxproperty");
			long changeEntryAuxId = changeEntryAux == null ? 0 : (Long) changeEntryAux.getPkValue();

			DynamicObject changeEntryConigCode = changEntry.getDynamicObject("entryconfiguredcode");
            long changeEntryConigCodetId = changeEntryConigCode == null ? 0
                    : (Long) changeEntryConigCode.getPkValue();

			for (int k = 0; k < bomEntryCol.size(); k++) {
				DynamicObject selectedBomEntry = (DynamicObject) bomEntryCol.get(k);
				DynamicObject entryMat = selectedBomEntry.getDynamicObject("entrymaterial");
				long entryMatId;
				if (changeEntryMat == null) {
					DynamicObject bomEntryMaterialid = selectedBomEntry.getDynamicObject("entrymaterialid");
					entryMatId = bomEntryMaterialid == null ? 0 : (Long) bomEntryMaterialid.getPkValue();
				} else {
					entryMatId = entryMat == null ? 0 : (Long) entryMat.getPkValue();
				}

				DynamicObject entryVer = selectedBomEntry.getDynamicObject("entryversion");
				long entryVerId = entryVer == null ? 0 : (Long) entryVer.getPkValue();

				DynamicObject entryAux = selectedBomEntry.getDynamicObject("entryauxproperty");
				long entryAuxpty = entryAux == null ? 0 : (Long) entryAux.getPkValue();

                DynamicObject entryConfigCode = selectedBomEntry.getDynamicObject("entryconfiguredcode");
                long entryconfigcodeId = entryConfigCode == null ? 0 : (Long) entryConfigCode.getPkValue();

                // The date window is inclusive at both ends. An entry valid from day 1 to day 10
                // is kept for an effective point on day 10 and skipped on day 11. A null
                // validateDate turns the check off.
                Date startDate = selectedBomEntry.getDate("entryvaliddate");
                Date endDate = selectedBomEntry.getDate("entryinvaliddate");
				if (validateDate != null) {
					if (startDate.after(validateDate) || endDate.before(validateDate)) {
						continue;
					}

				}

				if (entryMatId == changeEntryMatId && entryVerId == changeEntryVerId
						&& entryAuxpty == changeEntryAuxId && entryconfigcodeId == changeEntryConigCodetId) {
					flag = true;
					boolean entryIsReplace = selectedBomEntry.getBoolean("entryisreplace");
					// For C and D, a match that is itself a replacement material (entryisreplace)
					// is refused. Its message replaces the BOM's earlier text and the inner loop
					// stops, but flag stays true, so no second message is added for this row.
					if (("C".equals(changeType) || "D".equals(changeType)) && entryIsReplace) {
						int seq = changEntry.getInt("seq");
						String changeTypeStr = getMsgEntryAbsent(changeType);
						// 第%1$s行%2$s[%3$s]在BOM中不存在。
                        String msg = String.format(ResManager.loadKDString("第%1$s行%2$s[%3$s]在BOM中不存在。",
								"BatchBomToECNBusiness_25", "mmc-pdm-formplugin", new Object[0]),
                                seq, changeTypeStr, matNum);
						failedMap.put(Long.valueOf(bomObj.getPkValue().toString()), msg);
						retFlag = false;
						break;
					}
				}
			}

			if (!flag) {
				String validateDateStr = formatData.format(validateDate);
				String msg = String.format(ResManager.loadKDString("BOM“%1$s”在生效时间“%2$s”点，不存在需要替代的组件“%3$s”，请检查辅助属性、版本、配置号是否一致。", "BatchBomToECNBusiness_13", "mmc-pdm-formplugin", new Object[0]), bomObj.getString("number"), validateDateStr, matNum);
				String erroMsg = failedMap.get(Long.valueOf(bomObj.getPkValue().toString()));
				if (erroMsg != null) {
					erroMsg = erroMsg +"\n"+ msg;
				} else {
					erroMsg = msg;
				}

				failedMap.put(Long.valueOf(bomObj.getPkValue().toString()), erroMsg);
				retFlag = false;
			}
		}

		return retFlag;
	}

	/**
	 * 获取操作类型对应的消息
	 * @param changeType
	 * @return
	 */
	private String getMsgEntryAbsent(String changeType) {
		// Takes the operation wording from CheckBOMUtils. For C it wraps that wording in the 被
		// prefix, so the message refers to the component being replaced.
		String opTypeMsg = new CheckBOMUtils().getOpTypeMsg(changeType);
		if ("C".equals(changeType)) {
			opTypeMsg = String.format(ResManager.loadKDString("被%1$s",
					"BatchBomToECNBusiness_24",
					"mmc-pdm-formplugin",
					new Object[0]), opTypeMsg);
		}

		return opTypeMsg;
	}

	/**
	 * 组件存在才可以修改，以BOM_entry单据体为依据进行校验
	 *
	 * @param changeEntrys
	 * @param bomObj
	 * @param validateDate 有效时间点
	 * @param opKey
	 * @return
	 */
	private boolean isEntryExist(DynamicObjectCollection changeEntrys, DynamicObject bomObj, Date validateDate, String opKey) {
		// Same contract as isAllExist, but the key field comes from getUniqueField, so
		// option-class operations match on featuretype and the others on entrymaterialid. Each
		// unmatched row appends a message and makes the result false.
		boolean retFlag = true;
		String matOrFeature = getUniqueField(opKey);
		DynamicObjectCollection bomEntryCol = bomObj.getDynamicObjectCollection("entry");
		for (DynamicObject changEntry : changeEntrys) {
			boolean flag = false;
			DynamicObject matOrFeatureDO = changEntry.getDynamicObject(matOrFeature);

			String matNum = matOrFeatureDO == null ? "" : matOrFeatureDO.getString("number");
			Long changeEntryMatId = matOrFeatureDO != null ? matOrFeatureDO.getLong("id") : 0L;

			//版本
			DynamicObject changeEntryVer = changEntry.getDynamicObject("entryversion");
			long changeEntryVerId = changeEntryVer == null ? 0 : (Long) changeEntryVer.getPkValue();
			//辅助属性
			DynamicObject changeEntryAux = changEntry.getDynamicObject("entryauxproperty");
			long changeEntryAuxId = changeEntryAux == null ? 0 : (Long) changeEntryAux.getPkValue();
			//配置编码
			DynamicObject changeEntryConigCode = changEntry.getDynamicObject("entryconfiguredcode");
            long changeEntryConigCodetId = changeEntryConigCode == null ? 0
                    : (Long) changeEntryConigCode.getPkValue();
			for (int k = 0; k < bomEntryCol.size(); k++) {
				DynamicObject selectedBomEntry = (DynamicObject) bomEntryCol.get(k);
				//物料
				DynamicObject entryMat = selectedBomEntry.getDynamicObject(matOrFeature);
				long entryMatId = entryMat == null ? 0 : (Long) entryMat.getPkValue();

				// Option-class operations compare only the feature type id. G also skips the date
				// window.
				if ("F".equals(opKey)
						|| "G".equals(opKey)
						|| "H".equals(opKey)) {
					//选项内容只对比编码
					if (!"G".equals(opKey)) {
						Date startDate = selectedBomEntry.getDate("entryvaliddate");
						Date endDate = selectedBomEntry.getDate("entryinvaliddate");
						if (validateDate != null) {
							if (startDate.after(validateDate) || endDate.before(validateDate)) {
								continue;
							}
						}
					}

					if (changeEntryMatId.equals(entryMatId)) {
						flag = true;
					}

				} else {
					//版本
					DynamicObject entryVer = selectedBomEntry.getDynamicObject("entryversion");
					long entryVerId = entryVer == null ? 0 : (Long) entryVer.getPkValue();
					//辅助属性
					DynamicObject entryAux = selectedBomEntry.getDynamicObject("entryauxproperty");
					long entryAuxpty = entryAux == null ? 0 : (Long) entryAux.getPkValue();
					//配置编码
                    DynamicObject entryConfigCode = selectedBomEntry.getDynamicObject("entryconfiguredcode");
                    long entryconfigcodeId = entryConfigCode == null ? 0
                            : (Long) entryConfigCode.getPkValue();
					// Other operations match on all four ids. E skips the date window.
					if (!"E".equals(opKey)) {
						Date startDate = selectedBomEntry.getDate("entryvaliddate");
						Date endDate = selectedBomEntry.getDate("entryinvaliddate");
						if (validateDate != null) {
							if (startDate.after(validateDate) || endDate.before(validateDate)) {
								continue;
							}
						}
					}

					if (entryMatId == changeEntryMatId && entryVerId == changeEntryVerId
							&& entryAuxpty == changeEntryAuxId && entryconfigcodeId == changeEntryConigCodetId) {
						flag = true;
					}

				}
			}

			if (!flag) {
				String validateDateStr = formatData.format(validateDate);
				String msg = String.format(ResManager.loadKDString("BOM“%1$s”在生效时间“%2$s”点，不存在需要替代的组件“%3$s”，请检查辅助属性、版本、配置号是否一致。",
						"BatchBomToECNBusiness_13", "mmc-pdm-formplugin", new Object[0]),
						bomObj.getString("number"), validateDateStr, matNum);
				String erroMsg = failedMap.get(Long.valueOf(bomObj.getPkValue().toString()));
				if (erroMsg != null) {
					erroMsg = erroMsg +"\n"+ msg;
				} else {
					erroMsg = msg;
				}

				failedMap.put(Long.valueOf(bomObj.getPkValue().toString()), erroMsg);
				retFlag = false;
			}
		}

		return retFlag;
	}

	/**
	 * 获取唯一字段
	 *
	 * @param opKey
	 * @return
	 */
	private String getUniqueField(String opKey) {
		// Returns featuretype for F, G and H, and entrymaterialid for any other key, including
		// null.
		String uniqueField = "";
		if ("F".equals(opKey)
				|| "G".equals(opKey)
				|| "H".equals(opKey)) {
			uniqueField = "featuretype";
		} else {
			uniqueField = "entrymaterialid";
		}

		return uniqueField;
	}

	/**
	 * 获取存在修改项时，需要修改的值
	 *
	 * @param changeEntrys
	 * @param bomEntryCol
	 * @param changeType
	 * @return
	 */
	private DynamicObjectCollection getExistChangeEntrys(DynamicObjectCollection changeEntrys, DynamicObjectCollection bomEntryCol, String changeType, String purpose,
                                                         Date validateDate) {
		// BOM entries form the outer loop and change rows the inner one. The output is therefore
		// in BOM entry order, and a change row matching two live BOM entries yields two copies.
		// Feature-type entries and entries outside the date window are skipped.
		DynamicObjectCollection existBomEntry = new DynamicObjectCollection();

		for (int k = 0; k < bomEntryCol.size(); k++) {
			DynamicObject selectedBomEntry = (DynamicObject) bomEntryCol.get(k);
			DynamicObject featureType = selectedBomEntry.getDynamicObject("featuretype");
			// 特征选项不是组件类型
			if (featureType != null) {
				continue;
			}

			long entryMatId;
			// For purpose B the entrymaterialid id is compared. Otherwise the masterid behind
			// entrymaterial is compared, so different production records of one master material
			// still match.
			if ("B".equals(purpose)) {
				DynamicObject entryMaterialID = selectedBomEntry.getDynamicObject("entrymaterialid");
				entryMatId = entryMaterialID == null ? 0L : entryMaterialID.getLong("id");
			} else {
				DynamicObject entryMat = selectedBomEntry.getDynamicObject("entrymaterial");
				DynamicObject masterID = entryMat == null ? null : entryMat.getDynamicObject("masterid");
				entryMatId = masterID == null ? 0L : masterID.getLong("id");
			}

			//版本
			DynamicObject entryVer = selectedBomEntry.getDynamicObject("entryversion");
			long entryVerId = entryVer == null ? 0 : (Long) entryVer.getPkValue();
			//辅助属性
			DynamicObject entryAux = selectedBomEntry.getDynamicObject("entryauxproperty");
			long entryAuxpty = entryAux == null ? 0 : (Long) entryAux.getPkValue();
			//配置编码
            DynamicObject entryConfigCode = selectedBomEntry.getDynamicObject("entryconfiguredcode");
            long entryconfigcodeId = entryConfigCode == null ? 0 : (Long) entryConfigCode.getPkValue();
            Date startDate = selectedBomEntry.getDate("entryvaliddate");
            Date endDate = selectedBomEntry.getDate("entryinvaliddate");
			if (validateDate != null) {
				if (startDate.after(validateDate) || endDate.before(validateDate)) {
					continue;
				}
			}

			for (DynamicObject changEntry : changeEntrys) {
				long changeEntryMatId;
				if ("B".equals(purpose)) {
					DynamicObject changeMaterialID = changEntry.getDynamicObject("entrymaterialid");
					changeEntryMatId = changeMaterialID == null ? 0L : changeMaterialID.getLong("id");
				} else {
					DynamicObject changeEntryMat = changEntry.getDynamicObject("entrymaterial");
					DynamicObject masterID = changeEntryMat == null ? null
							: changeEntryMat.getDynamicObject("masterid");
					changeEntryMatId = masterID == null ? 0L : masterID.getLong("id");
				}

				//版本
				DynamicObject changeEntryVer = changEntry.getDynamicObject("entryversion");
				long changeEntryVerId = changeEntryVer == null ? 0 : (Long) changeEntryVer.getPkValue();
				//辅助属性
				DynamicObject changeEntryAux = changEntry.getDynamicObject("entryauxproperty");
				long changeEntryAuxId = changeEntryAux == null ? 0 : (Long) changeEntryAux.getPkValue();
				//配置编码
                DynamicObject changeEntryConigCode = changEntry.getDynamicObject("entryconfiguredcode");
                long changeEntryConigCodetId = changeEntryConigCode == null ? 0
                        : (Long) changeEntryConigCode.getPkValue();
				if (entryMatId == changeEntryMatId && entryVerId == changeEntryVerId
						&& entryAuxpty == changeEntryAuxId && entryconfigcodeId == changeEntryConigCodetId) {

					// The copy's id is set to the BOM entry's id. createBeforeEcoBomEntry,
					// createEcoBomEntryInfo and findEntryFromBomEntryCol later find the BOM entry
					// by this id.
					DynamicObject newChangEntry = DynamicObjectCopy(changEntry);
					newChangEntry.set("id", Long.parseLong(selectedBomEntry.getPkValue().toString()));
					existBomEntry.add(newChangEntry);
				}
			}
		}

		return existBomEntry;
	}

	/**
	 * 查询存在的修改项值
	 *
	 * @param changeEntrys
	 * @param bomEntryCol
	 * @param opKey
	 * @param validateDate 生效时间点
	 * @return
	 */
	private DynamicObjectCollection getBOMExistChangeEntrys(DynamicObjectCollection changeEntrys, DynamicObjectCollection bomEntryCol, String opKey, Date validateDate) {
		// Same matching as getExistChangeEntrys, but keyed by getUniqueField. F, G and H compare
		// only that key, and E and G skip the date window. Each match yields a copy carrying the
		// BOM entry id.
		String matOrFeature = getUniqueField(opKey);
		DynamicObjectCollection existBomEntry = new DynamicObjectCollection();

		for (int k = 0; k < bomEntryCol.size(); k++) {
			DynamicObject selectedBomEntry = (DynamicObject) bomEntryCol.get(k);
			DynamicObject entryMat = selectedBomEntry.getDynamicObject(matOrFeature);
			// 组件物料或选项类
			long entryMatId = entryMat == null ? 0 : (Long) entryMat.getPkValue();

			//版本
			DynamicObject entryVer = selectedBomEntry.getDynamicObject("entryversion");
			long entryVerId = entryVer == null ? 0 : (Long) entryVer.getPkValue();
			//辅助属性
			DynamicObject entryAux = selectedBomEntry.getDynamicObject("entryauxproperty");
			long entryAuxpty = entryAux == null ? 0 : (Long) entryAux.getPkValue();
			//配置编码
			DynamicObject entryConfigCode = selectedBomEntry.getDynamicObject("entryconfiguredcode");
			long entryconfigcodeId = entryConfigCode == null ? 0 : (Long) entryConfigCode.getPkValue();


			// E、G操作不检查生失效时间
			if (!"E".equals(opKey) && !"G".equals(opKey)) {
				Date startDate = selectedBomEntry.getDate("entryvaliddate");
				Date endDate = selectedBomEntry.getDate("entryinvaliddate");
				if (validateDate != null) {
					if (startDate.after(validateDate) || endDate.before(validateDate)) {
						continue;
					}
				}
			}

			for (DynamicObject changEntry : changeEntrys) {
				DynamicObject changeEntryMat = changEntry.getDynamicObject(matOrFeature);
				long changeEntryMatId = changeEntryMat == null ? 0 : (Long) changeEntryMat.getPkValue();

				if ("F".equals(opKey) || "G".equals(opKey) || "H".equals(opKey)) {
					//选项内容只对比编码
					if (changeEntryMatId == entryMatId) {
						DynamicObject newChangEntry = DynamicObjectCopy(changEntry);
						newChangEntry.set("id", Long.parseLong(selectedBomEntry.getPkValue().toString()));
						existBomEntry.add(newChangEntry);
					}

                } else {
					//版本
					DynamicObject changeEntryVer = changEntry.getDynamicObject("entryversion");
					long changeEntryVerId = changeEntryVer == null ? 0 : (Long) changeEntryVer.getPkValue();
					//辅助属性
					DynamicObject changeEntryAux = changEntry.getDynamicObject("entryauxproperty");
					long changeEntryAuxId = changeEntryAux == null ? 0 : (Long) changeEntryAux.getPkValue();
					//配置编码
					DynamicObject changeEntryConigCode = changEntry.getDynamicObject("entryconfiguredcode");
                    long changeEntryConigCodetId = changeEntryConigCode == null ? 0
                            : (Long) changeEntryConigCode.getPkValue();
					if (entryMatId == changeEntryMatId && entryVerId == changeEntryVerId
							&& entryAuxpty == changeEntryAuxId && entryconfigcodeId == changeEntryConigCodetId) {
						DynamicObject newChangEntry = DynamicObjectCopy(changEntry);
						newChangEntry.set("id", Long.parseLong(selectedBomEntry.getPkValue().toString()));
						existBomEntry.add(newChangEntry);
					}
                }
			}
		}

		return existBomEntry;
	}

	/**
	 * 复制ChangeEntryObj
	 *
	 * @param changEntry
	 * @return
	 */
	private DynamicObject DynamicObjectCopy(DynamicObject changEntry) {
		// Builds a new object of the source's type and assigns every property value from the
		// source by name, so the caller can change the copy's id without touching the change row.
		DynamicObject newChangEntry = new DynamicObject(changEntry.getDynamicObjectType());
		DataEntityPropertyCollection oldProperties = newChangEntry.getDataEntityType().getProperties();
		for (IDataEntityProperty property : oldProperties) {
			newChangEntry.set(property.getName(), changEntry.get(property.getName()));
		}

		return newChangEntry;
	}

	private DynamicObject createEcoHeadInfo(Map<String, Object> param, Date validateDate) {
		// changeOrg, typeObj and typePK are required. The bill number comes from the code rule for
		// pdm_bom_eco in the change org and is also used as the name. The status fields get fixed
		// codes and the creator is the current user; then the product rows are added.
		String changeOrgId = String.valueOf(param.get("changeOrg"));
		DynamicObject ecoObj = BusinessDataServiceHelper.newDynamicObject("pdm_bom_eco");
		String number = CodeRuleServiceHelper.getNumber("pdm_bom_eco", ecoObj, changeOrgId);
		Long orgId = Long.valueOf(changeOrgId);
		DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, 
				"bos_org", "id,number");
		ecoObj.set("org", org);
		ecoObj.set("org_id", orgId);
		ecoObj.set("billno", number);
		ecoObj.set("name", number);
		ecoObj.set("changetype", "A");
		ecoObj.set("type", param.get("typeObj"));
		ecoObj.set("type_id", Long.valueOf(param.get("typePK").toString()));
		ecoObj.set("billstatus", "A");
		ecoObj.set("enable", "0");
		ecoObj.set("ctrlstrategy", "5");
		RequestContext curUserID = RequestContext.getOrCreate();
		Long userId = curUserID.getCurrUserId();
		ecoObj.set("creator", userId);
		createProductInfo(param, ecoObj, validateDate, orgId);

		return ecoObj;
	}

	private void createProductInfo(Map<String, Object> param, DynamicObject ecoObj, Date validateDate, Long orgId) {
		// Adds one product row per proBomMap entry, taking material, auxiliary property and old
		// version from the BOM. Each row gets execution mode A, the effective date, the org's
		// default change type and the header's BOM type. ecobomid and ecobomid2 both hold the
		// change BOM id that keys the map.
		String verionCtrl = String.valueOf(param.get("version"));
		DynamicObjectCollection proEntryCol = ecoObj.getDynamicObjectCollection("pentry");
		proEntryCol.getDynamicObjectType().getProperties();
		Set<Map.Entry<Long, DynamicObject>> bomSet = proBomMap.entrySet();
		DynamicObject defEcoType = EcoUtils.getDefaultEcoType(orgId);
		for (Map.Entry<Long, DynamicObject> entry : bomSet) {
			DynamicObject proEntryObj = proEntryCol.addNew();
			long ecobomid = entry.getKey();
			DynamicObject bomObj = entry.getValue();
			proEntryObj.set("pentrybom", bomObj);
			proEntryObj.set("proentrymaterial", bomObj.get("material"));
			proEntryObj.set("proentrymaterialid", bomObj.get("materialid"));
			proEntryObj.set("bomauxproperty", bomObj.get("auxproperty"));
			proEntryObj.set("entryversioncontrol", verionCtrl);
			proEntryObj.set("pentryoldversion", bomObj.get("version"));
			proEntryObj.set("pentryexecmode", "A");
			proEntryObj.set("pentryvaliddate", validateDate);
			proEntryObj.set("ecobomid", ecobomid);
			proEntryObj.set("ecobomid2", ecobomid);
			proEntryObj.set("ecotype", defEcoType);
			proEntryObj.set("bomtype", ecoObj.get("type"));
		}
	}

	private String getEcoTypeField() {
		// Returns the comma-separated field list id,number,name,adjustacttime,useorg.
		StringBuilder ecoTypeField = new StringBuilder();
		ecoTypeField.append("id");
		ecoTypeField.append(",number");
		ecoTypeField.append(",name");
		ecoTypeField.append(",adjustacttime");
		ecoTypeField.append(",useorg");
		return ecoTypeField.toString();
	}

	/**
	 * 创建工程变更bom
	 *
	 * @param bomObj
	 * @param changeEntrys
	 * @param changeType
	 * @param modifyFiledList
	 * @return
	 */
	private DynamicObject createEcoBom(DynamicObject bomObj, DynamicObjectCollection changeEntrys, String changeType, List<String> modifyFiledList) {
		// Copies every header property that the BOM type also has, except the two entry
		// collections. Multilingual text is copied row by row with fresh keys.
		DynamicObject ecoBomObj = BusinessDataServiceHelper.newDynamicObject("pdm_ecobom");
		long pkId = ID.genLongId();

		DataEntityPropertyCollection targetHeadProperties = ecoBomObj.getDataEntityType().getProperties();
		DataEntityPropertyCollection bomProperties = bomObj.getDataEntityType().getProperties();

		for (IDataEntityProperty targetHeadProperty : targetHeadProperties) {

			if (!bomProperties.containsKey(targetHeadProperty.getName())) {
				continue;
			}

            if (!"entry".equals(targetHeadProperty.getName()) && !"copentry".equals(targetHeadProperty.getName())) {
                if ("multilanguagetext".equals(targetHeadProperty.getName())) {
					DynamicObjectCollection newLocCol = setLocaleString(bomObj, targetHeadProperty.getName());
					ecoBomObj.set(targetHeadProperty.getName(), newLocCol);
				} else {
					ecoBomObj.set(targetHeadProperty.getName(), bomObj.get(targetHeadProperty.getName()));
				}

			}

		}

		// A new id is generated for each change BOM, and bomid links it back to the source BOM.
		ecoBomObj.set("id", pkId);
		ecoBomObj.set("status", "A");
		ecoBomObj.set("bomid", bomObj.getPkValue());

		// Runs before the proBomMap check below because building the rows is what sets
		// repeatBomEntryReplaceMap for this BOM.
		DynamicObjectCollection ecoBomEntryCol = createEcoBomEntry(bomObj, changeEntrys, ecoBomObj, changeType, modifyFiledList);
		ecoBomObj.set("entry", ecoBomEntryCol);
		long bomPk = bomObj.getLong("id");
		// A type D BOM flagged in repeatBomEntryReplaceMap gets no product row, nor does a type C
		// BOM flagged there while the replace plan is on. Other BOMs get
		// one, added only if the same BOM object is not already there. createEcoBomEntry must run
		// before this check because it fills that map.
		if ((!"D".equals(changeType)
				|| !repeatBomEntryReplaceMap.containsKey(bomPk)
				|| !repeatBomEntryReplaceMap.get(bomPk))
				&& !("C".equals(changeType) && replacePlanFlag
				&& repeatBomEntryReplaceMap.containsKey(bomPk)
				&& repeatBomEntryReplaceMap.get(bomPk))
				&& !proBomMap.values().contains(bomObj)) {
			proBomMap.put(pkId, bomObj);
		}

		return ecoBomObj;
	}

	/**
	 * 按操作类型生成工程变更BOM的分录行
	 *
	 * @param bomObj          bom单
	 * @param changeEntrys    编辑的结果集
	 * @param ecoBomObj       工程变更BOM
     * @param changeType      操作类型
	 * @param mPropList       字段列表
	 * @return
	 */
	private DynamicObjectCollection createEcoBomEntry(DynamicObject bomObj, DynamicObjectCollection changeEntrys, DynamicObject ecoBomObj, String changeType, List<String> mPropList) {
		// Starts from an empty entry collection and numbers rows from 1. bomEntryCol is the BOM's
		// own entry list, which the replace-group code shrinks as it handles members.
		DynamicObjectCollection bomEntryCol = bomObj.getDynamicObjectCollection("entry");
		DynamicObjectCollection ecoBomEntryCol = ecoBomObj.getDynamicObjectCollection("entry");
		ecoBomEntryCol.clear();
		int seq = 1;
		// isRepeat is declared once per BOM and reassigned only on the replace-group paths. A true
		// value therefore carries over to later rows that take no such path, and those rows also
		// flag the BOM; under D they also write the date error.
		boolean isRepeat = false;
		DynamicObjectCollection copyChangEntry = null;
		// Only C and D go through replace groups, so only they need a copy of the change rows.
		if ("C".equals(changeType)
				|| "D".equals(changeType)) {
			//复制变更行，用于排除已处理的行
			copyChangEntry = (DynamicObjectCollection) changeEntrys.clone();
		}

		// B emits a before row (mode B) that cuts the live entry and an after row (mode C)
		// carrying the edits, numbered seq and seq+1. A change row whose id matches no BOM entry
		// still uses up both numbers.
		for (DynamicObject changeEntryObj : changeEntrys) {
			//按不同的操作类型查找对应的数据
			if ("B".equals(changeType)) { //修改操作

				//切割当前组件 B-before
				DynamicObject beforeObj = createBeforeEcoBomEntry(changeEntryObj, bomEntryCol, ecoBomEntryCol, changeType);

				if (beforeObj != null) {
					beforeObj.set("seq", seq);
				}

				seq++;

				//创建新的组件 C-change
				DynamicObject afterObj = createAfterEcoBomEntry(changeEntryObj, bomEntryCol, ecoBomEntryCol, changeType, mPropList);
				if (afterObj != null) {
					afterObj.set("seq", seq);
				}

				seq++;

			} else if ("C".equals(changeType)) { //替代操作

				// When a second change row targets a BOM entry that already has an add row in this
				// BOM, that row is updated instead of adding another.
				long bomEntryPk = changeEntryObj.getLong("id");
				if (updateRowToEcnRow.containsKey(bomEntryPk)) {
					//同一BOM分录行已生成新增行时，直接更新该行
					DynamicObject lastChangeEcnRow = updateRowToEcnRow.get(bomEntryPk);
					updateEcnNewEntryFromChangeEntry(changeEntryObj, lastChangeEcnRow, changeType, mPropList);
					continue;
				}

				//失效当前组件 E-expire
				DynamicObject beforeObj = createBeforeEcoBomEntry(changeEntryObj, bomEntryCol, ecoBomEntryCol, "D");
				//被失效组件的替代组
				String beforeReplaceGroup = "";

				// The expired entry's replace group decides whether other members of the group
				// must be expired as well.
				if (beforeObj != null) {
					beforeObj.set("seq", seq);
					beforeReplaceGroup = beforeObj.getString("entryreplacegroup");
				}

				seq++;

				//创建新的组件 A-add
				DynamicObject newObj = createNewEcoBomEntry(ecoBomEntryCol, changeEntryObj, "A", true, bomEntryCol, mPropList);

				if (newObj != null) {
					newObj.set("seq", seq);
					// With the plan on, the new row joins the old group and is checked for
					// duplicates within it; a hit flags the BOM. The group is then expired and
					// rebuilt, and seq is reset from the collection size.
					if (replacePlanFlag && StringUtils.isNotEmpty(beforeReplaceGroup)) {
						//校验新组件与替代组内的组件是否重复
						newObj.set("entryreplacegroup", beforeReplaceGroup);
						isRepeat = new CheckBOMUtils().checkBomReplaceEntryNewEntry(bomObj, bomEntryCol, newObj, beforeReplaceGroup, failedMap);
						//找到关联的替代替换方案行失效
						createExpirBeforeEcoBomEntry(bomObj.getString("number"), beforeReplaceGroup, bomEntryCol, ecoBomEntryCol, changeEntryObj, seq, copyChangEntry, changeType, newObj, mPropList);
						seq = ecoBomEntryCol.size();
					} else if(!replacePlanFlag && StringUtils.isNotEmpty(beforeReplaceGroup)){
						clearReplaceGroupInfo(newObj);
						if (copyChangEntry != null) {
							copyChangEntry.remove(changeEntryObj);
						}
						//找到关联的替代替换方案行失效
						createExpirBeforeEcoBomEntry(bomObj.getString("number"), beforeReplaceGroup, bomEntryCol, ecoBomEntryCol, changeEntryObj, seq, copyChangEntry, changeType, newObj, mPropList);
						seq = ecoBomEntryCol.size();
					}
				}

				if (isRepeat) {
					repeatBomEntryReplaceMap.put(bomObj.getLong("id"), isRepeat);
				}

				seq++;
			} else if ("D".equals(changeType)) { //失效

				//失效当前组件 E-expire
				DynamicObject beforeObj = createBeforeEcoBomEntry(changeEntryObj, bomEntryCol, ecoBomEntryCol, "D");
				if (beforeObj != null) {
					beforeObj.set("seq", seq);
					//被失效组件的替代组
					String beforeReplaceGroup = beforeObj.getString("entryreplacegroup");
					if (StringUtils.isNotBlank(beforeReplaceGroup)) {
						seq++;

						if (copyChangEntry != null) {
							copyChangEntry.remove(changeEntryObj);
						}

						//失效关联的替代方案行
						isRepeat = createExpirBeforeEcoBomEntry(bomObj.getString("number"), beforeReplaceGroup, bomEntryCol, ecoBomEntryCol, changeEntryObj, seq, copyChangEntry, changeType);
					}
				}
				if (isRepeat) {
					addInvalideErrorMessage(bomObj.getLong("id"), changeEntryObj);
					repeatBomEntryReplaceMap.put(bomObj.getLong("id"), isRepeat);
				}

				seq++;
			} else if ("E".equals(changeType)) {

			} else if ("G".equals(changeType)) {

			} else if ("H".equals(changeType)) { //切割

				//切割当前组件 B-before
				DynamicObject beforeObj = createBeforeEcoBomEntry(changeEntryObj, bomEntryCol, ecoBomEntryCol, changeType);

				if (beforeObj != null) {
					beforeObj.set("seq", seq);
				}

				seq++;

				//创建新的组件 C-change
				DynamicObject afterObj = createAfterEcoBomEntry(changeEntryObj, bomEntryCol, ecoBomEntryCol, changeType, mPropList);
				if (afterObj != null) {
					afterObj.set("seq", seq);
				}
			} else {

				// The remaining types, A and F as called here, add a row built from the change row
				// alone. The result is never null because createNewEcoBomEntry always appends a
				// row.
				DynamicObject newObj = createNewEcoBomEntry(ecoBomEntryCol, changeEntryObj, changeType, false, bomEntryCol, mPropList);
				newObj.set("seq", seq);

				seq++;
			}
		}

		return ecoBomEntryCol;
	}

	/**
	 * 清除替代方案属性值
	 *
	 * @param newObj
	 */
	private void clearReplaceGroupInfo(DynamicObject newObj) {
		// Empties the group, the plan reference and the plan main-material flag so the row stands
		// alone.
		newObj.set("entryreplacegroup", "");
		newObj.set("entryreplaceplan", null);
		newObj.set("entryisreplaceplanmm", false);
	}

	/**
	 * 记录失效失败信息：失效时间不在主料或替代料的生失效时间范围内
	 *
	 * @param bomPk BOM内码
	 * @param invalidEntryObj 失效的变更行
	 */
	private void addInvalideErrorMessage(long bomPk, DynamicObject invalidEntryObj) {
		// Replaces, rather than appends to, the BOM's failure text. It reads the change row's
		// invalidity date through BatchBOMUtils and the number from entrymaterialid, which must be
		// present.
		Date invalidityDate = BatchBOMUtils.getInvalidityDateFromChangeEntry(invalidEntryObj);
		String invalidMatNumber = invalidEntryObj.getDynamicObject("entrymaterialid").getString("number");
		String invalidDateStr = formatData.format(invalidityDate);
		String errorMsg = String.format(ResManager.loadKDString("失效失败，失效组件[%1$s]进行了替代，失效时间[%2$s]不在主料或者替代料的生失效时间范围之内，请检查主料和替代料的生失效时间。",
				"BatchBomToECNBusiness_23", "mmc-pdm-formplugin", new Object[0]), invalidMatNumber, invalidDateStr);
		failedMap.put(bomPk, errorMsg);
	}

	/**
	 * 以变更行中数据来更新工程变更行(同一BOM分录行已生成新增行时，后续变更直接修改该行)
	 *
	 * @param changeEntryObj 变更的行
	 * @param lastChangeEcnRow 新行
	 * @param changeType 操作类型
	 * @param modifyFiledList 字段列表
	 */
	private void updateEcnNewEntryFromChangeEntry(DynamicObject changeEntryObj, DynamicObject lastChangeEcnRow, String changeType, List<String> modifyFiledList) {
		// Only C changes anything. Every field that has a new_ counterpart on the change row is
		// overwritten from it. Fields named in the modify list, plain or with _ctrl, that exist on
		// both rows are then overwritten from the change row, except the four child collections;
		// multilingual text is copied with fresh keys.
		if ("C".equals(changeType)) {
			DataEntityPropertyCollection dataProperties = lastChangeEcnRow.getDynamicObjectType().getProperties();
			DataEntityPropertyCollection changePropertys = changeEntryObj.getDynamicObjectType().getProperties();
			for (IDataEntityProperty dataProperty : dataProperties) {
				String fieldName = dataProperty.getName();
				String newFieldName = "new_" + fieldName;
				boolean isNew = false;
				if (changePropertys.containsKey(newFieldName)) {
					lastChangeEcnRow.set(fieldName, changeEntryObj.get(newFieldName));
				}

				if ((modifyFiledList.contains(fieldName) || modifyFiledList.contains(fieldName + "_ctrl"))
						&& dataProperties.containsKey(fieldName)
						&& changePropertys.containsKey(fieldName)) {

					if ("qtyentry".equals(dataProperty.getName()) || "setupentry".equals(dataProperty.getName())
							|| "subentryentity".equals(dataProperty.getName()) || "workstationentry".equals(dataProperty.getName())) {
						continue;
					}

					if ("multilanguagetext".equals(dataProperty.getName())) {
						DynamicObjectCollection newLocCol = setLocaleString(changeEntryObj, dataProperty.getName());
						lastChangeEcnRow.set(dataProperty.getName(), newLocCol);
					} else {
						lastChangeEcnRow.set(dataProperty.getName(), changeEntryObj.get(dataProperty.getName()));
					}
					continue;
				}
			}
		}
	}

	/**
	 * 生成替代方案辅助字段值
	 * @param seq 行序号
	 * @return
	 */
	private static String genReplaceGroupNo(int seq) {
		// Joins a freshly generated long id for the replace plan entity with the row number, for
		// example seq 5 gives "<id>_5". Each call therefore yields a new group key.
		return ORM.create().genLongId(ENTITY_REPLACEPLAN) + "_" + seq;
	}

	/**
	 * 校验替代方案行主料或者替代料生失效日期是否包含变更行的组件失效日期
	 * @param bomEntry BOM组件
	 * @param changeEntryObj 修改的单据体的某行信息
	 * @return true：包含；false：不包含
	 */
	private boolean checkReplaceInvalideDate(DynamicObject bomEntry, DynamicObject changeEntryObj) {
		// True when the BOM entry's validity range, as checked by BatchBOMUtils, covers the
		// invalidity date taken from the change row.
		Date invalidityDate = BatchBOMUtils.getInvalidityDateFromChangeEntry(changeEntryObj);
		return BatchBOMUtils.checkInvalidDate(bomEntry, invalidityDate);
	}

	/**
	 * 失效BOM分录行，并生成一行清空替代方案属性的变更后分录行
	 *
	 * @param bomEntry
	 * @param ecoBomEntryCol
	 * @param changeEntryObj 改变的ECN行
	 * @param seq 序号
	 * @return
	 */
	private List<DynamicObject> createEcoBomUpdateEntry(DynamicObject bomEntry, DynamicObjectCollection ecoBomEntryCol, DynamicObject changeEntryObj, int seq) {
		// Produces a pair of rows for one BOM entry: an expire row and a re-added row, both at
		// seq. The second row is switched to mode C, its valid date is taken from its action time
		// and its group data is cleared.
		List<DynamicObject> ecoBomEntrys = new ArrayList<>(2);
		Date entryvaliddate = changeEntryObj.getDate("entryvaliddate");
		//失效当前行
		DynamicObject ecoBomEntryObj = createEcoBomEntry(ecoBomEntryCol, bomEntry, entryvaliddate, "E");
		ecoBomEntryObj.set("seq", seq);
		//重新生成一行BOM复制分录bomEntry
		DynamicObject ecoBomAfterEntryObj = createEcoBomEntry(ecoBomEntryCol, bomEntry, entryvaliddate, "A");
		if (ecoBomAfterEntryObj.getDynamicObjectType().getProperties().containsKey("acttime")) {
			ecoBomAfterEntryObj.set("entryvaliddate", ecoBomAfterEntryObj.get("acttime"));
		}
		DynamicObjectCollection qtyEntry = createChildEntry(ecoBomAfterEntryObj, bomEntry, "qtyentry");
		ecoBomAfterEntryObj.set("qtyentry", qtyEntry);

		DynamicObjectCollection setupEntry = createChildEntry(ecoBomAfterEntryObj, bomEntry, "setupentry");
		ecoBomAfterEntryObj.set("setupentry", setupEntry);

		DynamicObjectCollection subEntryEntity = createChildEntry(ecoBomAfterEntryObj, bomEntry, "subentryentity");
		ecoBomAfterEntryObj.set("subentryentity", subEntryEntity);

		DynamicObjectCollection workStationEntry = createChildEntry(ecoBomAfterEntryObj, bomEntry, "workstationentry");
		ecoBomAfterEntryObj.set("workstationentry", workStationEntry);

		if (ecoBomAfterEntryObj != null) {
			ecoBomAfterEntryObj.set("entrymode", "C");
		}

		//清空替代方案属性
		ecoBomAfterEntryObj.set("entryreplacegroup", "");
		ecoBomAfterEntryObj.set("entryreplaceplan", null);
		ecoBomAfterEntryObj.set("entryisreplaceplanmm", false);

		ecoBomAfterEntryObj.set("seq", seq);

		ecoBomEntrys.add(ecoBomEntryObj);
		ecoBomEntrys.add(ecoBomAfterEntryObj);
		return ecoBomEntrys;
	}

	private boolean checkBomEntryExistChangeEntry(DynamicObjectCollection copyChangEntry, DynamicObject bomEntry, DynamicObject changeEntryObj) {
		// True when the current change row matches the BOM entry under the B comparison, or
		// failing that, when the BOM entry is found among the remaining change row copies. The
		// caller uses it to decide whether a group master is itself being changed.
		CheckBOMUtils checkBOMUtils = new CheckBOMUtils();
		boolean consistent = checkBOMUtils.checkTwoEntryConsistent("B", changeEntryObj, bomEntry);

		if (consistent) {
			return consistent;
		}

		return checkBOMUtils.checkExistEntry("B", bomEntry, copyChangEntry, "");
	}


	/**
	 * 创建失效的变更单
	 * @param bomNumber bom编码
	 * @param beforeReplaceGroup 替代方案组编码
	 * @param bomEntryCol 原本的BOM组件
	 * @param ecoBomEntryCol 变更BOM的单据体（主）
	 * @param changeEntryObj 失效的编码的变更ECN
	 * @param preSeq 起始行号
	 * @param copyChangEntry 变更行副本
	 * @param changeType 操作类型
	 * @return 是否失效失败
	 */
	private boolean createExpirBeforeEcoBomEntry(String bomNumber, String beforeReplaceGroup, DynamicObjectCollection bomEntryCol, DynamicObjectCollection ecoBomEntryCol, DynamicObject changeEntryObj, int preSeq, DynamicObjectCollection copyChangEntry, String changeType) {
		// Short form used for D: there is no new row to renumber and the field list is empty.
		return createExpirBeforeEcoBomEntry(bomNumber, beforeReplaceGroup, bomEntryCol, ecoBomEntryCol, changeEntryObj, preSeq, copyChangEntry, changeType, null, new ArrayList());
	}

	/**
	 * 创建失效的变更单
	 * @param bomNumber
	 * @param beforeReplaceGroup 替代方案组编码
	 * @param bomEntryCol
	 * @param ecoBomEntryCol
	 * @param changeEntryObj
	 * @param preSeq
	 * @param copyChangEntry
	 * @param changeType
	 * @param newObject 新的ecobom行对应bom中的信息
	 * @param mPropList
	 * @return
	 */
	private boolean createExpirBeforeEcoBomEntry(String bomNumber, String beforeReplaceGroup, DynamicObjectCollection bomEntryCol, DynamicObjectCollection ecoBomEntryCol, DynamicObject changeEntryObj, int preSeq, DynamicObjectCollection copyChangEntry, String changeType, DynamicObject newObject, List<String> mPropList) {
		// Expires the other members of the replace group that the changed entry belonged to.
		// Depending on the change type and replacePlanFlag, members are either moved into a new
		// group or re-added as plain rows. Returns true if a D date check failed.
		boolean expireFail = false;
		int seq = preSeq;
		List<DynamicObject> ecoBomEntrys = new ArrayList<>(16);
		List<DynamicObject> rmBomEntrys = new ArrayList<>(8);
		List<DynamicObject> ecoBomNewEntrys = new ArrayList<>(8);
		List<DynamicObject> ecoMasterReplaceEntrys = new ArrayList<>(8);//主料作为新增的组件
		Date entryvaliddate = changeEntryObj.getDate("entryvaliddate");
		for (DynamicObject bomEntry : bomEntryCol) {
			String bomEntryReplaceGroup = bomEntry.getString("entryreplacegroup");
			// Only members of the same non-blank replace group as the expired entry are handled.
			if (StringUtils.isBlank(bomEntryReplaceGroup) || !StringUtils.equals(bomEntryReplaceGroup, beforeReplaceGroup)) {
				continue;
			}
			//判断是替代料还是主料
			boolean entryIsReplace = bomEntry.getBoolean("entryisreplace");
			if (entryIsReplace) {
				// Under D, each member's validity must cover the change row's invalidity date. The
				// first miss stops the loop and returns true, but the members already collected
				// are still removed and recorded.
				if ("D".equals(changeType) && !checkReplaceInvalideDate(bomEntry, changeEntryObj)) {
					expireFail = true;
					break;
				}
				//失效替代料的工程变更单体
				ecoBomEntrys.add(createEcoBomExpirEntry(bomEntry, ecoBomEntryCol, entryvaliddate, seq, "E"));
				if (replacePlanFlag && "C".equals(changeType)) {
					ecoBomNewEntrys.add(bomEntry);
				}
				// Handled members are collected and removed from the BOM's entry list after the
				// loop, so later change rows in this BOM no longer see them.
				rmBomEntrys.add(bomEntry);
			} else {
				//判断主料是否也在变更行中
				boolean updateEntry = checkBomEntryExistChangeEntry(copyChangEntry, bomEntry, changeEntryObj);
				// Under C, a master that is not itself a change row is expired. With the plan, it
				// joins the new group. Without the plan, it comes back as a plain component row
				// whose valid date is its action time, and it is recorded in updateRowToEcnRow.
				if (!updateEntry && "C".equals(changeType)) {//替代时主料不在变更行中，失效主料
					//失效主料的工程变更单体
					ecoBomEntrys.add(createEcoBomExpirEntry(bomEntry, ecoBomEntryCol, entryvaliddate, seq, "E"));
					//按替代方案处理时，主料重新新增到新的替代组
					if (replacePlanFlag && "C".equals(changeType)) {
						ecoBomNewEntrys.add(bomEntry);
					} else {
						//否则主料作为普通组件重新新增
						DynamicObject ecoBomAfterEntryObj = createEcoBomExpirEntry(bomEntry, ecoBomEntryCol, entryvaliddate, seq, "A");
						if (!entryIsReplace) {
							updateRowToEcnRow.put(bomEntry.getLong("id"), ecoBomAfterEntryObj);
						}
						if (ecoBomAfterEntryObj.getDynamicObjectType().getProperties().containsKey("acttime")) {
							ecoBomAfterEntryObj.set("entryvaliddate", ecoBomAfterEntryObj.get("acttime"));
						}
						//清空替代方案属性
						clearReplaceGroupInfo(ecoBomAfterEntryObj);
						ecoMasterReplaceEntrys.add(ecoBomAfterEntryObj);
					}
					rmBomEntrys.add(bomEntry);
				} else if ("D".equals(changeType) && !updateEntry) {

					if ("D".equals(changeType) && !checkReplaceInvalideDate(bomEntry, changeEntryObj)) {
						expireFail = true;
						break;
					}

					//失效主料的工程变更单体
					ecoBomEntrys.add(createEcoBomExpirEntry(bomEntry, ecoBomEntryCol, entryvaliddate, seq, "E"));
					rmBomEntrys.add(bomEntry);
				}
			}
			seq++;
		}

		if (!rmBomEntrys.isEmpty()) {
			bomEntryCol.removeAll(rmBomEntrys);
		}
		// The new component row is renumbered to the current collection size, and numbering for
		// the rows added below continues from there.
		if (newObject != null) {
			seq = ecoBomEntryCol.size();
			newObject.set("seq", seq);
		}
		// Numbering example: with seq 5, rowIndex starts at 6, so two master re-add rows get 7 and
		// 8. The regrouped rows then follow rowIndex, getting 9 and 10 after two masters, or 7 and
		// 8 after none.
		AtomicInteger rowIndex = new AtomicInteger(seq + 1);
		if (!ecoMasterReplaceEntrys.isEmpty()) {
			ecoMasterReplaceEntrys.stream().forEach((entry) -> {
				entry.set("seq", rowIndex.incrementAndGet());
			});
		}

		if (!ecoBomNewEntrys.isEmpty()) {
			// One new group key per call. The new component row and every regrouped member share
			// it.
			String replaceGroupNo = genReplaceGroupNo(seq);
			if (newObject != null) {
				// 新组件使用新的替代组
				newObject.set("entryreplacegroup", replaceGroupNo);
			}

			for (int i = 0; i < ecoBomNewEntrys.size(); i++) {
				DynamicObject ecnBomEntry = ecoBomNewEntrys.get(i);
				boolean entryisreplace = ecnBomEntry.getBoolean("entryisreplace");
				//将原替代组的组件新增到新的替代组
				DynamicObject ecoBomEntryObj = createEcoBomExpirEntry(ecnBomEntry, ecoBomEntryCol,
						entryvaliddate, rowIndex.get() + (i + 1), "A");
				ecoBomEntryObj.set("entryreplacegroup", replaceGroupNo);
				//记录主料对应的新增行，后续同一主料的变更行直接更新该行
				if (!entryisreplace) {
					updateRowToEcnRow.put(ecnBomEntry.getLong("id"), ecoBomEntryObj);
				}
			}
		}

		if (!ecoBomEntrys.isEmpty()) {
			//按BOM编码记录失效的分录行
			List<DynamicObject> bomEcoEntrys = bomEcoEntryRepalceMap.getOrDefault(bomNumber, new ArrayList<>(8));
			bomEcoEntrys.addAll(ecoBomEntrys);
			bomEcoEntryRepalceMap.put(bomNumber, bomEcoEntrys);
		}

		return expireFail;
	}

	/**
	 * 按指定分录模式和行号生成变更分录行
	 * @param bomEntry
	 * @param ecoBomEntryCol
	 * @param entryValidDate
	 * @param seq
	 * @param opKey 分录模式
	 * @return
	 */
	private DynamicObject createEcoBomExpirEntry(DynamicObject bomEntry, DynamicObjectCollection ecoBomEntryCol, Date entryValidDate, int seq, String opKey) {
		// Appends a row in the given entry mode, copied from the BOM entry, and gives it the given
		// row number.
		DynamicObject ecoBomEntryObj = createEcoBomEntry(ecoBomEntryCol, bomEntry, entryValidDate, opKey);
		ecoBomEntryObj.set("seq", seq);

		return ecoBomEntryObj;
	}

	/**
	 * 生成变更分录行
	 * @param ecoBomEntryCol
	 * @param bomEntry bom分录行
	 * @param validdate 生效日期
	 * @return
	 */
	private DynamicObject createEcoBomEntry(DynamicObjectCollection ecoBomEntryCol, DynamicObject bomEntry, Date validdate, String entryMode) {
		// This overload appends one row: it copies every shared scalar field from the BOM entry,
		// with multilingual text given fresh keys. It then copies the four child collections, sets
		// the action time and mode, and assigns ids by mode.
		DynamicObject ecoBomEntryObj = ecoBomEntryCol.addNew();
		long ecnEntryId = ID.genLongId();
		DataEntityPropertyCollection bomEntryObjPro = bomEntry.getDynamicObjectType().getProperties();
		DataEntityPropertyCollection eocBomEntryObjPro = ecoBomEntryObj.getDynamicObjectType().getProperties();
		for (IDataEntityProperty dataProperty : eocBomEntryObjPro) {
			if (bomEntryObjPro.containsKey(dataProperty.getName())) {
				if ("qtyentry".equals(dataProperty.getName()) || "setupentry".equals(dataProperty.getName())
						|| "subentryentity".equals(dataProperty.getName()) || "workstationentry".equals(dataProperty.getName())) {
					continue;
				}

				if ("multilanguagetext".equals(dataProperty.getName())) {
					DynamicObjectCollection newLocCol = setLocaleString(bomEntry, dataProperty.getName());
					ecoBomEntryObj.set(dataProperty.getName(), newLocCol);
				} else {
					ecoBomEntryObj.set(dataProperty.getName(), bomEntry.get(dataProperty.getName()));
				}

			}
		}

		// The child collections are skipped in the field loop above and copied here row by row, so
		// each child row gets its own new id.
		DynamicObjectCollection qtyEntry = createChildEntry(ecoBomEntryObj, bomEntry, "qtyentry");
		ecoBomEntryObj.set("qtyentry", qtyEntry);

		DynamicObjectCollection setupEntry = createChildEntry(ecoBomEntryObj, bomEntry, "setupentry");
		ecoBomEntryObj.set("setupentry", setupEntry);

		DynamicObjectCollection subEntryEntity = createChildEntry(ecoBomEntryObj, bomEntry, "subentryentity");
		ecoBomEntryObj.set("subentryentity", subEntryEntity);

		DynamicObjectCollection workStationEntry = createChildEntry(ecoBomEntryObj, bomEntry, "workstationentry");
		ecoBomEntryObj.set("workstationentry", workStationEntry);

		long bomEntryId = bomEntry.getLong("id");
		//生效日期
		ecoBomEntryObj.set("acttime", validdate);
		ecoBomEntryObj.set("entrymode", entryMode);

		setEcnBomEntryHistoryAndNewID(entryMode, ecoBomEntryObj, bomEntryId, ecnEntryId);
		ecoBomEntryObj.set("id", ecnEntryId);

		return ecoBomEntryObj;
	}

	/**
	 * @param entryMode 分录模式
	 * @param ecoBomEntryObj 工程变更BOM分录行
	 * @param bomEntryId 原BOM分录id
	 * @param ecnEntryId 工程变更BOM分录行id
	 */
	private void setEcnBomEntryHistoryAndNewID(String entryMode, DynamicObject ecoBomEntryObj, long bomEntryId, long ecnEntryId) {
		// A: a new row whose bomentry is its own id, with no BOM link. E and B: the row stands for
		// the existing BOM entry, so both fields carry that entry's id. C: a new identity that
		// stays linked to the BOM entry it replaces. Any other mode leaves both fields untouched.
		if ("A".equals(entryMode)) {
			ecoBomEntryObj.set("bomentry", ecnEntryId);
			ecoBomEntryObj.set("entrybomentryid", null);
		} else if ("E".equals(entryMode) || "B".equals(entryMode)) {
			ecoBomEntryObj.set("bomentry", bomEntryId);
			ecoBomEntryObj.set("entrybomentryid", bomEntryId);
		} else if ("C".equals(entryMode)) {
			ecoBomEntryObj.set("bomentry", ecnEntryId);
			ecoBomEntryObj.set("entrybomentryid", bomEntryId);
		}
	}

	/**
	 * Appends one add row (mode A) with a fresh id used as both id and bomentry. Its action and
	 * transition start dates come from the change row's entryvaliddate, and its estimate status is
	 * A.
	 */
	private DynamicObject createNewEcoBomEntry(DynamicObjectCollection ecoBomEntryCol, DynamicObject changeEntryObj, String changeType, boolean isRepalce, DynamicObjectCollection bomEntryCol, List<String> modifyFiledList) {
		DataEntityPropertyCollection dataProperties = ecoBomEntryCol.getDynamicObjectType().getProperties();
		DataEntityPropertyCollection changePropertys = changeEntryObj.getDynamicObjectType().getProperties();
		DynamicObject newObj = ecoBomEntryCol.addNew();
		long entryId = ID.genLongId();
		DynamicObject updataEntryObj = changeEntryObj;
		DynamicObject bomEntryObj = null;
		// Replace mode starts from the BOM entry the change row points to, or from the change row
		// itself if none matches, and visits only fields the change row has. A new_ counterpart
		// wins, then modified fields take the change row's value, and the rest keep the BOM
		// entry's value. For example, with new_entrymaterial present, entrymaterial takes the
		// replacing component.
		if (isRepalce) {
			bomEntryObj = findEntryFromBomEntryCol(changeEntryObj, bomEntryCol);
			DataEntityPropertyCollection bomEntryProperties = bomEntryObj.getDynamicObjectType().getProperties();
			for (IDataEntityProperty dataProperty : dataProperties) {
				String fieldName = dataProperty.getName();
				String newFieldName = "new_" + fieldName;
				boolean isNew = false;
				if (changePropertys.containsKey(newFieldName)) {
					isNew = true;
				}

				if (changePropertys.containsKey(fieldName)) {
					if ("qtyentry".equals(dataProperty.getName()) || "setupentry".equals(dataProperty.getName())
							|| "subentryentity".equals(dataProperty.getName()) || "workstationentry".equals(dataProperty.getName())) {
						continue;
					}

                    if ("multilanguagetext".equals(dataProperty.getName())) {
						DynamicObjectCollection newLocCol = setLocaleString(changeEntryObj, dataProperty.getName());
						newObj.set(dataProperty.getName(), newLocCol);
					} else {
						if (isNew) {
							newObj.set(fieldName, changeEntryObj.get(newFieldName));
							continue;
						}
						if ((modifyFiledList.contains(fieldName) || modifyFiledList.contains(fieldName + "_ctrl"))
								&& bomEntryProperties.containsKey(fieldName)) {
							//修改的字段取变更行的值
							newObj.set(dataProperty.getName(), changeEntryObj.get(dataProperty.getName()));
						} else {
							newObj.set(dataProperty.getName(), bomEntryObj.get(dataProperty.getName()));
						}
					}
				}
			}
		} else {
			// Outside replace mode, every shared field comes straight from the change row.
			for (IDataEntityProperty dataProperty : dataProperties) {
				if (changePropertys.containsKey(dataProperty.getName())) {
					if ("qtyentry".equals(dataProperty.getName()) || "setupentry".equals(dataProperty.getName())
							|| "subentryentity".equals(dataProperty.getName()) || "workstationentry".equals(dataProperty.getName())) {
						continue;
					}

					if ("multilanguagetext".equals(dataProperty.getName())) {
						DynamicObjectCollection newLocCol = setLocaleString(changeEntryObj, dataProperty.getName());
						newObj.set(dataProperty.getName(), newLocCol);
					} else {
						newObj.set(dataProperty.getName(), changeEntryObj.get(dataProperty.getName()));
					}

				}
			}
		}

		newObj.set("acttime", changeEntryObj.get("entryvaliddate"));
		newObj.set("transtartdate", changeEntryObj.get("entryvaliddate"));
		newObj.set("estimatestatus", "A");

		// The child collections come from the BOM entry when replacing and none of the four was
		// edited; otherwise they come from the change row.
		if (isRepalce && bomEntryObj != null
				&& !(modifyFiledList.contains("qtyentry") || modifyFiledList.contains("setupentry")
				|| modifyFiledList.contains("subentryentity") || modifyFiledList.contains("workstationentry"))) {

			updataEntryObj = bomEntryObj;
		}

		DynamicObjectCollection qtyEntry = createChildEntry(newObj, updataEntryObj, "qtyentry");
		newObj.set("qtyentry", qtyEntry);

		DynamicObjectCollection setupEntry = createChildEntry(newObj, updataEntryObj, "setupentry");
		newObj.set("setupentry", setupEntry);

		DynamicObjectCollection subEntryEntity = createChildEntry(newObj, updataEntryObj, "subentryentity");
		newObj.set("subentryentity", subEntryEntity);

		DynamicObjectCollection workStationEntry = createChildEntry(newObj, updataEntryObj, "workstationentry");
		newObj.set("workstationentry", workStationEntry);

		newObj.set("id", entryId);
		newObj.set("bomentry", entryId);
		newObj.set("entrymode", "A");

		return newObj;
	}

	/**
	 * 根据变更分录查找bom分录
	 *
	 * @param changeEntryObj
	 * @param bomEntryCol
	 * @return
	 */
	private DynamicObject findEntryFromBomEntryCol(DynamicObject changeEntryObj, DynamicObjectCollection bomEntryCol) {
		// Returns the BOM entry whose id equals the change row's id. If there is none, the change
		// row itself is returned.
		long changeBomEntryId = changeEntryObj.getLong("id");
		DynamicObject updateBomEntryObj = changeEntryObj;
		for (int k = 0; k < bomEntryCol.size(); k++) {
			DynamicObject bomEntryObj = (DynamicObject) bomEntryCol.get(k);
			long bomEntryId = bomEntryObj.getLong("id");
			if (changeBomEntryId == bomEntryId) {
				updateBomEntryObj = bomEntryObj;
				break;
			}
		}

		return updateBomEntryObj;
	}

	/**
	 * D maps to expire mode E and every other type to cut mode B. Returns null when the change
	 * row's id matches no BOM entry.
	 */
	private DynamicObject createBeforeEcoBomEntry(DynamicObject changeEntryObj, DynamicObjectCollection bomEntryCol,
												  DynamicObjectCollection ecoBomEntryCol, String changeType) {
		String entryMode = "D".equals(changeType) ? "E" : "B";

		DynamicObject beforeUpdateObj = createEcoBomEntryInfo(changeEntryObj, bomEntryCol, ecoBomEntryCol, entryMode);

		//查找对应的BOM分录行
		DynamicObject updateBomEntryObj = null;
		long changeBomEntryId = changeEntryObj.getLong("id");
		for (int k = 0; k < bomEntryCol.size(); k++) {
			DynamicObject bomEntryObj = (DynamicObject) bomEntryCol.get(k);
			long bomEntryId = bomEntryObj.getLong("id");
			if (changeBomEntryId == bomEntryId) {
				updateBomEntryObj = bomEntryObj;
				break;
			}
		}

		if (updateBomEntryObj != null) {

			// For E and G, the BOM entry is dropped from the live list. Otherwise its child
			// collections are copied onto the row and the action time is set to the change row's
			// valid date.
			if ("E".equals(changeType) || "G".equals(changeType)) {
				bomEntryCol.remove(updateBomEntryObj);
			} else {
				if (beforeUpdateObj != null) {

					DynamicObjectCollection qtyEntry = createChildEntry(beforeUpdateObj, updateBomEntryObj, "qtyentry");
					beforeUpdateObj.set("qtyentry", qtyEntry);

					DynamicObjectCollection setupEntry = createChildEntry(beforeUpdateObj, updateBomEntryObj, "setupentry");
					beforeUpdateObj.set("setupentry", setupEntry);

					DynamicObjectCollection subEntryEntity = createChildEntry(beforeUpdateObj, updateBomEntryObj, "subentryentity");
					beforeUpdateObj.set("subentryentity", subEntryEntity);

					DynamicObjectCollection workStationEntry = createChildEntry(beforeUpdateObj, updateBomEntryObj, "workstationentry");
					beforeUpdateObj.set("workstationentry", workStationEntry);
					beforeUpdateObj.set("acttime", changeEntryObj.get("entryvaliddate"));
				}
			}
		}

		return beforeUpdateObj;
	}


	private DynamicObject createAfterEcoBomEntry(DynamicObject changeEntryObj, DynamicObjectCollection bomEntryCol,
												 DynamicObjectCollection ecoBomEntryCol, String changeType, List<String> modifyFiledList) {
		// Builds a mode C copy of the matched BOM entry. Each listed field present on the change
		// row is then overwritten and marked as business-changed by its ordinal, so the platform
		// treats it as edited.
		DynamicObject afterUpdateObj = createEcoBomEntryInfo(changeEntryObj, bomEntryCol, ecoBomEntryCol, "C");
		if (afterUpdateObj == null) {
			return null;
		}

		//修改新增的行
		DataEntityPropertyCollection changePropertys = changeEntryObj.getDynamicObjectType().getProperties();
		for (int i = 0; i < modifyFiledList.size(); i++) {
			String fieldName = modifyFiledList.get(i);
			if ("setupentry".equals(fieldName) || "qtyentry".equals(fieldName) ||
					"subentryentity".equals(fieldName) || "workstationentry".equals(fieldName)) {
				continue;
			}

			// Only a trailing _ctrl is stripped here. The list passed in by doEcnmodify for B and
			// H already has its suffixes removed.
			if (fieldName.endsWith("_ctrl")) {
				fieldName = fieldName.replace("_ctrl", "");
			}

			if (changePropertys.containsKey(fieldName)) {
				afterUpdateObj.set(fieldName, changeEntryObj.get(fieldName));

				int index = ((IDataEntityProperty) afterUpdateObj.getDynamicObjectType().getProperties().get(fieldName)).getOrdinal();
				afterUpdateObj.getDataEntityState().setBizChanged(index, true);
			}
		}

		if (afterUpdateObj.getDynamicObjectType().getProperties().containsKey("acttime")) {
			afterUpdateObj.set("acttime", changeEntryObj.get("entryvaliddate"));
		}

		// Child collections are skipped in the loop above and copied from the change row, so the
		// after row carries the edited quantities and setups.
		DynamicObjectCollection qtyEntry = createChildEntry(afterUpdateObj, changeEntryObj, "qtyentry");
		afterUpdateObj.set("qtyentry", qtyEntry);

		DynamicObjectCollection setupEntry = createChildEntry(afterUpdateObj, changeEntryObj, "setupentry");
		afterUpdateObj.set("setupentry", setupEntry);

		DynamicObjectCollection subEntryEntity = createChildEntry(afterUpdateObj, changeEntryObj, "subentryentity");
		afterUpdateObj.set("subentryentity", subEntryEntity);

		DynamicObjectCollection workStationEntry = createChildEntry(afterUpdateObj, changeEntryObj, "workstationentry");
		afterUpdateObj.set("workstationentry", workStationEntry);
		return afterUpdateObj;

	}

	/**
	 * 创建工程变更单分录行基础信息
	 *
	 * @param changeEntryObj
	 * @param bomEntryCol
	 * @param ecoBomEntryCol
	 * @return
	 */
	private DynamicObject createEcoBomEntryInfo(DynamicObject changeEntryObj, DynamicObjectCollection bomEntryCol,
												DynamicObjectCollection ecoBomEntryCol, String entryMode) {
		// Finds the BOM entry with the change row's id and returns null, appending nothing, if
		// there is none. Otherwise it appends a row that copies the shared scalar fields but not
		// the child collections, sets the action time and mode, and assigns ids through
		// setEcnBomEntryHistoryAndNewID.
		long changeBomEntryId = changeEntryObj.getLong("id");
		DynamicObject updateBomEntryObj = null;
		for (int k = 0; k < bomEntryCol.size(); k++) {
			DynamicObject bomEntryObj = (DynamicObject) bomEntryCol.get(k);
			long bomEntryId = bomEntryObj.getLong("id");
			if (changeBomEntryId == bomEntryId) {
				updateBomEntryObj = bomEntryObj;
				break;
			}
		}

		if (updateBomEntryObj == null) {
			return null;
		}

		DynamicObject ecoBomEntryObj = ecoBomEntryCol.addNew();
		long entryId = ID.genLongId();
		DataEntityPropertyCollection bomEntryObjPro = updateBomEntryObj.getDynamicObjectType().getProperties();
		DataEntityPropertyCollection eocBomEntryObjPro = ecoBomEntryObj.getDynamicObjectType().getProperties();
		for (IDataEntityProperty dataProperty : eocBomEntryObjPro) {
			if (bomEntryObjPro.containsKey(dataProperty.getName())) {
				if ("qtyentry".equals(dataProperty.getName()) || "setupentry".equals(dataProperty.getName())
						|| "subentryentity".equals(dataProperty.getName()) || "workstationentry".equals(dataProperty.getName())) {
					continue;
				}

				if ("multilanguagetext".equals(dataProperty.getName())) {
					DynamicObjectCollection newLocCol = setLocaleString(updateBomEntryObj, dataProperty.getName());
					ecoBomEntryObj.set(dataProperty.getName(), newLocCol);
				} else {
					ecoBomEntryObj.set(dataProperty.getName(), updateBomEntryObj.get(dataProperty.getName()));
				}

			}
		}
		ecoBomEntryObj.set("acttime", changeEntryObj.get("entryvaliddate"));
		ecoBomEntryObj.set("entrymode", entryMode);

		setEcnBomEntryHistoryAndNewID(entryMode, ecoBomEntryObj, changeBomEntryId, entryId);
		ecoBomEntryObj.set("id", entryId);

		return ecoBomEntryObj;
	}


	/**
	 * 创建工程变更bom的子分录
	 *
	 * @param targetEntryObj
	 * @param sourceObj
	 * @param entryNum
	 * @return
	 */
	private DynamicObjectCollection createChildEntry(DynamicObject targetEntryObj, DynamicObject sourceObj, String entryNum) {
		// Appends one row to the target's collection per source row and returns the target's own
		// collection, so each call adds to the rows already there. Fields are copied by name when
		// both sides have them. A row gets a new id only if at least one field was copied.
		DynamicObjectCollection sourceEntryCol = sourceObj.getDynamicObjectCollection(entryNum);
		DynamicObjectCollection tagetEntryCol = targetEntryObj.getDynamicObjectCollection(entryNum);
		int sourceSize = sourceEntryCol.size();
		for (int i = 0; i < sourceSize; i++) {
			DynamicObject newEntryObj = tagetEntryCol.addNew();
			long entryId = ID.genLongId();
			DynamicObject sourceEntryObj = (DynamicObject) sourceEntryCol.get(i);
			DataEntityPropertyCollection targetPropertys = newEntryObj.getDynamicObjectType().getProperties();
			DataEntityPropertyCollection sourcePropertys = sourceEntryObj.getDynamicObjectType().getProperties();
			boolean hasData = false;
			for (IDataEntityProperty dataProperty : targetPropertys) {

				String fieldName = dataProperty.getName();
				if (!sourcePropertys.containsKey(fieldName)) {
					continue;
				}

				if ("multilanguagetext".equals(dataProperty.getName())) {
					DynamicObjectCollection newLocCol = setLocaleString(sourceEntryObj, fieldName);
					newEntryObj.set(fieldName, newLocCol);
					hasData = true;
				} else {
					newEntryObj.set(fieldName, sourceEntryObj.get(fieldName));
					hasData = true;
				}
			}

			if (hasData) {
				newEntryObj.set("id", entryId);
			}
		}

		return tagetEntryCol;
	}

	/**
	 * 复制多语言字段
	 *
	 * @param sourceEntryObj
	 * @param fieldName
	 * @return
	 */
	private DynamicObjectCollection setLocaleString(DynamicObject sourceEntryObj, String fieldName) {
		// The field must hold a LocaleDynamicObjectCollection, or the cast throws a
		// ClassCastException. Each locale row is copied property by property and given a new
		// Uuid16 pkid, so the copy shares no row keys with the source.
		LocaleDynamicObjectCollection locCol = (LocaleDynamicObjectCollection) sourceEntryObj.get(fieldName);
		LocaleDynamicObjectCollection newLocCol = new LocaleDynamicObjectCollection();

		for (DynamicObject locObj : locCol) {
			DynamicObject newLocObj = new DynamicObject(locObj.getDynamicObjectType());
			DataEntityPropertyCollection locPros = locObj.getDataEntityType().getProperties();
			for (IDataEntityProperty locProperty : locPros) {
				newLocObj.set(locProperty.getName(), locObj.get(locProperty.getName()));
			}

			newLocObj.set("pkid", Uuid16.create().toString());
			newLocCol.add(newLocObj);
		}
		return newLocCol;
	}

	/**
	 * 创建日志
	 *
	 * @param changeEntrys
	 * @param param
	 * @param bomSet
	 * @return
	 */
	private DynamicObject createLogInfo(DynamicObjectCollection changeEntrys, Map<String, Object> param, Set<Map.Entry<Object, DynamicObject>> bomSet) {
		// Builds the batch log header. The org fields come from changeOrg, the current user is
		// both creator and modifier, the update type is B, and the type is read from the first
		// change row's changetype when there are rows.
		String changeOrgId = String.valueOf(param.get("changeOrg"));
		DynamicObject batchMFTBomLogDO = BusinessDataServiceHelper.newDynamicObject("pdm_batchmftbomlog");

		RequestContext curUserID = RequestContext.getOrCreate();
		Long userId = curUserID.getCurrUserId();

		batchMFTBomLogDO.set("orgchange", Long.valueOf(changeOrgId));
		batchMFTBomLogDO.set("createorg", Long.valueOf(changeOrgId));
		batchMFTBomLogDO.set("createorg_id", Long.valueOf(changeOrgId));
		batchMFTBomLogDO.set("creator", userId);
		batchMFTBomLogDO.set("modifier", userId);
		batchMFTBomLogDO.set("modifytime", new Date());
		batchMFTBomLogDO.set("createtime", new Date());
		batchMFTBomLogDO.set("createtime", new Date());
		batchMFTBomLogDO.set("updatetype", "B");
		if (changeEntrys.size() > 0) {
			DynamicObject typeDO = (DynamicObject) changeEntrys.get(0);

			String typeStr = MMCUtils.getDynamicObjectStringData(typeDO, "changetype");
			batchMFTBomLogDO.set("type", typeStr);
		}

		// Unlike clearModifyFieldSuffix, a suffixed name is cut at its first underscore.
		// entryqty_ctrl gives entryqty in both, but new_entryqty_ctrl gives new here and
		// new_entryqty there.
		List<String> modifyFiledList = JSONArray.parseArray(param.get("modifyFileds").toString(), String.class);
		List<String> changeFiedList = new ArrayList<>(100);
		for (int i = 0; i < modifyFiledList.size(); i++) {
			String fieldName = modifyFiledList.get(i);
			if (!StringUtils.contains(fieldName, "_ctrl") && !StringUtils.contains(fieldName, "_qty")
					&& !StringUtils.contains(fieldName, "_set")) {
				changeFiedList.add(fieldName);
			} else {
				changeFiedList.add(fieldName.substring(0, fieldName.indexOf("_")));
			}
		}

		return createLogEntry(batchMFTBomLogDO, bomSet, changeFiedList, changeEntrys);
	}

	/**
	 * 创建日志的分录行
	 *
	 * @param batchMFTBomLogDO
	 * @param bomSet
	 * @param changeFiedList
	 * @return
	 */
	private DynamicObject createLogEntry(DynamicObject batchMFTBomLogDO, Set<Map.Entry<Object, DynamicObject>> bomSet, List<String> changeFiedList,
                                         DynamicObjectCollection changeEntrys) {

		// One detail row per BOM. It gets status B with the failure text as its result when
		// failedMap has an entry, and otherwise status A with a null result.
		DynamicObjectCollection logDetailEntryDOC = batchMFTBomLogDO.getDynamicObjectCollection("logdetailentry");

		for (Map.Entry<Object, DynamicObject> entry : bomSet) {
			long bomid = Long.parseLong(entry.getKey().toString());
			DynamicObject bomObj = entry.getValue();

			// The BOM's materialid is required here, because its number and names are read
			// directly.
			DynamicObject matObj = bomObj.getDynamicObject("materialid");

			DynamicObject auxpObj = bomObj.getDynamicObject("auxproperty");

			DynamicObject logDetailEntry = logDetailEntryDOC.addNew();
			String msg = failedMap.get(bomid);
			if (msg != null) {
				logDetailEntry.set("changestatus", "B");
			} else {
				logDetailEntry.set("changestatus", "A");
			}

			logDetailEntry.set("bomid", bomid);
			logDetailEntry.set("bomnum", bomObj.getString("number"));
			logDetailEntry.set("bommaterialnumber", matObj.getString("number"));
			Object multiTextObj = logDetailEntry.get("multilanguagetext");
			// Each locale in the material's name becomes one multilingual row holding that
			// locale's text.
			if (multiTextObj instanceof LocaleDynamicObjectCollection) {
				LocaleDynamicObjectCollection multiTextObjDOC = (LocaleDynamicObjectCollection) multiTextObj;
				OrmLocaleValue materialNameL = (OrmLocaleValue) matObj.get("name");
				materialNameL.keySet().stream().forEach((keyMap) -> {
					DynamicObject multiDO = multiTextObjDOC.addNew();
					String value = materialNameL.get(keyMap);
					multiDO.set("localeid", keyMap);
					multiDO.set("bommatername", value);
				});
			}

			logDetailEntry.set("multilanguagetext", multiTextObj);
			// A BOM without an auxiliary property is logged with id 0.
			logDetailEntry.set("bomauxpropertyid", auxpObj == null ? Long.valueOf(0L) : auxpObj.getPkValue());
			logDetailEntry.set("exeresult", msg);
			// The helper is created and writeModifyContent is called inside the loop, so the
			// content is written once per BOM into the same log object.
			BatchBomPageOPUtils batchBomPageOPUtils = new BatchBomPageOPUtils(replacePlanBomEntryMap, bomEcoEntryRepalceMap);
			batchBomPageOPUtils.writeModifyContent(changeFiedList, changeEntrys, batchMFTBomLogDO, "content", "savecontent");
		}
		return batchMFTBomLogDO;
	}
}
