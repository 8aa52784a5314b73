package kd.mmc.pdm.formplugin.processroute;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.mmc.pdm.common.util.ProMaterDTBUtil;

/**
 * 工艺路线物料分配
 */
public class PDMProMaterDTBPlugin extends AbstractFormPlugin
        implements TreeNodeClickListener, BeforeF7SelectListener, AfterF7SelectListener, TabSelectListener,SearchEnterListener, RowClickEventListener {


	// 单个分配
	private void adistributCloseCallBack(Map<String, Object> map){
		// allqty and step are unboxed below, so both must be present in the map.
		Boolean allqty = (Boolean) map.get("allqty");
		BigDecimal dtbqtys = (BigDecimal) map.get("dtbqty");
		Boolean step = (Boolean) map.get("step");
		BigDecimal fixScrap = (BigDecimal) map.get("fixscrap");
		// 获取当前工序
		int processRow = this.getModel().getEntryCurrentRowIndex("workprocedure");
		// 获取当前待分配的物料行
		int materRow = this.getModel().getEntryCurrentRowIndex("notallocatentry");
		// 当前工序
		DynamicObject processWork = (DynamicObject) this.getModel().getEntryRowEntity("workprocedure", processRow);
		// 当前待分配物料
		DynamicObject materEntry = (DynamicObject) this.getModel().getEntryRowEntity("notallocatentry",
				materRow);
		// 已分配分录
		DynamicObjectCollection dtbmater = this.getModel().getEntryEntity("dtbmaterentry");
		// 数量
		BigDecimal qty = materEntry.getBigDecimal("nallocatqty");
		BigDecimal nallocatfixscrap = materEntry.getBigDecimal("nallocatfixscrap");

		// 已分配分录有数据
		if (dtbmater != null && dtbmater.size() > 0) {
			// 查找分录是否已经存在
			DynamicObject matchEntry = getMatchEntry(dtbmater, materEntry, processWork);
			// The merge path returns before the zero-quantity check below and shows no success
			// message.
			if (matchEntry != null) {
				BigDecimal q = matchEntry.getBigDecimal("dtballocatqty");
				matchEntry.set("dtballocatqty", q.add(dtbqtys));
				// The matched row grows by dtbqtys and the pending row shrinks by the same amount.
				// For example, 10 pending with 4 distributed leaves 6 and adds 4.
				this.getModel().setValue("nallocatqty", qty.subtract(dtbqtys), materRow);
				if(step){
					// 分录的工艺路线用量
					DynamicObjectCollection dtbQtyEntrys = matchEntry.getDynamicObjectCollection("dtbqtyentry");
					// 待分配物料的工艺路线用量
					DynamicObjectCollection qtyEntrys = materEntry.getDynamicObjectCollection("qtyentry");
					List<DynamicObject> addDtbQtyEntryLs = new ArrayList<>(4);
					if (qtyEntrys != null) {
						for (DynamicObject qtyEntry : qtyEntrys) {
							// 用量分子为0的跳过
							if (BigDecimal.ZERO.compareTo(qtyEntry.getBigDecimal("substepqtymole")) == 0) {
								continue;
							}
							long qtyEntryId = qtyEntry.getLong("id");
							// 当分录中一行都还没有时直接增加
							if (dtbQtyEntrys.size() == 0){
								DynamicObject dObject = new DynamicObject(dtbQtyEntrys.getDynamicObjectType(), true);
								dObject.set("dtbsubstepbatchstartqty", qtyEntry.get("substepbatchstartqty"));
								dObject.set("dtbsubstepbatchendqty", qtyEntry.get("substepbatchendqty"));
								dObject.set("dtbsubstepisstepfix", qtyEntry.get("substepisstepfix"));
								dObject.set("dtbsubstepqtymole", qtyEntry.get("substepqtymole"));
								dObject.set("dtbsubstepqtydeno", qtyEntry.get("substepqtydeno"));
								dObject.set("dtbsubstepmole", qtyEntry.get("substepmole"));
								dObject.set("dtbsubstepdeno", qtyEntry.get("substepdeno"));
								dObject.set("dtbsubstepfixscrap", qtyEntry.get("substepfixscrap"));
								dObject.set("dtbsubstepscraprate", qtyEntry.get("substepscraprate"));
								// This link back to the source step row id is what the matching
								// below compares against.
								dObject.set("dtbsubstepqtyentryid", qtyEntry.get("id"));
								// 待分配分录的工艺路线用量
								qtyEntry.set("substepqtymole", BigDecimal.ZERO);
								qtyEntry.set("substepfixscrap", BigDecimal.ZERO);
								addDtbQtyEntryLs.add(dObject);
								continue;
							}
							// 匹配标志
							boolean isFind = false;
							for (DynamicObject dtbQtyEntry : dtbQtyEntrys) {
								long dtbsubstepqtyentryid = dtbQtyEntry.getLong("dtbsubstepqtyentryid");
								// Rows without a source link are never merged into.
								if (dtbsubstepqtyentryid == 0){
									continue;
								}
								if (dtbsubstepqtyentryid == qtyEntryId){
									// 分录分配的，叠加
									BigDecimal substepqtymole = qtyEntry.getBigDecimal("substepqtymole");
									BigDecimal dtbsubstepqtymole = dtbQtyEntry.getBigDecimal("dtbsubstepqtymole");
									dtbQtyEntry.set("dtbsubstepqtymole", dtbsubstepqtymole.add(substepqtymole));
									// 待分配分录的工艺路线用量
									qtyEntry.set("substepqtymole", BigDecimal.ZERO);
									// 报废数
									BigDecimal substepfixscrap = qtyEntry.getBigDecimal("substepfixscrap");
									BigDecimal dtbsubstepfixscrap = dtbQtyEntry.getBigDecimal("dtbsubstepfixscrap");
									dtbQtyEntry.set("dtbsubstepfixscrap", dtbsubstepfixscrap.add(substepfixscrap));
									qtyEntry.set("substepfixscrap", BigDecimal.ZERO);
									// Only the first target row with this source id is increased.
									isFind = true;
									break;
								}
							}
							// 分录中没有找到用量的Id
							if (!isFind){
								// 分录中不包含直接加入
								DynamicObject dObject = new DynamicObject(dtbQtyEntrys.getDynamicObjectType(), true);
								dObject.set("dtbsubstepbatchstartqty", qtyEntry.get("substepbatchstartqty"));
								dObject.set("dtbsubstepbatchendqty", qtyEntry.get("substepbatchendqty"));
								dObject.set("dtbsubstepisstepfix", qtyEntry.get("substepisstepfix"));
								dObject.set("dtbsubstepqtymole", qtyEntry.get("substepqtymole"));
								dObject.set("dtbsubstepqtydeno", qtyEntry.get("substepqtydeno"));
								dObject.set("dtbsubstepmole", qtyEntry.get("substepmole"));
								dObject.set("dtbsubstepdeno", qtyEntry.get("substepdeno"));
								dObject.set("dtbsubstepfixscrap", qtyEntry.get("substepfixscrap"));
								dObject.set("dtbsubstepscraprate", qtyEntry.get("substepscraprate"));
								dObject.set("dtbsubstepqtyentryid", qtyEntry.get("id"));
								// 待分配分录的工艺路线用量
								qtyEntry.set("substepqtymole", BigDecimal.ZERO);
								qtyEntry.set("substepfixscrap", BigDecimal.ZERO);
								addDtbQtyEntryLs.add(dObject);
							}
						}
						// New rows are appended after the loop, so rows added in this pass are
						// never searched as matches for later source rows.
						dtbQtyEntrys.addAll(addDtbQtyEntryLs);
					}
				}
				BigDecimal dtballocatfixscrap = matchEntry.getBigDecimal("dtballocatfixscrap");
				matchEntry.set("dtballocatfixscrap", dtballocatfixscrap.add(fixScrap));
				this.getModel().setValue("nallocatfixscrap", nallocatfixscrap.subtract(fixScrap), materRow);
				this.getView().updateView("dtbmaterentry");
				this.getView().updateView("notallocatentry");
				this.getView().updateView("qtyentry");
				this.getView().updateView("dtbqtyentry");
				return;
			}

		}

		// A quantity of zero or less is rejected only when step is false. With step, it still
		// proceeds so the step rows move, and fixed scrap is forced to zero.
		if (BigDecimal.ZERO.compareTo(dtbqtys) >= 0 && !step) {
			getView().showMessage(ResManager.loadKDString("分配数量不能为0。", "PDMProMaterDTBPlugin_12", "mmc-pdm-formplugin"));
			return;
		}
		if (BigDecimal.ZERO.compareTo(dtbqtys) >= 0) {
			fixScrap = BigDecimal.ZERO;
		}
		// For a partial allocation, the pending row briefly holds only the requested amount and
		// scrap so that setDTBAllocatEntryValue copies just that part. qty and nallocatfixscrap
		// were read earlier, so the remainder set below is still right. For example, 10 pending
		// and 3 requested copies 3, then leaves 7.
		if (!allqty) {
			materEntry.set("nallocatqty", dtbqtys);
			materEntry.set("nallocatfixscrap", fixScrap);
		}
		List<DynamicObject> listMater = new ArrayList<>();
		listMater.add(materEntry);
		setDTBAllocatEntryValue(processWork, listMater, step);

		// Allocating all sets the pending quantity to 0 whatever dtbqtys is.
		if (allqty) {
			this.getModel().setValue("nallocatqty", 0, materRow);
		} else {
			this.getModel().setValue("nallocatqty", qty.subtract(dtbqtys), materRow);
		}
		this.getModel().setValue("nallocatfixscrap", nallocatfixscrap.subtract(fixScrap), materRow);
		this.getView().showMessage(ResManager.loadKDString("执行成功，共1条。", "PDMProMaterDTBPlugin_13", "mmc-pdm-formplugin"));
	}

	/**
	 * @Description 批量分配
	 */
	private void alldistribut() {
		// Any message from this check aborts the whole batch before anything changes.
		StringBuilder error = ProMaterDTBUtil.checkDTBAddRigth(this.getModel(), this.getView(),
				"notallocatentry", ResManager.loadKDString("待分配物料", "PDMProMaterDTBPlugin_11", "mmc-pdm-formplugin"),Boolean.TRUE);
		// 校验不通过时提示
		if (error.length() > 0) {
			getView().showMessage(ResManager.loadKDString("请按照提示进行操作。", "PDMProMaterDTBPlugin_5", "mmc-pdm-formplugin"),
					error.toString(), MessageTypes.Default);
			return;
		}
		TreeEntryGrid entryGrid = this.getControl("notallocatentry");
		List<TreeNode> treeNodes = new ArrayList<>(16);
		// Each selected row expands to its whole subtree, so child rows run even if only the
		// parent was selected.
		int[] indexs = entryGrid.getSelectRows();
		// 待分配分录树
		String rString = this.getPageCache().get("root");
		TreeNode root = SerializationUtils.fromJsonString(rString, TreeNode.class);
		for (int i = 0; i < indexs.length; i++) {
			DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("notallocatentry", indexs[i]);
			String longId = entryRowEntity.getString("nallocatlongid");
			// Search and iteration go at most 50 levels deep.
			TreeNode treeNode = root.getTreeNode(longId, 50);
			if (treeNode != null) {
				treeNode.iterate(50, treeNodes::add);
			}
		}
		List<String> idLs = new ArrayList<>(16);
		List<String> tcIdLs = new ArrayList<>(16);
		// 蓝色节点的id
		treeNodes.stream().filter(node -> "blue".equals(node.getColor())).forEach(node -> {
			tcIdLs.add(node.getId());
		});
		// 待执行分录的id，包括子分录
		treeNodes.stream().filter(node -> !"blue".equals(node.getColor())).forEach(node -> {
			idLs.add(node.getId());
		});
		// 待执行分录的行号
		List<Integer> seqLs = new ArrayList<>(16);
		// 蓝色分录的行号
		List<Integer> tcSeqLs = new ArrayList<>(16);
		// 获取待分配分录的序号
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("notallocatentry");
		// seq is 1-based, so seq 3 becomes row index 2. Scanning the table once means a row listed
		// twice by overlapping selections appears only once.
		for (int i = 0; i < entryEntity.size(); ++i) {
			DynamicObject entry = entryEntity.get(i);
			String id = entry.getString("nallocatlongid");
			if (idLs.contains(id)) {
				seqLs.add(entry.getInt("seq") - 1);
			}
			if (tcIdLs.contains(id)) {
				tcSeqLs.add(entry.getInt("seq") - 1);
			}
		}
		// indexs now holds the executed rows, and its length is the total used for the failure
		// count.
		indexs = ArrayUtils.toPrimitive(seqLs.toArray(new Integer[seqLs.size()]));
		// 当前工序
		int processRow = this.getModel().getEntryCurrentRowIndex("workprocedure");
		List<DynamicObject> listMater = new ArrayList<>();
		DynamicObject processWork = (DynamicObject) this.getModel().getEntryRowEntity("workprocedure",
				processRow);
		int success = 0;
		boolean isOk;
		for (int k = 0; k < indexs.length; k++) {
			DynamicObject materEntry = (DynamicObject) this.getModel().getEntryRowEntity("notallocatentry",
					indexs[k]);
			isOk = checkQtys(error, materEntry);
			// isOk--false，要继续检查
			boolean qtyEntryIsFP = false;
			// 检查是否有工艺路线用量
			DynamicObjectCollection qtyentry = materEntry.getDynamicObjectCollection("qtyentry");
			if (!qtyentry.isEmpty()){
				for (DynamicObject entry : qtyentry){
					BigDecimal substepqtymole = entry.getBigDecimal("substepqtymole");
					BigDecimal substepfixscrap = entry.getBigDecimal("substepfixscrap");
					// 用量分子和固定报废都为0
					if (BigDecimal.ZERO.compareTo(substepqtymole) == 0 && BigDecimal.ZERO.compareTo(substepfixscrap) == 0) {
						qtyEntryIsFP = true;
					}
				}
			}else {
				// 用量分录为空，算作已处理
				qtyEntryIsFP = true;
			}
			// 校验通过或用量分录仍有用量
			if (isOk || !qtyEntryIsFP) {
				// Clearing here drops messages appended for earlier rows. The final report holds
				// only what was appended after the last passing row.
				error.setLength(0);
				// 查找分录是否已经存在
				DynamicObjectCollection dCol = this.getModel().getEntryEntity("dtbmaterentry");
				DynamicObject matchEntry = getMatchEntry(dCol, materEntry, processWork);

				// A matched row is merged in place. Unmatched rows are collected and written
				// together after the loop with step set to true.
				if (matchEntry != null) {
					BigDecimal q = matchEntry.getBigDecimal("dtballocatqty");
					BigDecimal p = materEntry.getBigDecimal("nallocatqty");
					matchEntry.set("dtballocatqty", q.add(p));

					// 更新固定报废
					BigDecimal dtballocatfixscrap = matchEntry.getBigDecimal("dtballocatfixscrap");
					BigDecimal nallocatfixscrap = materEntry.getBigDecimal("nallocatfixscrap");
					matchEntry.set("dtballocatfixscrap", dtballocatfixscrap.add(nallocatfixscrap));

					// 分录的工艺路线用量
					DynamicObjectCollection dtbQtyEntrys = matchEntry.getDynamicObjectCollection("dtbqtyentry");
					// 待分配物料的工艺路线用量
					DynamicObjectCollection qtyEntrys = materEntry.getDynamicObjectCollection("qtyentry");
					List<DynamicObject> addDtbQtyEntryLs = new ArrayList<>(4);
					if (qtyEntrys != null) {
						for (DynamicObject qtyEntry : qtyEntrys) {
							// 用量分子为0的跳过
							if (BigDecimal.ZERO.compareTo(qtyEntry.getBigDecimal("substepqtymole")) == 0) {
								continue;
							}
							long qtyEntryId = qtyEntry.getLong("id");
							// 当分录中一行都还没有时直接增加
							if (dtbQtyEntrys.size() == 0){
								DynamicObject dObject = new DynamicObject(dtbQtyEntrys.getDynamicObjectType(), true);
								dObject.set("dtbsubstepbatchstartqty", qtyEntry.get("substepbatchstartqty"));
								dObject.set("dtbsubstepbatchendqty", qtyEntry.get("substepbatchendqty"));
								dObject.set("dtbsubstepisstepfix", qtyEntry.get("substepisstepfix"));
								dObject.set("dtbsubstepqtymole", qtyEntry.get("substepqtymole"));
								dObject.set("dtbsubstepqtydeno", qtyEntry.get("substepqtydeno"));
								dObject.set("dtbsubstepmole", qtyEntry.get("substepmole"));
								dObject.set("dtbsubstepdeno", qtyEntry.get("substepdeno"));
								dObject.set("dtbsubstepfixscrap", qtyEntry.get("substepfixscrap"));
								dObject.set("dtbsubstepscraprate", qtyEntry.get("substepscraprate"));
								dObject.set("dtbsubstepqtyentryid", qtyEntry.get("id"));
								// 待分配分录的工艺路线用量
								qtyEntry.set("substepqtymole", BigDecimal.ZERO);
								qtyEntry.set("substepfixscrap", BigDecimal.ZERO);
								addDtbQtyEntryLs.add(dObject);
								continue;
							}
							// 匹配标志
							boolean isFind = false;
							for (DynamicObject dtbQtyEntry : dtbQtyEntrys) {
								long dtbsubstepqtyentryid = dtbQtyEntry.getLong("dtbsubstepqtyentryid");
								if (dtbsubstepqtyentryid == 0){
									continue;
								}
								if (dtbsubstepqtyentryid == qtyEntryId){
									// 分录分配的，叠加
									BigDecimal substepqtymole = qtyEntry.getBigDecimal("substepqtymole");
									BigDecimal dtbsubstepqtymole = dtbQtyEntry.getBigDecimal("dtbsubstepqtymole");
									dtbQtyEntry.set("dtbsubstepqtymole", dtbsubstepqtymole.add(substepqtymole));
									// 待分配分录的工艺路线用量
									qtyEntry.set("substepqtymole", BigDecimal.ZERO);
									// 报废数
									BigDecimal substepfixscrap = qtyEntry.getBigDecimal("substepfixscrap");
									BigDecimal dtbsubstepfixscrap = dtbQtyEntry.getBigDecimal("dtbsubstepfixscrap");
									dtbQtyEntry.set("dtbsubstepfixscrap", dtbsubstepfixscrap.add(substepfixscrap));
									qtyEntry.set("substepfixscrap", BigDecimal.ZERO);
									isFind = true;
									break;
								}
							}
							// 分录中没有找到用量的Id
							if (!isFind){
								// 分录中不包含直接加入
								DynamicObject dObject = new DynamicObject(dtbQtyEntrys.getDynamicObjectType(), true);
								dObject.set("dtbsubstepbatchstartqty", qtyEntry.get("substepbatchstartqty"));
								dObject.set("dtbsubstepbatchendqty", qtyEntry.get("substepbatchendqty"));
								dObject.set("dtbsubstepisstepfix", qtyEntry.get("substepisstepfix"));
								dObject.set("dtbsubstepqtymole", qtyEntry.get("substepqtymole"));
								dObject.set("dtbsubstepqtydeno", qtyEntry.get("substepqtydeno"));
								dObject.set("dtbsubstepmole", qtyEntry.get("substepmole"));
								dObject.set("dtbsubstepdeno", qtyEntry.get("substepdeno"));
								dObject.set("dtbsubstepfixscrap", qtyEntry.get("substepfixscrap"));
								dObject.set("dtbsubstepscraprate", qtyEntry.get("substepscraprate"));
								dObject.set("dtbsubstepqtyentryid", qtyEntry.get("id"));

								// 待分配分录的工艺路线用量
								qtyEntry.set("substepqtymole", BigDecimal.ZERO);
								qtyEntry.set("substepfixscrap", BigDecimal.ZERO);
								addDtbQtyEntryLs.add(dObject);
							}
						}
						dtbQtyEntrys.addAll(addDtbQtyEntryLs);
					}
				} else {
					listMater.add(materEntry);
				}
				// Counts both merged rows and rows queued for new entries.
				success++;
			}
		}
		// 未匹配到已分配分录的物料批量写入当前工序
		setDTBAllocatEntryValue(processWork, listMater, Boolean.TRUE);
		// Every row in indexs is zeroed, whether it passed or not.
		for (Integer rowIndex : indexs) {
			this.getModel().setValue("nallocatqty", 0, rowIndex);
			this.getModel().setValue("nallocatfixscrap", 0, rowIndex);
		}
		// 清零已执行子分录所属的蓝色分录
		for (Integer tcSeq : tcSeqLs) {
			Object longIdObj = this.getModel().getValue("nallocatlongid", tcSeq);
			String nodeLongId = longIdObj == null ? "" : longIdObj.toString();
			for (String longId : idLs) {
				// A substring match, so a blue row is zeroed when any executed long id contains
				// its own. A blue row with no long id gives "", which every id contains, so it is
				// zeroed whenever any row ran.
				if (longId.contains(nodeLongId)) {
					this.getModel().setValue("nallocatqty", 0, tcSeq);
					this.getModel().setValue("nallocatfixscrap", 0, tcSeq);
					break;
				}
			}
		}
		this.getView().updateView("dtbmaterentry");
		this.getView().updateView("notallocatentry");
		// The failure count is indexs.length minus success. For example, 5 rows with 3 successes
		// reports 3 and 2. When nothing succeeded and there is no error, no message is shown.
		if (error.length() > 0) {
			getView().showMessage(
					String.format(ResManager.loadKDString("执行成功：%1$s条;失败：%2$s条。", "PDMProMaterDTBPlugin_8",
							"mmc-pdm-formplugin"), success, indexs.length - success),
					error.toString(), MessageTypes.Default);
		} else {
			if (success != 0) {
				getView().showMessage(String.format(ResManager.loadKDString("执行成功：%s条。", "PDMProMaterDTBPlugin_9", "mmc-pdm-formplugin"), success));
			}
		}
	}
}
