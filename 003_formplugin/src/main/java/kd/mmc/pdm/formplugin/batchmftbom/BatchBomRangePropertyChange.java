/*
 * Keeps the component rows of a batch BOM change form and their sub-tab panels in step when a
 * row's material changes. entryMaterialChanged is the entry point: it resets the row's version and
 * configured code, fills the row's defaults from the chosen material and a few database loads, and
 * then calls updateTabPage. updateTabPage copies the grid's focused row into the sub-tab fields
 * named by a suffix, but only after checkTabPageVisible allows that tab. Editability goes through
 * setContorlEnable, which reads the static modifyField list that setModifyField replaces for every
 * caller. handleVersion picks the BOM version that is effective now for a material and
 * organisation.
 */
package kd.mmc.pdm.formplugin.batchmftbom;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.pdm.common.enums.MFTBOMEntryOwnerTypeEnum;
import kd.mmc.pdm.common.enums.MFTBOMEntryQtyTypeEnum;
import kd.mmc.pdm.common.enums.MFTBOMEntryTypeEnum;
import kd.mmc.pdm.common.enums.MaterialAttrEnum;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 * Stateless helper except for modifyField; every member is static, so callers pass the view and
 * data model in on each call.
 */
public class BatchBomRangePropertyChange {

    private static final String NEW_ENTRYMATERIAL = "new_entrymaterial";
    private static final String NEW_ENTRYVERSION = "new_entryversion";
    private static final String NEW_ENTRYAUXPROPERTY = "new_entryauxproperty";
    /**
     * Shared by all callers in the JVM. It decides which fields stay editable on rows whose change
     * type is neither "D" nor "A". The initial capacity 3 is only a sizing hint.
     */
    private static List<String> modifyField = new ArrayList<String>(3);
    private static final String CONFIG_CODE = "entryconfiguredcode";
    private static final String NEW_CONFIG_CODE = "new_entryconfiguredcode";

    /**
     * Stores the caller's list reference as it is, so later changes the caller makes to that list
     * affect setContorlEnable. Passing null makes setContorlEnable disable every field on rows of
     * other change types.
     */
    public static void setModifyField(List<String> modifyField) {
        BatchBomRangePropertyChange.modifyField = modifyField;
    }

