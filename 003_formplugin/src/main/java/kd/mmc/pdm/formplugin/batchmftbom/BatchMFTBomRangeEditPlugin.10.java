package kd.mmc.pdm.formplugin.batchmftbom;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mmc.pdm.business.mftbom.batch.BatchBomEditBusiness;
import kd.mmc.pdm.common.bom.batchmftbom.MFTBOMLogEntry;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 * Form plugin for batch editing of BOM range data: quantity-entry row setup,
 * tab page handling after operations, and writing of batch BOM change logs.
 */
public class BatchMFTBomRangeEditPlugin extends AbstractFormPlugin
		implements TabSelectListener, BeforeF7SelectListener, HyperLinkClickListener {

	private static final Log logger = LogFactory.getLog(BatchMFTBomRangeEditPlugin.class);

	private Map<String, List<DynamicObject>> bomEntryRepalceMap = new HashMap<>(32);

	private Map<Long, List<DynamicObject>> replacePlanBomEntryMap = new HashMap<>(32);

	private List<String> modifyField = new ArrayList<>();


	private static final Object LocaleDynamicObjectCollection = null;

	/**
	 * 
	 * 
	 * @Description: 添加用量实体数据
	 * 
	 * @param pc 当前页面的缓存
	 * @param rdesSize 选中行数量
	 * @param rdes 选中行集合
	 * 
	 */
	private void addRowQtyEntry(IFormView fv, IDataModel dm, IPageCache pc, int rdesSize, RowDataEntity[] rdes) {

		if (fv == null) {
			return;
		}
		if (dm == null) {
			return;
		}
		if (rdes == null || rdes.length == 0) {
			return;

		}

		int qtyEntryRowCount = 1;

		qtyEntryRowCount = dm.getEntryRowCount("qtyentry");

		BigDecimal maxQtyEntryBatchEndQty = BigDecimal.ZERO;

		for (int qtyRowIndex = 0; qtyRowIndex < qtyEntryRowCount; qtyRowIndex++) {

			// Only the rows before the last rdesSize rows count toward the maximum, because those
			// last rows are the ones being filled in now. If no older row has an end quantity, the
			// new ranges start at zero.
			if (qtyRowIndex < qtyEntryRowCount - rdesSize) {

				// 取批量版本结束数量

				BigDecimal qtyEntryBatchEndQty = MMCUtils.getDataModelBigDecimalData(dm, "qtyentrybatchendqty",
						qtyRowIndex, BigDecimal.ZERO);

				if (qtyEntryBatchEndQty.compareTo(maxQtyEntryBatchEndQty) > 0) {

					maxQtyEntryBatchEndQty = qtyEntryBatchEndQty;
				}
			}
		}

		// Each new row continues from the previous range. For example, if the existing rows end at
		// 5 and 10 and two rows are added, the first gets 10–11 and the second gets 11–12.
		for (int i = 0; i < rdes.length; i++) {

			// 获取物料
			DynamicObject entryqtyDObjData = MMCUtils.getDataModelDynamicObjectData(dm, "entrymaterial_qty");

			Long entryMDOPK = getDynamicObjectLongPK(entryqtyDObjData);

			BigDecimal wastagerate = BigDecimal.ZERO;// 损耗率

			// The cache key uses the material PK, or -1 when there is no material. An empty value
			// leaves the scrap rate at zero. Non-numeric text makes the BigDecimal constructor
			// throw.
			String wastratestr = pc.get("wastagerate-" + entryMDOPK);

			if (StringUtils.isNotEmpty(wastratestr)) {

				wastagerate = new BigDecimal(wastratestr);
			}

			// This writes to the last quantity entry row, not to rowIndex.
			dm.setValue("qtyentryscraprate", wastagerate, qtyEntryRowCount - 1);// 单独设置

			// 当前行实体数据
			DynamicObject rowDO = rdes[i].getDataEntity();

			// 当前行实体行索引
			int rowIndex = rdes[i].getRowIndex();

			// Values set between beginInit and endInit do not trigger change handling. That is why
			// both range cells are refreshed with updateView afterwards.
			dm.beginInit();

			rowDO.beginInit();

			// 批量版本开始数量

			// 默认开始数量由 已有行最大结束数量 开始
			BigDecimal newQtyEntryBatchStartQty = maxQtyEntryBatchEndQty.add(BigDecimal.ZERO);

			dm.setValue("qtyentrybatchstartqty", newQtyEntryBatchStartQty, rowIndex);

			// 结束数量

			BigDecimal newQtyEntryBatchEndQty = newQtyEntryBatchStartQty.add(BigDecimal.ONE);

			dm.setValue("qtyentrybatchendqty", newQtyEntryBatchEndQty, rowIndex);

			// 变理下来给下次赋值

			maxQtyEntryBatchEndQty = newQtyEntryBatchEndQty;

			rowDO.endInit();

			dm.endInit();

			fv.updateView("qtyentrybatchstartqty", rowIndex);

			fv.updateView("qtyentrybatchendqty", rowIndex);
		}

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs event) {
		super.afterDoOperation(event);

		OperationResult or = event.getOperationResult();
		// Any error or validation message skips the tab refresh. A null result is treated as
		// having no errors.
		List<IOperateInfo> evInfoList = or == null ? null : or.getAllErrorOrValidateInfo();
		if (evInfoList != null && !evInfoList.isEmpty()) {
			return;
		}
		String opKey = event.getOperateKey();
		if (StringUtils.isEmpty(opKey)) {
			return;
		}
		Tab entryTab = getControl("tab_entry");
		String tabPageKey = entryTab == null ? null : entryTab.getCurrentTab();// 获取当前分组点击的TabPage
		EntryGrid entryGrid = getControl("entry");
		AbstractGrid.GridState entryGS = entryGrid == null ? null : entryGrid.getEntryState();
		// The row index is -1 when the grid or its state is unavailable. The flex-panel branch
		// requires a row, but showTabPage can receive -1.
		int entryRowIndex = entryGS == null ? -1 : entryGS.getFocusRow();// 获取当前分录
		if (StringUtils.isNotEmpty(tabPageKey)) {
			// 需要展示下拉面板的单据体
			if (("tabpage_entrycontrol".equalsIgnoreCase(tabPageKey)
					|| "tabpage_qtyentry".equalsIgnoreCase(tabPageKey)
					|| "tabpage_setupentry".equalsIgnoreCase(tabPageKey)) && entryRowIndex >= 0) {
				String pageFlex = getTabFlexName(tabPageKey);// 获取TabPage对应的Flex面板
				// Only nextentry and preventry pass TRUE. Every other operation passes FALSE.
				if (opKey.equalsIgnoreCase("nextentry") || opKey.equalsIgnoreCase("preventry")) {
					BatchBomRangePropertyChange.updateTabPage(pageFlex, Boolean.TRUE, this.getView(), this.getModel());
				} else {
					BatchBomRangePropertyChange.updateTabPage(pageFlex, Boolean.FALSE, this.getView(), this.getModel());
				}
			}
			if ("tabpage_matchctlentry".equalsIgnoreCase(tabPageKey)
					|| "tabpage_chararule".equalsIgnoreCase(tabPageKey)) {
				BatchBomEditBusiness.showTabPage(this.getView(), this.getModel(), entryRowIndex, tabPageKey);
			}
		}
	}

	/**
	 * Returns null for any key other than the three entry tab pages.
	 */
	private String getTabFlexName(String tabPageKey) {
		String pageFlex;
		switch (tabPageKey) {
			case "tabpage_entrycontrol":
				pageFlex = "flex_entrycontrol";
				break;
			case "tabpage_qtyentry":
				pageFlex = "flex_qtyentry";
				break;
			case "tabpage_setupentry":
				pageFlex = "flex_setupentry";
				break;
			default:
				pageFlex = null;
				break;
		}
		return pageFlex;
	}


	/**
	 *
	 * 获取动态对象主键
	 *
	 */
	public static Long getDynamicObjectLongPK(DynamicObject dynamicObj) {

		// A null object and a non-Long primary key both give -1. Callers cannot tell these cases
		// apart.
		if (dynamicObj == null) {
			return -1L;
		}

		Object pkValue = dynamicObj.getPkValue();

		if (pkValue instanceof Long) {

			return (Long) pkValue;
		}

		return -1L;
	}

	/**
	 * 
	 * @Description: 生成MFTBOM更新日志明细
	 * 
	 * @param bomDO
	 * @param changeEntry
	 * @param logEntryErrorMsg
	 *            MFTBOMLogEntry 返回类型
	 * 
	 */
	private MFTBOMLogEntry writeLogEntry(DynamicObject bomDO, DynamicObject changeEntry,
			StringBuilder logEntryErrorMsg) {
		if (bomDO == null) {

			return null;
		}

		MFTBOMLogEntry MFTBOMLogEntry1 = new MFTBOMLogEntry();

		Long bomId = MMCUtils.getDynamicObjectPK(bomDO);

		MFTBOMLogEntry1.setBomid(bomId);

		String bomNumber = MMCUtils.getDynamicObjectStringData(bomDO, "number");

		MFTBOMLogEntry1.setBomnum(bomNumber);

		// 取BOM主物料

		DynamicObject materialInfoDO = MMCUtils.getDynamicObjectDynamicObjectData(bomDO, "material");

		// The material name and number come from masterid, with materialid as the fallback. The
		// material id still comes from the material field itself.
		DynamicObject materialDO = MMCUtils.getDynamicObjectDynamicObjectData(materialInfoDO, "masterid");

		if (materialDO == null) {
			// 取不到时从materialid取
			materialDO = MMCUtils.getDynamicObjectDynamicObjectData(bomDO, "materialid");
		}

		Long materialInfoId = MMCUtils.getDynamicObjectPK(materialInfoDO);

		// 物料编码

		String materialNumber = MMCUtils.getDynamicObjectStringData(materialDO, "number");

		// Without a resolved material, the log entry keeps no material id, number or name.
		if (materialDO != null) {

			OrmLocaleValue materialName = (OrmLocaleValue) MMCUtils.getDynamicObjectLocaleStringData(materialDO, "name");

			MFTBOMLogEntry1.setBommaterialid(materialInfoId);

			MFTBOMLogEntry1.setBommaterialnumber(materialNumber);

			MFTBOMLogEntry1.setBommatername(materialName);
		}

		MMCUtils.getDynamicObjectDynamicObjectData(bomDO, "masterid");

		MMCUtils.getDynamicObjectDynamicObjectData(bomDO, "version");

		DynamicObject bomauxpropertyDO = MMCUtils.getDynamicObjectDynamicObjectData(bomDO, "auxproperty");

		Long bomauxpropertyId = MMCUtils.getDynamicObjectPK(bomauxpropertyDO);

		MFTBOMLogEntry1.setBomauxpropertyid(bomauxpropertyId);

		// An empty error message marks the entry as status A with the success text. Otherwise the
		// entry gets status B and the message is its result.
		if (logEntryErrorMsg == null || StringUtils.isEmpty(logEntryErrorMsg)) {

			MFTBOMLogEntry1.setChangestatus("A");

			MFTBOMLogEntry1.setExeresult(new StringBuilder(ResManager.loadKDString("变更成功", "BatchMFTBomRangeEditPlugin_66",
					"mmc-pdm-formplugin", new Object[] {})));
		} else {

			MFTBOMLogEntry1.setChangestatus("B");

			MFTBOMLogEntry1.setExeresult(logEntryErrorMsg);
		}

		return MFTBOMLogEntry1;
	}

	private void writeChangeBomLog(DynamicObjectCollection changeEntryDOC, List<MFTBOMLogEntry> logEntryList,
			Date changeDate, Long orgId) {
		// An empty list of log entries still saves a log header. Only empty changes or a null list
		// skip the write.
		if (changeEntryDOC == null || changeEntryDOC.isEmpty() || logEntryList == null) {
			return;
		}
		ORM orm = ORM.create();
		DynamicObject batchMFTBomLogDO = orm.newDynamicObject("pdm_batchmftbomlog");
		RequestContext curUserID = RequestContext.getOrCreate();
		Long userId = curUserID.getCurrUserId();
		batchMFTBomLogDO.set("orgchange", orgId);
		batchMFTBomLogDO.set("createorg", orgId);
		batchMFTBomLogDO.set("createorg_id", orgId);
		batchMFTBomLogDO.set("creator", userId);
		batchMFTBomLogDO.set("modifier", userId);
		batchMFTBomLogDO.set("modifytime", changeDate);
		batchMFTBomLogDO.set("createtime", changeDate);
		batchMFTBomLogDO.set("createtime", changeDate);
		batchMFTBomLogDO.set("updatetype", "A");
		// The whole log takes its type from the first change entry only.
		if (changeEntryDOC.size() > 0) {
			DynamicObject typeDO = changeEntryDOC.get(0);
			String typeStr = MMCUtils.getDynamicObjectStringData(typeDO, "changetype");
			batchMFTBomLogDO.set("type", typeStr);
		}

		// 处理明细实体数据
		DynamicObjectCollection logDetailEntryDOC = batchMFTBomLogDO.getDynamicObjectCollection("logdetailentry");
		for (MFTBOMLogEntry mftBomLogEntry : logEntryList) {
			DynamicObject logDetailEntry = logDetailEntryDOC.addNew();
			logDetailEntry.set("changestatus", mftBomLogEntry.getChangestatus());// 变更结果
			logDetailEntry.set("bomid", mftBomLogEntry.getBomid());
			logDetailEntry.set("bomnum", mftBomLogEntry.getBomnum());
			logDetailEntry.set("bommaterialid", mftBomLogEntry.getBommaterialid());
			logDetailEntry.set("bommaterialnumber", mftBomLogEntry.getBommaterialnumber());
			Object multiTextObj = logDetailEntry.get("multilanguagetext");// bommatername
			if (multiTextObj instanceof LocaleDynamicObjectCollection) {
				LocaleDynamicObjectCollection multiTextObjDOC = (LocaleDynamicObjectCollection) multiTextObj;
				OrmLocaleValue materialNameL = mftBomLogEntry.getBommatername();
				if (materialNameL != null) {
					// Adds one multilingual row per locale of the material name.
					materialNameL.keySet().stream().forEach(keyMap -> {
						DynamicObject multiDO = multiTextObjDOC.addNew();
						String value = materialNameL.get(keyMap);
						multiDO.set("localeid", keyMap);
						multiDO.set("bommatername", value);
					});
				}
			}
			logDetailEntry.set("multilanguagetext", multiTextObj);
			logDetailEntry.set("bomauxpropertyid", mftBomLogEntry.getBomauxpropertyid());
			logDetailEntry.set("exeresult", mftBomLogEntry.getExeresult());
		}

		List<String> changeFiedList = new ArrayList<>(16);
		// 带_ctrl、_qty、_set的字段只取第一个下划线前的部分
		modifyField.forEach(fieldName -> {
			// The matching is a substring match, not a suffix match. The name is cut at its first
			// underscore, so "unit_ctrl" becomes "unit" and "a_b_qty" becomes "a".
			if (!StringUtils.contains(fieldName, "_ctrl") && !StringUtils.contains(fieldName, "_qty")
					&& !StringUtils.contains(fieldName, "_set")) {
				changeFiedList.add(fieldName);
			} else {
				changeFiedList.add(fieldName.substring(0, fieldName.indexOf("_")));
			}
		});
		BatchBomPageOPUtils batchBomPageUtils = new BatchBomPageOPUtils(this.replacePlanBomEntryMap,
				this.bomEntryRepalceMap);
		batchBomPageUtils.writeModifyContent(changeFiedList, changeEntryDOC, batchMFTBomLogDO, "content",
				"savecontent");
		// 利用内置的保存操作，保存一张变更日志
		OperationResult executeOperate = OperationServiceHelper.executeOperate("save", "pdm_batchmftbomlog",
				new DynamicObject[] { batchMFTBomLogDO }, OperateOption.create());
		logger.info("变更日志创建组织：" + orgId);
		// A failed save is only logged. The caller gets no signal and no exception.
		if (!executeOperate.isSuccess()) {
			List<IOperateInfo> allErrorOrValidateInfo = executeOperate.getAllErrorOrValidateInfo();
			StringBuilder saveErrorInfo = new StringBuilder();
			if (allErrorOrValidateInfo != null) {
				for (IOperateInfo info : allErrorOrValidateInfo) {
					saveErrorInfo.append(info.getMessage()).append("；");
				}
			}
			logger.info(String.format("BOM批量修改变更日志写入失败。失败信息：%s", saveErrorInfo.toString()));
		} else {
			logger.info(String.format("BOM批量修改变更日志写入成功；变更字段信息：%s；变更显示信息：%s；",
					batchMFTBomLogDO.get("savecontent_tag"), batchMFTBomLogDO.get("content_tag")));
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// Closing the form never prompts about unsaved changes.
		e.setCheckDataChange(false);
	}

	private void initReplaceSetControStatus(IFormView fv, String changeType) {

	}

}
