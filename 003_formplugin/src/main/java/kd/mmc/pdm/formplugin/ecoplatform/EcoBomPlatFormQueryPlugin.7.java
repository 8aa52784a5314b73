package kd.mmc.pdm.formplugin.ecoplatform;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

public class EcoBomPlatFormQueryPlugin extends EcoPlatFormQueryBasePlugin implements BeforeF7SelectListener,
		HyperLinkClickListener {

	private static final Log log = LogFactory.getLog(EcoBomPlatFormQueryPlugin.class);

	/**
	 * 1.处理eco id主键集合 
	 * 2.根据变更类型分为bom/bom子件/工艺路线
	 * 3.取消未填写识别号的关键件/关键字段标记
	 * 4.处理前端已经审核的单据
	 */
	private void initDealSaveData(int[] selectRows, Set<Long> ecoIdSet, Set<Long> ecoBomentryIdSet,
			Set<Long> ecoBomCopentryIdSet, Set<Long> ecoRouteEntryIdSet, Set<Long> auditEcoIdSet,
			Set<Long> auditEcoBomentryIdSet, Set<Long> auditEcoBomCopentryIdSet, Set<Long> auditEcoRouteEntryIdSet) {
		//处理ecoid/ecoBomentryid集合赋值
		int selectSize = selectRows.length;
		for (int i = 0; i < selectSize; i++) {
			int rowIndex=selectRows[i];
			Long ecoId = getLongValue("ecoid",rowIndex);
			ecoIdSet.add(ecoId);//将ecoId加入到eco集合
			boolean isBomChange = isBomChange(rowIndex);
			boolean isRouteChange = isRouteChange(rowIndex);
			boolean isCopChange = isCopChange(rowIndex);
			Long ecoBomEntryId = getLongValue("ecoentryid",rowIndex);
			Long ecoBomEntryAfterId = getLongValue("ecoentryafterid",rowIndex);
			// A row is treated as a route change only when it is not a BOM change. A row that is
			// neither still adds its ecoid to ecoIdSet.
			if(isBomChange) {//bom的变更的处理,采集bomentryid
				if(!isCopChange) {
					addToSet(ecoBomentryIdSet, ecoBomEntryId, ecoBomEntryAfterId);
				}else {
					addToSet(ecoBomCopentryIdSet, ecoBomEntryId, ecoBomEntryAfterId);
				}
			}else if(isRouteChange) {//工艺变更采集RouteEntryId
				addToSet(ecoRouteEntryIdSet, ecoBomEntryId, ecoBomEntryAfterId);
			}
			/**
			 * 关键件/关键字段处理
			 * grid中有两种:启用/不启用
			 */
			if(isBomChange&&!isCopChange) {//bom子件变更(非bomcopentry)
				boolean isEditGroupKey = isEditGroupKey(rowIndex);
				boolean isEditRefKey = isEditRefKey(rowIndex);
				// The key-part mark is cleared only on rows where the field cannot be edited and
				// no identifying number was entered.
				if(!isEditRefKey) {//非创建/编辑状态
					String refNo = getStringValue("entryrefno",rowIndex);
					boolean isRefKey = getBooleanValue("refkey",rowIndex);
					if(isRefKey&&PlatformUtils.isNullString(refNo)) {//如果勾选了关键件但是没有填写统计关键识别号,则取消
						setValue("refkey", Boolean.FALSE,rowIndex);
					}
				}
				if(!isEditGroupKey) {
					String groupNo = getStringValue("entrygroupno",rowIndex);
					boolean isGroupGKey = getBooleanValue("groupkey",rowIndex);
					if(isGroupGKey&&PlatformUtils.isNullString(groupNo)) {//如果勾选了关键字段但是没有填写统计关键识别号,则取消
						setValue("groupkey", Boolean.FALSE,rowIndex);
					}
				}
			}
			// Audited rows are added to the audit sets in addition to the general sets, not
			// instead of them.
			if (isAuditStatus(null, rowIndex)) {
				// 若该单据为审核状态,则将单据分开处理
				auditEcoIdSet.add(ecoId);
				if(isBomChange) {
					if(!isCopChange) {
						addToSet(auditEcoBomentryIdSet, ecoBomEntryId, ecoBomEntryAfterId);
					}else {
						addToSet(auditEcoBomCopentryIdSet, ecoBomEntryId, ecoBomEntryAfterId);
					}
				}else if(isRouteChange) {//工艺变更采集RouteEntryId
					addToSet(auditEcoRouteEntryIdSet, ecoBomEntryId, ecoBomEntryAfterId);
				}
			}
		}
	}

	private String getNoDataMsgA(int rowIndex){
		// Grid indexes start at 0, so rowIndex+1 is the row number shown to the user. Index 0 is
		// shown as row 1.
		return String.format(ResManager.loadKDString("第“%s”行，无法从数据库找到对应的变更单分录信息，请刷新重试。", "EcoBomPlatFormQueryPlugin_49", "mmc-pdm-formplugin", new Object[0]), rowIndex+1);
	}
	
	private String getNoDataMsgB(int rowIndex) {
		return String.format(ResManager.loadKDString("第“%s”行，无法从数据库中找到对应变更单的ECOBom信息，请刷新重试。", "EcoBomPlatFormQueryPlugin_51", "mmc-pdm-formplugin", new Object[0]), rowIndex+1);
	}
	
	private String getNoDataMsgC(int rowIndex) {
		return String.format(ResManager.loadKDString("第“%s”行，无法从数据库中找到对应变更单的工艺路线，请刷新后重试。", "EcoBomPlatFormQueryPlugin_81", "mmc-pdm-formplugin", new Object[0]), rowIndex+1);
	}
	
	private String getNoDataMsgD(int rowIndex) {
		return String.format(ResManager.loadKDString("第“%s”行，变更单的单据状态已发生变化，请刷新重试。", "EcoBomPlatFormQueryPlugin_50", "mmc-pdm-formplugin", new Object[0]), rowIndex+1);
	}
	
	/**
	 * -1:数据缺失或单据状态已变化
	 * 0:代表相同
	 * 1:生效日发生了变化
	 * 2:bom子件相关发生了变更
	 * 3:bom子件相关和生效日都发生了变化
	 */
	private int isDiff(int rowIndex,Map<Long, DynamicObject> ecoBillDataMap,Map<Long, DynamicObject> ecoBomEntryDataMap,
			Map<Long, DynamicObject> ecoBomCopEntryDataMap,Map<Long, DynamicObject> ecoRouteEntryDataMap) {
		// 首先获取平台上的单据,判空
		Long ecoId = getLongValue("ecoid",rowIndex);
		Long ecoPEntryId = getLongValue("ecopentryid", rowIndex);
		Long ecoBomEntryId = getLongValue("ecoentryid",rowIndex);
		Long ecoBomEntryAfterId = getLongValue("ecoentryafterid",rowIndex);
		String billStatus = getStringValue("billstatus",rowIndex);
		
		// Return codes combine two flags. A header (pentry) difference adds 1 and an entry
		// difference adds 2, so both together give 3. Every -1 path shows its message before
		// returning.
		DynamicObject ecoBill = ecoBillDataMap.get(ecoId);
		if (ecoBill == null) {
			return returnAndShowMessage(-1, getNoDataMsgA(rowIndex));
		}
		
		DynamicObject ecoBillPEntry=getEcoBillEntryDynamicObject(ecoBill,ecoPEntryId);
		if(ecoBillPEntry==null) {
			return returnAndShowMessage(-1, getNoDataMsgA(rowIndex));
		}
		
		String billStatusOld = ecoBill.getString("billStatus");
		// The status shown in the grid must still match the stored bill's status. If it does not,
		// the row returns -1, so stale grid values are never compared with the database.
		if(!billStatusOld.equals(billStatus)) {
			return returnAndShowMessage(-1, getNoDataMsgD(rowIndex));//单据状态已发生变化
		}
		boolean isCopChange=isCopChange(rowIndex);
		boolean isPentryDiff=isEcnPentryDiff(ecoBillPEntry,rowIndex);
		//获取bom变更单
		if(isBomChange(rowIndex)) {
			//获取eco bom变更单
			DynamicObject ecoBomEntry = getEntryFromMap(ecoBomEntryDataMap,ecoBomCopEntryDataMap,ecoBomEntryId,isCopChange);
			if (ecoBomEntry == null) {
				return returnAndShowMessage(-1, getNoDataMsgB(rowIndex));
			}
			String entrymodeField = getEntryModeField(isCopChange);
			//若bom变更单为存在旧值,则需要获取新值
			DynamicObject ecoBomEntryAfter = null;
			// Entry mode "B" means the entry has a paired after-record, looked up by
			// ecoentryafterid. If that record is missing, the row returns -1 even when the first
			// entry exists.
			if("B".equals(ecoBomEntry.getString(entrymodeField))) {
				ecoBomEntryAfter = getEntryFromMap(ecoBomEntryDataMap,ecoBomCopEntryDataMap,ecoBomEntryAfterId,isCopChange);
				if (ecoBomEntryAfter == null) {
					return returnAndShowMessage(-1, getNoDataMsgB(rowIndex));
				}
			}
			//依次比较bom主信息变更单与bom变更单
			if(!isCopChange) {//非bomcopentry
				if(isEcoBomEntryDiff(ecoBomEntry,rowIndex)) {
					return isPentryDiff?3:2;
				}else {
					return isPentryDiff?1:0;
				}
			}else {//bomcopentry
				if(isEcoBomCopEntryDiff(ecoBomEntry,rowIndex)) {
					return isPentryDiff?3:2;
				}else {
					return isPentryDiff?1:0;
				}
			}
		}else if(isRouteChange(rowIndex)) {//工艺路线类型的变更
			// Route entries are keyed by the same ecoentryid column that BOM rows use.
			DynamicObject ecoRouteEntry = ecoRouteEntryDataMap.get(ecoBomEntryId);
			if (ecoRouteEntry == null) {
				return returnAndShowMessage(-1, getNoDataMsgC(rowIndex));
			}
			DynamicObject ecoRouteEntryAfter = null;
			if("B".equals(ecoRouteEntry.getString("entrymode"))) {
				ecoRouteEntryAfter = ecoRouteEntryDataMap.get(ecoBomEntryAfterId);
				if (ecoRouteEntryAfter == null) {
					return returnAndShowMessage(-1, getNoDataMsgC(rowIndex));
				}
			}
			if(isEcoRouteEntryDiff(ecoRouteEntry,rowIndex)) {
				return isPentryDiff?3:2;
			}else {
				return isPentryDiff?1:0;
			}
			
		}else {	
			// Rows that are neither a BOM change nor a route change always count as unchanged.
			return 0;
		}
	}
	
	

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		IPageCache pc = getPageCache();
		String callBackId = e.getCallBackId();
		MessageBoxResult result = e.getResult();
		if ("ecotypechange".equalsIgnoreCase(callBackId)) {// 变更方式调整钩子回调事件
			String rowStr = pc.get("ecotype-row");
			String ecotypeStr = pc.get("ecotype");
			String ecotypeNewStr = pc.get("ecotypenew");
			// A missing cached row index becomes -1, and the callback then returns without
			// touching any row. A missing mode value becomes -1 and is still written.
			int rowIndex = StringUtils.isEmpty(rowStr) ? -1 : Integer.parseInt(rowStr);
			long ecoType = StringUtils.isEmpty(ecotypeStr) ? -1 : Long.parseLong(ecotypeStr);
			long ecoTyeNew = StringUtils.isEmpty(ecotypeNewStr) ? -1 : Long.parseLong(ecotypeNewStr);
			if(rowIndex<0) {
				return;
			}
			EntryGrid entryGrid = (EntryGrid) getView().getControl("entryentitys");
			int[] selectRows = entryGrid.getSelectRows();
			Long ecopentryid = getLongValue("ecopentryid", rowIndex);
			String[] filedArray = new String[] { "ecotype" };// 默认值
			Object[] valueArray = new Object[] { ecoType };
			// Any result other than No, including Yes, applies the cached new change mode and
			// copies pentryvaliddate into acttime. No writes only the cached old mode "ecotype".
			if (result != MessageBoxResult.No) {// 未选择“否”时，同时更新生效日期
				Date pentryvaliddate = getDateValue("pentryvaliddate", rowIndex);
				// 非删除行，更新同分录行的变更方式和生效日
				filedArray = new String[] { "ecotype", "acttime" };
				valueArray = new Object[] { ecoTyeNew, pentryvaliddate };
			}
			// 更新同分录行的变更方式和生效日
			updateSameRowDataByPentry(selectRows, ecopentryid, filedArray, valueArray);
			// 更新所选行其它行的变更方式
			updateSameRowDataBySelect(selectRows, filedArray, valueArray, rowIndex);
		}else if("autoAdjustActTime".equalsIgnoreCase(callBackId)) {//确认自动调整生效日后重新执行操作
			if (MessageBoxResult.Yes.equals(result)) {
				String opKey=getPageCache().get("autoAdjustopKey");
				if(StringUtils.isEmpty(opKey)) {
					return;
				}else if("save".equalsIgnoreCase(opKey)) {
					opKey="saveeco";
				}else if("updatebom".equalsIgnoreCase(opKey)) {
					opKey="updatebomdata";
				}
				OperateOption operateOption = OperateOption.create();
				operateOption.setVariableValue("afterconfirm", "true");
				getView().invokeOperation(opKey, operateOption);
			}
		}else if ("handestimateend".equals(callBackId)) {// 预估结束确认回调
			OperateOption operateOption = OperateOption.create();
			// Only No sends "no". Every other result, including a closed box, sends "yes".
			if (MessageBoxResult.No.equals(result)) {
				operateOption.setVariableValue("afterconfirm_handestimateend", "no");
			} else {
				operateOption.setVariableValue("afterconfirm_handestimateend", "yes");
			}
			getView().invokeOperation("handestimateend", operateOption);
		} else if ("pentryvaliddate".equalsIgnoreCase(callBackId)) {//生效日发生变化
			String rowStr = pc.get("entryvaliddate-row");
			String pentryvaliddates = pc.get("entryvaliddate");
			String oldpentryvaliddates = pc.get("oldentryvaliddate");
			int rowIndex = StringUtils.isEmpty(rowStr) ? -1 : Integer.parseInt(rowStr);
			// This pattern must match how the cached date strings were stored. A parse failure is
			// only logged and leaves that date null. Choosing No then writes null back to the row.
			SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date pentryValidDate=null;
			Date oldPentryValidDate=null;
			try {
				if(!StringUtils.isEmpty(oldpentryvaliddates)) {
					oldPentryValidDate=sdf.parse(oldpentryvaliddates);
				}
				if(!StringUtils.isEmpty(pentryvaliddates)) {
					pentryValidDate=sdf.parse(pentryvaliddates);
				}
			} catch (ParseException e1) {
				log.error(e1);
			}
			if (MessageBoxResult.No.equals(result)) {
				// The flag is set only around restoring the old date and is reset right after the
				// write.
				getPageCache().put("isIgnoreChangeListener", "true");
				setValue("pentryvaliddate", oldPentryValidDate, rowIndex);
				getPageCache().put("isIgnoreChangeListener", "false");
			} else {
				pentryValidDateChangeUpdate(pentryValidDate, rowIndex);
			}
			
		}
	}

	//保存校验,选择多行的变更类型必须为同一类变更类型
	private boolean verifySelectMulChangeType(int[] selectRows) {
		Set<String> changeTypeSet = new HashSet<>(4);
		for (int i = 0; i < selectRows.length; i++) {
			int rowIndex=selectRows[i];
			int realSeq = rowIndex + 1;
			changeTypeSet.add(getStringValue("changetype",rowIndex));
			// Checking stops at the first row whose change type differs from the rows before it,
			// and only that row is reported. A null change type counts as its own value.
			if (changeTypeSet.size() > 1) {//选择多行的变更类型必须为同一类变更类型
				String message = String.format(ResManager.loadKDString("第“%1$s”行单据与前面所选的单据的变更对象不一致，不允许同时进行操作。", "EcoBomPlatFormQueryPlugin_80", "mmc-pdm-formplugin", new Object[0]),realSeq);
				getView().showTipNotification(message);
				return false;
			}
		}
		return true;
	}
	
	//调手工更新BOM的时候校验
	private boolean verifyUpdateBomData(Set<Long> idSet,int[] selectRows) {
		StringBuilder message = new StringBuilder();
		for (int i = 0; i < selectRows.length; i++) {
			int rowIndex=selectRows[i];
			int realSeq = rowIndex + 1;
			String ecnBillNo = getStringValue("billno",rowIndex);
			/**
			 * 单据必须是审核状态
			 */
			if (!isAuditStatus(null, rowIndex)) {// 不是审核状态，则不允许手工更新BOM
				// A row that is not audited is reported and skips the remaining checks. Messages
				// from all rows are gathered and shown together.
				message.append(String.format(ResManager.loadKDString("第“%1$s”行单据“%2$s”不是审核状态，不允许调手工更新BOM操作。", 
						"EcoBomPlatFormQueryPlugin_53", "mmc-pdm-formplugin", new Object[0]), realSeq, ecnBillNo));
				continue;
			}
			/**
			 * 变更对象.变更方式.必填项校验
			 */
			String mustInput = checkMustInput(rowIndex);
			if(mustInput.length()>0) {
				message.append(mustInput);
			}else {
				// Data validation runs only when the required-input check found nothing for the
				// row.
				String dataValide=checkDataValidate(rowIndex);
				if(dataValide.length()>0) {
					message.append(dataValide);
				}
			}
		}
		if (message.length() > 0) {
			getView().showTipNotification(message.toString());
			return false;
		}
		return true;
	}

	//调单据状态更新的时候,需要校验变更类型及组织
	private boolean verifyUpdateOrderData(Set<Long> idSet,int[] selectRows) {
		// The change-type check returns early, so organization messages appear only when all
		// selected rows share one change type.
		if (!verifySelectMulChangeType(selectRows)) {// 选择多行的变更类型必须为同一类变更类型
			return false;
		}
		StringBuilder message=new StringBuilder();

		Set<Long> orgIdSet = new HashSet<>(16);
		for (int i = 0; i < selectRows.length; i++) {
			int rowIndex=selectRows[i];
			int realSeq = rowIndex + 1;
			String ecnBillNo = getStringValue("billno",rowIndex);
			Long orgId = getOrgId(rowIndex);
			orgIdSet.add(orgId);
			/**
			 * 一次只能同时对选择的行号对应单据的同一个组织进行操作
			 */
			if (orgIdSet.size() > 1) {// 一次只能同时对选择的变更单据的同一个组织进行操作
				// Once a second organization has been seen the set stays above one, so every later
				// row is reported. For example, organizations A, B, A for rows 1, 2, 3 report rows
				// 2 and 3.
				message.append(String.format(ResManager.loadKDString("第“%1$s”行单据“%2$s”的变更组织与其它行的变更组织不一致，不允许同时进行操作。",
						"EcoBomPlatFormQueryPlugin_54", "mmc-pdm-formplugin", new Object[0]), realSeq, ecnBillNo));
			}
		}

		if(message.length()>0) {
			getView().showTipNotification(message.toString());
			return false;
		}
		return true;
	}
	
	

}
