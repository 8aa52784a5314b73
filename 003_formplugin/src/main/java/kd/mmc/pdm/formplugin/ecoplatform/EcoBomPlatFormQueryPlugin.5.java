package kd.mmc.pdm.formplugin.ecoplatform;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.formplugin.eco.ECNAfterAuditUtils;

public class EcoBomPlatFormQueryPlugin extends EcoPlatFormQueryBasePlugin implements BeforeF7SelectListener, HyperLinkClickListener {

	private void updateSameRowDataByPentry(int[] selectRows,Long pentryId,String[] fieldArray,Object[] valueArray) {
		int rowCount= this.getModel().getEntryRowCount("entryentitys");
		// Change listeners check this flag so they ignore the writes below; it is set back to
		// "false" at the end.
		this.getPageCache().put("isIgnoreChangeListener","true");
		Set<Integer> updateRowSet=new HashSet<>(16);
		// With more than 100 rows and at least two selected, only the selected rows are visited;
		// otherwise every row is scanned. For example, 500 rows with 3 selected gives 3 visits,
		// but 500 rows with 1 selected gives 500.
		if (rowCount > 100 && selectRows.length >= 2) {
			rowCount=selectRows.length;
			for(int i=0;i<rowCount;i++) {
				int rowIndex=selectRows[i];
				updateRowDataByPentryId(rowIndex,fieldArray,valueArray,pentryId,updateRowSet);
			}
		}else {
			for(int i=0;i<rowCount;i++) {
				updateRowDataByPentryId(i,fieldArray,valueArray,pentryId,updateRowSet);
			}

		}
		refreshFiledValue(updateRowSet,fieldArray);
		this.getPageCache().put("isIgnoreChangeListener","false");
	}

	private void updateSameRowDataBySelect(int[] selectRows,String[] fieldArray,Object[] valueArray,int exceptionRow) {
		int rowCount= this.getModel().getEntryRowCount("entryentitys");
		this.getPageCache().put("isIgnoreChangeListener","true");
		Set<Integer> updateRowSet=new HashSet<>(16);
		rowCount=selectRows.length;
		for(int i=0;i<rowCount;i++) {
			int rowIndex=selectRows[i];
			// A negative exceptionRow skips no row; otherwise that one row is left untouched.
			if(exceptionRow<0||exceptionRow!=rowIndex) {
				for(int j=0;j<fieldArray.length;j++) {
					this.setValue(fieldArray[j], valueArray[j],rowIndex);
					if("acttime".equalsIgnoreCase(fieldArray[j])){
						//修改生效早期时间，则更新排期计划中
						updateOtherByActtime(valueArray[j],rowIndex);
					}
					updateRowSet.add(rowIndex);
				}
			}
		}
		refreshFiledValue(updateRowSet,fieldArray);
		this.getPageCache().put("isIgnoreChangeListener","false");
	}

	private void updateSameRowDataByGroupNo(String groupNo,Long pentryId,String[] fieldArray,Object[] valueArray,int exceptionRow) {
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		int rowCount= this.getModel().getEntryRowCount("entryentitys");
		this.getPageCache().put("isIgnoreChangeListener","true");
		Set<Integer> updateRowSet=new HashSet<>(16);
		// The writes run between beginInit and endInit, and afterwards only the rows collected in
		// updateRowSet are refreshed in the view.
		model.beginInit();
		for(int i=0;i<rowCount;i++) {
			// A negative exceptionRow never equals an index, so then no row is skipped.
			if(exceptionRow!=i) {
				updateRowDataByGroupNo(i,fieldArray,valueArray,pentryId,groupNo,updateRowSet);
			}
		}
		model.endInit();
		refreshFiledValue(updateRowSet,fieldArray);
		this.getPageCache().put("isIgnoreChangeListener","false");
	}

	private void updateSameRowDataByReplaceGroupNo(String replaceGroupNo,Long pentryId,String[] fieldArray,Object[] valueArray,int exceptionRow) {
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		int rowCount= this.getModel().getEntryRowCount("entryentitys");
		this.getPageCache().put("isIgnoreChangeListener","true");
		Set<Integer> updateRowSet=new HashSet<>(16);
		model.beginInit();
		for(int i=0;i<rowCount;i++) {
			if(exceptionRow!=i) {
				updateRowDataByReplaceGroupNo(i,fieldArray,valueArray,pentryId,replaceGroupNo,updateRowSet);
			}
		}
		model.endInit();
		refreshFiledValue(updateRowSet,fieldArray);
		this.getPageCache().put("isIgnoreChangeListener","false");
	}