    /**
     * 表体物料改变时，带出子项的内容
     * @param fv 页面
     * @param dm
     * @param propertyName
     * @param rowIndex 改变的行索引
     * @param oldValue
     * @param newValue
     * @param changeOrg
     * @param staticTypeDo
     */
    public static void entryMaterialChanged(IFormView fv, IDataModel dm, String propertyName, int rowIndex,
                                            DynamicObject oldValue, DynamicObject newValue, Long changeOrg,
                                            DynamicObject staticTypeDo) {
        // A negative row or a cleared material (null newValue) returns at once, so the row's
        // previous defaults are neither refreshed nor cleared.
        if ((rowIndex < 0) || (newValue == null)) {
            return;
        }
        // The change type decides which field set is reset and whether the rest of the defaults
        // are filled.
        String changeType = MMCUtils.getDataModelStringData(dm, "changetype", rowIndex);//变更类型
        //----------------------------------------------------------------------
        // 获取数据属性
        DynamicObject entryMFTInfoMasterDO = newValue.getDynamicObject("masterid");//生产物料信息
        String verFieldName = "entryversion";
        String auxFieldName = "entryauxproperty";
        String configCodeName = CONFIG_CODE;
        // Rows of change type "C" carry both an original and a new material, each with its own
        // version and configured-code fields. propertyName chooses the trio, and any other
        // property name keeps the unprefixed fields.
        if (StringUtils.equals(changeType, "C")) {
            switch (propertyName) {
            case "entrymaterial":
                verFieldName = "entryversion";
                auxFieldName = "entryauxproperty";
                configCodeName = CONFIG_CODE;
                break;
            case NEW_ENTRYMATERIAL:
                verFieldName = NEW_ENTRYVERSION;
                auxFieldName = NEW_ENTRYAUXPROPERTY;
                configCodeName = NEW_CONFIG_CODE;
                break;
            default:
                break;
            }
            // Clearing first means setEntryVerSion finds no existing version to check. If the same
            // material is picked again, setEntryVerSion returns before handleVersion, so the
            // version stays empty.
            dm.setValue(verFieldName, null, rowIndex);// 先清空版本
            setEntryVerSion(dm, verFieldName, entryMFTInfoMasterDO, rowIndex, oldValue, newValue, changeOrg, staticTypeDo);
            setEntryConfigCode(dm, configCodeName, oldValue, newValue, rowIndex);
            // For "C" rows, an edit of the original material stops here. Only its version and
            // configured code are reset; the remaining defaults are filled only when
            // new_entrymaterial changes.
            if (StringUtils.equals("entrymaterial", propertyName)) {
                return;
            }
        } else {
            // For other change types the version is not cleared first. setEntryVerSion therefore
            // keeps an existing version whose material matches the master, unless handleVersion
            // returns a positive id that replaces it.
            setEntryVerSion(dm, verFieldName, entryMFTInfoMasterDO, rowIndex, oldValue, newValue, changeOrg, staticTypeDo);
            setEntryConfigCode(dm, configCodeName, oldValue, newValue, rowIndex);
        }
        // Uses the master's base unit when a master exists, otherwise the material's own base
        // unit.
        DynamicObject mftUnitDO = entryMFTInfoMasterDO == null ? newValue.getDynamicObject("baseunit")
            : entryMFTInfoMasterDO.getDynamicObject("baseunit");//基本单位
        Object entryTypeObject = dm.getValue("entrytype", rowIndex);//组件类型(默认为部件)
        String entryType = entryTypeObject == null ? null : entryTypeObject.toString();
        // The component unit is written only when the entry type matches STORAGE. For other types
        // the unit the row already holds is kept.
        if (MFTBOMEntryTypeEnum.STORAGE.getValue().equalsIgnoreCase(entryType)) {
            dm.setValue("entryunit", mftUnitDO, rowIndex);//组件单位
        }
        // 清空子信息项数据
        Long propertyValuePK = (newValue.getPkValue() == null) ? 0
            : Long.parseLong(newValue.getPkValue().toString());
        // A null primary key counts as 0. Any pk that is not numeric would make Long.parseLong
        // above throw. For 0, jump level is forced to false and locked on this row without any
        // change-type check.
        if (propertyValuePK <= 0) {

            dm.setValue("entryisjumplevel", false, rowIndex);
            fv.setEnable(Boolean.valueOf(false), rowIndex, new String[] {"entryisjumplevel"});
        }
        else {
            // A saved material makes jump level editable only as far as the change-type and
            // modifyField rules in setContorlEnable allow.
            setContorlEnable(fv, true, rowIndex, changeType, "entryisjumplevel");//是否跳阶
        }
        Boolean entryIsBulkMaterial = MMCUtils.getDynamicObjectBooleanData(newValue, "isbulkmaterial");//是否散料
        dm.setValue("entryisbulkmaterial", entryIsBulkMaterial, rowIndex);//是否散料
        String entryIsBackFlush = MMCUtils.getDynamicObjectStringData(newValue, "isbackflush");//是否倒冲原材料
        dm.setValue("entryisbackflush", entryIsBackFlush, rowIndex);//是否倒冲原材料
        String entryIssueMode = MMCUtils.getDynamicObjectStringData(newValue, "issuemode");//发料模式
        dm.setValue("entryissuemode", entryIssueMode, rowIndex);//发料模式
        // A row with no owner type is treated as "bos_org" for the supply and warehouse branch
        // below.
        String entryOwnerType = MMCUtils.getDataModelStringData(dm, "entryownertype", rowIndex);//货主类型
        if (entryOwnerType == null) {
            entryOwnerType = "bos_org";
        }
        // 仓库和货位需查询数据库
         DynamicObject newMaterialInfo = newValue;
         // Loads the bd_materialmftinfo record by the same pk. Warehouse, location and outbound
         // location are read from this loaded record, while supply org and the outbound org and
         // warehouse come from newValue. With pk 0, newValue itself is used.
         if (propertyValuePK > 0){
         newMaterialInfo =
             BusinessDataServiceHelper.loadSingle(propertyValuePK, "bd_materialmftinfo");
         }
        // 非组织货主时不进入此IF，仓库，货位将为null
        if ((propertyValuePK > 0) &&
        StringUtils.equalsIgnoreCase(entryOwnerType, MFTBOMEntryOwnerTypeEnum.ORG.getValue())) {

            // Reached only for a saved material whose owner type equals the ORG enum value. Supply
            // org, warehouse and location are filled only in that case.
            DynamicObject entrySupplyOrg =
                MMCUtils.getDynamicObjectDynamicObjectData(newValue, "supplyorgunitid");//供应组织
            Object entrySupplyOrgPKObject = (entrySupplyOrg == null) ? null : entrySupplyOrg.getPkValue();
            // Only a Long pk is accepted; any other pk type maps to 0, and 0 writes null instead
            // of an id. For example, a supply org with pk 88L writes 88, while a missing org
            // writes null.
            Long entrySupplyOrgPK = (entrySupplyOrgPKObject instanceof Long) ? (Long)entrySupplyOrgPKObject
                : Long.valueOf(0L);
            dm.setValue("entrysupplyorg", (entrySupplyOrgPK.longValue() <= 0L) ? null
                : entrySupplyOrgPK, rowIndex);//供应组织
            DynamicObject entrywarehouse =
                MMCUtils.getDynamicObjectDynamicObjectData(newMaterialInfo, "warehouse");
            Object entrywarehousePKObject = (entrywarehouse == null) ? null : entrywarehouse.getPkValue();
            Long entrywarehousePK = (entrywarehousePKObject instanceof Long) ? (Long)entrywarehousePKObject
                : Long.valueOf(0L);
            dm.setValue("entrywarehouse", (entrywarehousePK.longValue() <= 0L) ? null
                : entrywarehousePK, rowIndex);//仓库
            // Reloads the warehouse from bd_warehouse so that isopenlocation comes from the
            // warehouse record. When the pk is 0, the reference taken from the material info
            // (possibly null) is checked instead.
            if (entrywarehousePK > 0) {
                // entryWarehouseDO是BD_Warehouse表，属性形式
                entrywarehouse =
                    BusinessDataServiceHelper.loadSingle(entrywarehousePK, "bd_warehouse");
            }
            boolean isUseLocal = false;
            // The location is kept only when the warehouse uses location management. Otherwise the
            // location is cleared, so a location left over from the previous material cannot stay
            // on a warehouse without locations.
            isUseLocal = MMCUtils.getDynamicObjectBooleanData(entrywarehouse, "isopenlocation");
            if (isUseLocal) {
                DynamicObject entryLocation =
                    MMCUtils.getDynamicObjectDynamicObjectData(newMaterialInfo, "location");
                Object entryLocaltionPKObject =
                    (entryLocation == null) ? null : entryLocation.getPkValue();
                Long entryLocaltionPK = (entryLocaltionPKObject instanceof Long)
                    ? (Long)entryLocaltionPKObject : Long.valueOf(0L);
                dm.setValue("entrylocation",
                    (entryLocaltionPK.longValue() <= 0L) ? null : entryLocaltionPK, rowIndex);//货位
            }
            else {
                dm.setValue("entrylocation", null, rowIndex);//货位
            }
        }
        else {
            // A non-org owner or an unsaved material clears all three fields, dropping values from
            // a previous material.
            dm.setValue("entrysupplyorg", null, rowIndex);
            dm.setValue("entrywarehouse", null, rowIndex);
            dm.setValue("entrylocation", null, rowIndex);
        }
        // Stock allocation, key part and the outbound fields are filled from newValue whatever the
        // owner type.
        Boolean entryIsStockAlloc = newValue.getBoolean("isstockallot");//是否备料
        dm.setValue("entryisstockalloc", entryIsStockAlloc, rowIndex);
        Boolean entryIsKey = newValue.getBoolean("iskeypart");//是否关键件
        dm.setValue("entryiskey", entryIsKey, rowIndex);
        DynamicObject entryOutOrg = newValue.getDynamicObject("outstorageunit");//发货组织
        Object entryOutOrgPKObject = (entryOutOrg == null) ? null : entryOutOrg.getPkValue();
        Long entryOutOrgPK =
            (entryOutOrgPKObject instanceof Long) ? (Long)entryOutOrgPKObject : Long.valueOf(0L);
        dm.setValue("entryoutorg", (entryOutOrgPK.longValue() <= 0L) ? null : entryOutOrgPK, rowIndex);//发货组织
        DynamicObject entryOutWarehouse = newValue.getDynamicObject("outwarehouse");//发货仓库
        Object entryOutWarehousePKObject =
            (entryOutWarehouse == null) ? null : entryOutWarehouse.getPkValue();
        Long entryOutWarehousePK = (entryOutWarehousePKObject instanceof Long)
            ? (Long)entryOutWarehousePKObject : Long.valueOf(0L);
        dm.setValue("entryoutwarehouse",
            (entryOutWarehousePK.longValue() <= 0L) ? null : entryOutWarehousePK, rowIndex);//发货仓库
        // Same reload pattern as the warehouse above: isopenlocation is read from the bd_warehouse
        // record when the outbound warehouse pk is positive.
        if (entryOutWarehousePK > 0){
        entryOutWarehouse = BusinessDataServiceHelper.loadSingle(entryOutWarehousePK, "bd_warehouse");
        }
        boolean isUseLocal = false;
        // The outbound location is read from the loaded material info, not from newValue, and is
        // cleared when the outbound warehouse does not use locations.
        isUseLocal = MMCUtils.getDynamicObjectBooleanData(entryOutWarehouse, "isopenlocation");
        if (isUseLocal) {
            DynamicObject entryOutLocation =
                MMCUtils.getDynamicObjectDynamicObjectData(newMaterialInfo, "outwarelocation");
            Object entryOutLocationPKObject =
                (entryOutLocation == null) ? null : entryOutLocation.getPkValue();
            Long entryOuLocationPK = (entryOutLocationPKObject instanceof Long)
                ? (Long)entryOutLocationPKObject : Long.valueOf(0L);
            dm.setValue("entryoutlocation",
                (entryOuLocationPK.longValue() <= 0L) ? null : entryOuLocationPK, rowIndex);//发货店位
        }
        else {
            dm.setValue("entryoutlocation", null, rowIndex);//发货店位
        }
        // The master's pk, not the material's, keys the material-plan lookup. A null master gives
        // 0 and skips the lookup.
        Object entryMaterialDOPKObj = entryMFTInfoMasterDO == null ? null : entryMFTInfoMasterDO.getPkValue();
        // 组件ID
        Long entryMaterialDOPK =
            (entryMaterialDOPKObj == null ? 0L : Long.parseLong(entryMaterialDOPKObj.toString()));

        Long orgpk = changeOrg;

        String entryMaterialAttr = newValue.getString("materialattr");//物料属性
        BigDecimal wastagerate = new BigDecimal("0");
        // Looks up mpdm_materialplan by master id and createorg = changeOrg. For example, master
        // 1001 and org 5 with a plan holding wastagerate 0.02 give 0.02. When there is no plan, a
        // null rate, or a zero id, the result is 0.
        if (entryMaterialDOPK > 0 && orgpk > 0) {
            String selectFields = "masterid,wastagerate";
            QFilter[] filters = new QFilter[] {new QFilter("masterid", "=", entryMaterialDOPK),
                new QFilter("createorg", "=", orgpk)};
            DynamicObject materialplanDO = BusinessDataServiceHelper.loadSingle("mpdm_materialplan",
                selectFields, filters);//物料计划参数表
            if (materialplanDO != null && materialplanDO.getBigDecimal("wastagerate") != null) {
                wastagerate = materialplanDO.getBigDecimal("wastagerate");
            }
        }
        // Written on every call, so a rate carried over from the previous material is replaced by
        // 0 when no plan is found.
        dm.setValue("entryscraprate", wastagerate, rowIndex);//损耗率
        // Only STORAGE rows get the material attribute and the automatic jump level. Phantom parts
        // become true, and purchased and fabricated parts become false. Any other attribute leaves
        // jump level as the earlier step set it.
        if (MFTBOMEntryTypeEnum.STORAGE.getValue().equalsIgnoreCase(entryType)) {
            dm.setValue("entrymaterialattr", entryMaterialAttr, rowIndex);//物料属性
            // 根据物料属性自动设置是否允许跳阶
            if (MaterialAttrEnum.PHANTOMPART.getValue().equalsIgnoreCase(entryMaterialAttr)) {
                dm.setValue("entryisjumplevel", true, rowIndex);//是否跳阶
            }
            else if (MaterialAttrEnum.PURCHASEDPART.getValue().equalsIgnoreCase(entryMaterialAttr)) {
                dm.setValue("entryisjumplevel", false, rowIndex);//是否跳阶
            }
            else if (MaterialAttrEnum.FABRICATEDPART.getValue().equalsIgnoreCase(entryMaterialAttr)) {
                dm.setValue("entryisjumplevel", false, rowIndex);//是否跳阶
            }

        }
        else {
            // Non-STORAGE rows get an empty attribute, so updateTabPage later copies an empty
            // attribute and locks jump level on the control tab when sub-entries are refreshed.
            dm.setValue("entrymaterialattr", "", rowIndex);// （当组件类型不为零件时 ) 物料属性默认设置为空
        }
        // Resets the replace-plan flag. The following updateTabPage(null, false) refreshes only
        // the key fields of the first tab, and it copies the grid's focused row, which is not
        // necessarily rowIndex.
        dm.setValue("entryisreplaceplanmm", false, rowIndex);
        // 更新其它页签
        updateTabPage(null, false, fv, dm);// 更新正生效页签数据
        return;
    }

