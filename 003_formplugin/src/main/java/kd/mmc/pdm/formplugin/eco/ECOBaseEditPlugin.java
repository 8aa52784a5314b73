/*
 * Provides shared form logic for an engineering-change bill (pdm_bom_eco) whose header change type
 * picks between BOM change ("A", also used when the field is empty), process-route change ("B"),
 * or any other value, which maps to the dtbmaterentry sub-entry. Most helpers call getChangeType
 * and use the result to choose field names, entity names and id fields. Two per-page settings, the
 * serialization cache type and the group-number flag, are read once from parameters, stored in the
 * page cache, and loaded in afterBindData. Rows of the pentry entry are turned into ECO BOM or ECO
 * route objects, starting from serialized copies kept in the page cache under their id. On a later
 * save, ECO records and BOM versions belonging to rows that were removed are deleted.
 */
package kd.mmc.pdm.formplugin.eco;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.utils.DynamicObjDataUtil;
import kd.bd.mpdm.common.utils.ECNLocalCacheUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.bom.ecoroute.EcoCommonHelper;
import kd.mmc.pdm.common.enums.MaterialAttrEnum;
import kd.mmc.pdm.common.enums.StatusEnum;
import kd.mmc.pdm.common.util.MMCUtils;
import kd.mmc.pdm.common.util.PdmParamSetHelper;

/**
 * Declares only static constants and no instance fields, so all state it uses lives in the bound
 * data model, the page cache and the database; subclasses call these public helpers from their own
 * event handlers.
 */
public class ECOBaseEditPlugin extends AbstractBillPlugIn {

    //LOGGER
    private static final Log logger = LogFactory.getLog(ECOBaseEditPlugin.class);


    //OPERATION
    public static final String OPERATION_SAVE = "save";//保存
    public static final String OPERATION_AUDIT = "audit";//审核
    public static final String OPERATION_COPY = "copy";//复制
    public static final String OPERATION_NEW = "new";//新增
    public static final String OPERATION_NEXTPENTRY = "nextpentry";//下一行
    public static final String OPERATION_PREVPENTRY = "prevpentry";//上一行
    public static final String OPERATION_SUBMIT = "submit";//提交
    public static final String OPERATION_UNAUDIT = "unaudit";//反审核
    public static final String OPERATION_UNSUBMIT = "unsubmit";//撤销提交


    //PAGECACHE
    public static final String PAGECACHE_TYPE = "pc_type";//cache type
    public static final String PAGECACHE_CHANGETYPE = "pc_changetype";//cache changetype

    //PROP
    public static final String PROP_BILLSTATUS = "billstatus";//单据状态
    public static final String PROP_ORG = "org";//主业务组织
    public static final String PROP_CHANGETYPE = "changetype";//变更类型
    public static final String PROP_PENTRYROUTE = "pentryroute";//变更工艺路线
    public static final String PROP_PENTRYROUTENAME = "pentryroutename";//工艺路线名称
    public static final String PROP_ECOROUTEID = "ecorouteid";//变更的工艺ECO路线ID
    public static final String PROP_ECOROUTEDATA = "ecoroutedata";//变更的工艺ECO路线全数据
    public static final String PROP_PENTRYOLDRTVERSION = "pentryoldrtversion";//原工艺路线版本
    public static final String PROP_PENTRYNEWRTVERSION = "pentrynewrtversion";//新工艺路线版本
    public static final String PROP_ENTRYBOMENTRYID = "entrybomentryid";//eco子项id
    public static final String PROP_ENTRYBOM = "entrybom";//子项所属BOM
    public static final String PROP_ENTRYINVALIDDATE = "entryinvaliddate";//失效日期
    public static final String PROP_ENTRYMODE = "entrymode";//配比方式
    public static final String PROP_ENTRYVALIDDATE = "entryvaliddate";//生效日期
    public static final String PROP_PENTRY = "pentry";//变更单据体
    public static final String PROP_PENTRYBOM = "pentrybom";//原BOM版本
    public static final String PROP_PENTRYECNVERSION = "pentryecnversion";//按变更所升版本
    public static final String PROP_PENTRYECREASON = "pentryecreason";//变更原因
    public static final String PROP_PENTRYEXECDATE = "pentryexecdate";//执行日期
    public static final String PROP_PENTRYEXECMODE = "pentryexecmode";//执行模式
    public static final String PROP_PENTRYEXECSTATUS = "pentryexecstatus";//执行状态
    public static final String PROP_PENTRYMATERIALMODEL = "pentrymaterialmodel";//物料型号
    public static final String PROP_PENTRYNEWVERSION = "pentrynewversion";//新BOM版本
    public static final String PROP_PENTRYECN = "pentryecn";//变更通知单
    public static final String PROP_PENTRYOLDVERSION = "pentryoldversion";//原 BOM 版本
    public static final String PROP_PENTRYREPLACENO = "pentryreplaceno";//替代策略
    public static final String PROP_PENTRYSEQ = "pentryseq";//序号
    public static final String PROP_PENTRYVALIDDATE = "pentryvaliddate";//生效日期
    /**
     * The key has no "pentry" prefix even though it is a pentry column; doSecondSaveDeal loads it
     * as pentry.entryversioncontrol.
     */
    public static final String PROP_PENTRYVERSIONCONTROL = "entryversioncontrol";//版本控制
    public static final String PROP_QTYENTRYSRCID = "qtyentrysrcid";//数量变更源单id
    public static final String PROP_SETUPENTRYSRCID = "setupentrysrcid";//设置变更源单id
    public static final String PROP_ECOTYPE = "ecotype";
    public static final String PROP_TYPE = "type";

    //TAB
    public static final String TAB_CHANGE = "tab_change";//ECO变更

    //  TABPAGE
    public static final String TABPAGE_PENTRY = "tabpage_pentry";

    //pentry
    public static final String TB_PENTRY = "acptb_pentry";//按钮
    public static final String TBI_PENTRYDELETE = "acptbi_pentry_delete";//删除
    public static final String TBI_PENTRYINSERT = "acptbi_pentry_insert";//插入
    public static final String TBI_PENTRYNEW = "acptbi_pentry_new";//新增
    public static final String PRDENTRYVALIDDATE = "prdentryvaliddate";//生效日期


    //TABPAGESETUPENTRY
    public static final String TABPAGESETUPENTRY = "tabpage_setupentry";

    //产出物新增属性
    public static final String PROP_PROENTRYMATERIAL = "proentrymaterial";//产出物物料
    public static final String PROP_PROENTRYMATERIALID = "proentrymaterialid";//产出物物料

    public static final String PROP_ECOBOMID = "ecobomid";//变更的BOMid
    public static final String PROP_ECOBOMDATA = "ecobomdata";//变更的BOM数据
    public static final String PROP_BOMTYPE = "bomtype";//bom类型

    public static final String PROP_ENTRY = "entry";//明细
    public static final String PROP_COPENTRY = "copentry";//副产品明细
    public static final String PDM_ECOBOM = "pdm_ecobom";//变更bom
    public static final String PDM_ECOROUTE = "pdm_ecoroute";//工艺ECO路线
    public static final String BD_BOMVERSION_NEW = "bd_bomversion_new";//bom版本
    public static final String ENTRYINFO = "entryinfo";//bom数量变更单据体
    public static final String PDM_MFTBOM = "pdm_mftbom";//制造bom
    public static final String PDM_ROUTE = "pdm_route";//工艺路线
    public static final String PDM_MMC_ECO_ENTRYINFO = "mmc_eco_entryinfo";//设置变更明细点击带入物料
    public static final String MMC_PDM_SELECTBOMID = "mmc_pdm_selectbomid";//物料申请ECO选中的bomid

    public static final String PROP_AUXPROPERTY = "auxproperty";//辅助属性
    public static final String PROP_BOMAUXPROPERTY = "bomauxproperty";//物料辅助属性
    public static final String PROP_NUMBER = "number";
    public static final String CHILDCHANGE = "childChange";
    public static final String CLOSECONFIRM = "closeConfirm";
    public static final String SKIPCHECK = "skipCheck";
    public static final String PROP_PURPOSE = "purpose";  //bom类型用途

    public static final String PC_LASTINDEX = "lastindex";


    public static final String PC_LASTINDEX_CHANGETYPE = "lastindexchangetype";//变更类型

    public static final String PC_LAST_OPENKEYSTRING = "lastopenkeystring";//最新打开的元数据的字符串

    /**
     * Serves as both the page-cache key and the parameter name read by getSerialiationCacheType.
     */
    public static final String PROP_SERIALIZCACHETYPE = "SerializeCacheType";//缓存类型
    public static final String PROP_CREATEORG = "createorg";//创建组织