	private void updateRowDataByPentryId(int rowIndex,String[] fieldArray,Object[] valueArray,Long pentryId,Set<Integer> updateRowSet) {

		Long currentPentryId=(Long)this.getLongValue("ecopentryid", rowIndex);
		// Only rows of the same parent entry receive the values.
		if(currentPentryId.equals(pentryId)) {
			for(int i=0;i<fieldArray.length;i++) {
				this.setValue(fieldArray[i], valueArray[i],rowIndex);
				if("acttime".equalsIgnoreCase(fieldArray[i])){
					//修改生效早期时间，则更新排期计划中
					updateOtherByActtime(valueArray[i],rowIndex);
				}
				updateRowSet.add(rowIndex);
			}
		}
	}

	private void updateRowDataByReplaceGroupNo(int rowIndex,String[] fieldArray,Object[] valueArray,Long pentryId,String replaceGroupNo,Set<Integer> updateRowSet) {

		Long currentPentryId=(Long)this.getLongValue("ecopentryid", rowIndex);
		String currentReplaceGroupNo=this.getStringValue("entryreplacegroup", rowIndex);
		// A row must share the parent entry and replace group and still be in unestimated status.
		if(currentPentryId.equals(pentryId)&&currentReplaceGroupNo.equals(replaceGroupNo)&&isUnEstimateStatus(rowIndex)) {
			for(int i=0;i<fieldArray.length;i++) {
				this.setValue(fieldArray[i], valueArray[i],rowIndex);
				updateRowSet.add(rowIndex);
			}
		}
	}

	private void updateRowDataByGroupNo(int rowIndex,String[] fieldArray,Object[] valueArray,Long pentryId,String groupNo,Set<Integer> updateRowSet) {
		// When group numbers are disabled, no row is updated by group.
		if(isDisableGroupNo()) {
			return;
		}
		Long currentPentryId=(Long)this.getLongValue("ecopentryid", rowIndex);
		String currentGroupNo=this.getStringValue("entrygroupno", rowIndex);
		// A row must share the parent entry and group number and still be in unestimated status.
		if(currentPentryId.equals(pentryId)&&currentGroupNo.equals(groupNo)&&isUnEstimateStatus(rowIndex)) {
			for(int i=0;i<fieldArray.length;i++) {
				this.setValue(fieldArray[i], valueArray[i],rowIndex);
				updateRowSet.add(rowIndex);
			}
		}
	}

	private void updateRowDataByRefNo(int rowIndex,String[] fieldArray,Object[] valueArray,String refNo,Set<Integer> updateRowSet) {
		String currentRefNo=this.getStringValue("entryrefno", rowIndex);
		String entrymode=this.getStringValue("entrymode", rowIndex);
		// Only unestimated rows with the same reference number and entry mode "A" or "E" are
		// changed.
		if(currentRefNo.equals(refNo)&&isUnEstimateStatus(rowIndex)&&("A".equals(entrymode)||"E".equals(entrymode))) {
			for(int i=0;i<fieldArray.length;i++) {
				this.setValue(fieldArray[i], valueArray[i],rowIndex);
				updateRowSet.add(rowIndex);
			}
		}
	}