    /**
     * 为数据包控件设置可编辑属性，rowIndex为-1时设置整个控件
     * 
     * @param fv
     * @param flag
     * @param rowIndex
     * @param changeType
     * @param propName
     */
    public static void setContorlEnable(IFormView fv, boolean flag, int rowIndex, String changeType,
                                        String propName) {
        // A missing view or an empty field name does nothing.
        if (fv == null || StringUtils.isEmpty(propName)) {
            return;
        }
        // The precedence is: "D" always disables, even when flag is true. "A" applies flag as
        // given. Every other value, including null, applies flag only if propName is in
        // modifyField. For example, changeType "C" with flag true and "entryisjumplevel" absent
        // from modifyField still disables it.
        if (StringUtils.equals(changeType, "D")) {// 删除行时控件一律无法编辑
            setContorlAdapterEnable(fv, false, rowIndex, propName);
        }
        else if (StringUtils.equals(changeType, "A")) {// 选择新增行时只要不是删除行的控件都可以编辑
            setContorlAdapterEnable(fv, flag, rowIndex, propName);
        }
        else {
            // 只有修改行时配置的可修改字段才可以被设置编辑
            if (modifyField != null && modifyField.contains(propName)) {
                setContorlAdapterEnable(fv, flag, rowIndex, propName);
            }
            else {
                setContorlAdapterEnable(fv, false, rowIndex, propName);
            }
        }
    }