    /**
     * seq is 1-based and is turned into a 0-based row index, so seq 1 reads row 0. A null cell
     * comes back as the string "null", because String.valueOf is given an Object.
     */
    public String getControlVersion(int seq) {
        IFormView fv = this.getView();
        IDataModel dm = fv.getModel();
        return String.valueOf(dm.getValue(PROP_PENTRYVERSIONCONTROL, seq - 1));
    }

    /**
     * Lazy per-page setting. The first call reads the parameter, falls back to "pgcache" when it
     * is empty, and stores the result. Later calls return the stored value without reading the
     * parameter again. The value decides how genEcoBOMByPEntry and genEcoRouteByPEntry deserialize
     * cached ECO data, and whether clearEhCacheData does anything.
     */
    public String getSerialiationCacheType() {
        IPageCache pc = this.getPageCache();
        String cacheType = pc.get(PROP_SERIALIZCACHETYPE);
        if (StringUtils.isEmpty(cacheType)) {
            cacheType = PdmParamSetHelper.getStringParamValue(PROP_SERIALIZCACHETYPE);
            if (StringUtils.isEmpty(cacheType)) {
                cacheType = "pgcache";
            }
            pc.put(PROP_SERIALIZCACHETYPE, cacheType);
        }
        return cacheType;
    }

    /**
     * Loads both page-cache settings as soon as the data is bound, so later helpers find them
     * already stored, then sets whether the change-type field can be edited.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //页面初始化设置缓存
        getSerialiationCacheType();
        getIsDisableGroupno();
        setChangeTypeEnable();
    }

    /**
     * Compares without regard to case. The "pgcache" fallback makes this false.
     */
    public boolean isLcCacheType() {
        String cacheType = getSerialiationCacheType();
        return "lccache".equalsIgnoreCase(cacheType);
    }

    /**
     * Follows the same lazy read-and-store pattern as getSerialiationCacheType, with a fallback of
     * "true". It returns the text value, not a boolean, so callers must compare strings.
     */
    public String getIsDisableGroupno() {
        IPageCache pc = this.getPageCache();
        String isDisableGroupno = pc.get("isDisableGroupno");
        if (StringUtils.isEmpty(isDisableGroupno)) {
            isDisableGroupno = PdmParamSetHelper.getStringParamValue("ECN_DisableGroupNo");
            if (StringUtils.isEmpty(isDisableGroupno)) {
                isDisableGroupno = "true";
            }
            pc.put("isDisableGroupno", isDisableGroupno);
        }
        return isDisableGroupno;
    }

    /**
     * 设置变更类型是否可编辑
     */
    public void setChangeTypeEnable() {
        // A bill with no primary key, or a key that PlatformUtils.isNullLong rejects, stays
        // editable. Only a key that already exists in pdm_bom_eco disables the field.
        boolean isEnable = true;
        Object id = this.getModel().getDataEntity().getPkValue();
        if (id != null) {
            // Assumes the primary key is a Long. Any other key type would fail the cast here.
            Long billId = (Long) id;
            if (!PlatformUtils.isNullLong(billId)) {
                // 单据已保存时不允许修改变更类型
                isEnable = !QueryServiceHelper.exists("pdm_bom_eco", billId);
            }
        }

        this.getView().setEnable(isEnable, PROP_CHANGETYPE);
    }

    /**
     * 清理序列化缓存数据
     *
     * @param keyLongSet
     * @param serialiationCacheType
     */
    public void clearEhCacheData(Set<Long> keyLongSet, String serialiationCacheType) {

        // Does something only when the page cache type is lccache. The type is read through
        // isLcCacheType, not from the serialiationCacheType argument.
        if (isLcCacheType()) {
            // A null set means "every ECO id currently on the form", gathered by getEcoBomIdSet.
            if (null == keyLongSet) {
                keyLongSet = getEcoBomIdSet();
            }
            if (!keyLongSet.isEmpty()) {
                // Ids become decimal strings, so 1001L becomes "1001". This is the same form that
                // genEcoBOMByPEntry and genEcoRouteByPEntry use as page-cache keys.
                Set<String> keyStringSet = new HashSet<>(keyLongSet.size());
                for (Long id : keyLongSet) {
                    keyStringSet.add(String.valueOf(id));
                }
                ECNLocalCacheUtils.clearLocalCtrlCache(keyStringSet);
            }
        }
    }

    /**
     * Collects both the ecobomid and the ecorouteid of every pentry row, whatever the change type,
     * and skips null and 0. The set removes duplicates. For example, rows (ecobomid 5, ecorouteid
     * 0) and (5, 0) give {5}.
     */
    public Set<Long> getEcoBomIdSet() {
        IFormView view = this.getView();
        IDataModel dm = view.getModel();
        DynamicObjectCollection pentry =
                dm.getEntryEntity(PROP_PENTRY);
        Set<Long> ecoBomIdSet = new HashSet<>(16);
        if (pentry != null && !pentry.isEmpty()) {
            DynamicObject entry;
            for (int i = 0; i < pentry.size(); i++) {
                entry = (DynamicObject) pentry.get(i);
                Long ecoBomId = entry.getLong(PROP_ECOBOMID);
                if (ecoBomId != null && !ecoBomId.equals(0L)) {
                    ecoBomIdSet.add(ecoBomId);
                }
                ecoBomId = entry.getLong(PROP_ECOROUTEID);
                if (ecoBomId != null && !ecoBomId.equals(0L)) {
                    ecoBomIdSet.add(ecoBomId);
                }
            }
        }
        return ecoBomIdSet;
    }

    /**
     * True only for bom types whose purpose is "A" or "C". A null type, or any other purpose,
     * gives false.
     */
    public boolean isNeedMaterialMft(DynamicObject bomType) {
        if (bomType == null) {
            return false;
        }
        String purpose = bomType.getString(PROP_PURPOSE);
        return "A".equals(purpose)
                || "C".equals(purpose);
    }

    /**
     * Returns null until a header org is chosen. For a route change it asks EcoUtils for the route
     * default; for any other type it asks for the general default.
     */
    public DynamicObject getDefaultEcoType() {
        DynamicObject org = (DynamicObject) this.getView().getModel().getValue(PROP_ORG);
        if (org == null) {
            return null;
        }
        if (isRouteChange()) {
            return EcoUtils.getDefaultEcoTypeByRt(org.getLong("id"));
        }
        return EcoUtils.getDefaultEcoType(org.getLong("id"));
    }

    /**
     * A null header value counts as "A", so a blank change type behaves as a BOM change everywhere
     * in this class. The cast assumes the field holds a String.
     */
    public String getChangeType() {
        Object changeType = this.getView().getModel().getValue(PROP_CHANGETYPE);
        return changeType == null ? "A" : (String) changeType;
    }

    /**
     * Because getChangeType maps null to "A", this and isRouteChange are both false only for a
     * non-null type other than "A" and "B".
     */
    public boolean isBomChange() {
        return "A".equals(getChangeType());
    }

    public boolean isRouteChange() {
        return "B".equals(getChangeType());
    }

    /**
     * Name of the sub-entry on the ECO object that holds the changed lines: processentry for
     * routes, entry for BOMs, dtbmaterentry for any other type.
     */
    public String getSubEntryNumber() {
        if (isRouteChange()) {
            return "processentry";
        }
        if (isBomChange()) {
            return PROP_ENTRY;
        }
        return "dtbmaterentry";
    }

    /**
     * Differs from getSubEntryNumber only for route change, where the form shows processentry1
     * instead of processentry.
     */
    public String getShowSubEntryNumber() {
        if (isRouteChange()) {
            return "processentry1";
        }
        if (isBomChange()) {
            return PROP_ENTRY;
        }
        return "dtbmaterentry";
    }

    /**
     * For a route change, only processentry1 maps to entrymode3. For other types, only copentry
     * maps to copentrymode. For example, a BOM change with "copentry" gives "copentrymode", but a
     * route change with "copentry" gives "entrymode", because the copentry check is skipped.
     */
    public String getEntryModeField(String subEntryNumber) {
        if (isRouteChange()) {
            return isShowProcessEntry(subEntryNumber) ?
                    "entrymode3" : PROP_ENTRYMODE;
        }
        return isCopEntry(subEntryNumber) ? "copentrymode"
                : PROP_ENTRYMODE;
    }

    /**
     * Uses the same selection rule as getEntryModeField, applied to the planned-time field names.
     */
    public String getActtimeField(String subEntryNumber) {
        if (isRouteChange()) {
            return isShowProcessEntry(subEntryNumber) ?
                    "acttime3" : "acttime";
        }
        return isCopEntry(subEntryNumber) ? "copacttime"
                : "acttime";
    }

    public boolean isShowProcessEntry(String subEntryNumber) {
        return "processentry1".equals(subEntryNumber);
    }