	/**
	 * Every branch cancels at the first failing check, so later checks and the operation itself do
	 * not run. An empty bill selection cancels any operation.
	 */
	private void doBeforeVerfiy(String opKey,BeforeDoOperationEventArgs e) {
		Set<Long> idSet = this.getSelectBillIdSet();
		if(idSet==null||idSet.isEmpty()) {
			e.setCancel(true);
			return;
		}
		EntryGrid entryGrid = (EntryGrid)this.getView().getControl("entryentitys");
		int[] selectRows = entryGrid.getSelectRows();

		if("save".equals(opKey)||"submit".equals(opKey)) {
			boolean veryifyFlag=verifySubmitData(idSet,selectRows);
			if(!veryifyFlag) {
				e.setCancel(true);
				return;
			}
			veryifyFlag=checkSelectDataCoType(selectRows);
			if(!veryifyFlag) {
				e.setCancel(true);
				return;
			}
			veryifyFlag=checkSelectDataGroupNo(selectRows,opKey,e);
			if(!veryifyFlag) {
				e.setCancel(true);
				return;
			}
			// Unlike the other checks, a failed reference-number check does not return, so the
			// replace-group check still runs; the cancel flag set here stays set.
			veryifyFlag=checkSelectDataRefNo(selectRows,opKey,e);
			if(!veryifyFlag) {
				e.setCancel(true);
			}
			veryifyFlag=checkSelectDataReplaceGroupNo(selectRows);
			if(!veryifyFlag) {
				e.setCancel(true);
				return;
			}
		}else if("audit".equals(opKey)) {
			boolean veryifyFlag=verifyAuditData(idSet,selectRows);
			if(!veryifyFlag) {
				e.setCancel(true);
			}
		}else if("unsubmit".equals(opKey)) {
			boolean veryifyFlag=verifyUnSubmitData(idSet,selectRows);
			if(!veryifyFlag) {
				e.setCancel(true);
			}
		}else if("delete".equals(opKey)) {
			boolean veryifyFlag=verifyDeleteData(idSet,selectRows);
			if(!veryifyFlag) {
				e.setCancel(true);
			}
		}else if("updatebom".equals(opKey)) {
			boolean veryifyFlag=verifyUpdateBomData(idSet,selectRows);
			if(!veryifyFlag) {
				e.setCancel(true);
				return;
			}
			veryifyFlag=checkSelectDataCoType(selectRows);
			if(!veryifyFlag) {
				e.setCancel(true);
				return;
			}
			veryifyFlag=checkSelectDataGroupNo(selectRows,opKey,e);
			if(!veryifyFlag) {
				e.setCancel(true);
				return;
			}
			veryifyFlag=checkSelectDataRefNo(selectRows,opKey,e);
			if(!veryifyFlag) {
				e.setCancel(true);
				return;
			}
			veryifyFlag=checkSelectDataPEntryValidDate(selectRows);
			if(!veryifyFlag) {
				e.setCancel(true);
				return;
			}
			veryifyFlag=checkSelectDataReplaceGroupNo(selectRows);
			if(!veryifyFlag) {
				e.setCancel(true);
				return;
			}
			// updatebom is also cancelled when checkActtimeIsChange returns a non-empty message,
			// which is shown as a tip.
			String actIsAdjust=checkActtimeIsChange(selectRows);
			if(!StringUtils.isEmpty(actIsAdjust)) {
				this.getView().showTipNotification(actIsAdjust);
				e.setCancel(true);
			}
		}else if("handestimateend".equals(opKey)) {
			// handestimateend is cancelled when zero rows qualify for manual estimate end.
			int updateSize=verifyHandEstimateEnd(idSet,selectRows);
			if(updateSize==0) {
				e.setCancel(true);
			}
		}
	}