    /**
     * A rowIndex above -1 targets one grid cell. -1 or below targets the whole field, which is how
     * the sub-tab header fields are set.
     */
    private static void setContorlAdapterEnable(IFormView fv, boolean flag, int rowIndex, String propName) {
        if (fv == null || StringUtils.isEmpty(propName)) { return; }
        if (rowIndex > -1) {
            fv.setEnable(Boolean.valueOf(flag), rowIndex, new String[] {propName});//是否可用
        }
        else {
            fv.setEnable(Boolean.valueOf(flag), new String[] {propName});//是否可用
        }
    }

    // 当表体物料选择是，设置版本号
    private static void setEntryVerSion(IDataModel dm, final String verFieldName,
                                        DynamicObject entryMFTInfoMasterDO, final int rowIndex, DynamicObject oldValue,
                                        DynamicObject newValue, Long changeOrg, DynamicObject staticTypeDo) {
        // Guards against a missing model, an empty field name or a negative row. newValue is not
        // null-checked here; entryMaterialChanged has already rejected a null newValue.
        if (dm == null || StringUtils.isEmpty(verFieldName) || (rowIndex < 0)) {
            return;
        }
        // Compares the pks as strings, treating a null old material as "0". For example, old 1001
        // and new 1001 return early and leave the version field as it is, which for "C" rows is
        // the empty value set just before.
        String oldNumber = null;
        if (oldValue == null) {
            oldNumber = "0";
        }
        else {
            oldNumber = String.valueOf(oldValue.getPkValue());
        }
        String newNumber = String.valueOf(newValue.getPkValue());
        if (oldNumber.equals(newNumber)) {
            // 物料没改变，版本也不会改变
            return;
        }
        // 验证版本是否应该修改的
        DynamicObject entryversion = (DynamicObject)dm.getValue(verFieldName, rowIndex);
        // Reloads the current version with only its material field and clears it when that
        // material differs from the master. Non-Long pks count as 0, so if both sides are non-Long
        // they compare equal and the version is kept.
        if (entryversion != null) {
            Object vversionID = entryversion.getPkValue();
            entryversion =
                BusinessDataServiceHelper.loadSingle(vversionID, "bd_bomversion", "material");
            DynamicObject mater = entryversion.getDynamicObject("material");
            Long vMaterId =
                (mater.getPkValue() instanceof Long ? (Long)mater.getPkValue() : Long.valueOf(0L));
            Long entryMasterId = (entryMFTInfoMasterDO == null ? Long.valueOf(0L)
                : (entryMFTInfoMasterDO.getPkValue() instanceof Long
                    ? (Long)entryMFTInfoMasterDO.getPkValue() : Long.valueOf(0L)));
            if (!vMaterId.equals(entryMasterId)) {
                // 如果表体选择的物料和表体版本选择的物料不一致，清空表体版本
                dm.setValue(verFieldName, null, rowIndex);
            }
        }
        // 带出版本
        Long versionID = handleVersion(newValue, staticTypeDo, entryMFTInfoMasterDO, changeOrg);
        // handleVersion returns 0 when nothing qualifies. The field then keeps whatever survived
        // the check above: a matching version, or null.
        if (versionID > 0) {
            dm.setValue(verFieldName, versionID, rowIndex);
        }
    }

    /**
     * Returns the id of the first BOM version of the master material, ordered by name descending,
     * that the org filter admits and whose validity window contains the current time. It returns 0
     * when the attribute is blank, the master or org is not positive, versioning is off, or no row
     * qualifies. The purchased and non-purchased branches run the same query, so they give the
     * same result for the same inputs.
     */
    public static Long handleVersion(DynamicObject propertyValueDO, DynamicObject type,
                                     DynamicObject entryMFTInfoMasterDO, Long orgpk) {
        // A blank material attribute skips both queries and returns 0.
        String entryMaterialAttr = MMCUtils.getDynamicObjectStringData(propertyValueDO, "materialattr", "");//物料属性
        boolean isVersion = true;
        Object entryMaterialDOPKObj = entryMFTInfoMasterDO == null ? null : entryMFTInfoMasterDO.getPkValue();
        // 组件ID
        Long entryMaterialDOPK =
            (entryMaterialDOPKObj == null ? 0L : Long.parseLong(entryMaterialDOPKObj.toString()));

        // 获取物料是否启用版本状态
        boolean isenablematerialversion = MMCUtils.getDynamicObjectBooleanData(entryMFTInfoMasterDO,
            "isenablematerialversion");

        if (StringUtils.isNotBlank(entryMaterialAttr)) {

            // 当物料不等于外购件且物料、组织不为空,isenablematerialversion值为true时，取当前有效的BOM版本
            if (!(entryMaterialAttr.equalsIgnoreCase(MaterialAttrEnum.PURCHASEDPART.getValue())) &&
                ((entryMaterialDOPK > 0) && (orgpk > 0)) && (isenablematerialversion)) {

                // The organisation restriction comes from BaseDataServiceHelper's base-data filter
                // for bd_bomversion under orgpk, applied to the id field.
                QFilter qFilterOrg =
                    BaseDataServiceHelper.getBaseDataProFilter("bd_bomversion", orgpk, "id");
                QFilter qFilterMater = new QFilter("material", "=", entryMaterialDOPK);// 物料
                Date date = new Date();
                QFilter qFilterDate = new QFilter("effectdate", "<=", date);//生效日期
                // The window is effectdate at or before now and invaliddate strictly after now, so
                // a version whose invalid date equals now is excluded.
                qFilterDate.and(new QFilter("invaliddate", ">", date));// 失效日期
                DynamicObjectCollection versions =
                    QueryServiceHelper.query("bd_bomversion", "id,name", new QFilter[] {qFilterOrg,
                        qFilterDate, qFilterMater}, "name desc", 5);
                // At most 5 rows come back, sorted by name descending. Only the first is used.
                Object verId;
                if ((versions != null) && !versions.isEmpty()) {
                    verId = versions.get(0).get("id");
                    // A non-Long id is ignored and the method falls through to the next branch or
                    // to 0.
                    if (verId instanceof Long) { return (Long)verId; }
                }

            }

            //当物料等于外购件且物料、组织不为空，并且启用物料版本，则自动带出当前有效的BOM版本
            if (entryMaterialAttr.equalsIgnoreCase(MaterialAttrEnum.PURCHASEDPART.getValue()) &&
                ((entryMaterialDOPK > 0) && (orgpk > 0)) && (isenablematerialversion)) {
                QFilter qFilterOrg =
                    BaseDataServiceHelper.getBaseDataProFilter("bd_bomversion", orgpk, "id");
                QFilter qFilterMater = new QFilter("material", "=", entryMaterialDOPK);//物料
                Date date = new Date();
                QFilter qFilterDate = new QFilter("effectdate", "<=", date);// 生效日期
                qFilterDate.and(new QFilter("invaliddate", ">", date));// 失效日期
                DynamicObjectCollection versions =
                    QueryServiceHelper.query("bd_bomversion", "id,name", new QFilter[] {qFilterOrg,
                        qFilterDate, qFilterMater}, "name desc", 5);
                Object verId;
                if ((versions != null) && !versions.isEmpty()) {
                    verId = versions.get(0).get("id");
                    if (verId instanceof Long) { return (Long)verId; }
                }

            }

        }

        // Also reached when versioning is disabled or orgpk is not positive.
        return 0L;
    }