    public boolean isCopEntry(String subEntryNumber) {
        return PROP_COPENTRY.equals(subEntryNumber);
    }

    /**
     * Uses the same selection rule as getEntryModeField, applied to the valid-date field names.
     */
    public String getEntryValidDateField(String subEntryNumber) {
        if (isRouteChange()) {
            return isShowProcessEntry(subEntryNumber) ?
                    "entryvaliddate3" : PROP_ENTRYVALIDDATE;
        }
        return isCopEntry(subEntryNumber) ? "copentryvaliddate"
                : PROP_ENTRYVALIDDATE;
    }

    /**
     * Any change type other than "B", including the dtbmaterentry case, uses the BOM id field.
     */
    public String getEcoBomIdField() {
        if (isRouteChange()) {
            return PROP_ECOROUTEID;
        }
        return PROP_ECOBOMID;
    }

    /**
     * Entities for the original master data. Every non-route type maps to the manufacturing BOM
     * entity.
     */
    public String getEntityByChangeType() {
        if (isRouteChange()) {
            return PDM_ROUTE;
        }
        return PDM_MFTBOM;
    }

    /**
     * Entities for the ECO copies. checkIsExistsDB uses this to decide which table to look in.
     */
    public String getEcoEntityByChangeType() {
        if (isRouteChange()) {
            return PDM_ECOROUTE;
        }
        return PDM_ECOBOM;
    }

    /**
     * Passed as the field set to EcoCommonHelper.putHeadProperties in setEcoDataByPentry. A new
     * mutable set is built on every call, so callers may change it.
     */
    public Set<String> getUnInCludeFieldSet() {
        Set<String> field = new HashSet<>(16);
        field.add("id");
        field.add(PROP_CREATEORG);
        return field;
    }

    /**
     * Keeps the order of the selected rows and drops null keys and repeats. For example, keys 7,
     * 7, 9 give [7, 9]. Each key is cast to Long.
     */
    public List<Long> getIdFromReturnValue(ListSelectedRowCollection returnLSRC) {
        List<Long> returnBOMPKList = new ArrayList<>(16);
        for (ListSelectedRow returnLSR : returnLSRC) {
            Object returnPKObj = returnLSR.getPrimaryKeyValue();
            if (returnPKObj != null && !returnBOMPKList.contains((Long) returnPKObj)) {
                returnBOMPKList.add((Long) returnPKObj);
            }
        }
        return returnBOMPKList;
    }

    /**
     * 获取所有用途
     *
     * @return
     */
    public Set<String> getPurseSet() {
        // Gathers the purpose value of each row's bom type. Rows without a bom type are skipped,
        // and the set collapses repeated purposes.
        DynamicObjectCollection pentrys =
                this.getModel().getEntryEntity(PROP_PENTRY);
        Set<String> bomTypePurseSet = new HashSet<>(16);
        int size = pentrys.size();
        for (int i = 0; i < size; i++) {
            DynamicObject bomType =
                    ((DynamicObject) pentrys.get(i))
                            .getDynamicObject(PROP_BOMTYPE);
            if (bomType != null) {
                bomTypePurseSet.add(bomType.getString(PROP_PURPOSE));
            }
        }
        return bomTypePurseSet;
    }

    /**
     * Returns 0L for a null row. For a BOM change it reads ecobomid; for every other type, the
     * dtbmaterentry case included, it reads ecorouteid.
     */
    public Long getEcoBomId(DynamicObject entryDO) {
        if (entryDO == null) {
            return 0L;
        }
        if (isBomChange()) {
            return entryDO.getLong(PROP_ECOBOMID);
        }
        return entryDO.getLong(PROP_ECOROUTEID);
    }

    /**
     * Returns 0L when there is no object. Otherwise the primary key is cast to Long.
     */
    public Long getDynamicObjectId(DynamicObject data) {
        if (data != null) {
            return (Long) data.getPkValue();
        }
        return 0L;
    }

    /**
     * The string is parsed with Long.valueOf, so text that is not a number throws
     * NumberFormatException before any query is run.
     */
    public boolean checkIsExistsDB(String ecoBomId) {
        return QueryServiceHelper.exists(this.getEcoEntityByChangeType(),
                Long.valueOf(ecoBomId));
    }

    /**
     * Walks the metadata one step at a time: main entity type, then the pentry property, then its
     * row type, then fieldNumber. If any step is missing or is not the expected property kind, the
     * result is null and no exception is thrown.
     */
    public BasedataProp getBomOrRouteBaseProp(String fieldNumber) {
        IFormView fv = this.getView();
        IDataModel dm = fv.getModel();
        MainEntityType met = (MainEntityType) dm.getDataEntityType();
        DynamicProperty pEntryDP = met.getProperty(PROP_PENTRY);
        EntryProp pEntryEP =
                pEntryDP == null
                        ? null
                        : pEntryDP instanceof EntryProp
                        ? (EntryProp) pEntryDP
                        : null;
        DynamicObjectType pEntryDOT =
                pEntryEP == null
                        ? null
                        : pEntryEP.getDynamicCollectionItemPropertyType();
        DynamicProperty pEntryBOMDP =
                pEntryDOT == null ? null : pEntryDOT.getProperty(fieldNumber);
        return pEntryBOMDP == null
                ? null
                : pEntryBOMDP instanceof BasedataProp
                ? (BasedataProp) pEntryBOMDP
                : null;
    }

    /**
     * Reads the pentry entry of the model that is passed in, not the view's model. When
     * MMCUtils.isEmptyList reports the entry empty, the loop runs zero times and an empty set is
     * returned.
     */
    public Set<Long> getBomOrRouteIdSet(String fieldNumber, IDataModel dm) {
        Set<Long> bomPKSet = new HashSet<>(16);
        DynamicObjectCollection pEntryDOC =
                (DynamicObjectCollection) dm.getEntryEntity(PROP_PENTRY);
        int pEntryDOCSize = MMCUtils.isEmptyList(pEntryDOC) ? 0 : pEntryDOC.size();
        for (int index = 0; index < pEntryDOCSize; index++) {
            DynamicObject pEntryDO = (DynamicObject) pEntryDOC.get(index);
            DynamicObject pEntryBOMDO =
                    MMCUtils.getDynamicObjectDynamicObjectData(pEntryDO, fieldNumber);
            Object pEntryBOMDOPKObj = pEntryBOMDO == null ? null : pEntryBOMDO.getPkValue();
            if (pEntryBOMDOPKObj != null) {
                bomPKSet.add((Long) pEntryBOMDOPKObj);
            }
        }
        return bomPKSet;
    }

    /**
     * 获取产出物主数据
     *
     * @param dm       IDataModel
     * @param rowIndex int
     * @return DynamicObject
     */
    public DynamicObject getMaterialMasterByRow(IDataModel dm, int rowIndex) {
        // Prefers the row's material-master field. If that is empty, it takes masterid from the
        // row's manufacturing-info material. It returns null only when both are empty.
        DynamicObject pEntryBOMMaterialDO = MMCUtils.getDataModelDynamicObjectData(dm,
                PROP_PROENTRYMATERIALID, rowIndex);
        if (pEntryBOMMaterialDO != null) {
            return pEntryBOMMaterialDO;
        }
        DynamicObject pEntryBOMMFTInfoDO = MMCUtils.getDataModelDynamicObjectData(dm,
                PROP_PROENTRYMATERIAL, rowIndex);
        if (pEntryBOMMFTInfoDO != null) {
            return pEntryBOMMFTInfoDO.getDynamicObject("masterid");
        }
        return null;
    }

    /**
     * 是否调整计划时间
     *
     * @param ecoType DynamicObject
     * @return boolean
     */
    public boolean isAdjustActtime(DynamicObject ecoType) {
        // A null eco type means no adjustment.
        return ecoType == null ? Boolean.valueOf(false) : ecoType
                .getBoolean("adjustacttime");
    }

    /**
     * 获取产出物料
     *
     * @param materialMft Object
     * @return DynamicObject
     */
    public DynamicObject getMaterialMasterByObject(Object materialMft) {
        // Accepts either a loaded object, whose masterid is read directly, or a Long id, which is
        // looked up through MaterialMftQueryHelper.getDataCacheByID first. Any other type, or an
        // id that is not found, gives null.
        if (materialMft != null) {
            if (materialMft instanceof DynamicObject) {
                return ((DynamicObject) materialMft)
                        .getDynamicObject("masterid");
            }
            if (materialMft instanceof Long) {
                DynamicObject mft = MaterialMftQueryHelper.getDataCacheByID(materialMft);
                if (mft != null) {
                    return mft
                            .getDynamicObject("masterid");
                }
            }
        }
        return null;
    }