	private void doAfterExecOp(String opKey, AfterDoOperationEventArgs e){

		if (!e.getOperationResult().isSuccess()) {
			return;
		}
		Set<Long> idSet = getSelectBillIdSet();
		if(idSet==null||idSet.isEmpty()) {
			return;
		}

		EntryGrid	entryGrid = (EntryGrid)this.getView().getControl("entryentitys");
		int[] selectRows = entryGrid.getSelectRows();

		// 锁-解锁机制
		boolean isExecOp = false;
		// For submit, audit, unsubmit and delete the locks are taken and then released at once, so
		// the work below runs unlocked; for save, updatebom and handestimateend they are held
		// until the finally block.
		if ("submit".equalsIgnoreCase(opKey) || "audit".equalsIgnoreCase(opKey)|| "unsubmit".equalsIgnoreCase(opKey)|| "delete".equalsIgnoreCase(opKey)) {
			isExecOp = true;
		}
		Map<Long, String> selectMap = getSelectDataMap(selectRows);// 所有选中的数据
		Set<Long> lockSuccessfulIdSet = new HashSet<>(selectRows.length);// 锁定成功后的ID集合，方便后续解锁
		// A non-empty message means locking failed, and nothing below runs.
		String message = batchRequire(selectMap, lockSuccessfulIdSet);// 执行加锁
		if (!StringUtils.isEmpty(message)) {
			this.getView().showTipNotification(message);
			return;
		}
		if (isExecOp && !lockSuccessfulIdSet.isEmpty()) {
			releaseLock(lockSuccessfulIdSet);
			lockSuccessfulIdSet.clear();
		}

		//正式处理操作
		String errorMsg="";
		List<Object> successIds=null;
		List<Object> auditSuccessIds=null;
		int saveBomDataExecResult=0;
		try {
			if("save".equals(opKey)||"updatebom".equals(opKey)) {
				saveBomDataExecResult=saveData(idSet,selectRows);
				// Result 2 treats every selected bill as a success, 1 leads to the "nothing
				// changed" tip, and -1 ends without any message.
				if(saveBomDataExecResult==2) {
					successIds=new ArrayList<>(idSet);
				}
			}else if("handestimateend".equals(opKey)) {
				saveBomDataExecResult=handEstimateEnd(idSet,selectRows);
				if(saveBomDataExecResult==2) {
					successIds=new ArrayList<>(idSet);
				}
			}else {
				if("submit".equals(opKey)) {
					saveBomDataExecResult=saveData(idSet,selectRows);
					// Submit saves first; -1 stops before the platform operation, and the finally
					// block still releases the locks.
					if(saveBomDataExecResult==-1) {
						return;
					}
				}
				Map<String, Object> returnMap = PlatFormQueryDataHelper.executeOperation(idSet, opKey);
				if (returnMap == null) {
					this.getView().showTipNotification(ResManager.loadKDString("未收到任何执行数据结果信息，请联系系统管理员。",
							"EcoBomPlatFormQueryPlugin_37", "mmc-pdm-formplugin", new Object[] {}));
					return;
				} else {
					if(returnMap.get("msg") != null) {
						errorMsg = returnMap.get("msg").toString();
					}
					successIds = (List<Object>)returnMap.get("successpkids");
					if (successIds != null && !successIds.isEmpty()) {
						// With submit-and-audit on, only the bills that were submitted are
						// audited, and audit errors are appended to the submit errors after a
						// space.
						if(("submit".equals(opKey)) &&this.getSubmitAndAudit()){

							Set<Long> auditIds=PlatformUtils.ListToSet(successIds);
							returnMap = PlatFormQueryDataHelper.executeOperation(auditIds, "audit");
							if (returnMap == null) {
								this.getView().showTipNotification(ResManager.loadKDString("未收到任何执行数据结果信息，请联系系统管理员。",
										"EcoBomPlatFormQueryPlugin_37", "mmc-pdm-formplugin", new Object[] {}));
								return;
							} else {
								if(returnMap.get("msg") != null) {
									errorMsg += " "+ returnMap.get("msg").toString();
								}
								auditSuccessIds = (List<Object>)returnMap.get("successpkids");
							}
						}
					}
					// For a plain audit, the audit successes are the operation's successes; they
					// are passed to throwMsg below.
					if ("audit".equals(opKey)){
						auditSuccessIds=successIds;
					}
				}

			}

		}finally {
			// This runs on the early returns inside the try as well; for the ops whose locks were
			// already released, the set is empty.
			releaseLock(lockSuccessfulIdSet);
		}

		if(saveBomDataExecResult==-1) {
			return;
		}else if(saveBomDataExecResult==1&&(!"submit".equals(opKey))) {
			this.getView().showTipNotification(ResManager.loadKDString("没有修改任何数据,未触发保存操作。",
					"EcoBomPlatFormQueryPlugin_38","mmc-pdm-formplugin", new Object[] {}));
			return;
		}

		// errorMsg doubles as the success text when no error was collected.
		if(!StringUtils.isEmpty(errorMsg))
		{
			this.getView().showMessage(
					ResManager.loadKDString("操作发生错误", "EcoBomPlatFormQueryPlugin_39", "mmc-pdm-formplugin", new Object[0]),
					errorMsg, MessageTypes.Default);
		}
		else
		{
			if ("save".equals(opKey))
			{
				errorMsg = ResManager.loadKDString("保存成功", "EcoBomPlatFormQueryPlugin_40", "mmc-pdm-formplugin",
						new Object[0]);
			}
			else if ("submit".equals(opKey))
			{
				errorMsg = ResManager.loadKDString("提交成功", "EcoBomPlatFormQueryPlugin_41", "mmc-pdm-formplugin",
						new Object[0]);
			}
			else if ("audit".equals(opKey))
			{
				errorMsg = ResManager.loadKDString("审核成功", "EcoBomPlatFormQueryPlugin_42", "mmc-pdm-formplugin",
						new Object[0]);
				ECNAfterAuditUtils.throwMsg(auditSuccessIds, this.getView());
			}
			else if ("unsubmit".equals(opKey))
			{
				errorMsg = ResManager.loadKDString("撤销成功", "EcoBomPlatFormQueryPlugin_43", "mmc-pdm-formplugin",
						new Object[0]);
			}
			else if ("delete".equals(opKey))
			{
				errorMsg = ResManager.loadKDString("删除成功", "EcoBomPlatFormQueryPlugin_44", "mmc-pdm-formplugin",
						new Object[0]);
			}
			else if ("updatebom".equals(opKey))
			{
				errorMsg = ResManager.loadKDString("更新数据成功", "EcoBomPlatFormQueryPlugin_45", "mmc-pdm-formplugin",
						new Object[0]);
			}
			else if ("handestimateend".equals(opKey))
			{
				errorMsg = ResManager.loadKDString("手工评估已成功完成。", "EcoBomPlatFormQueryPlugin_46", "mmc-pdm-formplugin",
						new Object[0]);
			}
			if (!StringUtils.isEmpty(errorMsg)) {
				this.getView().showSuccessNotification(errorMsg);
			}
		}
		// These operations reload the whole list; every other key, including save, refreshes only
		// the rows of the successful bills in place.
		if ("delete".equals(opKey)||"audit".equals(opKey)||"updatebom".equals(opKey)||"unsubmit".equals(opKey)||
				"handestimateend".equals(opKey)||"submit".equals(opKey))
		{
			this.getView().invokeOperation("refresh");
		}
		else
		{
			afterOpRefreshBill(successIds,selectRows);
		}

	}