    /**
     * 更新表体正生效其它子信息项页签当前的表体行数据
     * 
     * @param pageFlex 子项页签，如果为null则修改第一个页签
     * @param isUpdateSubEntry 是否需要同时更新子项的属性
     */
    public static void updateTabPage(String pageFlex, final boolean isUpdateSubEntry, IFormView fv,
                                     IDataModel dm) {
        // A missing view or model does nothing.
        if (fv == null || dm == null) {
            return;
        }
        // The row comes from the grid's focus state, not from a parameter. With no focused row
        // (focus -1), nothing is updated.
        EntryGrid entryGrid = fv.getControl("entry");
        AbstractGrid.GridState entryGS = entryGrid.getEntryState();
        int entryRowIndex = entryGS.getFocusRow();
        if (entryRowIndex < 0) { return; }
        DynamicObject entryDO = dm.getEntryRowEntity("entry", entryRowIndex);// 获取焦点行对应的数据
        if (entryDO == null) { return; }
        // checkTabPageVisible receives the pageFlex as given, so null passes without any tip or
        // visibility change before the default below is applied.
        boolean tpvFlag = BatchBomRangePropertyChange.checkTabPageVisible(fv, pageFlex, entryDO, entryRowIndex);// 校验子项页签是否需要显示
        if (!tpvFlag) { return; }
        // 根据参数校验更新哪个页签
        if (pageFlex == null) {
            // A null page means the control tab.
            pageFlex = "flex_entrycontrol";
        }
        // Maps each tab to the suffix of its field copies, for example flex_qtyentry to "_qty", so
        // "entrymaterial_qty" receives the row's material. An unknown page name returns here
        // without writing anything.
        String suffix = "flex_entrycontrol";
        switch (pageFlex) {
        case "flex_entrycontrol":
            suffix = "_ctrl";
            break;
        case "flex_qtyentry":
            suffix = "_qty";
            break;
        case "flex_setupentry":
            suffix = "_set";
            break;
        default:
            return;
        }
        // Every write between beginInit and endInit goes to the model in its init mode. entryunit
        // is written after endInit, outside it.
        dm.beginInit();

        // 更新可修改的关键字段
        String changeType = entryDO.getString("changetype");
        // These setValue calls have no row index, so they write the tab's single header fields
        // rather than grid cells.
        dm.setValue("changetype" + suffix, entryDO.get("changetype"));//变更类型
        String materialField = "entrymaterial";
        // For "C" rows the tab shows the new material, not the original one.
        if (StringUtils.equals(changeType, "C")) {
            materialField = NEW_ENTRYMATERIAL;
        }
        DynamicObject entryMFTInfoDO = entryDO.getDynamicObject(materialField);//组件
        dm.setValue("entrymaterial" + suffix, entryMFTInfoDO);//组件
        // The sequence shown is 1-based, so focus row 0 displays 1.
        dm.setValue("entryseq" + suffix, (entryRowIndex + 1));//序号
        DynamicObject entryMFTUnitDO = entryDO.getDynamicObject("entryunit");//组件单位
        // A unit's pk is parsed now but written only after endInit. A missing unit gives 0, which
        // writes null.
        Long entryMFTUnitPK = 0L;
        if (entryMFTUnitDO != null) {
            entryMFTUnitPK = Long.parseLong(entryMFTUnitDO.getPkValue().toString());
        }
        dm.setValue("entrymaterialattr" + suffix, entryDO.get("entrymaterialattr"));//物料属性

        dm.setValue("entryoperationnumber" + suffix, entryDO.get("entryoperationnumber"));//消耗工序
        dm.setValue("entryprocessseq" + suffix, entryDO.get("entryprocessseq"));//工序号
        // Only the control tab copies the replace-plan flag and the quantity type.
        if (pageFlex.equalsIgnoreCase("flex_entrycontrol")) {
            dm.setValue("entryisreplaceplanmm" + suffix, entryDO.get("entryisreplaceplanmm"));//是否存在备料方案
            String entryqtytype = entryDO.getString("entryqtytype");//用量类型
            dm.setValue("entryqtytype" + suffix, entryqtytype);
        }
        else if (pageFlex.equalsIgnoreCase("flex_setupentry")) {
            BigDecimal entryQtyNumerator =
                entryDO.getBigDecimal("entryqtynumerator");// 安装位置(分子)

            if (entryQtyNumerator == null) {
                entryQtyNumerator = BigDecimal.ZERO;
            }
            BigDecimal entryQtyDenominator =
                entryDO.getBigDecimal("entryqtydenominator");//安装位置(分母)
            if (entryQtyDenominator == null) {
                entryQtyDenominator = BigDecimal.ZERO;
            }
            // Both parts must be strictly positive, so a zero or missing denominator never reaches
            // divide and the quantity becomes 0.
            if ((entryQtyNumerator != null) && (entryQtyDenominator != null) &&
            (BigDecimal.ZERO.compareTo(entryQtyNumerator) < 0)
                && (BigDecimal.ZERO.compareTo(entryQtyDenominator) < 0)) {
                // Without a unit the defaults are rounding code "1" and precision 10. For example,
                // 2/3 then gives 0.6666666667 with HALF_UP.
                String precisionaccount = "1";
                if (entryMFTUnitDO != null) {
                    precisionaccount = MMCUtils.getDynamicObjectStringData(entryMFTUnitDO,
                        "precisionaccount");//精度舍入方式
                }
                Integer precision = Integer.valueOf(10);
                if (entryMFTUnitDO != null) {
                    precision = MMCUtils.getDynamicObjectIntegerData(entryMFTUnitDO, "precision");//精度

                }
                // Rounding code "2" selects FLOOR and "3" selects CEILING. Any other code keeps
                // HALF_UP.
                RoundingMode roundingMode = RoundingMode.HALF_UP;
                if (precisionaccount.equalsIgnoreCase("2")) {
                    roundingMode = RoundingMode.FLOOR;
                }
                else if (precisionaccount.equalsIgnoreCase("3")) {
                    roundingMode = RoundingMode.CEILING;
                }
                BigDecimal entryQty =
                    entryQtyNumerator.divide(entryQtyDenominator, precision.intValue(), roundingMode);
                dm.setValue("entryqty" + suffix, entryQty);//用量
            }
            else {
                dm.setValue("entryqty" + suffix, BigDecimal.ZERO);//用量
            }
        }

        // 是否更新子信息项的属性
        if (isUpdateSubEntry && pageFlex.equalsIgnoreCase("flex_entrycontrol")) {
            String entryMaterialAttr = entryDO.getString("entrymaterialattr");//物料属性
            // 设置跳阶属性，虚拟件和外购件不允许修改
            if ((entryMFTInfoDO != null) && (entryMaterialAttr != null)) {
                if (MaterialAttrEnum.PHANTOMPART.getValue().equalsIgnoreCase(entryMaterialAttr) ||
                MaterialAttrEnum.PURCHASEDPART.getValue().equalsIgnoreCase(entryMaterialAttr)) {
                    fv.setEnable(Boolean.valueOf(false), new String[] {"entryisjumplevel" + suffix});//是否跳阶
                    dm.setValue("entryisjumplevel" + suffix, entryDO.get("entryisjumplevel"));//是否跳阶
                }
                else {
                    setContorlEnable(fv, true, -1, changeType, "entryisjumplevel" + suffix);//是否跳阶
                    dm.setValue("entryisjumplevel" + suffix, entryDO.get("entryisjumplevel"));//是否跳阶
                }
            }
            else {
                dm.setValue("entryisjumplevel" + suffix, Boolean.valueOf(false));//是否跳阶
                fv.setEnable(Boolean.valueOf(false), new String[] {"entryisjumplevel" + suffix});//是否跳阶
            }
            dm.setValue("entryleadtime" + suffix, entryDO.get("entryleadtime"));//提前期
            String entryOwnerType = entryDO.getString("entryownertype");//货主类型
            dm.setValue("entryownertype" + suffix, entryOwnerType);
            // The owner is editable only for the supplier or customer owner types. Otherwise it is
            // locked and cleared.
            if (MFTBOMEntryOwnerTypeEnum.SUPPLIER.getValue().equalsIgnoreCase(entryOwnerType) ||
            MFTBOMEntryOwnerTypeEnum.CUSTOMER.getValue().equalsIgnoreCase(entryOwnerType)) {
                setContorlEnable(fv, true, -1, changeType, "entryowner" + suffix);//货主
                setContorlEnable(fv, true, -1, changeType, "entryowner" + suffix);//货主
                DynamicObject entryOwnerDO = entryDO.getDynamicObject("entryowner");
                Object entryOwnerDOPKObj = entryOwnerDO == null ? null : entryOwnerDO.getPkValue();
                Long entryOwnerDOPK = (entryOwnerDOPKObj == null ? 0L
                    : Long.parseLong(entryOwnerDOPKObj.toString()));
                // A non-positive or missing owner pk writes null rather than 0. The same rule
                // holds for every id copied below.
                dm.setValue("entryowner" + suffix, (entryOwnerDOPK.longValue() <= 0L) ? null
                    : entryOwnerDOPK);
            }
            else {
                fv.setEnable(Boolean.valueOf(false), new String[] {"entryowner" + suffix});//货主
                dm.setValue("entryowner" + suffix, null);
            }

            dm.setValue("entryiskey" + suffix, entryDO.get("entryiskey"));//是否关键件
            dm.setValue("entryissuemode" + suffix, entryDO.get("entryissuemode"));//发料模式

            DynamicObject entrySupplyOrgDO = entryDO.getDynamicObject("entrysupplyorg");
            Object entrySupplyOrgPKObj = entrySupplyOrgDO == null ? null : entrySupplyOrgDO.getPkValue();
            Long entrySupplyOrgPK = (entrySupplyOrgPKObj == null ? 0L
                : Long.parseLong(entrySupplyOrgPKObj.toString()));
            dm.setValue("entrysupplyorg" + suffix, (entrySupplyOrgPK.longValue() <= 0L) ? null
                : entrySupplyOrgPK);//供应组织
            DynamicObject entryWarehouseDO = entryDO.getDynamicObject("entrywarehouse");
            Object entryWarehousePKObj = entryWarehouseDO == null ? null : entryWarehouseDO.getPkValue();
            Long entryWarehousePK =
                (entryWarehousePKObj == null ? 0L : Long.parseLong(entryWarehousePKObj.toString()));
            dm.setValue("entrywarehouse" + suffix, (entryWarehousePK.longValue() <= 0L) ? null
                : entryWarehousePK);//仓库
            // isopenlocation is read from the row's warehouse reference as held in entryDO,
            // without the bd_warehouse reload that entryMaterialChanged does.
            boolean isopenlocation = MMCUtils.getDynamicObjectBooleanData(entryWarehouseDO, "isopenlocation");
            // 是否开启货位管理
            if (isopenlocation) {
                setContorlEnable(fv, true, -1, changeType, "entrylocation" + suffix);//货位
                DynamicObject entryLocationDO = entryDO.getDynamicObject("entrylocation");
                Object entryLocationPKObj = entryLocationDO == null ? null : entryLocationDO.getPkValue();
                Long entryLocationPK = (entryLocationPKObj == null ? 0L
                    : Long.parseLong(entryLocationPKObj.toString()));
                dm.setValue("entrylocation" + suffix, (entryLocationPK.longValue() <= 0L) ? null
                    : entryLocationPK);//货位
            }
            else {
                fv.setEnable(Boolean.valueOf(false), new String[] {"entrylocation" + suffix});//货位
                dm.setValue("entrylocation" + suffix, null);//货位
            }
            dm.setValue("entryisbulkmaterial" + suffix, entryDO.get("entryisbulkmaterial"));//是否散料
            boolean entryIsBulkMaterial = entryDO.getBoolean("entryisbulkmaterial");//是否散料
            // Bulk material always disables issue mode. Otherwise issue mode is enabled subject to
            // the change-type rules.
            if (entryIsBulkMaterial) {
                setContorlEnable(fv, false, -1, changeType, "entryissuemode" + suffix);//发料模式
            }
            else {
                setContorlEnable(fv, true, -1, changeType, "entryissuemode" + suffix);//发料模式
            }
            dm.setValue("entryisbackflush" + suffix, entryDO.get("entryisbackflush"));//是否倒冲原材料

            boolean entryIsStockAlloc = entryDO.getBoolean("entryisstockalloc");//是否备料
            dm.setValue("entryisstockalloc" + suffix, Boolean.valueOf(entryIsStockAlloc));
            // Stock allocation shows and enables the three outbound fields and copies them.
            // Without it they are hidden, locked and cleared.
            if (entryIsStockAlloc) {
                setContorlEnable(fv, true, -1, changeType, "entryoutorg" + suffix);//发货组织
                setContorlEnable(fv, true, -1, changeType, "entryoutwarehouse" + suffix);//发货仓库
                setContorlEnable(fv, true, -1, changeType, "entryoutlocation" + suffix);//发货点为
                fv.setVisible(true, new String[] {"entryoutorg" + suffix, "entryoutwarehouse" + suffix,
                    "entryoutlocation" + suffix});

                DynamicObject entryOutOrgDO = entryDO.getDynamicObject("entryoutorg");//发货组织
                Object entryOutOrgPKObj = entryOutOrgDO == null ? null : entryOutOrgDO.getPkValue();
                Long entryOutOrgPK =
                    (entryOutOrgPKObj == null ? 0L : Long.parseLong(entryOutOrgPKObj.toString()));
                dm.setValue("entryoutorg" + suffix, (entryOutOrgPK.longValue() <= 0L) ? null
                    : entryOutOrgPK);

                DynamicObject entryOutWarehouseDO = entryDO.getDynamicObject("entryoutwarehouse");//发货仓库
                Object entryOutWarehousePKObj =
                    entryOutWarehouseDO == null ? null : entryOutWarehouseDO.getPkValue();
                Long entryOutWarehousePK = (entryOutWarehousePKObj == null ? 0L
                    : Long.parseLong(entryOutWarehousePKObj.toString()));
                dm.setValue("entryoutwarehouse" + suffix,
                    (entryOutWarehousePK.longValue() <= 0L) ? null : entryOutWarehousePK);

                DynamicObject entryOutLocationDO = entryDO.getDynamicObject("entryoutlocation");//发货店位
                Object entryOutLocationPKObj =
                    entryOutLocationDO == null ? null : entryOutLocationDO.getPkValue();
                Long entryOutLocationPK = (entryOutLocationPKObj == null ? 0L
                    : Long.parseLong(entryOutLocationPKObj.toString()));
                dm.setValue("entryoutlocation" + suffix,
                    (entryOutLocationPK.longValue() <= 0L) ? null : entryOutLocationPK);

                // These setEnable and setVisible calls bypass setContorlEnable, so the change-type
                // and modifyField rules do not apply to them. When the outbound org is missing,
                // warehouse and location are hidden and cleared even though they were copied just
                // above.
                if (entryOutOrgPK > 0) {
                    fv.setEnable(Boolean.valueOf(true),
                        new String[] {"entryoutwarehouse" + suffix, "entryoutlocation" + suffix});//发货仓库//发货点为
                    fv.setVisible(true,
                        new String[] {"entryoutwarehouse" + suffix, "entryoutlocation" + suffix});//发货仓库//发货点为
                    isopenlocation =
                        MMCUtils.getDynamicObjectBooleanData(entryOutWarehouseDO, "isopenlocation");
                    // The outbound location is locked and cleared when the outbound warehouse does
                    // not use locations.
                    if (!isopenlocation) {
                        fv.setEnable(Boolean.valueOf(false),
                            new String[] {"entryoutlocation" + suffix});//发货店位
                        dm.setValue("entryoutlocation" + suffix, null);//发货店位
                    }
                }
                else {
                    fv.setEnable(Boolean.valueOf(false),
                        new String[] {"entryoutwarehouse" + suffix, "entryoutlocation" + suffix});//发货仓库,//发货点为

                    fv.setVisible(false,
                        new String[] {"entryoutwarehouse" + suffix, "entryoutlocation" + suffix});//发货仓库//发货点为
                    dm.setValue("entryoutwarehouse" + suffix, null);//发货仓库
                    dm.setValue("entryoutlocation" + suffix, null);//发货店位
                }
            }
            else {
                fv.setEnable(Boolean.valueOf(false), new String[] {"entryoutorg" + suffix,
                    "entryoutwarehouse" + suffix, "entryoutlocation" + suffix});//发货组织,发货仓库,//发货点为
                fv.setVisible(false, new String[] {"entryoutorg" + suffix, "entryoutwarehouse" + suffix,
                    "entryoutlocation" + suffix});//发货组织,发货仓库，发货点位
                dm.setValue("entryoutorg" + suffix, null);//发货组织
                dm.setValue("entryoutwarehouse" + suffix, null);//发货仓库
                dm.setValue("entryoutlocation" + suffix, null);//发货店位
            }

            DynamicObject entryReplacePlanDO = entryDO.getDynamicObject("entryreplaceplan");
            Object entryReplacePlanPKObj = entryReplacePlanDO == null ? null : entryReplacePlanDO.getPkValue();
            Long entryReplacePlanPK = (entryReplacePlanPKObj == null ? 0L
                : Long.parseLong(entryReplacePlanPKObj.toString()));

            // Copies the replace priority and plan. A missing plan gives 0, which writes null.
            long reppriority = entryDO.getLong("reppriority");
            dm.setValue("reppriority" + suffix, Long.valueOf(reppriority));
            dm.setValue("entryreplaceplan" + suffix,
                (entryReplacePlanPK.longValue() <= 0L) ? null : entryReplacePlanPK);
        }
        // Closes the init block opened before the first write.
        dm.endInit();
        // The unit is written here, after init mode has ended.
        dm.setValue("entryunit" + suffix, (entryMFTUnitPK.longValue() <= 0L) ? null : entryMFTUnitPK);

        // 更新控件值
        fv.updateView("entryseq" + suffix);
        // updateView pushes the model values to the client. These fields are refreshed for every
        // tab, whether or not sub-entries were copied.
        fv.updateView("entrymaterialattr" + suffix);
        fv.updateView("entryoperationnumber" + suffix);
        fv.updateView("entryprocessseq" + suffix);
        fv.updateView("changetype" + suffix);
        fv.updateView("entrymaterial" + suffix);
        fv.updateView("entrymaterialname" + suffix);
        fv.updateView("entrymaterialmodel" + suffix);
        fv.updateView("entryunit" + suffix);// 组件单位

        // Control-tab-only fields refreshed even when isUpdateSubEntry is false.
        if (pageFlex.equalsIgnoreCase("flex_entrycontrol")) {
            fv.updateView("entryisreplaceplanmm" + suffix);
            fv.updateView("entryqtytype" + suffix);
            fv.updateView("reppriority" + suffix);
            fv.updateView("repacetype" + suffix);
        }
        // Sub-entry fields are redrawn only when they were copied. The quantity and setup tabs
        // refresh their whole entry grids instead of single fields.
        if (isUpdateSubEntry) {
            if (pageFlex.equalsIgnoreCase("flex_entrycontrol")) {
                // 正常页签的更新
                fv.updateView("entryleadtime" + suffix);
                fv.updateView("entryisjumplevel" + suffix);
                fv.updateView("entryownertype" + suffix);
                fv.updateView("entryowner" + suffix);
                fv.updateView("entryiskey" + suffix);
                fv.updateView("entryissuemode" + suffix);
                fv.updateView("entrysupplyorg" + suffix);
                fv.updateView("entrywarehouse" + suffix);
                fv.updateView("entrylocation" + suffix);
                fv.updateView("entryisbulkmaterial" + suffix);
                fv.updateView("entryisbackflush" + suffix);
                fv.updateView("entryisstockalloc" + suffix);
                fv.updateView("entryoutorg" + suffix);
                fv.updateView("entryoutwarehouse" + suffix);
                fv.updateView("entryoutlocation" + suffix);
                fv.updateView("entryreplaceplan" + suffix);
                // These two names have no suffix, so the same controls are refreshed whichever tab
                // is active.
                fv.updateView("entryreplaceplanname");
                fv.updateView("entryreplaceplanstrategy");
            }
            else if (pageFlex.equalsIgnoreCase("flex_qtyentry")) {
                fv.updateView("qtyentry");
            }
            else if (pageFlex.equalsIgnoreCase("flex_setupentry")) {
                fv.updateView("entryqty" + suffix);
                fv.updateView("setupentry");
            }
        }
    }

