package kd.mmc.pdm.formplugin.ecoplatform;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

public class EcoBomPlatFormQueryPlugin extends EcoPlatFormQueryBasePlugin implements BeforeF7SelectListener,
		HyperLinkClickListener {

	// 校验所选行的关联实施号、关联主键、变更类型及实施时间的一致性
	private boolean checkSelectDataRefNo(int[] selectRows, String opKey, BeforeDoOperationEventArgs e) {

		// Messages from every selected row are collected so one tip lists all row errors. False is
		// returned after showing it, and true only when every check passes.
		StringBuilder message = new StringBuilder();
		Set<String> refNoSet = new HashSet<>(16);
		Set<String> refNoSetA = new HashSet<>(16);
		Set<String> refNoSetB = new HashSet<>(16);
		// 关联实施号-关联主键行的变更单明细id
		Map<String, Long> keyRowMap = new HashMap<>(16);
		// 判断最终实施时间一致性
		Map<String, Date> keyDateMap = new HashMap<>(16);
		// 判断非关联的明细与关联实施号存在多次修改
		Set<Long> noRefEcoEntryIdSet = new HashSet<Long>(16);
		Set<Long> ecoEntryIdSet = new HashSet<Long>(16);
		// Act times are compared as text to the second, so 10:00:00.200 and 10:00:00.900 count as
		// equal.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		Map<String,Boolean> hasKeyMap = new HashMap<>(16);
		Map<Long,String> pMap = new HashMap<>(16);
		// 不同变更单变更类型一致性校验
		Map<String, Map<Long, Long>> refNoEcoTypeMap = new HashMap<>(16);// 变更单明细id-变更类型
		Set<Long> ecoBomIdSet = new HashSet<Long>(16);
		for (int i = 0; i < selectRows.length; i++) {
			int rowIndex = selectRows[i];
			// Row indexes start at zero but messages show the row sequence, so row index 0 is
			// reported as row 1.
			int realSeq = rowIndex + 1;
			// 路线变更和COP变更不用判断
			if (isRouteChange(rowIndex) || isCopChange(rowIndex)) {
				continue;
			}
			Long ecoEntryId = getLongValue("ecoentryid", rowIndex);
			String refNo = getStringValue("entryrefno", rowIndex);
			boolean isRefKey = getBooleanValue("refkey", rowIndex);
			Date actTime = getDateValue("acttime", rowIndex);
			DynamicObject ecoType = getDynamicObjectValue("ecotype", rowIndex);
			Long ecoBomId = getLongValue("ecobomid", rowIndex);
			boolean isEditRefKey = isEditRefKey(rowIndex);

			// A key row without a number is rejected only when its key flag is editable. Other
			// rows without a number take no further part.
			if (isRefKey && PlatformUtils.isNullString(refNo) && isEditRefKey) {
				message.append(String.format(
						ResManager.loadKDString("第“%1$s”行变更单为关联主键行，不允许未录入关联实施号。",
								"EcoBomPlatFormQueryPlugin_25", "mmc-pdm-formplugin", new Object[0]),
						realSeq));
				continue;
			}
			if (PlatformUtils.isNullString(refNo)) {
				continue;
			}
			if (actTime == null) {
				message.append(String.format(
						ResManager.loadKDString("第“%1$s”行变更单存在关联实施号“%2$s”，不允许实施时间为空。",
								"EcoBomPlatFormQueryPlugin_26", "mmc-pdm-formplugin", new Object[0]),
						realSeq, refNo));
				continue;
			}
			if (ecoType != null) {
				Map<Long, Long> oldEcoBomMap = refNoEcoTypeMap.get(refNo);
				if (oldEcoBomMap == null) {
					oldEcoBomMap = new HashMap<>(16);
				}
				// Every type stored under one number is equal, because a differing type is
				// rejected before the put, so any one of them stands for the number.
				Long oldEcotypeId = getFirstLongValueFromMap(oldEcoBomMap);
				if (!PlatformUtils.isNullLong(oldEcotypeId) && !oldEcotypeId.equals(ecoType.getLong("id"))) {
					message.append(String.format(
							ResManager.loadKDString("不允许第“%1$s”行变更单关联实施号“%2$s”存在不同的变更类型。",
									"EcoBomPlatFormQueryPlugin_27", "mmc-pdm-formplugin", new Object[0]),
							realSeq, refNo));
					// A rejected row is left out of every later set, so the database checks never
					// see it.
					continue;
				}
				oldEcoBomMap.put(ecoBomId, ecoType.getLong("id"));
				refNoEcoTypeMap.put(refNo, oldEcoBomMap);
				ecoBomIdSet.add(ecoBomId);
			}
			refNoSet.add(refNo);

			// Status B is tested first, so a row matching both lands only in the B set.
			if (isEstimateStatusB(rowIndex)) {
				refNoSetB.add(refNo);
			} else if (isEstimateStatusA(rowIndex)) {
				refNoSetA.add(refNo);
			}
			if (isRefKey) {
				Long keyRowEntryId = keyRowMap.get(refNo);
				// Only the first key row per number is kept. Its entry id and act time are what
				// the later checks use.
				if (!PlatformUtils.isNullLong(keyRowEntryId)) {
					message.append(String.format(
							ResManager.loadKDString("不允许第“%1$s”行变更单的关联实施号“%2$s”存在多行关联主键。",
									"EcoBomPlatFormQueryPlugin_28", "mmc-pdm-formplugin", new Object[0]),
							realSeq, refNo));
					continue;
				}
				// 判断最终实施时间必须一致
				keyRowMap.put(refNo, ecoEntryId);
				keyDateMap.put(refNo, actTime);
			} else {
				noRefEcoEntryIdSet.add(ecoEntryId);
			}

			// 关联主键和关联实施号一对一
			if (isEditRefKey) {
				ecoEntryIdSet.add(ecoEntryId);
				// A number starts as lacking a key and turns true once any editable key row
				// carries it. It never turns back.
				if (!hasKeyMap.containsKey(refNo)) {
					hasKeyMap.put(refNo, false);
				}
				if (isRefKey && !PlatformUtils.isNullString(refNo)) {
					hasKeyMap.put(refNo, true);
				}
			}
			
			String entryMode = getStringValue("entrymode", rowIndex);
			// pMap holds only rows already visited, so a continuity partner is caught here only if
			// it comes before this row in the selection.
			if ("E".equals(entryMode) || "A".equals(entryMode)) {
				pMap.put(ecoEntryId, refNo);
				Set<Long> mftBomEntryIdSet = new HashSet<>(16);
				Long mftBomEntryId = getLongValue("bomentryid", rowIndex);
				Long ecoId = getLongValue("ecoid", rowIndex);
				mftBomEntryIdSet.add(mftBomEntryId);
				Map<Long, String> chkRefPointMaps = EcoUtils.getRefNoContinuPointEcnData(refNo,mftBomEntryIdSet ,ecoId);
	            if (chkRefPointMaps == null || chkRefPointMaps.get(mftBomEntryId) == null) {
	            	//校验连续断点变更关联实施号不一致
	            	Set<Long> sSet = new HashSet<>(16);
	            	sSet.add(ecoEntryId);
	            	Map<Long, Set<Long>> pointMap = EcoUtils.getContinuityEcnIdMap(sSet);
	            	if(pointMap != null) {
	            		Set<Long> tSet = pointMap.get(ecoEntryId);
	    				if(tSet != null && !tSet.isEmpty()) {
	    					for (Long tid : tSet) {
	    						String tRefNo = pMap.get(tid);
	    						if(tRefNo != null && tRefNo.equals(refNo)) {
	    							message.append(String.format(
	    									ResManager.loadKDString("不允许“%1$s”行变更单的关联实施号“%2$s”与连续断点变更单“%3$s”的关联实施号一致。",
	    											"EcoBomPlatFormQueryPlugin_30", "mmc-pdm-formplugin", new Object[0]),
	    									realSeq, refNo));
	    						}
							}
	    				}
	            	}
	            }else {
	            	String otherEcnNo = chkRefPointMaps.get(mftBomEntryId);
	            	message.append(String.format(
							ResManager.loadKDString("不允许“%1$s”行变更单的关联实施号“%2$s”与连续断点变更单“%3$s”的关联实施号一致。",
									"EcoBomPlatFormQueryPlugin_29", "mmc-pdm-formplugin", new Object[0]),
							realSeq, refNo,otherEcnNo));
	            }
			}

		}
		// Stop before the database lookups if any row already failed.
		if (message.length() > 0) {
			getView().showTipNotification(message.toString());
			return false;
		}
		for (Map.Entry<String, Boolean> keyMaps : hasKeyMap.entrySet()) {
			String keyString = keyMaps.getKey();
			boolean isKey = keyMaps.getValue();
			if(!isKey) {
				// A number with no key row in the selection still passes if a key row for it
				// exists outside these entries.
				if(EcoUtils.checkHasRefKey(keyString,ecoEntryIdSet)) {
					continue;
				}
				// 不存在关联主键
				message.append(String.format(
						ResManager.loadKDString("关联实施号“%1$s”不存在关联主键。", "EcoBomPlatFormQueryPlugin_31",
								"mmc-pdm-formplugin", new Object[0]),
						keyString));
			}
		}
		
		if (message.length() > 0) {
			getView().showTipNotification(message.toString());
			return false;
		}
		// 判断实施号是否存在评估或者评估完成的数据
		if (!refNoSet.isEmpty()) {
			// Going by the messages, status A numbers fail on data in evaluation or finished, and
			// status B numbers fail only on finished data. From here on, the first failure ends
			// the check.
			if (!refNoSetA.isEmpty()) {
				Set<String> existEndSet = EcoUtils.checkRefnoIsEnd(refNoSetA, true);
				if (existEndSet != null && !existEndSet.isEmpty()) {
					message.append(String.format(
							ResManager.loadKDString("关联实施号%1$s已经存在处于评估中或评估完成的数据，不允许。",
									"EcoBomPlatFormQueryPlugin_32", "mmc-pdm-formplugin", new Object[0]),
							existEndSet.toString()));
					getView().showTipNotification(message.toString());
					return false;
				}
			}
			if (!refNoSetB.isEmpty()) {
				Set<String> existEndSet = EcoUtils.checkRefnoIsEnd(refNoSetB, false);
				if (existEndSet != null && !existEndSet.isEmpty()) {
					message.append(String.format(
							ResManager.loadKDString("关联实施号%1$s已经存在处于评估完成的数据，不允许。", "EcoBomPlatFormQueryPlugin_33",
									"mmc-pdm-formplugin", new Object[0]),
							existEndSet.toString()));
					getView().showTipNotification(message.toString());
					return false;
				}
			}
			// 判断其他变更单中是否存在同一关联实施号的关联主键行
			Map<Long, String> otherKeyEntryIdMap = EcoUtils.getRefKeyEntryIdSet(refNoSet);
			if (otherKeyEntryIdMap != null && !otherKeyEntryIdMap.isEmpty()) {
				for (Map.Entry<String, Long> rowKeyMaps : keyRowMap.entrySet()) {
					String refNo = rowKeyMaps.getKey();
					Long rowKeyEntryId = rowKeyMaps.getValue();
					for (Map.Entry<Long, String> entrys : otherKeyEntryIdMap.entrySet()) {
						Long rowKeyEntryId2 = entrys.getKey();
						String refNo2 = entrys.getValue();
						if (refNo2.equals(refNo) && !rowKeyEntryId2.equals(rowKeyEntryId)) {
							// 不是关联ECO
							if (noRefEcoEntryIdSet.contains(rowKeyEntryId2)) {
								continue;
							}
							message.append(String.format(
									ResManager.loadKDString("不允许关联实施号“%1$s”存在其它变更单中的关联主键行。",
											"EcoBomPlatFormQueryPlugin_34", "mmc-pdm-formplugin", new Object[0]),
									entrys.getValue()));
							getView().showTipNotification(message.toString());
							return false;
						}
					}
				}
			}
			// 判断ref关联号下变更类型的唯一
			Map<String, Map<Long, Long>> refNoEcoTypeMap2 = EcoUtils.getRefnoEcoTypeMap(refNoSet, ecoBomIdSet);
			// 判断当前数据与其它关联实施号的变更类型一致
			if (refNoEcoTypeMap2 != null && !refNoEcoTypeMap2.isEmpty()) {
				for (Map.Entry<String, Map<Long, Long>> refNoEcoTypeMap2s : refNoEcoTypeMap2.entrySet()) {
					String refNo = refNoEcoTypeMap2s.getKey();
					Map<Long, Long> ecoBomDataMap = refNoEcoTypeMap.get(refNo);
					if(ecoBomDataMap== null) {
						continue;
					}
					Long currentEcoTypeId = getFirstLongValueFromMap(ecoBomDataMap);
					Map<Long, Long> ecoBomDataMap2 = refNoEcoTypeMap2s.getValue();
					for (Map.Entry<Long, Long> ecoBomDataMap2s : ecoBomDataMap2.entrySet()) {
						Long ecoBomId = ecoBomDataMap2s.getKey();
						Long ecoTypeId = ecoBomDataMap2s.getValue();
						// Missing or zero types are ignored. A differing stored type fails only
						// for a BOM change not among the selected rows, since the selected rows
						// replace the stored value.
						if (ecoTypeId == null || ecoTypeId.equals(0L) || currentEcoTypeId.equals(ecoTypeId)) {
							continue;
						}
						// 当前没有包括其它的id
						if (!ecoBomDataMap.containsKey(ecoBomId)) {
							message.append(String.format(
									ResManager.loadKDString("关联实施号“%1$s”对应的变更类型不唯一。",
											"EcoBomPlatFormQueryPlugin_35", "mmc-pdm-formplugin", new Object[0]),
									refNo));
							getView().showTipNotification(message.toString());
							return false;
						} 
					}
				}
			}

		}
		// 获取关联实施号的最终实施时间
		Map<String, Date> dbRefNoActtimeMap = EcoUtils.getRefEcoBomKeyActtime(refNoSet);
		for (int i = 0; i < selectRows.length; i++) {
			int rowIndex = selectRows[i];
			int realSeq = rowIndex + 1;
			// 路线变更不用判断
			if (isRouteChange(rowIndex)) {
				continue;
			}
			String refNo = getStringValue("entryrefno", rowIndex);
			boolean isRefKey = getBooleanValue("refkey", rowIndex);
			Date actTime = getDateValue("acttime", rowIndex);
			if (PlatformUtils.isNullString(refNo)) {
				continue;
			}
			if (isRefKey) {
				continue;
			}
			// 不是审核状态不管，审核要判断时间
			if (!isAuditStatus(null, rowIndex)) {
				continue;
			}
			// A key row in the selection wins over the stored key time. With neither, the row is
			// not checked.
			Date keyRowActTime = keyDateMap.get(refNo);
			if (keyRowActTime == null) {
				keyRowActTime = dbRefNoActtimeMap.get(refNo);
			}
			if (keyRowActTime == null) {
				continue;
			}
			if (!sdf.format(actTime).equals(sdf.format(keyRowActTime))) {
				message.append(String.format(
						ResManager.loadKDString(
								"第“%1$s”行变更单存在关联实施号“%2$s”，实施时间“%3$s”应等于关联主键行的实施时间“%4$s”。",
								"EcoBomPlatFormQueryPlugin_36", "mmc-pdm-formplugin", new Object[0]),
						realSeq, refNo, sdf.format(actTime), sdf.format(keyRowActTime)));
			}
		}
		if (message.length() > 0) {
			getView().showTipNotification(message.toString());
			return false;
		}
		return true;
	}

}
