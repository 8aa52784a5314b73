/*
 * Edit plugin for tool requirement work cards. After binding it colours each entry's tool status
 * by its value and shows the project range for source "B". Before the batch row operations it
 * needs at least one selected row and passes the selected entry ids to the operation. For "assign"
 * it first asks for confirmation when any selected row already has users. A successful assign, or
 * a Yes to that question, opens the "pdm_assign_person" modal. Its returned person ids are then
 * written to the selected rows through closedCallBack, and the page is refreshed.
 */
package kd.mmc.pdm.formplugin.workcard;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.mmc.pdm.common.workcard.ToolRequireCardUpdateStatus;

public class ToolRequireCardEditPlugin extends AbstractFormPlugin {
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		 this.addClickListeners("tbmain"); 
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		//按工装状态设置字体颜色
		DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
		if(null!=entryentity) {
			for (DynamicObject entry : entryentity) {
				String toolstatus = entry.getString("toolstatus");
				int seq = entry.getInt("seq");
				if(StringUtils.equals("A", toolstatus)) {
					// seq is 1-based while grid rows are 0-based, so seq 3 colours row 2; statuses
					// other than A, B or C keep the default colour.
					setForeColor("toolstatus", seq - 1, "entryentity", "#276FF5");
				}else if(StringUtils.equals("B", toolstatus)) {
					setForeColor("toolstatus", seq - 1, "entryentity", "#FF991C");
				}else if(StringUtils.equals("C", toolstatus)) {
					setForeColor("toolstatus", seq - 1, "entryentity", "#1BA854");
				}
				
			}
			
		}
	