    /**
     * Builds a filter only for a BOM change whose row has a bom type. Otherwise it returns null,
     * meaning no filter. Purpose B gives configproperties in ("2","3"), narrowed to ("2") when
     * configtype is "B". Purpose C gives = "2". Purpose A gives in (the empty value, "1"). Any
     * other purpose also gives null.
     */
    public QFilter getMaterialIdFilter(int rowIndex) {
        IFormView view = this.getView();
        IDataModel dm = view.getModel();
        QFilter filter = null;
        if (this.isBomChange()) {
            DynamicObject typeObj = (DynamicObject) dm.getValue(PROP_BOMTYPE, rowIndex);
            if (typeObj == null) {
                return filter;
            }
            String purpose = typeObj.getString(PROP_PURPOSE);
            String configType = typeObj.getString("configtype");
            if ("B".equals(purpose)) {
                List<String> list = new ArrayList<>(10);
                list.add("2");
                if (!"B".equals(configType)) {
                    list.add("3");
                }
                filter = new QFilter("configproperties", "in", list);
            } else if ("C".equals(purpose)) {
                filter = new QFilter("configproperties", "=",
                        "2");
            } else if ("A".equals(purpose)) {
                List<String> list = new ArrayList<>(10);
                list.add("");
                list.add("1");
                filter = new QFilter("configproperties", "in", list);
            }
        }
        return filter;
    }

    /**
     * Loads the localized template and puts the number in place of %1$s. Route change uses the
     * route wording; every other type uses the BOM wording.
     */
    public String getChangeDescByChangeTypeA(String number) {
        if (isRouteChange()) {
            return String.format(ResManager.loadKDString("工艺路线编码为“%1$s”的工序信息。",
                    "ECOBaseEditPlugin_0","mmc-pdm-formplugin",new Object[0]),number);
        }
        return String.format(ResManager.loadKDString("BOM编码为[%1$s]的组件信息",
                "ECOBaseEditPlugin_1","mmc-pdm-formplugin",new Object[0]),number);
    }

    /**
     * Same pattern as getChangeDescByChangeTypeA, with the shorter prefix templates.
     */
    public String getChangeDescByChangeTypeB(String number) {
        if (isRouteChange()) {
            return String.format(ResManager.loadKDString("工艺路线编码为“%1$s”的",
                    "ECOBaseEditPlugin_2","mmc-pdm-formplugin",new Object[0]),
                    number);
        }
        return String.format(ResManager.loadKDString("BOM编码为“%1$s”的",
                "ECOBaseEditPlugin_3","mmc-pdm-formplugin",new Object[0]), number);
    }

    /**
     * Changes each object and its rows in place and returns the same list. For every entry row it
     * copies seq to entryseq and fills in whichever material field is missing from the other. Mode
     * B rows take reference and group numbers from their matching mode C row. Every copentry row
     * gets copentryseq from seq.
     */
    public List<DynamicObject> setSubMaterial(List<DynamicObject> saveDataList, DynamicObject org) {
        DynamicObjectCollection copentry;
        for (DynamicObject obj : saveDataList) {
            DynamicObjectCollection entry = obj
                    .getDynamicObjectCollection(PROP_ENTRY);
            for (DynamicObject subobj : entry) {
                DynamicObject entrymaterial = subobj
                        .getDynamicObject("entrymaterial");
                subobj.set("entryseq", subobj.get("seq"));
                if (null != entrymaterial) {
                    subobj.set("entrymaterialid", entrymaterial
                            .get("masterid"));
                }else {

                    // When only the master material is set, the manufacturing info is looked up by
                    // master id and the object's createorg id. If nothing is found, entrymaterial
                    // is left empty.
                    DynamicObject entrymaterialid = subobj
                            .getDynamicObject("entrymaterialid");
                    if(entrymaterialid != null){
                        DynamicObject materialmft = MaterialMftQueryHelper.getDataCacheByMaterialID(entrymaterialid.getLong("id"), obj.getDynamicObject("createorg").getLong("id"), null);
                        if(materialmft != null){
                            subobj.set("entrymaterial", materialmft);
                        }
                    }
                }
                // 设置关联组件ID
                String entryMode = subobj.getString(PROP_ENTRYMODE);
                // A mode B row takes entryrefno and entrygroupno from the first mode C row with
                // the same entrybomentryid. For example, B(id 7) and C(id 7, ref R1, group G1)
                // give the B row R1 and G1. The whole entry is scanned again for each B row.
                if ("B".equals(entryMode)) {
                    Long bomentryId = subobj.getLong(PROP_ENTRYBOMENTRYID);
                    for (DynamicObject subobj2 : entry) {
                        String entryMode2 = subobj2.getString(PROP_ENTRYMODE);
                        Long bomentryId2 = subobj2.getLong(PROP_ENTRYBOMENTRYID);
                        if ("C".equals(entryMode2) && bomentryId2.equals(bomentryId)) {
                            subobj.set("entryrefno", subobj2.getString("entryrefno"));
                            subobj.set("entrygroupno", subobj2.getString("entrygroupno"));
                            break;
                        }
                    }
                }
            }
            // Stores the entry collection back on the object after its rows were changed.
            obj.set(PROP_ENTRY, entry);
            copentry = obj
                    .getDynamicObjectCollection(PROP_COPENTRY);
            for (DynamicObject subobj : copentry) {
                subobj.set("copentryseq",
                        subobj.get("seq"));
            }
        }
        return saveDataList;
    }