	private void afterOpRefreshBill(List<Object> successIds,int[] selectRows) {
		if(successIds==null||successIds.isEmpty()) {
			return;
		}
		//数据加载
		Map<Long,Map<String,Object>>	dataMap = PlatFormQueryDataHelper.getEcoBillEntryNewData(successIds);
		//更新单据内容
		int rowCount=this.getModel().getEntryRowCount("entryentitys");
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		this.getPageCache().put("isIgnoreChangeListener","true");
		model.beginInit();
		Set<Integer> updateRowSet=new HashSet<>(16);
		// The same rule as in updateSameRowDataByPentry: more than 100 rows with at least two
		// selected visits only the selected rows.
		if (rowCount > 100&&selectRows.length>=2) {
			rowCount=selectRows.length;
			for(int i=0;i<rowCount;i++) {
				int rowIndex=selectRows[i];
				updateRowDataById(rowIndex,dataMap,updateRowSet);
			}
		}else {
			for(int i=0;i<rowCount;i++) {
				updateRowDataById(i,dataMap,updateRowSet);
			}
		}
		model.endInit();
		if(!updateRowSet.isEmpty()) {
			refreshFiledValue(updateRowSet,fieldArray);
		}
		this.getPageCache().put("isIgnoreChangeListener","false");

	}

	/**
	 * Rows are matched by ecopentryid; rows missing from the reloaded data keep their values.
	 */
	private void updateRowDataById(int rowIndex,Map<Long,Map<String,Object>> dataMap,Set<Integer> updateRowSet) {
		Long id=(Long)this.getLongValue("ecopentryid", rowIndex);
		Map<String,Object> newMap=dataMap.get(id);
		if(newMap!=null) {
			this.setValue("billstatus",newMap.get("billstatus"),rowIndex);
			this.setValue("auditdate",newMap.get("auditdate"),rowIndex);
			this.setValue("ecotype",newMap.get("ecotype"),rowIndex);
			updateRowSet.add(rowIndex);
		}
	}
}