		String source = (String) this.getModel().getValue("source");
		if(StringUtils.equals("B", source)) {
			// The field is only ever made visible here; for any other source it keeps the form's
			// default visibility.
			this.getView().setVisible(Boolean.TRUE, "projectrange");
		}
	}
	
	/**
	 * Sends a one-cell style for one field and row to the named grid, so each coloured row costs
	 * one call.
	 */
	private void setForeColor(String field,int row,String entryNum,String colorcode) {
		 List<CellStyle> style=new ArrayList<>();  
		 CellStyle c1 = new CellStyle();  
		 c1.setForeColor(colorcode);
		 c1.setFieldKey(field);
		 c1.setRow(row);
		 style.add(c1);  
		 EntryGrid entryGrid1 =(EntryGrid)  this.getControl(entryNum);
		 entryGrid1.setCellStyle(style);
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		
		EntryGrid entryGrid =  (EntryGrid) this.getView().getControl("entryentity");
		int[] selectRows = entryGrid.getSelectRows();
		//批量执行action 不是对当前 行操作
		Set<String> op = Sets.newHashSet("assign","unassign","updatetool","updatenottool");
		// These four operations act on the selected rows, so an empty selection cancels them;
		// other operations go on with an empty id list.
		if(selectRows.length == 0&&op.contains(operateKey)) {
			String messgage =String.format(ResManager.loadKDString("请选择需要执行的工卡。", "ToolRequireCardEditPlugin_0", "mmc-pdm-formplugin", new Object[0]), (this.getModel().getDataEntity().get("billno")));
			this.getView().showTipNotification(messgage);
			args.setCancel(true);
            return;
		}
		Set<Long> ids = new HashSet<>(16);
		for (int rowIndex = 0; rowIndex < selectRows.length; rowIndex++) {
			DynamicObject entryRow = (DynamicObject)this.getModel().getEntryEntity("entryentity").get(selectRows[rowIndex]);
			Object entryPK = entryRow.getPkValue();
			ids.add((Long) entryPK);
		}
		// The selected rows' primary keys are joined with "@@", e.g. ids 11 and 12 become
		// "11@@12", and stored as an operation variable.
		operate.getOption().setVariableValue("updateids", Joiner.on("@@").skipNulls().join(ids));
		if("assign".equals(operateKey)) {
			//检查所选行是否已分配人员
				boolean flag = Boolean.FALSE;
				// The flag becomes true if any selected row already has a non-empty muluser
				// collection.
				for (int i = 0; i < entryGrid.getSelectRows().length; i++) {
					DynamicObjectCollection mulwarehouse =  (DynamicObjectCollection) this.getModel().getValue("muluser",entryGrid.getSelectRows()[i]);
					if(!mulwarehouse.isEmpty()) {
						flag =Boolean.TRUE;
					}
				}
			
			if(flag) {
				ConfirmCallBackListener listener = new ConfirmCallBackListener("checkAssign", this);
				String messgage = String.format(ResManager.loadKDString("%s：已分配，是否重新分配？", "ToolRequireCardEditPlugin_1", "mmc-pdm-formplugin", new Object[0]), (this.getModel().getDataEntity().get("billno")));
				this.getView().showConfirm(messgage, MessageBoxOptions.YesNo, listener);
				// The assign operation is cancelled, so afterDoOperation does not open the dialog;
				// it opens only from confirmCallBack when the user answers Yes.
				args.setCancel(Boolean.TRUE);
				return;
			}
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs ade) {
		
		super.afterDoOperation(ade);
		String operateKey = ade.getOperateKey();
		if("assign".equals(operateKey)) {
			// The person dialog opens only after an assign that ran and succeeded; its close is
			// routed to closedCallBack under "assigncallback".
			if(ade.getOperationResult().isSuccess()) {
				FormShowParameter showParameter = new FormShowParameter();
				showParameter.setFormId("pdm_assign_person");
				showParameter.setCloseCallBack(new CloseCallBack(this, "assigncallback"));
				showParameter.getOpenStyle().setShowType(ShowType.Modal);
				this.getView().showForm(showParameter);
			}
		}
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		 String callBackId = messageBoxClosedEvent.getCallBackId();
	        if ("checkAssign".equals(callBackId)) {
	            MessageBoxResult result = messageBoxClosedEvent.getResult();
	            //判断交互结果
	            if (MessageBoxResult.Yes.equals(result)) {
	            	FormShowParameter showParameter = new FormShowParameter();
					showParameter.setFormId("pdm_assign_person");
					showParameter.setCloseCallBack(new CloseCallBack(this, "assigncallback"));
					showParameter.getOpenStyle().setShowType(ShowType.Modal);
					this.getView().showForm(showParameter);
	            }
	        }
	}
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		String actionId = e.getActionId();
		if("assigncallback".equals(actionId)) {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> returnData =(HashMap<String, Object>)  e.getReturnData();
			// Null when the dialog closed without returning data, in which case nothing is
			// updated.
			if(returnData!=null) {
				String maintenanceperson =	 (String) returnData.get("maintenanceperson");
				
				// "101@@205" splits into [101, 205], with empty pieces skipped and whitespace
				// trimmed; a piece that is not a number throws NumberFormatException.
				List<Long> updatePersonIds =  Splitter.on("@@").omitEmptyStrings().trimResults().splitToStream(maintenanceperson)
                        .map(Long::valueOf).collect(Collectors.toList());
				if(updatePersonIds!=null && updatePersonIds.size()> 0) {
					Set<Object> entryidSet = new HashSet<>(16);
					EntryGrid entryGrid =  (EntryGrid) this.getView().getControl("entryentity");
					DynamicObjectCollection objEntrys = this.getModel().getEntryEntity("entryentity");
					// Uses the grid's selection at callback time, not the ids stored in
					// "updateids" before the operation.
					for (int i = 0; i < entryGrid.getSelectRows().length; i++) {
						DynamicObject entryRow = (DynamicObject)objEntrys.get(entryGrid.getSelectRows()[i]);
						entryidSet.add(entryRow.getPkValue());
					}
					// The card's own primary key is the single header id passed with the entry ids
					// and person ids.
					Object pkvalue = this.getModel().getDataEntity().getPkValue();
					Set<Long> ids = new HashSet<>(16);
					ids.add((Long) pkvalue);
					ToolRequireCardUpdateStatus.updateMuluser(ids, entryidSet, updatePersonIds);
					// Refreshing reloads the card so the newly assigned users are shown.
					this.getView().invokeOperation("refresh");
				}
			}
		
		}
		
		// The parent callback runs after the assign handling for every action id.
		super.closedCallBack(e);
	}

}
