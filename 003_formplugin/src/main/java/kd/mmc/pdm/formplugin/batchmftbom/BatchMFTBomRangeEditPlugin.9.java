package kd.mmc.pdm.formplugin.batchmftbom;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.mmc.pdm.common.enums.MFTBOMEntryQtyTypeEnum;
import kd.mmc.pdm.common.enums.MaterialAttrEnum;
import kd.mmc.pdm.common.util.MMCUtils;

public class BatchMFTBomRangeEditPlugin extends AbstractFormPlugin
		implements TabSelectListener, BeforeF7SelectListener, HyperLinkClickListener {
	/** 页面参数-变更类型 */
	private String changeTypeParam = "A";
	/** 页面参数-生效日期 */
	private Date effectiveDate = new Date();
	private static final Object LocaleDynamicObjectCollection = null;

	private void qtyTypeChanged(IFormView fv, IDataModel dm, Integer rowIndex, String propertyValueStr,
			DynamicObject propertyValueCDDE, String propertyOldValueObj) {
		// 控制用量类型为阶梯时的分录
		if (rowIndex.intValue() < 0) {
			return;// 行号为非法值，返回
		}
		DynamicObject entry = dm.getEntryRowEntity("entry", rowIndex.intValue());
		if (entry == null) {
			return;// 超级BOM物料分录行为 null
		}

		// 安装位置 setupentry
		DynamicObjectCollection setupEntryCol = entry.getDynamicObjectCollection("setupentry");// 安装位置
		if (setupEntryCol == null) {
			return;
		}

		DynamicObjectCollection qtyEntryCol = entry.getDynamicObjectCollection("qtyentry");// 批量
		if (qtyEntryCol == null) {
			return;
		}
		// This clearing runs before the phantom and jump-level checks below. A step choice that is
		// then rejected and reverted still leaves the setup entry already cleared.
		if (MFTBOMEntryQtyTypeEnum.STEP.getValue().equalsIgnoreCase(propertyValueStr)) {
			// 用量类型=阶梯用量情况-清空安装位置
			setupEntryCol.clear();// 安装集合清空
			fv.updateView("setupentry");// 更新安装位置分录
		} else {
			// 非阶梯用量情况-清空批量集合
			qtyEntryCol.clear();// 批量分录清空
			fv.updateView("qtyentry");// 更新批量分录
		}

		IPageCache pc = this.getPageCache();
		String entryMaterialAttr = MMCUtils.getDataModelStringData(dm, "entrymaterialattr", rowIndex.intValue());
		String entryisjumplevel = MMCUtils.getDataModelStringData(dm, "entryisjumplevel", rowIndex.intValue());
		// 固定属性 物料属性=虚拟 ，用量类型不能选阶梯
		if (MFTBOMEntryQtyTypeEnum.STEP.getValue().equalsIgnoreCase(propertyValueStr)
				&& MaterialAttrEnum.PHANTOMPART.getValue().equalsIgnoreCase(entryMaterialAttr)) {
			// The old type is written back in init mode, and the cell is then refreshed by hand
			// with updateView.
			dm.beginInit();
			if (propertyValueCDDE != null) {
				propertyValueCDDE.beginInit();
				propertyValueCDDE.set("entryqtytype", propertyOldValueObj);
				propertyValueCDDE.endInit();
			}
			dm.endInit();
			fv.updateView("entryqtytype", rowIndex.intValue());
			fv.showTipNotification(
					String.format(ResManager.loadKDString("\u7b2c%s\u884c\u7ec4\u4ef6\u201c\u7269\u6599\u5c5e\u6027\u201d\u4e3a\u201c\u865a\u62df\u201d\uff0c\u201c\u7528\u91cf\u7c7b\u578b\u201d\u4e0d\u80fd\u4e3a\u201c\u9636\u68af\u201d\u3002",
							"BatchMFTBomRangeEditPlugin_58", "mmc-pdm-formplugin", new Object[0]), rowIndex + 1));
			return;
		}

		// 固定属性 跳层件，用量类型不能选阶梯
		else if (MFTBOMEntryQtyTypeEnum.STEP.getValue().equalsIgnoreCase(propertyValueStr)
				&& "true".equalsIgnoreCase(entryisjumplevel)) {
			dm.beginInit();
			if (propertyValueCDDE != null) {
				propertyValueCDDE.beginInit();
				propertyValueCDDE.set("entryqtytype", propertyOldValueObj);
				propertyValueCDDE.endInit();
			}
			dm.endInit();
			fv.updateView("entryqtytype", rowIndex.intValue());
			fv.showTipNotification(String.format(
					ResManager.loadKDString("\u7b2c%s\u884c\u7ec4\u4ef6\u4e3a\u8df3\u5c42\u4ef6\uff0c\u201c\u7528\u91cf\u7c7b\u578b\u201d\u4e0d\u80fd\u4e3a\u201c\u9636\u68af\u201d\u3002",
							"BatchMFTBomRangeEditPlugin_59", "mmc-pdm-formplugin", new Object[0]),
					rowIndex + 1));
			return;
		}

		// 当用量类型为阶梯的时候，损耗率置为0并写入页面缓存
		else if (MFTBOMEntryQtyTypeEnum.STEP.getValue().equalsIgnoreCase(propertyValueStr)) {

			DynamicObject bom = dm.getDataEntity();
			DynamicObject createorgDO = MMCUtils.getDynamicObjectDynamicObjectData(bom, "createorg");
			Long orgpk = 0L;
			if (createorgDO != null) {
				orgpk = Long.parseLong(createorgDO.getPkValue().toString());
			}

			DynamicObject entryDO = dm.getEntryRowEntity("entry", rowIndex.intValue());
			if (entryDO == null) {
				return;
			}
			// 损耗得为0%
			DynamicObject materialInfDo;
			materialInfDo = MMCUtils.getDynamicObjectDynamicObjectData(entryDO, "entrymaterial");

			DynamicObject entryMFTInfoMasterDO = MMCUtils.getDynamicObjectDynamicObjectData(materialInfDo, "masterid");
			Object entryMaterialDOPKObj = entryMFTInfoMasterDO == null ? null : entryMFTInfoMasterDO.getPkValue();
			// When the entry has no material or master, the key falls back to 0, so all such rows
			// share the cache key "wastagerate-0".
			Long entryMaterialDOPK = entryMaterialDOPKObj == null ? 0L : Long.parseLong(entryMaterialDOPKObj.toString());
			BigDecimal wastagerate = new BigDecimal("0");
			// The cache holds the rate as a string. For example, master id 1001 gives key
			// "wastagerate-1001" with value "0".
			pc.put("wastagerate-" + entryMaterialDOPK, wastagerate + "");

		}

	}

	private void entryQtyChanged(IFormView fv, IDataModel dm, int rowIndex, String propertyName,
			BigDecimal propValue) {
		if (rowIndex < 0) {
			return;// 行号为非法值，返回
		}
		// The field being edited takes the passed-in value; the other part is read from the model
		// row.
		BigDecimal entryQtyNumerator = propertyName.equalsIgnoreCase("entryqtynumerator") ? propValue
				: (BigDecimal) dm.getValue("entryqtynumerator", rowIndex);
		BigDecimal entryQtyDenominator = propertyName.equalsIgnoreCase("entryqtydenominator") ? propValue
				: (BigDecimal) dm.getValue("entryqtydenominator", rowIndex);
		// Both parts must be strictly positive. A null, zero or negative numerator or denominator
		// sets entryqty to 0, so the division never sees a zero divisor.
		if (entryQtyNumerator != null && entryQtyDenominator != null
				&& BigDecimal.ZERO.compareTo(entryQtyNumerator) < 0
				&& BigDecimal.ZERO.compareTo(entryQtyDenominator) < 0) {
			// Rounds up to 10 decimal places, so a ratio never ends up below its exact value. For
			// example, 1 / 3 gives 0.3333333334, and 2 / 4 gives 0.5000000000.
			BigDecimal entryQty = entryQtyNumerator.divide(entryQtyDenominator, 10, RoundingMode.UP);
			dm.setValue("entryqty", entryQty, rowIndex);// 更新子行数量
		} else {
			dm.setValue("entryqty", BigDecimal.ZERO, rowIndex);// 更新子行数量
		}
	}

	private void batchQtyChanged(IFormView fv, IDataModel dm, Integer rowIndex, String propertyName,
			BigDecimal propertyValueBigDecimal, EntryGrid qtyEntryEG, DynamicObject propertyValueCDDE,
			Object propertyOldValueObj) {
		// 当用量类型为阶梯时，行中的“批量开始”、“批量截止”不能交叉记录。
		BigDecimal qtyEntryBatchStartQty = propertyName.equalsIgnoreCase("qtyentrybatchstartqty")
				? propertyValueBigDecimal
				: (BigDecimal) dm.getValue("qtyentrybatchstartqty");
		BigDecimal qtyEntryBatchEndQty = propertyName.equalsIgnoreCase("qtyentrybatchendqty") ? propertyValueBigDecimal
				: (BigDecimal) dm.getValue("qtyentrybatchendqty");
		// "Batch start" may be 0, but "batch end" must be strictly greater than 0.
		if (qtyEntryBatchStartQty == null || BigDecimal.ZERO.compareTo(qtyEntryBatchStartQty) > 0) {
			fv.showTipNotification(String.format(ResManager.loadKDString("\u7b2c%s\u884c\u201c\u6279\u91cf\u5f00\u59cb\u201d\u5fc5\u987b\u5927\u4e8e\u7b49\u4e8e0\u3002",
					"BatchMFTBomRangeEditPlugin_60", "mmc-pdm-formplugin", new Object[0]), rowIndex + 1));
			qtyEntryEG.focusCell(rowIndex, propertyName);// 定位到当前行的修改字段
			setOldValue(fv, dm, propertyValueCDDE, propertyName, propertyOldValueObj, rowIndex);
			return;
		}
		if (qtyEntryBatchEndQty == null || BigDecimal.ZERO.compareTo(qtyEntryBatchEndQty) >= 0) {
			fv.showTipNotification(String.format(ResManager.loadKDString("\u7b2c%s\u884c\u201c\u6279\u91cf\u622a\u6b62\u201d\u5fc5\u987b\u5927\u4e8e0\u3002",
					"BatchMFTBomRangeEditPlugin_61", "mmc-pdm-formplugin", new Object[0]), rowIndex + 1));
			qtyEntryEG.focusCell(rowIndex, propertyName);// 定位到当前行的修改字段
			setOldValue(fv, dm, propertyValueCDDE, propertyName, propertyOldValueObj, rowIndex);
			return;
		}
		// 当前行 批量开始值是否大于 批量截止
		if (qtyEntryBatchStartQty.compareTo(qtyEntryBatchEndQty) >= 0) {
			fv.showTipNotification(String.format(ResManager.loadKDString("\u7b2c%s\u884c\u201c\u6279\u91cf\u622a\u6b62\u201d\u5fc5\u987b\u5927\u4e8e\u201c\u6279\u91cf\u5f00\u59cb\u201d\u3002",
					"BatchMFTBomRangeEditPlugin_62", "mmc-pdm-formplugin", new Object[0]), rowIndex + 1));
			qtyEntryEG.focusCell(rowIndex, propertyName);// 定位到当前行的修改字段
			setOldValue(fv, dm, propertyValueCDDE, propertyName, propertyOldValueObj, rowIndex);
			return;
		}
		// 判断行中的批量范围是否交叉
		int qtyEntryRowCount = dm.getEntryRowCount("qtyentry");// 批量分录行数
		for (int index = 0; index < qtyEntryRowCount; index++) {
			if (index == rowIndex) {
				continue;
			}
			BigDecimal tmpBatchStartQty = (BigDecimal) dm.getValue("qtyentrybatchstartqty", index);
			BigDecimal tmpBatchEndQty = (BigDecimal) dm.getValue("qtyentrybatchendqty", index);
			// Rows where either bound is null are left out of the overlap check.
			if (tmpBatchStartQty != null && tmpBatchEndQty != null) {
				// Ranges that only touch at a boundary are allowed. For example, 0–100 beside
				// 100–200 passes, but 0–100 beside 50–150 overlaps and is rejected.
				if (qtyEntryBatchStartQty.compareTo(tmpBatchEndQty) < 0
						&& qtyEntryBatchEndQty.compareTo(tmpBatchStartQty) > 0) {
					fv.showTipNotification(String.format(
							ResManager.loadKDString("\u7b2c%1$s\u884c\u201c\u6279\u91cf\u5f00\u59cb\u201d\u548c\u201c\u6279\u91cf\u622a\u6b62\u201d\u4e0e\u7b2c%2$s\u884c\u91cd\u53e0\u3002",
									"BatchMFTBomRangeEditPlugin_63", "mmc-pdm-formplugin", new Object[0]),
							rowIndex + 1, index + 1));
					qtyEntryEG.focusCell(rowIndex, propertyName);// 定位到当前行的修改字段
					setOldValue(fv, dm, propertyValueCDDE, propertyName, propertyOldValueObj, rowIndex);
					// Stops at the first overlapping row, so only that row is reported and the
					// value is reverted once.
					break;
				}
			}
		}
	}

	private void setupChanged(IFormView fv, IDataModel dm, Integer rowIndex, String propertyName,
			Object propertyValueObj, Object propertyOldValueObj, EntryGrid setupEntryEG,
			DynamicObject propertyValueCDDE) {
		// 安装位置不能为空
		if (rowIndex.intValue() < 0) {
			return;// 行号为非法值，返回
		}
		LocaleString olvLS = OrmLocaleValueToLocaleString(propertyValueObj);// 字段值
		LocaleString ldocLS = LocaleDynamicObjectCollectionToLocaleString(propertyValueObj, propertyName);// 字段值

		LocaleString ls = null;
		// An OrmLocaleValue takes precedence over a locale collection. If both are absent or
		// empty, an empty LocaleString is used, so ls is never null.
		if (olvLS == null) {
			if (ldocLS == null || ldocLS.size() == 0) {
				ls = new LocaleString();
			} else {
				ls = ldocLS;
			}
		} else {
			if (olvLS.size() == 0) {
				ls = new LocaleString();
			} else {
				ls = olvLS;
			}
		}
		// An empty LocaleString yields null, which the emptiness check below treats as blank.
		String curLocaleValue = ls.size() == 0 ? null : ls.getLocaleValue();
		if (StringUtils.isEmpty(curLocaleValue)) {
			// 为空-提示并还原旧值
			fv.showTipNotification(String.format(ResManager.loadKDString("\u7b2c%s\u884c\u201c\u5b89\u88c5\u4f4d\u7f6e\u201d\u4e0d\u80fd\u4e3a\u7a7a\u3002",
					"BatchMFTBomRangeEditPlugin_64", "mmc-pdm-formplugin", new Object[0]), rowIndex + 1));
			setupEntryEG.focusCell(rowIndex, propertyName);
			dm.beginInit();
			if (propertyValueCDDE != null) {
				propertyValueCDDE.beginInit();
				// Returns null when the old value is not a LocaleDynamicObjectCollection, and in
				// that case null is what gets written back.
				LocaleString oldcLS = LocaleDynamicObjectCollectionToLocaleString(propertyOldValueObj, propertyName);// 字段值
				propertyValueCDDE.set(propertyName, oldcLS);
				propertyValueCDDE.endInit();
			}
			dm.endInit();
			fv.updateView(propertyName, rowIndex.intValue());// 可见行的
		}
	}

	private void setUpQtyChanged(IFormView fv, IDataModel dm, Integer rowIndex, String propertyName,
			Object propertyOldValueObj, BigDecimal propertyValueBigDecimal, EntryGrid setupEntryEG,
			DynamicObject propertyValueCDDE) {
		if (rowIndex.intValue() < 0) {
			return;// 行号为非法值，返回
		}
		// 父项物料的数量大于等于总安装位置数量之总数
		// 父项物料的数量=dm.getValue("entryqty_set");
		BigDecimal entryQty = (BigDecimal) dm.getValue("entryqty_set");
		// 安装位置数量的总数
		int setupEntryRowCount = dm.getEntryRowCount("setupentry");
		// The edited row counts its new value, with null or non-positive values taken as 0. Other
		// rows count their stored value, with null taken as 0. For example, a total of 10 with
		// other rows at 4 and 5 and a new value of 2 sums to 11 and is rejected.
		BigDecimal setupEntryQtySum = BigDecimal.ZERO;
		for (int index = 0; index < setupEntryRowCount; index++) {
			if (index == rowIndex) {
				setupEntryQtySum = setupEntryQtySum.add(
						propertyValueBigDecimal != null && BigDecimal.ZERO.compareTo(propertyValueBigDecimal) < 0
								? propertyValueBigDecimal
								: BigDecimal.ZERO);
			} else {
				BigDecimal tmpSetupEntryQty;
				if (dm.getValue("setupentryqty", index) == null) {
					tmpSetupEntryQty = BigDecimal.ZERO;
				} else {
					tmpSetupEntryQty = (BigDecimal) dm.getValue("setupentryqty", index);
				}
				setupEntryQtySum = setupEntryQtySum.add(tmpSetupEntryQty);
			}
		}
		// A sum equal to the total quantity is accepted.
		if (entryQty.compareTo(setupEntryQtySum) < 0) {
			fv.showTipNotification(ResManager.loadKDString("\u201c\u7ec4\u4ef6\u6570\u91cf\u201d\u4e4b\u548c\u4e0d\u80fd\u5927\u4e8e\u201c\u603b\u6570\u91cf\u201d\u3002",
					"BatchMFTBomRangeEditPlugin_65", "mmc-pdm-formplugin", new Object[0]));
			setupEntryEG.focusCell(rowIndex, propertyName);// 定位
			setOldValue(fv, dm, propertyValueCDDE, propertyName, propertyOldValueObj, rowIndex);
		}
	}

	/**
	 * 还原为旧值
	 *
	 * @param fv
	 * @param dm
	 * @param propertyValueCDDE
	 * @param propertyName
	 * @param oldObject
	 * @param row
	 */
	public static void setOldValue(IFormView fv, IDataModel dm, DynamicObject propertyValueCDDE, String propertyName,
			Object oldObject, int row) {
		// The model is written only when a row entity is given, but the view cell is always
		// refreshed.
		dm.beginInit();// 更新前
		if (propertyValueCDDE != null) {
			propertyValueCDDE.beginInit();// 更新前
			// 旧 字段值
			propertyValueCDDE.set(propertyName, oldObject);
			propertyValueCDDE.endInit();// 更新后
		}
		dm.endInit();
		fv.updateView(propertyName, row);// 可见行的
	}

	/**
	 * LocaleDynamicObjectCollection转LocaleString
	 *
	 * @param ldocObj
	 * @param propName-LocaleDynamicObjectCollection中saveText字段的实体属性名称
	 * @return
	 */
	public static LocaleString LocaleDynamicObjectCollectionToLocaleString(Object ldocObj, String propName) {
		// Returns null for null input, an empty property name, a value that is not a
		// LocaleDynamicObjectCollection, no current locale id, or no row with a locale id. It
		// never returns an empty LocaleString.
		if (ldocObj == null || StringUtils.isEmpty(propName)) {
			return null;
		}
		LocaleString ls = new LocaleString();
		LocaleDynamicObjectCollection ldoc = ldocObj instanceof LocaleDynamicObjectCollection
				? (LocaleDynamicObjectCollection) ldocObj
				: null;
		IDataEntityProperty localeDEP = ldoc == null ? null : ldoc.getLocaleIdProperty();
		String localeDEPName = localeDEP == null ? null : localeDEP.getName();
		int ldocSize = ldoc == null ? 0 : ldoc.size();

		Object localeIDObj = ldoc == null || localeDEP == null ? null
				: ldoc.getCurrentLocaleValue(localeDEP);
		String localeID = localeIDObj == null ? null : localeIDObj.toString();
		if (StringUtils.isEmpty(localeID)) {

		} else {
			// Each row adds one item keyed by that row's locale id, and rows without a locale id
			// are skipped.
			for (int ldocIndex = 0; ldocIndex < ldocSize && ldoc != null
					&& ldoc.isEmpty() == false; ldocIndex++) {
				DynamicObject ldo = ldoc.get(ldocIndex);
				if (ldo == null || StringUtils.isEmpty(localeDEPName)) {
					continue;
				}
				String tmpLocaleID = ldo.getString(localeDEPName);
				if (StringUtils.isEmpty(tmpLocaleID)) {
					continue;
				}
				// 每种语言的值以语言代号作为key，存在value
				String localeText = ldo.getString(propName);
				ls.setItem(tmpLocaleID, localeText);
			}
		}
		return ls.size() == 0 ? null : ls;
	}

	/**
	 * OrmLocaleValue转LocaleString
	 *
	 * @param olvObj
	 * @return
	 */
	public static LocaleString OrmLocaleValueToLocaleString(Object olvObj) {
		// Like the collection conversion, this returns null rather than an empty LocaleString. A
		// value that is not an OrmLocaleValue also gives null.
		if (olvObj == null) {
			return null;
		}
		LocaleString ls = new LocaleString();
		OrmLocaleValue olv = olvObj instanceof OrmLocaleValue ? (OrmLocaleValue) olvObj : null;
		Set olvKeySet = olv == null ? null : olv.keySet();
		Iterator olvIterator = olvKeySet == null ? null : olvKeySet.iterator();
		if (olvIterator != null) {
			while (olvIterator.hasNext()) {
				Object olvKeyObj = olvIterator.next();
				String olvKey = olvKeyObj == null ? null : olvKeyObj.toString();
				// Entries with a null or empty locale key are dropped.
				if (StringUtils.isEmpty(olvKey)) {
					continue;
				}
				String olvValue = olv.get(olvKey);
				ls.setItem(olvKey, olvValue);
			}
		}
		return ls.size() == 0 ? null : ls;
	}

	/**
	 * 分录，新增行后
	 */
	@Override
	public void afterAddRow(AfterAddRowEventArgs event) {
		IFormView fv = this.getView();
		IDataModel dm = this.getModel();
		// 分录标识
		String epName = event.getEntryProp().getName();
		RowDataEntity[] rdes = event.getRowDataEntities();
		// There is nothing to initialise when no rows were added.
		if (rdes == null || rdes.length == 0) {
			return;
		}
		IPageCache pc = this.getPageCache();

		int rdesSize = rdes.length;

		// Only component rows and batch rows get defaults. Setup rows and any other entry are left
		// as added.
		switch (epName) {
		case "entry":
			// 组件清单
			// 更新 生效日期
			addRowEntry(fv, dm, rdes, rdesSize);
			break;
		case "setupentry":
			// 安装位置 不需要处理
			break;
		case "qtyentry":
			// 批量
			addRowQtyEntry(fv, dm, pc, rdesSize, rdes);
			break;
		default:
			break;
		}
	}

	/**
	 * 新增分录行
	 *
	 * @param fv
	 * @param dm
	 * @param rdes
	 * @param rdesSize
	 */
	private void addRowEntry(IFormView fv, IDataModel dm, RowDataEntity[] rdes, int rdesSize) {
		if (fv == null || dm == null) {
			return;
		} else if (rdesSize < 1) {
			return;
		}

		// Iterates the array itself; rdesSize is used only for the guard above.
		for (int i = 0; i < rdes.length; i++) {
			// 当前行号-组件清单
			int index = rdes[i].getRowIndex();
			// 设置“生效日期”
			dm.setValue("entryvaliddate", this.effectiveDate, index);
			fv.updateView("entryvaliddate", index);// 可见行的

			// 设置“变更类型”
			if (!StringUtils.isEmpty(changeTypeParam)) {
				dm.setValue("changetype", changeTypeParam, index);
				fv.updateView("changetype", index);// 可见行的
				initCotrolStatus(changeTypeParam, fv, dm, index);
			}
		}
	}

}
