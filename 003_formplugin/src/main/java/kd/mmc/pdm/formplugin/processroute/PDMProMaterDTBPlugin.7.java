package kd.mmc.pdm.formplugin.processroute;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.mmc.pdm.common.objectbeen.StepEntryObj;
import kd.mmc.pdm.common.util.BOMQueryObject;
import kd.mmc.pdm.common.util.PDMDateUtil;

public class PDMProMaterDTBPlugin extends AbstractFormPlugin implements TreeNodeClickListener, BeforeF7SelectListener,
		AfterF7SelectListener, TabSelectListener, SearchEnterListener, RowClickEventListener {

	/**
	 * Fills the unallocated entry from BOM rows, keeping only rows that overlap the header dates
	 * and are not jump-level. It then copies each row's quantity steps into its qtyentry. Null or
	 * empty input leaves the form untouched.
	 */
	private void setDisNotAllocatEntryValue(List<BOMQueryObject> proMaterDTBObjects) {
		if (proMaterDTBObjects == null || proMaterDTBObjects.size() == 0) {
			return;
		}
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		model.beginInit();
		TableValueSetter vs = new TableValueSetter();
		vs.addField("nallocatmater");
		vs.addField("nallocatmaterattr");
		vs.addField("nallocatunit");
		vs.addField("nallocatusagetype");
		vs.addField("nallocatmole");
		vs.addField("nallocatdeno");
		vs.addField("nallocatqty");
		vs.addField("nallocatqtydeno");
		vs.addField("nallocatparentmater");
		vs.addField("nallocatparentmaterattr");
		vs.addField("nallocatfixscrap");
		vs.addField("nallocatscraprate");
		vs.addField("nallocatremark");
		vs.addField("nallocatbomversion");
		vs.addField("nallocatauxpty");
		vs.addField("nallocatrow");
		vs.addField("nallocatentryid");
		vs.addField("nallocatbomid");
		vs.addField("nallocatbomentryid");
		vs.addField("nallocatvaliddate");
		vs.addField("nallocatinvaliddate");
		vs.addField("nallocatisjumplevel");
		vs.addField("id");
		vs.addField("nallocatisreplace");
		vs.addField("nallocatreplaceplan");
		vs.addField("nallocatlongid");
		// Header dates that are not Date values leave the bound null, and then no date filtering
		// happens.
		Object effectDateObj = this.getModel().getValue("effectdate");
		Date effectDate = null;
		if (effectDateObj instanceof Date) {
			effectDate = PDMDateUtil.getDate((Date) effectDateObj);
		}
		Object invalidDateObj = this.getModel().getValue("invaliddate");
		Date invalidDate = null;
		if (invalidDateObj instanceof Date) {
			invalidDate = PDMDateUtil.getDate((Date) invalidDateObj);
		}

		List<BOMQueryObject> newProMaterDTBObjects = new ArrayList<BOMQueryObject>(proMaterDTBObjects.size());
		for (BOMQueryObject proMaterDTBObject : proMaterDTBObjects) {
			Date effectDate_zj = proMaterDTBObject.getValiddate();
			Date invalidDate_zj = proMaterDTBObject.getInvaliddate();
			boolean flag = true;
			if (effectDate != null && invalidDate != null) {
				// A row is kept only if its validity overlaps the header range. For a header range
				// of 1 Jan to 31 Mar, a row valid from 31 Mar is dropped because "before" is
				// strict. A row invalid on 1 Jan is kept. Both row dates are read here, so they
				// must be set whenever both header dates are.
				if (invalidDate_zj.before(effectDate) || !effectDate_zj.before(invalidDate)) {
					flag = false;
				}
			}
			boolean jumpLevel = proMaterDTBObject.isJumplevel();
			// Jump-level rows are never listed, whatever their dates.
			if (jumpLevel) {
				flag = false;
			}
			if (flag) {
				newProMaterDTBObjects.add(proMaterDTBObject);
			}
		}
		// The filtered list replaces the input so that the sub-entry loop below pairs only with
		// rows that were actually created.
		proMaterDTBObjects = newProMaterDTBObjects;
		for (int i = 0; i < proMaterDTBObjects.size(); i++) {
			BOMQueryObject dtbObject = proMaterDTBObjects.get(i);
			// Values must follow the addField order above. Missing ids become 0L. The entry id
			// fills both "nallocatentryid" and "id".
			vs.addRow(new Object[] { dtbObject.getMater() != null ? dtbObject.getMater().longValue() : 0L,
					dtbObject.getMaterattr(), dtbObject.getUnit() != null ? dtbObject.getUnit().longValue() : 0L,
					dtbObject.getUsagetype(), dtbObject.getMole(), dtbObject.getDeno(), dtbObject.getQtymole(),
					dtbObject.getQtydeno(),
					dtbObject.getParentmater() != null ? dtbObject.getParentmater().longValue() : 0L,
					dtbObject.getParentmaterattr(), dtbObject.getFixscrap(), dtbObject.getScraprate(),
					dtbObject.getRemark(),
					dtbObject.getBomversion() != null ? dtbObject.getBomversion().longValue() : 0L,
					dtbObject.getAuxpty() != null ? dtbObject.getAuxpty().longValue() : 0L,
					dtbObject.getParententryId(), dtbObject.getEntryId(), dtbObject.getBomId(),
					dtbObject.getBomEntryId(), dtbObject.getValiddate(), dtbObject.getInvaliddate(),
					dtbObject.isJumplevel(), dtbObject.getEntryId(), dtbObject.isReplace(),
					dtbObject.getReplacePlanId(), dtbObject.getLongId() });
		}
		model.batchCreateNewEntryRow("notallocatentry", vs);

		// Rows are created between beginInit and endInit, and the view is refreshed only after
		// endInit.
		model.endInit();
		this.getView().updateView("notallocatentry");

		// 默认给物料分录下的子分录赋值
		DynamicObjectCollection rows = (DynamicObjectCollection) this.getModel().getEntryEntity("notallocatentry");
		for (int i = 0; i < rows.size(); i++) {
			DynamicObject dynamicObject = rows.get(i);
			// Row i is paired with element i of the filtered list. This holds only while the entry
			// contains exactly the rows just created, in the same order.
			BOMQueryObject materEntry = proMaterDTBObjects.get(i);
			DynamicObjectCollection dCol = dynamicObject.getDynamicObjectCollection("qtyentry");
			List<StepEntryObj> qtyCol = materEntry.getQtyentry();
			if (qtyCol != null) {
				for (StepEntryObj entry : qtyCol) {
					DynamicObject dObject = new DynamicObject(dCol.getDynamicObjectType(), true);
					this.setQtyEntry(dObject, entry);
					dCol.add(dObject);
				}
			}
		}
		this.getView().updateView("qtyentry");
	}

	/**
	 * Fills the unallocated entry from every given BOM row, without filtering, and sets "pid" so
	 * child rows can be greyed later. Null or empty input leaves the form untouched.
	 */
	private void setNotAllocatEntryValue(List<BOMQueryObject> proMaterDTBObjects) {
		if (proMaterDTBObjects == null || proMaterDTBObjects.size() == 0) {
			return;
		}
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		model.beginInit();
		TableValueSetter vs = new TableValueSetter();
		vs.addField("nallocatmater");
		vs.addField("nallocatmaterattr");
		vs.addField("nallocatunit");
		vs.addField("nallocatusagetype");
		vs.addField("nallocatmole");
		vs.addField("nallocatdeno");
		vs.addField("nallocatqty");
		vs.addField("nallocatqtydeno");
		vs.addField("nallocatparentmater");
		vs.addField("nallocatparentmaterattr");
		vs.addField("nallocatfixscrap");
		vs.addField("nallocatscraprate");
		vs.addField("nallocatremark");
		vs.addField("nallocatbomversion");
		vs.addField("nallocatauxpty");
		vs.addField("nallocatrow");
		vs.addField("nallocatentryid");
		vs.addField("nallocatbomid");
		vs.addField("nallocatbomentryid");
		vs.addField("nallocatvaliddate");
		vs.addField("nallocatinvaliddate");
		vs.addField("nallocatisjumplevel");
		vs.addField("id");
		vs.addField("pid");
		vs.addField("nallocatisreplace");
		vs.addField("nallocatreplaceplan");
		vs.addField("nallocatlongid");

		for (int i = 0; i < proMaterDTBObjects.size(); i++) {
			BOMQueryObject dtbObject = proMaterDTBObjects.get(i);
			// The same column order as in the filtered variant, plus "pid" taken from the parent
			// entry id. setRowColor uses "pid" to find child rows.
			vs.addRow(new Object[] { dtbObject.getMater() != null ? dtbObject.getMater().longValue() : 0L,
					dtbObject.getMaterattr(), dtbObject.getUnit() != null ? dtbObject.getUnit().longValue() : 0L,
					dtbObject.getUsagetype(), dtbObject.getMole(), dtbObject.getDeno(), dtbObject.getQtymole(),
					dtbObject.getQtydeno(),
					dtbObject.getParentmater() != null ? dtbObject.getParentmater().longValue() : 0L,
					dtbObject.getParentmaterattr(), dtbObject.getFixscrap(), dtbObject.getScraprate(),
					dtbObject.getRemark(),
					dtbObject.getBomversion() != null ? dtbObject.getBomversion().longValue() : 0L,
					dtbObject.getAuxpty() != null ? dtbObject.getAuxpty().longValue() : 0L,
					dtbObject.getParententryId(), dtbObject.getEntryId(), dtbObject.getBomId(),
					dtbObject.getBomEntryId(), dtbObject.getValiddate(), dtbObject.getInvaliddate(),
					dtbObject.isJumplevel(), dtbObject.getEntryId(), dtbObject.getParententryId(),
					dtbObject.isReplace(), dtbObject.getReplacePlanId(), dtbObject.getLongId() });
		}
		model.batchCreateNewEntryRow("notallocatentry", vs);

		model.endInit();
		this.getView().updateView("notallocatentry");

		// 默认给物料分录下的子分录赋值
		DynamicObjectCollection rows = (DynamicObjectCollection) this.getModel().getEntryEntity("notallocatentry");
		for (int i = 0; i < rows.size(); i++) {
			DynamicObject dynamicObject = rows.get(i);
			BOMQueryObject materEntry = proMaterDTBObjects.get(i);
			DynamicObjectCollection dCol = dynamicObject.getDynamicObjectCollection("qtyentry");
			List<StepEntryObj> qtyCol = materEntry.getQtyentry();
			if (qtyCol != null) {
				for (StepEntryObj entry : qtyCol) {
					DynamicObject dObject = new DynamicObject(dCol.getDynamicObjectType(), true);
					this.setQtyEntry(dObject, entry);
					dCol.add(dObject);
				}
			}
		}
		this.getView().updateView("qtyentry");
	}

	// 有父级的未分配行标灰，并缓存其行索引
	private void setRowColor() {
		EntryGrid grid = this.getControl("notallocatentry");
		DynamicObjectCollection entryEntity = (DynamicObjectCollection) this.getModel()
				.getEntryEntity("notallocatentry");
		List<Integer> seqLs = new ArrayList<>(16);
		for (int i = 0; i < entryEntity.size(); i++) {
			DynamicObject entryObj = entryEntity.get(i);
			long pid = entryObj.getLong("pid");
			// A pid of 0 marks a row without a parent, and such rows keep their colour.
			if (pid == 0L) {
				continue;
			}
			int seq = entryObj.getInt("seq");
			// "seq" is 1-based and grid row indices are 0-based, so seq 3 becomes index 2.
			seqLs.add(seq - 1);
		}
		int[] cols = ArrayUtils.toPrimitive(seqLs.toArray(new Integer[seqLs.size()]));
		// The same 0-based indices are cached as a JSON list under "notselectrows", so they stay
		// in step with the greyed rows.
		this.getPageCache().put("notselectrows", SerializationUtils.toJsonString(seqLs));
		grid.setRowBackcolor("#dee1e6", cols);
	}

	/**
	 * Copies the given unallocated rows into dtbmaterentry and stamps each one with the operation
	 * fields of processWork. When step is true, the non-zero quantity steps are also moved across.
	 */
	private void setDTBAllocatEntryValue(DynamicObject processWork, List<DynamicObject> materEntrys, Boolean step) {
		if (materEntrys == null || materEntrys.size() == 0) {
			return;
		}
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		model.beginInit();
		TableValueSetter vs = new TableValueSetter();
		vs.addField("dtballocatmater");
		vs.addField("dtballocatmaterattr");
		vs.addField("dtballocatunit");
		vs.addField("dtballocatusagetype");
		vs.addField("dtballocatmole");
		vs.addField("dtballocatdeno");
		vs.addField("dtballocatqty");
		vs.addField("dtballocatqtydeno");
		vs.addField("dtballocatparentmater");
		vs.addField("dtballocatentryid");
		vs.addField("dtballocatrow");
		vs.addField("dtballocatbomid");
		vs.addField("dtballocatbomentryid");
		vs.addField("dtballocatfixscrap");
		vs.addField("dtballocatscraprate");
		vs.addField("dtballocatremark");
		vs.addField("dtballocatauxpty");
		vs.addField("dtballocatoperationno");
		vs.addField("dtballocatoperationnum");
		vs.addField("dtballocatoperaname");
		vs.addField("dtballocatprocessseq");
		vs.addField("dtballocatoprentryid");
		vs.addField("dtballocatmachtype");
		vs.addField("dtballocatbomversion");
		vs.addField("dtballocavaliddate");
		vs.addField("dtballocainvaliddate");
		vs.addField("dtballocatisreplace");
		vs.addField("dtballocatreplaceplan");
		vs.addField("dtballocatlongid");
		for (int i = 0; i < materEntrys.size(); i++) {
			DynamicObject materEntry = materEntrys.get(i);
			vs.addRow(new Object[] { materEntry.get("nallocatmater.id"), materEntry.get("nallocatmaterattr"),
					materEntry.get("nallocatunit.id"), materEntry.get("nallocatusagetype"),
					materEntry.getBigDecimal("nallocatmole"), materEntry.getBigDecimal("nallocatdeno"),
					materEntry.getBigDecimal("nallocatqty"), materEntry.getBigDecimal("nallocatqtydeno"),
					materEntry.get("nallocatparentmater.id"), materEntry.get("nallocatentryid"),
					materEntry.get("nallocatrow"), materEntry.get("nallocatbomid"),
					materEntry.get("nallocatbomentryid"), materEntry.get("nallocatfixscrap"),
					materEntry.get("nallocatscraprate"), materEntry.get("nallocatremark"),
					materEntry.get("nallocatauxpty.id"), processWork.get("operationno"),
					processWork.get("operationnum.id"), processWork.get("operationdesc"),
					processWork.get("processseq"), processWork.get("oprentryid"), processWork.get("machtype"),
					materEntry.get("nallocatbomversion.id"), materEntry.get("nallocatvaliddate"),
					materEntry.get("nallocatinvaliddate"), materEntry.get("nallocatisreplace"),
					materEntry.get("nallocatreplaceplan.id"), materEntry.get("nallocatlongid") });
		}
		// rowIndexs[i] is the new row built from materEntrys[i], which the step loop below relies
		// on.
		int[] rowIndexs = model.batchCreateNewEntryRow("dtbmaterentry", vs);
		// step is unboxed here, so a null value throws instead of counting as false.
		if (step) {
			for (int i = 0; i < materEntrys.size(); i++) {
				DynamicObject materEntry = materEntrys.get(i);
				DynamicObject dtbMaterEntry = (DynamicObject) this.getModel().getEntryRowEntity("dtbmaterentry",
						rowIndexs[i]);
				DynamicObjectCollection dtbQtyEntrys = dtbMaterEntry.getDynamicObjectCollection("dtbqtyentry");
				DynamicObjectCollection qtyEntrys = materEntry.getDynamicObjectCollection("qtyentry");
				if (qtyEntrys != null) {
					for (DynamicObject qtyEntry : qtyEntrys) {
						// Steps with a zero quantity numerator are skipped. This loop zeroes the
						// source numerator after copying, so a repeated call never moves the same
						// step twice.
						if (BigDecimal.ZERO.compareTo(qtyEntry.getBigDecimal("substepqtymole")) == 0) {
							continue;
						}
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
						// The source step id is kept on the copy so the allocated step can be
						// traced back to its origin.
						dObject.set("dtbsubstepqtyentryid", qtyEntry.get("id"));
						// The source numerator and fixed scrap are zeroed after copying, so the
						// quantity moves to the allocated row and is not duplicated.
						qtyEntry.set("substepqtymole", BigDecimal.ZERO);
						qtyEntry.set("substepfixscrap", BigDecimal.ZERO);
						dtbQtyEntrys.add(dObject);
					}
				}
			}
		}
		// Init mode ends only after the step entries are moved. The source and target grids both
		// changed, so all four views are refreshed.
		model.endInit();
		this.getView().updateView("dtbmaterentry");
		this.getView().updateView("notallocatentry");
		this.getView().updateView("dtbqtyentry");
		this.getView().updateView("qtyentry");
	}

}