    /**
     * 检查表体正生效的组件子项页签是否满足显示条件，校验成功则打开对应子页签
     * 
     * @param pageFlex
     * @return
     */
    public static boolean checkTabPageVisible(IFormView fv, String pageFlex, DynamicObject entryDO,
                                              int entryRowIndex) {
        // Missing input returns false. A null pageFlex, flex_entrycontrol or any other page name
        // returns true without a tip or a visibility change.
        if (fv == null || entryDO == null || (entryRowIndex < 0)) {
            return false;
        }
        String entryQtyType = entryDO.getString("entryqtytype");//用量类型
        // The stepped-quantity tab is allowed only when the quantity type equals STEP, ignoring
        // case. Otherwise a tip with the 1-based row number appears and the tab is hidden.
        if ("flex_qtyentry".equalsIgnoreCase(pageFlex)) {
            // 阶梯用量的页面只允许 用量类型=阶梯
            if (!MFTBOMEntryQtyTypeEnum.STEP.getValue().equalsIgnoreCase(entryQtyType)) {// 用量类型不为阶梯
                fv.showTipNotification(String.format(
                    ResManager.loadKDString("第%s行组件的【用量类型】≠阶梯，不能设置阶梯用量。",
                        "BatchBomRangePropertyChange_0", "mmc-pdm-formplugin", new Object[0]),
                    entryRowIndex + 1));

                fv.setVisible(false, new String[] {"flex_qtyentry"});
                return false;
            }
            else {
                fv.setVisible(true, new String[] {"flex_qtyentry"});
                return true;
            }
        }
        else if ("flex_setupentry".equalsIgnoreCase(pageFlex)) {
            // 装配位置的页面不允许 用量类型=阶梯
            String entrymaterialattr = entryDO.getString("entrymaterialattr");// 物料属性
            // The setup tab rejects a STEP quantity type with a case-sensitive equals, unlike the
            // ignore-case check used for the quantity tab.
            if (MFTBOMEntryQtyTypeEnum.STEP.getValue().equals(entryQtyType)) {// 用量类型为阶梯

                fv.showTipNotification(String.format(
                    ResManager.loadKDString("第%s行组件的“用量类型”为阶梯，不允许设置“安装位置”。",
                        "BatchBomRangePropertyChange_1", "mmc-pdm-formplugin", new Object[0]),
                    entryRowIndex + 1));
                fv.setVisible(false, new String[] {"flex_setupentry"});
                return false;
            }
            else {
                // Phantom parts are also rejected on the setup tab, with their own tip.
                if (MaterialAttrEnum.PHANTOMPART.getValue().equals(entrymaterialattr)) {// 物料属性为虚拟件
                    fv.showTipNotification(String.format(
                        ResManager.loadKDString("第%s行组件的物料属性为虚拟件，无法设置安装位置。",
                            "BatchBomRangePropertyChange_2", "mmc-pdm-formplugin", new Object[0]),
                        entryRowIndex + 1));
                    fv.setVisible(false, new String[] {"flex_setupentry"});
                    return false;
                }
                else {
                    fv.setVisible(true, new String[] {"flex_setupentry"});
                    // 按用量类型显示或隐藏安装位置页签的控件
                    EntryGrid entryGrid = fv.getControl("entry");
                    DynamicObject entryObj = entryGrid.getEntryData().getDataEntitys()[entryRowIndex];
                    String entryqtytype = entryObj.getString("entryqtytype");
                    if ("C".equals(entryqtytype)) {
                        fv.setVisible(false, new String[] {"acpp_setupentry", "acptb_setupentry"});
                    }
                    else {
                        fv.setVisible(true, new String[] {"acpp_setupentry", "acptb_setupentry"});
                    }
                    return true;
                }
            }

        }
        return true;
    }

    /**
     * 清空表体物料的配置代码
     * 
     * @param configCodeName
     * @param oldValue
     * @param newValue
     */
    public static void setEntryConfigCode(IDataModel dm, String configCodeName, DynamicObject oldValue,
                                          DynamicObject newValue, int rowIndex) {
        // Clears the named configured-code field on the row every time; oldValue and newValue are
        // not consulted.
        dm.setValue(configCodeName, null, rowIndex);
    }
    
}
