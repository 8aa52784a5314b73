package kd.mmc.pdm.formplugin.batchmftbom;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pdm.common.enums.MFTBOMEntryOwnerTypeEnum;
import kd.mmc.pdm.common.enums.MaterialAttrEnum;
import kd.mmc.pdm.common.util.MMCUtils;

public class BatchMFTBomRangeEditPlugin extends AbstractFormPlugin implements TabSelectListener, BeforeF7SelectListener,
		HyperLinkClickListener {
	/** 变更类型参数 */
	private String changeTypeParam = "A";
	/**
	 * 批量修改-仓库
	 *
	 * @param fv 表单
	 * @param dm 表单模型
	 * @param propertyName 属性名
	 * @param propertyValuePK 属性值主键
	 */
	private void batchWarehouse(IFormView fv, IDataModel dm, String propertyName, Long propertyValuePK) {
		// Out warehouse pairs with out location; any other property name falls back to the
		// ordinary location field.
		String locationKey = "entrylocation_ctrl";
		if (StringUtils.equalsIgnoreCase(propertyName, "entryoutwarehouse_ctrl")) {
			locationKey = "entryoutlocation_ctrl";
		}
		DynamicObject entryLocationDO = (DynamicObject) MMCUtils.getDataModelDynamicObjectData(dm, locationKey);
		Object entryLocationPKObj = (entryLocationDO == null) ? null : entryLocationDO.getPkValue();
		// A missing location becomes key 0. A key whose text is not numeric makes parseLong throw
		// NumberFormatException.
		Long entryLocationPK = (entryLocationPKObj == null) ? Long.valueOf(0L)
				: Long.parseLong(entryLocationPKObj.toString());
		boolean isBelongWarehouse = false;
		boolean isopenlocation = false;
		if (propertyValuePK.longValue() > 0L) {
			StringBuilder sb = new StringBuilder();
			sb.setLength(0);
			sb.append("masterid");
			sb.append(", number");
			sb.append(", name");
			sb.append(", isopenlocation");
			sb.append(", entryentity");
			sb.append(", entryentity.seq");
			sb.append(", entryentity.location");
			sb.append(", entryentity.location.masterid");
			sb.append(", entryentity.location.number");
			sb.append(", entryentity.location.name");
			DynamicObject warehouseDO = BusinessDataServiceHelper.loadSingle(propertyValuePK, "bd_warehouse",
					sb.toString());
			DynamicObjectCollection warehouseEntryDOC = (warehouseDO == null) ? null
					: warehouseDO.getDynamicObjectCollection("entryentity");
			int warehouseEntryDOCSize = (warehouseEntryDOC == null) ? 0 : warehouseEntryDOC.size();
			isopenlocation = MMCUtils.getDynamicObjectBooleanData(warehouseDO, "isopenlocation");
			for (int index = 0; index < warehouseEntryDOCSize; index++) {
				if ((warehouseEntryDOC == null) || (warehouseEntryDOC.isEmpty())) {
					break;
				}
				DynamicObject warehouseEntryDO = (DynamicObject) warehouseEntryDOC.get(index);
				if (warehouseEntryDO != null) {
					DynamicObject locationDO = (DynamicObject) MMCUtils
							.getDynamicObjectDynamicObjectData(warehouseEntryDO, "location");
					Object locationPKObj = (locationDO == null) ? null : locationDO.getPkValue();
					Long locationPK = (locationPKObj == null) ? Long.valueOf(0L)
							: Long.parseLong(locationPKObj.toString());
					// Keys of 0 or less never match, so an empty location never counts as
					// belonging. The loop does not stop at the first match.
					if ((entryLocationPK.longValue() > 0L) && (locationPK.longValue() > 0L)
							&& (locationPK.compareTo(entryLocationPK) == 0)) {
						isBelongWarehouse = true;
					}
				}
			}
		}
		// A location not listed under the chosen warehouse is cleared before deciding enablement.
		// With no warehouse (key 0 or less) nothing is loaded, so the location is always cleared
		// and locked.
		if (!isBelongWarehouse) {
			dm.setValue(locationKey, null);
		}
		// Location stays editable only when the warehouse has location management turned on.
		// Otherwise it is locked and cleared, even if it matched one of the warehouse's locations
		// above.
		if (isopenlocation) {
			BatchBomRangePropertyChange.setContorlEnable(fv, true, -1, this.changeTypeParam, locationKey);
		} else {
			fv.setEnable(Boolean.FALSE, new String[] { locationKey });
			dm.setValue(locationKey, null);
		}
	}

	/**
	 * 批量修改-供应组织
	 *
	 * @param fv 表单
	 * @param dm 表单模型
	 * @param propertyValuePK 属性值主键
	 */
	private void batchSupplyORG(IFormView fv, IDataModel dm, Long propertyValuePK) {
		// Both warehouse and location are cleared on every change, since values picked under the
		// previous organization may not apply. Location stays locked until a warehouse is chosen.
		if (propertyValuePK.longValue() > 0L) {
			BatchBomRangePropertyChange.setContorlEnable(fv, true, -1, this.changeTypeParam, "entrywarehouse_ctrl");

			fv.setEnable(Boolean.FALSE, new String[] { "entrylocation_ctrl" });

			fv.setVisible(Boolean.TRUE, new String[] { "entrywarehouse_ctrl", "entrylocation_ctrl" });
			dm.setValue("entrywarehouse_ctrl", null);
			dm.setValue("entrylocation_ctrl", null);
		} else {
			dm.setValue("entrywarehouse_ctrl", null);
			dm.setValue("entrylocation_ctrl", null);
			fv.setEnable(Boolean.FALSE, new String[] { "entrywarehouse_ctrl", "entrylocation_ctrl" });
		}
	}

	/**
	 * 批量修改-出库组织
	 *
	 * @param fv 表单
	 * @param dm 表单模型
	 * @param propertyValuePK 属性值主键
	 */
	private void batchOutORG(IFormView fv, IDataModel dm, Long propertyValuePK) {
		if (propertyValuePK.longValue() > 0L) {
			BatchBomRangePropertyChange.setContorlEnable(fv, true, -1, this.changeTypeParam, "entryoutwarehouse_ctrl");

			fv.setEnable(Boolean.FALSE, new String[] { "entryoutlocation_ctrl" });

			fv.setVisible(Boolean.TRUE, new String[] { "entryoutwarehouse_ctrl", "entryoutlocation_ctrl" });
			dm.setValue("entryoutwarehouse_ctrl", null);
			dm.setValue("entryoutlocation_ctrl", null);
		} else {
			dm.setValue("entryoutwarehouse_ctrl", null);
			dm.setValue("entryoutlocation_ctrl", null);
			fv.setEnable(Boolean.FALSE, new String[] { "entryoutwarehouse_ctrl", "entryoutlocation_ctrl" });
		}
	}

	/**
	 * 批量修改-是否库存调拨
	 *
	 * @param fv 表单
	 * @param dm 表单模型
	 * @param propertyValueBoolean 属性值
	 */
	private void batchStockAlloc(IFormView fv, IDataModel dm, boolean propertyValueBoolean) {
		// Only the out organization becomes editable here. Out warehouse and location are shown
		// but enabled later by the organization and warehouse handlers.
		if (propertyValueBoolean) {
			fv.setEnable(Boolean.TRUE, new String[] { "entryoutorg_ctrl" });
			fv.setVisible(Boolean.TRUE, new String[] { "entryoutorg_ctrl", "entryoutwarehouse_ctrl", "entryoutlocation_ctrl" });
			dm.setValue("entryoutorg_ctrl", null);
			dm.setValue("entryoutwarehouse_ctrl", null);
			dm.setValue("entryoutlocation_ctrl", null);
		} else {
			dm.setValue("entryoutorg_ctrl", null);
			dm.setValue("entryoutwarehouse_ctrl", null);
			dm.setValue("entryoutlocation_ctrl", null);
			fv.setEnable(Boolean.FALSE, new String[] { "entryoutorg_ctrl", "entryoutwarehouse_ctrl", "entryoutlocation_ctrl" });
			fv.setVisible(Boolean.FALSE, new String[] { "entryoutorg_ctrl", "entryoutwarehouse_ctrl", "entryoutlocation_ctrl" });
		}
	}

	/**
	 * 批量修改-货主类型
	 *
	 * @param fv 表单
	 * @param dm 表单模型
	 * @param rowIndex 行号
	 * @param propertyValueStr 属性值
	 */
	private void batchOWNERType(IFormView fv, IDataModel dm, int rowIndex, String propertyValueStr) {
		// Supplier or customer owners open the owner field and clear supply org, warehouse and
		// location. They also fix the issue mode to "11040" and switch stock transfer off.
		if ((MFTBOMEntryOwnerTypeEnum.SUPPLIER.getValue().equalsIgnoreCase(propertyValueStr))
				|| (MFTBOMEntryOwnerTypeEnum.CUSTOMER.getValue().equalsIgnoreCase(propertyValueStr))) {
			BatchBomRangePropertyChange.setContorlEnable(fv, true, -1, this.changeTypeParam, "entryowner_ctrl");
			fv.setVisible(Boolean.TRUE, new String[] { "entryowner_ctrl" });
			dm.setValue("entrysupplyorg_ctrl", null);
			dm.setValue("entrywarehouse_ctrl", null);
			dm.setValue("entrylocation_ctrl", null);
			dm.setValue("entryissuemode_ctrl", "11040");
			dm.setValue("entryisstockalloc_ctrl", Boolean.FALSE);
		} else {
			fv.setEnable(Boolean.FALSE, new String[] { "entryowner_ctrl" });

			// entryseq_ctrl is 1-based: seq 3 reads entry row 2, and seq 0 or less asks for row
			// -1. With no row entity nothing is refilled.
			int entrySeq = MMCUtils.getDataModelIntegerData(dm, "entryseq_ctrl");
			int entryRowIndex = (entrySeq < 1) ? -1 : entrySeq - 1;
			DynamicObject entryDO = (DynamicObject) dm.getEntryRowEntity("entry", entryRowIndex);
			if (entryDO == null) {
				return;
			}
			// Change type "C" reads defaults from the new material field. The change type is read
			// at rowIndex, not at the row found from the sequence.
			String changeType = MMCUtils.getDataModelStringData(dm, "changetype", rowIndex);
			String materFieldN;
			if (StringUtils.equals(changeType, "C")) {
				materFieldN = "new_entrymaterial";
			} else {
				materFieldN = "entrymaterial";
			}
			DynamicObject materialInfDo = (DynamicObject) MMCUtils.getDynamicObjectDynamicObjectData(entryDO, materFieldN);
			Long infoPk = Long.valueOf(MMCUtils.getDynamicObjectPK(materialInfDo));
			if (infoPk > 0) {
				DynamicObject newMaterialInfo = (DynamicObject) BusinessDataServiceHelper.loadSingle(infoPk,
						"bd_materialmftinfo");
				DynamicObject entrySupplyOrg = (DynamicObject) MMCUtils
						.getDynamicObjectDynamicObjectData(newMaterialInfo, "supplyorgunitid");
				Object entrySupplyOrgPKObject = (entrySupplyOrg == null) ? null : entrySupplyOrg.getPkValue();
				// Only Long keys are used. Any other key type counts as 0, so the field is set to
				// null.
				Long entrySupplyOrgPK = (entrySupplyOrgPKObject instanceof Long)
						? ((Long) entrySupplyOrgPKObject).longValue()
						: 0L;
				dm.setValue("entrysupplyorg_ctrl", (entrySupplyOrgPK.longValue() <= 0L) ? null : entrySupplyOrgPK);
				DynamicObject entrywarehouse = (DynamicObject) MMCUtils
						.getDynamicObjectDynamicObjectData(newMaterialInfo, "warehouse");
				Object entrywarehousePKObject = (entrywarehouse == null) ? null : entrywarehouse.getPkValue();
				Long entrywarehousePK = (entrywarehousePKObject instanceof Long)
						? ((Long) entrywarehousePKObject).longValue()
						: 0L;
				dm.setValue("entrywarehouse_ctrl", (entrywarehousePK.longValue() <= 0L) ? null : entrywarehousePK);
				DynamicObject entryLocation = (DynamicObject) MMCUtils
						.getDynamicObjectDynamicObjectData(newMaterialInfo, "location");
				Object entryLocaltionPKObject = (entryLocation == null) ? null : entryLocation.getPkValue();
				Long entryLocaltionPK = (entryLocaltionPKObject instanceof Long)
						? ((Long) entryLocaltionPKObject).longValue()
						: 0L;
				dm.setValue("entrylocation_ctrl", (entryLocaltionPK.longValue() <= 0L) ? null : entryLocaltionPK);

				boolean isBulk = MMCUtils.getDynamicObjectBooleanData(entryDO, "entryisbulkmaterial");
				// Bulk materials keep their current issue mode; the material default is applied
				// only to non-bulk ones.
				if (!isBulk) {
					dm.setValue("entryissuemode_ctrl", MMCUtils.getDynamicObjectData(newMaterialInfo, "issuemode"));
				}
				Boolean entryIsStockAlloc = MMCUtils.getDynamicObjectBooleanData(newMaterialInfo, "isstockallot");
				dm.setValue("entryisstockalloc_ctrl", entryIsStockAlloc);
				DynamicObject entryOutOrg = (DynamicObject) MMCUtils
						.getDynamicObjectDynamicObjectData(newMaterialInfo, "outstorageunit");
				Object entryOutOrgPKObject = (entryOutOrg == null) ? null : entryOutOrg.getPkValue();
				Long entryOutOrgPK = (entryOutOrgPKObject instanceof Long) ? ((Long) entryOutOrgPKObject).longValue()
						: 0L;
				dm.setValue("entryoutorg_ctrl", (entryOutOrgPK.longValue() <= 0L) ? null : entryOutOrgPK);
				DynamicObject entryOutWarehouse = (DynamicObject) MMCUtils
						.getDynamicObjectDynamicObjectData(newMaterialInfo, "outwarehouse");
				Object entryOutWarehousePKObject = (entryOutWarehouse == null) ? null : entryOutWarehouse.getPkValue();
				Long entryOutWarehousePK = (entryOutWarehousePKObject instanceof Long)
						? ((Long) entryOutWarehousePKObject).longValue()
						: 0L;
				dm.setValue("entryoutwarehouse_ctrl", (entryOutWarehousePK.longValue() <= 0L) ? null : entryOutWarehousePK);
				DynamicObject entryOutLocation = (DynamicObject) MMCUtils
						.getDynamicObjectDynamicObjectData(newMaterialInfo, "outwarelocation");
				Object entryOutLocationPKObject = (entryOutLocation == null) ? null : entryOutLocation.getPkValue();
				Long entryOuLocationPK = (entryOutLocationPKObject instanceof Long)
						? ((Long) entryOutLocationPKObject).longValue()
						: 0L;
				dm.setValue("entryoutlocation_ctrl", (entryOuLocationPK.longValue() <= 0L) ? null : entryOuLocationPK);
			}
		}
	}

	/**
	 * 批量修改-物料属性
	 *
	 * @param fv 表单
	 * @param dm 表单模型
	 * @param rowIndex 行号
	 * @param propertyValueStr 属性值
	 */
	private void batchMaterialATTR(IFormView fv, IDataModel dm, int rowIndex, String propertyValueStr) {
		if ((rowIndex < 0) || (fv == null) || (dm == null)) {
			return;
		}
		// An empty attribute forces jump level off and locks it.
		if (StringUtils.isEmpty(propertyValueStr)) {
			dm.setValue("entryisjumplevel", Boolean.valueOf(false), rowIndex);
			fv.setEnable(Boolean.valueOf(false), rowIndex, new String[] { "entryisjumplevel" });
		} else {
			// Fabricated and external-process parts leave the jump level value as it is and make
			// it editable. Purchased forces off and phantom forces on, both locked. Any other
			// value changes nothing.
			if ((MaterialAttrEnum.FABRICATEDPART.getValue().equalsIgnoreCase(propertyValueStr))
					|| (MaterialAttrEnum.EXTERNALPROCESSINPART.getValue().equalsIgnoreCase(propertyValueStr))) {
				fv.setEnable(Boolean.valueOf(true), rowIndex, new String[] { "entryisjumplevel" });
			} else {
				if (MaterialAttrEnum.PURCHASEDPART.getValue().equalsIgnoreCase(propertyValueStr)) {
					dm.setValue("entryisjumplevel", Boolean.valueOf(false), rowIndex);
					fv.setEnable(Boolean.valueOf(false), rowIndex, new String[] { "entryisjumplevel" });
				} else if (MaterialAttrEnum.PHANTOMPART.getValue().equalsIgnoreCase(propertyValueStr)) {
					dm.setValue("entryisjumplevel", Boolean.valueOf(true), rowIndex);
					fv.setEnable(Boolean.valueOf(false), rowIndex, new String[] { "entryisjumplevel" });
				}
			}
		}
		// The tab refresh runs on every path except the early return for bad arguments.
		BatchBomRangePropertyChange.updateTabPage(null, false, fv, dm);
	}

	/**
	 * 校验分录生效、失效日期
	 *
	 * @param fv 表单
	 * @param dm 表单模型
	 * @param rowIndex 行号
	 * @param propertyName 属性名
	 * @param propertyValueDate 属性值日期
	 * @param entryGrid 表格
	 * @param propertyValueCDDE 属性值动态对象
	 * @param propertyOldValueObj 属性旧值
	 */
	private void entryDataChanged(IFormView fv, IDataModel dm, Integer rowIndex, String propertyName,
			Date propertyValueDate, EntryGrid entryGrid, DynamicObject propertyValueCDDE, Object propertyOldValueObj) {
		// The edited date comes from the event value; the other date is read from the model row.
		Date entryValidDate = (propertyName.equalsIgnoreCase("entryvaliddate")) ? propertyValueDate
				: (Date) dm.getValue("entryvaliddate", rowIndex.intValue());
		Date entryInvalidDate = (propertyName.equalsIgnoreCase("entryinvaliddate")) ? propertyValueDate
				: (Date) dm.getValue("entryinvaliddate", rowIndex.intValue());
		if (entryValidDate == null) {
			// The message shows a 1-based row, so rowIndex 0 reads as row 1.
			fv.showTipNotification(
					String.format(ResManager.loadKDString("组件分录第%s行“生效日期”不能为空。", "BatchMFTBomRangeEditPlugin_54",
							"mmc-pdm-formplugin", new Object[0]), new Object[] { Integer.valueOf(rowIndex.intValue() + 1) }));
			entryGrid.focusCell(rowIndex, propertyName);
			if (propertyOldValueObj != null) {
				BatchMFTBomRangeEditPlugin.setOldValue(fv, dm, propertyValueCDDE, "entryvaliddate", propertyOldValueObj,
						rowIndex.intValue());
			} else {
				// With no old value, an empty valid date is replaced by the current date and time.
				BatchMFTBomRangeEditPlugin.setOldValue(fv, dm, propertyValueCDDE, "entryvaliddate", new Date(),
						rowIndex.intValue());
			}
			// Returning here skips the invalid-date and ordering checks until the valid date is
			// set.
			return;
		}

		if (entryInvalidDate == null) {
			fv.showTipNotification(
					String.format(ResManager.loadKDString("组件分录第%s行“失效日期”不能为空。", "BatchMFTBomRangeEditPlugin_55",
							"mmc-pdm-formplugin", new Object[0]), new Object[] { Integer.valueOf(rowIndex.intValue() + 1) }));
			entryGrid.focusCell(rowIndex, propertyName);
			if (propertyOldValueObj != null) {
				BatchMFTBomRangeEditPlugin.setOldValue(fv, dm, propertyValueCDDE, "entryinvaliddate", propertyOldValueObj,
						rowIndex.intValue());
			} else {
				// With no old value, an empty invalid date becomes 2999-12-31 00:00:00 in the JVM
				// default time zone. The literal matches the pattern, so the catch only wraps the
				// checked ParseException.
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				try {
					BatchMFTBomRangeEditPlugin.setOldValue(fv, dm, propertyValueCDDE, "entryinvaliddate",
							simpleDateFormat.parse("2999-12-31 00:00:00"), rowIndex.intValue());
				} catch (ParseException e) {
					throw new KDBizException(e,
							new ErrorCode(
									"dateParseException", ResManager.loadKDString("日期转换错误",
											"BatchMFTBomRangeEditPlugin_56", "mmc-pdm-formplugin", new Object[0])),
							new Object[] { "" });
				}
			}
			return;
		}

		// Date.after is strict, so equal valid and invalid dates pass even though the message asks
		// for the invalid date to be later. On failure only the field just edited goes back to its
		// old value, which may be null.
		if (entryValidDate.after(entryInvalidDate)) {
			fv.showTipNotification(
					String.format(ResManager.loadKDString("组件分录第%s行“失效日期”必须大于“生效日期”。",
							"BatchMFTBomRangeEditPlugin_57", "mmc-pdm-formplugin",
							new Object[0]), new Object[] { Integer.valueOf(rowIndex.intValue() + 1) }));
			entryGrid.focusCell(rowIndex, propertyName);
			BatchMFTBomRangeEditPlugin.setOldValue(fv, dm, propertyValueCDDE, propertyName, propertyOldValueObj,
					rowIndex.intValue());
		}
	}
}