    /**
     * 二次保存时，删除已从分录中移除的ECO数据及对应的BOM版本
     */
    public void doSecondSaveDeal() {
        IFormView fv = this.getView();
        IDataModel dm = fv.getModel();
        DynamicObjectCollection pentry =
                dm.getEntryEntity(PROP_PENTRY);

        // A bill without a key, or with key 0, has no stored copy to compare against, so there is
        // nothing to delete.
        Object billIdObj = dm.getDataEntity().getPkValue();
        if (billIdObj == null) {
            return;
        }
        Long billId = (Long) billIdObj;
        if (billId.equals(0L)) {
            return;
        }

        // Loads only the billno and the pentry columns needed to compare the stored rows with the
        // current ones.
        QFilter filter = new QFilter("id", "=", billId);
        DynamicObject bomeco = BusinessDataServiceHelper.loadSingle(
                "pdm_bom_eco",
                "id,billno,pentry.ecobomid,pentry.pentrybom,pentry.entryversioncontrol,pentry.pentrynewversion,pentry.ecorouteid",
                new QFilter[]{filter});
        if (null == bomeco) return;

        // 校验
        String oldBillno = bomeco.getString("billno");
        String newBillno = dm.getValue("billno").toString();

        DynamicObjectCollection ecoPentry = bomeco.getDynamicObjectCollection(PROP_PENTRY);
        if (ecoPentry.isEmpty()) return;

        // A billno mismatch is only logged; processing continues.
        if (!oldBillno.equals(newBillno)) {
            logger.info("-----ECOBaseEditPlugin.doSecondSaveDeal.billno is not same-----oldBillno:" + oldBillno
                    + ",newBillno=" + newBillno);
        }
        boolean isBomChange = isBomChange();
        boolean isRouteChange = isRouteChange();

        String versionCtrl;
        String ecobomid;
        DynamicObject newVersion;
        List<String> oldIdList = new ArrayList<>(16);
        Map<String, DynamicObject> enOldMap = new HashMap<>(16);
        Map<String, DynamicObject> enOldBomMap = new HashMap<>(16);
        // From the stored rows, builds the list of stored ECO ids, using ecobomid or ecorouteid by
        // change type, as strings. For BOM rows saved with version control B, it also maps each id
        // to its stored new version and its stored BOM. For a change type that is neither A nor B,
        // nothing is collected.
        for (DynamicObject obj : ecoPentry) {
            if (isBomChange) {
                versionCtrl = obj.getString(PROP_PENTRYVERSIONCONTROL);
                ecobomid = obj.getString(PROP_ECOBOMID);
                if ("B".equals(versionCtrl)) {
                    enOldMap.put(ecobomid, obj.getDynamicObject(PROP_PENTRYNEWVERSION));
                    enOldBomMap.put(ecobomid, obj.getDynamicObject(PROP_PENTRYBOM));
                }
                oldIdList.add(ecobomid);
            } else if (isRouteChange) {
                ecobomid = obj.getString(PROP_ECOROUTEID);
                oldIdList.add(ecobomid);
            }
        }

        List<String> newIdList = new ArrayList<>(16);
        List<Object> removeKey = new ArrayList<>(16);
        // Each current BOM row that was already stored queues its stored new version for deletion
        // in two cases. If version control is no longer B, the version is queued. If version
        // control is still B but the BOM changed, it is also queued. For example, stored id "9"
        // had B, version 300 and BOM 50: switching to A queues 300, and keeping B but picking BOM
        // 51 also queues 300.
        for (DynamicObject obj : pentry) {
            if (isBomChange) {
                ecobomid = obj.getString(PROP_ECOBOMID);
                newIdList.add(ecobomid);
                if (oldIdList.contains(ecobomid)) {
                    versionCtrl = obj.getString(PROP_PENTRYVERSIONCONTROL);
                    if (!"B".equals(versionCtrl)) {
                        newVersion = enOldMap.get(ecobomid);
                        if (newVersion != null) {
                            removeKey.add(newVersion.getPkValue());
                        }
                    } else {
                        DynamicObject bom = obj.getDynamicObject(PROP_PENTRYBOM);
                        DynamicObject oldBom = enOldBomMap.get(ecobomid);
                        if (oldBom != null && !bom.getPkValue().equals(oldBom.getPkValue())) {
                            newVersion = enOldMap.get(ecobomid);
                            if (newVersion != null) {
                                removeKey.add(newVersion.getPkValue());
                            }
                        }

                    }
                }
            } else if (isRouteChange) {
                ecobomid = obj.getString(PROP_ECOROUTEID);
                newIdList.add(ecobomid);
            }
        }

        // removeAll returns true only when at least one stored id is still on the form. When none
        // is, every stored id was removed or replaced and is deleted too. After this call,
        // oldIdList holds only the ids that were removed from the form.
        boolean isTrue = oldIdList.removeAll(newIdList);

        // For example, stored ids [1, 2] and current ids [2, 3]: removeAll returns true and leaves
        // [1], so ECO 1 and its stored new version are deleted. Version 300 queued above is
        // deleted in the same call.
        if (isTrue || !oldIdList.isEmpty()) {
            // 删除多余的数据
            for (String ecobomid2 : oldIdList) {
                // Adds the stored new versions of removed rows to the keys already queued by the
                // comparison loop.
                newVersion = enOldMap.get(ecobomid2);
                if (newVersion != null) {
                    removeKey.add(newVersion.getPkValue());
                }
            }
            if (!removeKey.isEmpty()) {
                // BOM versions are deleted before the ECO records they belong to.
                DeleteServiceHelper.delete(BD_BOMVERSION_NEW, new QFilter[]{new QFilter("id", "in", removeKey)});
                logger.info("-----ECOBaseEditPlugin.doSecondSaveDeal.deletebomversion-----" + "removeKey:"
                        + removeKey + ",billId=" + billId + ",newBillno=" + newBillno + ",oldBillno=" + oldBillno);
            }
            // 删除多余的ECO
            if (!oldIdList.isEmpty()) {
                // Ids were collected as strings and are parsed back to Long here; trim removes
                // surrounding spaces first.
                List<Long> longList = oldIdList.stream().map(s -> Long.parseLong(s.trim())).collect(Collectors.toList());
                if (isBomChange) {
                    DeleteServiceHelper.delete(PDM_ECOBOM, new QFilter[]{new QFilter("id", "in", longList)});
                } else if (isRouteChange) {
                    DeleteServiceHelper.delete(PDM_ECOROUTE, new QFilter[]{new QFilter("id", "in", longList)});
                }
                logger.info("-----ECOBaseEditPlugin.doSecondSaveDeal.deleteecobom-----" + "oldIdList:" + oldIdList
                        + ",billId=" + billId + ",newBillno=" + newBillno + ",oldBillno=" + oldBillno);
                // 清除控制策略缓存
                this.clearEhCacheData(new HashSet<>(longList), this.getSerialiationCacheType());

            }
        } else {
            // Reached only when no stored id was collected, which happens for a change type that
            // is neither A nor B. In that case nothing is deleted.
            logger.info("-----ECOBaseEditPlugin.doSecondSaveDeal.oldIdList.removeAll(newIdList) is false-----" + "newIdList:" + newIdList
                    + ",oldIdList=" + oldIdList + ",newBillno=" + newBillno + ",oldBillno=" + oldBillno);
        }
    }

    /**
     * 检查返回值是否重复
     *
     * @param returnIdSet
     * @return true 则不重复，否则重复
     */
    public boolean checkReturnIdIsExists(Set<Long> returnIdSet, String fieldNumber) {
        // Stops at the first row whose referenced object's key is in returnIdSet. It shows a tip
        // with that object's number and returns false. For example, with set {10}, a row pointing
        // to BOM 10 numbered B-01 gives the tip for B-01 and returns false. No match returns true.
        DynamicObjectCollection pentrys =
                this.getModel().getEntryEntity(PROP_PENTRY);
        int size = pentrys.size();
        for (int i = 0; i < size; i++) {
            DynamicObject pentDy = (DynamicObject) ((DynamicObject) pentrys.get(i)).get(fieldNumber);
            if (pentDy != null) {
                Long id = (Long) pentDy.getPkValue();
                if (returnIdSet.contains(id)) {
                    String msg =
                            String.format(ResManager.loadKDString("%1$s已存在,请勿重复选择。",
                                    "ECOBaseEditPlugin_4","mmc-pdm-formplugin",new Object[0]),
                                    pentDy.getString("number"));
                    this.getView().showTipNotification(msg);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A negative rowIndex sets a header field; zero or more sets that row of the entry. The model
     * is put in init mode around the set, and the ignore flag is written as "true" before and
     * reset to "false" after.
     */
    public void setValueWithIgnoreChange(IDataModel dm, String fieldNumber,
                                         Object value, int rowIndex) {
        this.getPageCache().put("isIgnoreChangeListener", "true");
        dm.beginInit();
        if (rowIndex >= 0) {
            dm.setValue(fieldNumber, value, rowIndex);
        } else {
            dm.setValue(fieldNumber, value);
        }
        dm.endInit();
        this.getPageCache().put("isIgnoreChangeListener", "false");
    }

    /**
     * Builds the ECO BOM header for one pentry row, where seq is the 0-based row index. It starts
     * from the copy serialized in the page cache under the id when one exists, and otherwise
     * creates a new object with a generated id. It then copies number, materials, org, type,
     * version, configuration and co-product flag from the row's original BOM. Entry and copentry
     * are cleared, so only header data is returned.
     */
    public DynamicObject genEcoBOMByPEntry(DynamicObject entryDO, int seq, Long ecoBomId) {
        //bom变更生成ECO_BOM
        DynamicObject pentrybom = MMCUtils.getDynamicObjectDynamicObjectData(entryDO,
                PROP_PENTRYBOM);
        String bomnumber = pentrybom == null ?
                null : MMCUtils.getDynamicObjectStringData(pentrybom,
                PROP_NUMBER);
        // 0L when the row has no original BOM.
        Long bomid = this.getDynamicObjectId(pentrybom);
        DynamicObject material = MMCUtils.getDynamicObjectDynamicObjectData(entryDO,
                PROP_PROENTRYMATERIAL);
        DynamicObject masterialDO = MMCUtils.getDynamicObjectDynamicObjectData(entryDO,
                PROP_PROENTRYMATERIALID);
        DynamicObject baseunitDO = masterialDO == null
                ? null
                : MMCUtils.getDynamicObjectDynamicObjectData(masterialDO,
                "baseunit");
        DynamicObject version = MMCUtils.getDynamicObjectDynamicObjectData(pentrybom,
                "version");
        DynamicObject configuredcode = MMCUtils.getDynamicObjectDynamicObjectData(pentrybom,
                "configuredcode");
        DynamicObject type = MMCUtils.getDynamicObjectDynamicObjectData(pentrybom,
                PROP_TYPE);
        DynamicObject org = (DynamicObject) this.getModel().getValue(PROP_ORG);

        DynamicObject createorg = MMCUtils.getDynamicObjectDynamicObjectData(pentrybom,
                PROP_CREATEORG);
        // Uses the original BOM's createorg, or the header org when there is none.
        if (createorg == null) {
            createorg = org;
        }
        boolean iscoproduct = (pentrybom == null ? false
                : pentrybom.getBoolean("iscoproduct"));

        Date validdate = MMCUtils.getDynamicObjectDateData(entryDO,
                PROP_PENTRYVALIDDATE);
        String serialiationCacheType = getSerialiationCacheType();
        // 取修改过的ecoBom
        DynamicObject ecobom = null;
        // Cache entries are keyed by the id's decimal string and hold Base64 text. That text is
        // decoded according to the page's cache type.
        if (!PlatformUtils.isNullLong(ecoBomId)) {
            String ebomstr = this.getView().getPageCache().get(String.valueOf(ecoBomId));
            if (null != ebomstr) {
                ecobom = ECNLocalCacheUtils.deSerializeFromBase64(ebomstr, serialiationCacheType);
            }
        }
        if (ecobom == null) {
            ecobom = BusinessDataServiceHelper
                    .newDynamicObject(PDM_ECOBOM);
            long fmmbomid = ORM.create().genLongId(
                    PDM_ECOBOM);
            ecobom.set("id", fmmbomid);
        }

        ecobom.set(PROP_NUMBER, bomnumber);
        ecobom.set("material", material);
        ecobom.set("materialid", masterialDO);
        ecobom.set(PROP_CREATEORG, createorg);
        ecobom.set(PROP_TYPE, type);
        ecobom.set("version", version);
        ecobom.set("status", "A");
        // bomid is first set to the text of the id, which is "0" without a BOM, and is then
        // replaced by the BOM's key when a BOM exists.
        ecobom.set("bomid", String.valueOf(bomid));
        ecobom.set(PROP_PENTRYVALIDDATE, validdate);
        ecobom.set("qtybaseunit", baseunitDO);
        // 1-based product number; row index 2 gives 3.
        ecobom.set("productno", seq + 1);
        ecobom.set("configuredcode", configuredcode);
        ecobom.set("iscoproduct", Boolean.valueOf(iscoproduct));
        if (pentrybom != null) {
            ecobom.set("bomid", pentrybom.getPkValue());
        }

        ecobom.set("optioncontrol",
                MMCUtils.getDynamicObjectStringData(pentrybom,
                        "optioncontrol"));


        String versionCtrl = entryDO == null ? "A"
                : entryDO.getString(PROP_PENTRYVERSIONCONTROL);
        // Any version control other than A forces the default strategy. With A, a strategy already
        // on the cached object is kept. If the strategy is empty, the original BOM's strategy is
        // used, or the default when there is no BOM.
        if (!"A".equals(versionCtrl)) {
            ecobom.set("ctrlstrategy", this.getDefaultCt());
        }
        if (StringUtils.isEmpty(ecobom.getString("ctrlstrategy"))) {
            ecobom.set("ctrlstrategy", pentrybom == null ? this
                    .getDefaultCt() : pentrybom.getString("ctrlstrategy"));
        }

        // Both sub-entries are set to null, so the returned object carries header data only.
        ecobom.set(PROP_ENTRY, null);
        ecobom.set(PROP_COPENTRY, null);

        return ecobom;

    }

    //工艺变更
    public DynamicObject genEcoRouteByPEntry(DynamicObject entryDO, int seq, Long ecoRouteId) {
        //工艺变更生成ECO工艺路线
        DynamicObject pentryRoute = MMCUtils.getDynamicObjectDynamicObjectData(entryDO,
                PROP_PENTRYROUTE);
        String routeNumber = pentryRoute == null ?
                null : MMCUtils.getDynamicObjectStringData(pentryRoute,
                PROP_NUMBER);
        // Name comes from the original route, or from the row's pentryroutename when no route is
        // chosen.
        String routeName = pentryRoute == null ?
                MMCUtils.getDynamicObjectStringData(entryDO, PROP_PENTRYROUTENAME) :
                MMCUtils.getDynamicObjectStringData(pentryRoute, "name");
        DynamicObject masterialDO = MMCUtils.getDynamicObjectDynamicObjectData(entryDO,
                PROP_PROENTRYMATERIALID);
        DynamicObject baseunitDO = masterialDO == null
                ? null
                : MMCUtils.getDynamicObjectDynamicObjectData(masterialDO,
                "baseunit");

        DynamicObject org = (DynamicObject) this.getModel().getValue(PROP_ORG);

        DynamicObject createorg = MMCUtils.getDynamicObjectDynamicObjectData(pentryRoute,
                PROP_CREATEORG);
        if (createorg == null) {
            createorg = org;
        }
        Date validdate = MMCUtils.getDynamicObjectDateData(entryDO,
                PROP_PENTRYVALIDDATE);
        String serialiationCacheType = getSerialiationCacheType();
        // 取修改过的ecoRoute
        DynamicObject ecoRoute = null;
        if (!PlatformUtils.isNullLong(ecoRouteId)) {
            String ebomstr = this.getView().getPageCache().get(String.valueOf(ecoRouteId));
            if (null != ebomstr) {
                ecoRoute = ECNLocalCacheUtils.deSerializeFromBase64(ebomstr,
                        serialiationCacheType);
            }
        }
        if (ecoRoute == null) {
            ecoRoute = BusinessDataServiceHelper
                    .newDynamicObject(PDM_ECOROUTE);
            long fmmbomid = ORM.create().genLongId(PDM_ECOROUTE);
            ecoRoute.set("id", fmmbomid);
        }

        ecoRoute.set(PROP_NUMBER, routeNumber);//路线编码
        ecoRoute.set("name", routeName);//路线名称
        ecoRoute.set(PROP_CREATEORG, createorg);
        // Version comes from the original route, or from the row's new route version when there is
        // none.
        ecoRoute.set("version", pentryRoute == null ? entryDO
                .getDynamicObject(PROP_PENTRYNEWRTVERSION) :
                pentryRoute.getDynamicObject("version")); //路线版本
        ecoRoute.set("processtype", pentryRoute == null ? "A"
                : pentryRoute.get("processtype"));  //工艺类型
        ecoRoute.set("material", masterialDO);//产出物
        ecoRoute.set("ismainprocess", Boolean.valueOf(pentryRoute == null ?
                Boolean.TRUE : pentryRoute
                .getBoolean("ismainprocess")));//是否主工艺
        ecoRoute.set("routereplace",
                pentryRoute == null ? null : pentryRoute.getDynamicObject("routereplace"));
        ecoRoute.set("materialgroup", pentryRoute == null
                ? null : pentryRoute.getDynamicObject("materialgroup"));//物料分组
        ecoRoute.set("unit", baseunitDO);//单位
        ecoRoute.set(PROP_AUXPROPERTY,
                Boolean.valueOf(pentryRoute == null ? Boolean.TRUE : pentryRoute
                        .getBoolean(PROP_AUXPROPERTY)));//辅助属性
        ecoRoute.set("configcode",
                Boolean.valueOf(pentryRoute == null ? Boolean.TRUE : pentryRoute
                        .getBoolean("configcode")));//配置代码
        ecoRoute.set("group",
                Boolean.valueOf(pentryRoute == null ? Boolean.TRUE : pentryRoute
                        .getBoolean("group")));//分组
        ecoRoute.set("status", "A");   //单据状态
        ecoRoute.set("enable", "1");//启用状态
        ecoRoute.set(PROP_PENTRYVALIDDATE, validdate);//路线生效日期
        ecoRoute.set("productno", seq + 1);//序号
        // 0L marks an ECO route that has no original route.
        ecoRoute.set("routeid", pentryRoute == null ? 0L : pentryRoute.getLong("id"));  //原工艺路线ID

        String versionCtrl = entryDO == null ? "A"
                : entryDO.getString(PROP_PENTRYVERSIONCONTROL);
        if (!"A".equals(versionCtrl)) {
            ecoRoute.set("ctrlstrategy", this.getDefaultCt());
        }
        if (StringUtils.isEmpty(ecoRoute.getString("ctrlstrategy"))) {
            ecoRoute.set("ctrlstrategy", pentryRoute == null ? this
                    .getDefaultCt() : pentryRoute.getString("ctrlstrategy"));
        }
        // 工艺路线工序
        this.clearRouteEntry(ecoRoute);
        DynamicObjectCollection coll =
                ecoRoute.getDynamicObjectCollection("entryentity");
        if (PlatformUtils.isNullCollection(coll)) {
            DynamicObject entryEntity = coll.addNew();
            entryEntity.set("processseq", 1);//工序号
            entryEntity.set("processseqtype", "A");//工序类型
            entryEntity.set("processseqname",
                    ResManager.loadKDString("主序列", "ECOBaseEditPlugin_5","mmc-pdm-formplugin",new Object[0]));
        }
        return ecoRoute;
    }

    /**
     * 是否查看状态
     *
     * @return true 是，否则否
     */
    public boolean isViewStatus() {
        // True when the form status is VIEW, or when the bill status is submitted or audited. A
        // missing show parameter or status counts as VIEW. The status helper is given the audited
        // value as its default.
        IFormView fv = this.getView();
        IDataModel dm = fv.getModel();
        FormShowParameter fsp = fv.getFormShowParameter();
        OperationStatus os =
                fsp == null ? OperationStatus.VIEW : (fsp.getStatus() == null ? OperationStatus.VIEW : fsp.getStatus());
        String billStatus = MMCUtils.getDataModelStringData(dm, PROP_BILLSTATUS,
                StatusEnum.AUDITED.getValue());
        return (os.getValue() == OperationStatus.VIEW.getValue())
                || billStatus.equals(StatusEnum.SUBMITED.getValue())
                || billStatus.equals(StatusEnum.AUDITED.getValue());
    }


    /**
     * Clears only processentry; other collections on the route stay as they are.
     */
    public void clearRouteEntry(DynamicObject ecoRoute) {
        //工艺路线
        ecoRoute.set("processentry", null);//工序
    }

    //按分录设置ECO数据，已存在的ECO数据优先使用
    public DynamicObject setEcoDataByPentry(DynamicObject pentry, DynamicObject fmmEcobom,
                                            Map<Long, DynamicObject> existEcoBomMap) {
        // Fills fmmEcobom from a pentry row: material keys (0L when missing), valid date,
        // productno from the row seq, and the control strategy. If existEcoBomMap holds this row's
        // ECO id, the header is copied onto that stored object with putHeadProperties, the
        // sub-entries are moved onto it, and the stored object is returned. Otherwise fmmEcobom is
        // returned. Unlike the gen methods, an empty strategy falls back to the default rather
        // than the original BOM's.
        DynamicObject material = pentry
                .getDynamicObject(PROP_PROENTRYMATERIAL);
        DynamicObject materialid = pentry
                .getDynamicObject(PROP_PROENTRYMATERIALID);

        boolean isBomChange = isBomChange();
        boolean isRouteChange = isRouteChange();
        if (isBomChange) {
            fmmEcobom.set("materialid", materialid == null ? 0L
                    : materialid.getPkValue());
            // Both material fields receive primary-key values here, not objects.
            fmmEcobom.set("material", material == null ? 0L
                    : material.getPkValue());
        } else if (isRouteChange) {
            fmmEcobom.set("material", materialid == null ? 0L
                    : materialid.getPkValue());
        }

        fmmEcobom.set(PROP_PENTRYVALIDDATE,
                pentry.get(PROP_PENTRYVALIDDATE));
        fmmEcobom.set("productno",
                pentry.get("seq"));

        String versionCtrl = pentry.getString(PROP_PENTRYVERSIONCONTROL);
        if (!"A".equals(versionCtrl)) {
            fmmEcobom.set("ctrlstrategy", this.getDefaultCt());
        }
        if (StringUtils.isEmpty(fmmEcobom.getString("ctrlstrategy"))) {
            fmmEcobom.set("ctrlstrategy", this.getDefaultCt());
        }
        Long ecoBomId = this.getEcoBomId(pentry);
        DynamicObject org = (DynamicObject) this.getModel().getValue(PROP_ORG);

        DynamicObject ecobomDO = existEcoBomMap.get(ecoBomId);
        if (ecobomDO != null) {
            EcoCommonHelper.putHeadProperties(fmmEcobom, ecobomDO, this.getUnInCludeFieldSet());
            String subEntryNumber = this.getSubEntryNumber();
            // Moves the changed lines by reference: for routes the process sub-entry, for BOMs
            // both entry and copentry.
            ecobomDO.set(subEntryNumber, fmmEcobom.getDynamicObjectCollection(subEntryNumber));
            if (isBomChange) {
                ecobomDO.set(PROP_COPENTRY, fmmEcobom
                        .getDynamicObjectCollection(PROP_COPENTRY));
            }
            ecobomDO.set("productno", fmmEcobom
                    .get("productno"));
            // Both paths set createorg to the header org and, for a BOM change, set type from the
            // row's bom type.
            ecobomDO.set(PROP_CREATEORG, org);
            if (isBomChange) {
                ecobomDO.set(PROP_TYPE, pentry.getDynamicObject(PROP_BOMTYPE));
            }
            return ecobomDO;
        }
        fmmEcobom.set(PROP_CREATEORG, org);
        if (isBomChange) {
            fmmEcobom.set(PROP_TYPE, pentry.getDynamicObject(PROP_BOMTYPE));
        }
        return fmmEcobom;
    }


    /**
     * 设置生效日期
     *
     * @param i
     */
    public void dealPenrtryDate(int i) {
        //设置生效日期
        Date validdate = new Date();
        // Sets the row's valid date to the current moment. The eco type is null while the header
        // has no org.
        IDataModel model = this.getView().getModel();
        model.setValue(PROP_PENTRYVALIDDATE, validdate, i);
        model.setValue(PROP_ECOTYPE, this.getDefaultEcoType(), i);
    }

    /**
     * 设置物料新版本
     *
     * @param newValue
     * @param propertyName
     * @param newIndex
     */
    public void setProductNewVersion(Object newValue, String propertyName, int newIndex) {
        //设置产品新版本
        if (newValue == null) {
            return;
        }
        IDataModel dm = this.getModel();
        //版本控制
        String conVersion = dm.getValue(PROP_PENTRYVERSIONCONTROL, newIndex).toString();
        if (!"D".equals(conVersion)) {
            return;
        }
        DynamicObject pmarterial = (DynamicObject) newValue;
        DynamicObject ppmarterial = null;
        // Starts as fabricated part. It is replaced by the materialattr of the chosen material's
        // manufacturing info when that is available. A property name other than the two material
        // fields leaves the master null, so no query runs.
        String entryMaterialAttr = MaterialAttrEnum.FABRICATEDPART.getValue();
        DynamicObject org = (DynamicObject) dm.getValue(PROP_ORG);
        // For the manufacturing-info field the master is its masterid. For the master field, the
        // manufacturing info is looked up for the header org, and the attribute stays fabricated
        // when none is found.
        if (PROP_PROENTRYMATERIAL.equals(propertyName)) {
            ppmarterial = MMCUtils.getDynamicObjectDynamicObjectData(pmarterial,
                    "masterid");
            entryMaterialAttr = MMCUtils.getDynamicObjectStringData(pmarterial,
                    "materialattr", "");
        } else if (PROP_PROENTRYMATERIALID.equals(propertyName)) {
            ppmarterial = pmarterial;
            DynamicObject mft = MaterialMftQueryHelper.getDataCacheByMaterial(ppmarterial, org);
            if (mft != null) {
                entryMaterialAttr = MMCUtils.getDynamicObjectStringData(mft,
                        "materialattr", "");
            }
        }
        // A blank attribute means there is no basis for a version, so the field is left unchanged.
        if (kd.bos.dataentity.utils.StringUtils.isBlank(entryMaterialAttr)) {
            return;
        }

        Long pmarterialPkId = 0L;
        if (ppmarterial != null) {
            pmarterialPkId = (Long) ppmarterial.getPkValue();
        }
        Long orgpk = (Long) org.getPkValue();
        DynamicObject type = (DynamicObject) dm.getValue("bomtype", newIndex);
        // A lookup happens only when the bom type is versioned or the material has material
        // versions enabled.
        boolean isVersion = MMCUtils.getDynamicObjectBooleanData(type, "isversion");
        Boolean isenablematerialversion =
                MMCUtils.getDynamicObjectBooleanData(ppmarterial, "isenablematerialversion");

        // Both branches run the same query, so any non-blank attribute gets the same lookup. It
        // finds versions of the material inside the org's base-data scope where effectdate <= now
        // < invaliddate, ordered by name descending and limited to five. The first one is taken;
        // when none is found, the field is cleared.
        if (!entryMaterialAttr.equalsIgnoreCase(MaterialAttrEnum.PURCHASEDPART.getValue())) {
            if (pmarterialPkId > 0 && orgpk > 0) {
                if (isenablematerialversion || isVersion) {
                    QFilter qFilterOrg = BaseDataServiceHelper
                            .getBaseDataProFilter(BD_BOMVERSION_NEW, orgpk, "id");
                    QFilter qFilterMater = new QFilter("material",
                            "=", pmarterialPkId);
                    Date date = new Date();
                    QFilter qFilterDate = new QFilter(
                            "effectdate", "<=", date);
                    qFilterDate.and(new QFilter("invaliddate",
                            ">", date));
                    DynamicObjectCollection versions = QueryServiceHelper
                            .query(BD_BOMVERSION_NEW, "id,name",
                                    new QFilter[]{qFilterOrg, qFilterDate, qFilterMater},
                                    "name desc", 5);
                    if (versions != null && !versions.isEmpty()) {
                        dm.setValue(PROP_PENTRYNEWVERSION,
                                ((DynamicObject) versions.get(0)).get("id"), newIndex);
                    } else {
                        dm.setValue(PROP_PENTRYNEWVERSION, null, newIndex);
                    }
                }
            }
        }

        if (entryMaterialAttr.equalsIgnoreCase(MaterialAttrEnum.PURCHASEDPART.getValue())) {
            if (pmarterialPkId > 0 && orgpk > 0) {
                if (isenablematerialversion || isVersion) {
                    QFilter qFilterOrg = BaseDataServiceHelper
                            .getBaseDataProFilter(BD_BOMVERSION_NEW, orgpk, "id");
                    QFilter qFilterMater = new QFilter(
                            "material", "=", pmarterialPkId);
                    Date date = new Date();
                    QFilter qFilterDate = new QFilter(
                            "effectdate", "<=", date);
                    qFilterDate.and(new QFilter("invaliddate",
                            ">", date));
                    DynamicObjectCollection versions = QueryServiceHelper
                            .query(BD_BOMVERSION_NEW, "id,name",
                                    new QFilter[]{qFilterOrg, qFilterDate, qFilterMater},
                                    "name desc", 5);
                    if (versions != null && !versions.isEmpty()) {
                        dm.setValue(PROP_PENTRYNEWVERSION,
                                ((DynamicObject) versions.get(0)).get("id"), newIndex);
                    } else {
                        dm.setValue(PROP_PENTRYNEWVERSION, null, newIndex);
                    }
                }
            }
        }

    }


    /**
     * 获取编码
     *
     * @param dy DynamicObject
     * @return String
     */
    public String getDynamicObjectNumber(DynamicObject dy) {
        // Null-safe; returns null for a null object.
        return dy == null ? null : dy.getString(PROP_NUMBER);
    }

    /**
     * 获取业务要变更的字段集合
     *
     * @return Set<String>
     */
    public Set<String> getBizChangedField() {
        // The eight header field keys whose biz-changed flags setBizChangedFieldFalse(IDataModel)
        // clears.
        Set<String> field = new HashSet<>(16);
        field.add("entryisjumplevel_ctrl");
        field.add("entryisstockalloc_ctrl");
        field.add("entryisbulkmaterial_ctrl");
        field.add("entryiskey_ctrl");
        field.add("entrymode_ec");
        field.add("entrymaterial_ctrl");
        field.add("entryunit_ctrl");
        field.add("iscoproduct");
        return field;
    }

    /**
     * 重置单据体状态
     *
     * @param model
     */
    public void setBizChangedFieldFalse(IDataModel model) {
        // Clears the flag for every field in getBizChangedField on the model's root data entity.
        Set<String> fields = this.getBizChangedField();
        for (String field : fields) {
            this.setBizChangedFieldFalse(model, field);
        }
    }

    /**
     * 重置单据体状态
     *
     * @param model
     */
    public void setBizChangedFieldFalse(IDataModel model, String field) {
        DynamicObject dy = model.getDataEntity();
        DynamicObjectType type = dy.getDynamicObjectType();
        // The flag is addressed by the property's ordinal in the root data entity's type, so the
        // field must be a property of that type.
        int posInt = type.getProperty(field).getOrdinal();
        dy.getDataEntityState().setBizChanged(posInt, Boolean.valueOf(false));
    }

    /**
     * 每次行改变的时候进行判断控制
     *
     * @param view
     */
    public void comCtrl(IFormView view) {
        // Works only for a BOM change. It reads the _ctrl values of the given view's model and
        // uses that model's data entity id as the pdm_ecobom id. It then loads the stored entries
        // and, for the entry with matching seq, clears the biz-changed flag of each field whose
        // stored value equals the current one.
        if (!this.isBomChange()) {
            return;
        }
        IDataModel model = view.getModel();
        // A null seq becomes the string "null", so no stored entry matches.
        String seq = String.valueOf(model.getValue("entryseq_ctrl"));
        Long ecoBomId = model.getDataEntity().getLong("id");
        if (ecoBomId == null || ecoBomId.equals(0L)) {
            return;
        }

        DynamicObject org = (DynamicObject) model.getValue("entrysupplyorg_ctrl");
        String orgNumber = getDynamicObjectNumber(org);
        String attr = String.valueOf(model.getValue("entryownertype_ctrl"));
        String opnum = String.valueOf(model.getValue("entryoperationnumber_ctrl"));
        String mode = String.valueOf(model.getValue("entryissuemode_ctrl"));
        String entryprocessseq =
                String.valueOf(model.getValue("entryprocessseq_ctrl"));
        String entryisbackflush =
                String.valueOf(model.getValue("entryisbackflush_ctrl"));
        String entryleadtime =
                String.valueOf(model.getValue("entryleadtime_ctrl"));

        DynamicObject entrywarehouse =
                (DynamicObject) view.getModel().getValue("entrywarehouse_ctrl");
        String entrywarehousenum = getDynamicObjectNumber(entrywarehouse);
        // The eight fields from getBizChangedField are cleared first, whether or not a stored
        // entry matches.
        this.setBizChangedFieldFalse(model);
        String paramstr =
                "number,entry.seq,entry.entryownertype,entry.entryoperationnumber,entry.entryissuemode,entry.entrysupplyorg,entry.entryprocessseq,entry.entryisbackflush,entry.entryleadtime,entry.entrywarehouse";

        DynamicObject dynaobj = BusinessDataServiceHelper.loadSingle(PDM_ECOBOM,
                paramstr,
                new QFilter[]{new QFilter("id", "=", ecoBomId)});
        if (null == dynaobj) {
            return;
        }
        DynamicObjectCollection col = dynaobj.getDynamicObjectCollection(PROP_ENTRY);
        if (null != col && !col.isEmpty()) {
            for (DynamicObject dyn : col) {
                // Seq is compared as text; for example, stored "10" matches only form value "10".
                if (!seq.equals(dyn.getString("seq"))) {
                    continue;
                }
                // For the matched entry, the seq and material-attribute flags are always cleared.
                // The other fields are cleared only when their text or number equals the stored
                // one.
                this.setBizChangedFieldFalse(model, "entryseq_ctrl");
                this.setBizChangedFieldFalse(model, "entrymaterialattr_ctrl");
                if (dyn.getString("entryownertype").equals(attr)) {
                    this.setBizChangedFieldFalse(model, "entryownertype_ctrl");
                }
                if (dyn.getString("entryoperationnumber").equals(opnum)) {
                    this.setBizChangedFieldFalse(model, "entryoperationnumber_ctrl");
                }
                if (dyn.getString("entryissuemode").equals(mode)) {
                    this.setBizChangedFieldFalse(model, "entryissuemode_ctrl");
                }

                DynamicObject dynorg = (DynamicObject) dyn.get("entrysupplyorg");
                String orgnum = getDynamicObjectNumber(dynorg);
                if (!PlatformUtils.isDiffString(orgnum, orgNumber)) {
                    this.setBizChangedFieldFalse(model, "entrysupplyorg_ctrl");
                }
                if (dyn.getString("entryprocessseq")
                        .equals(entryprocessseq)) {
                    this.setBizChangedFieldFalse(model, "entryprocessseq_ctrl");
                }
                if (dyn.getString("entryisbackflush")
                        .equals(entryisbackflush)) {
                    this.setBizChangedFieldFalse(model, "entryisbackflush_ctrl");
                }
                if (dyn.getString("entryleadtime")
                        .equals(entryleadtime)) {
                    this.setBizChangedFieldFalse(model, "entryleadtime_ctrl");
                }
                DynamicObject dynhouse = (DynamicObject) dyn.get("entrywarehouse");
                String housenum = getDynamicObjectNumber(dynhouse);
                if (!PlatformUtils.isDiffString(housenum, entrywarehousenum)) {
                    this.setBizChangedFieldFalse(model, "entrywarehouse_ctrl");
                }

                // Only the first entry with the same seq is considered.
                break;
            }
            // 按属性序号重置业务变更标记
            int[] bizChangedIndexes = {81, 82, 101, 102, 104, 105, 107};
            for (int i = 0; i < bizChangedIndexes.length; i++) {
                view.getModel().getDataEntity().getDataEntityState().setBizChanged(bizChangedIndexes[i], false);
            }
        }
    }

    /**
     * 默认的变更单控制策略
     *
     * @return
     */
    public String getDefaultCt() {
        // Looks up the strategy configured for the header org on the master entity chosen by
        // change type. If that is empty, it uses the entity's defaultctrlstrategy, or the literal
        // "5" when the entity has no default. The header org must be set, because its id is read
        // directly.
        String entityNumber = PDM_MFTBOM;
        if (this.isRouteChange()) {
            entityNumber = PDM_ROUTE;
        }
        DynamicObject org = (DynamicObject) getModel().getValue(PROP_ORG);
        String ctrl = BaseDataServiceHelper.getBdCtrlStrgy(entityNumber, org.getString("id"));
        if (StringUtils.isEmpty(ctrl)) {
            DynamicObject defCtrlStrDO = BaseDataServiceHelper.getDefaultCtrlStrtgy(entityNumber);
            if (defCtrlStrDO == null) {
                ctrl = "5";
            } else {
                ctrl = DynamicObjDataUtil
                        .getDynamicObjectStringData(defCtrlStrDO,
                                "defaultctrlstrategy");
            }
        }
        return ctrl;
    }

    /**
     * 获取当前ECN单据编号
     *
     * @return 当前单据编号
     */
    public String getECNBill() {
        // Casts the header billno value to String.
        return (String) this.getModel().getValue("billno");
    }

}
