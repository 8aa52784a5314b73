/*
 * Shared base for product-configuration form plugins. It checks the custom parameters a
 * configuration page is opened with, looks up usable configuration schemes and configuration BOMs,
 * fills the page header, and builds page-cache keys. validCustParaVal runs its checks in order: a
 * material is given, the material is a configurable part, and a scheme exists. It stops at the
 * first check that yields a message and returns an empty string when all pass. existSuperBom reads
 * the scheme's BOM expansion setting to decide which BOM types count. The cache-key helpers join
 * user, org, material and source-bill values with underscores, so each opening context gets its
 * own key.
 */
package kd.mmc.pdm.formplugin.productconfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMExpandConfigBusiness;
import kd.mmc.pdm.common.util.FormViewUtil;

/**
 * @Description:产品配置界面基础插件，用来提供一些公用的方法。
 */
public class ProductConfigsBaseEdit extends AbstractFormPlugin {
    /**产品配置方案选择下单时：已存在预览*/
    public final static String CONFIG_PREVIEW = "configpreview";
    /**提交物料清单：已存在预览*/
    public final static String PDM_PCONFIGPREVIEW = "pdm_pconfigpreview";
    /**单据打开类型cache key*/
    public static final String CACHE_BOMOPENTYPE = "bomopentype";
    /**序号cache key*/
    public static final String CACHE_SEQ = "cacheSeq";

    /**页面修改标识cache key*/
    public static final String CACHE_DEADNODE = "deadnode";

    /**当前选择行cache key*/
    public static final String CACHE_CLICKROW = "clickrow";
    /**工具栏按钮key*/
    public final static String TOOL_BAR = "tbmain";
    /**
     * Field of the material record that holds its creating org; validCustParaVal falls back to it
     * when no org parameter is given.
     */
    public static final String PARAM_CREATEORG = "createorg";
    /**父界面key*/
    public static final String CACHE_PARENT_BILLOPT = "cacheParentOpt";
    /**
     * 验证参数
     *
     * @param e
     * @return errMsg
     */
    protected String validCustParaVal(PreOpenFormEventArgs e) {
        FormShowParameter fsp = e.getFormShowParameter();
        String errMsg = "";
        // When the show parameter is blank, no check runs and the empty message is returned.
        if (StringUtils.isNotBlank(fsp)) {
            // A missing material ends the checks here, before any database load that needs a
            // material id.
            errMsg = validCustParaValEmpty(fsp);
            if (errMsg.length() > 0) {
                return errMsg;
            }
            // -1 marks "no org given"; any value of 0 or below later triggers the fallback to the
            // material's creating org.
            Long orgL = -1L;
            Object org = fsp.getCustomParam("org");
            if (org instanceof Long) {
                orgL = Long.parseLong(String.valueOf(org));
            } else {
                // Non-Long org values, such as strings, are parsed from their text form.
                if (StringUtils.isNotBlank(org)) {
                    orgL = Long.parseLong(org.toString());
                }
            }
            Long materielL = -1L;
            Object materiel = fsp.getCustomParam("material");
            if (materiel instanceof Long) {
                materielL = Long.parseLong(materiel.toString());
            }
            // Catches a material passed as text, and also re-reads a Long of 0 or below; for
            // example, "123" gives 123.
            if (materielL <= 0 && StringUtils.isNotBlank(materiel)) {
                materielL = Long.parseLong(materiel.toString());
            }
            DynamicObject materielObj = BusinessDataServiceHelper.loadSingle(materielL, "bd_material");
            if (orgL <= 0) {//判断组织
                DynamicObject createOrg = materielObj.getDynamicObject(ProductConfigsBaseEdit.PARAM_CREATEORG);
                if (createOrg != null) {
                    orgL = createOrg.getLong("id");
                }
            }
            // Only configproperties "2" passes; a blank value becomes "" so the comparison below
            // cannot see null and adds the message.
            String materialtype = materielObj.getString("configproperties");
            if (StringUtils.isBlank(materialtype)) {
                materialtype = "";
            }
            if (!materialtype.equalsIgnoreCase("2")) {
                errMsg = errMsg + String.format(ResManager.loadKDString("物料“%s”须为配置件，才能进行配置。\u00a0", "ProductConfigsBaseEdit_0", "mmc-pdm-formplugin", new Object[0]), materielObj.getString("name"));

                errMsg = errMsg + "\r\n";
            }
            // The scheme lookup runs only when the material is configurable, so at most one
            // message is returned.
            if (errMsg.length() <= 0) {
                errMsg = existSchme(orgL, materielL, materielObj);
            }
        }
        return errMsg;
    }

    /**
     * 没有可用的方案
     *
     * @param org
     * @param materiel
     * @param materielObj
     * @return errMsg
     */
    protected String existSchme(Long org, Long materiel, DynamicObject materielObj) {
        String errMsg = "";
        QFilter schmeQfilter = new QFilter("materielnum", "=", materiel);
        // Limits the schemes to those the org may use under the base-data sharing rules.
        QFilter ids = BaseDataServiceHelper.getBaseDataFilter("pdm_proconfigscheme", org);
        schmeQfilter.and(ids);
        schmeQfilter.and("status", "=", "C");
        schmeQfilter.and("enable", "=", "1");
        // Only existence is checked here; querySchme is the variant that returns the matching
        // scheme.
        boolean exists = QueryServiceHelper.exists("pdm_proconfigscheme", schmeQfilter.toArray());

        if (!exists) {
            errMsg = errMsg + String.format(ResManager.loadKDString("物料“%s”须存在可使用的产品配置方案，才能进行配置。\u00a0", "ProductConfigsBaseEdit_1", "mmc-pdm-formplugin", new Object[0]), materielObj.getString("name"));

            errMsg = errMsg + "\r\n";
        }
        return errMsg;
    }

    /**
     * 返回可用的方案
     *
     * @param org
     * @param materiel
     * @return DynamicObject
     */
    private DynamicObject querySchme(Long org, Long materiel) {
        QFilter schmeQfilter = new QFilter("materielnum", "=", materiel);
        QFilter ids = BaseDataServiceHelper.getBaseDataFilter("pdm_proconfigscheme", org);
        QFilter statusQFilter = new QFilter("status", "=", "C");
        QFilter enableQFilter = new QFilter("enable", "=", "1");
        // queryOne yields a single row with just id and bomexpandconfig, or null when nothing
        // matches.
        DynamicObject schmeDO = QueryServiceHelper.queryOne("pdm_proconfigscheme", "id,bomexpandconfig", new QFilter[]{schmeQfilter, ids, statusQFilter, enableQFilter});

        return schmeDO;
    }

    /**
     * 没有可用的配置BOM
     *
     * @param org
     * @param materiel
     * @param materielObj
     * @return errMsg
     */
    protected String existSuperBom(Long org, Long materiel, DynamicObject materielObj) {
        String errMsg = "";
        DynamicObject schmeDO = querySchme(org, materiel);
        // With no usable scheme, 0 is passed as the expansion setting id.
        long bomExpandId = 0;
        if (schmeDO != null) {
            bomExpandId = schmeDO.getLong("bomexpandconfig");
        }
        Map<String, TreeMap<Integer, Object>> bomExpandMap = BOMExpandConfigBusiness.getBomExpandConfig(bomExpandId);
        // The BOM types listed for purpose "B" in the expansion setting decide which BOM types are
        // accepted below.
        Set<Long> bomTypeSet = BOMExpandConfigBusiness.getBomTypeOfPurpose(bomExpandMap, "B");
        QFilter superBomQfilter = new QFilter("materialid", "=", materiel);
        QFilter ids = BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", org);
        superBomQfilter.and(ids);
        superBomQfilter.and("status", "=", "C");
        superBomQfilter.and("enable", "=", "1");
        // Only BOM rows whose version, replacement number and auxiliary property are all 0 count.
        superBomQfilter.and("version", "=", 0L);
        superBomQfilter.and("replaceno", "=", 0L);
        superBomQfilter.and("auxproperty", "=", 0L);
        superBomQfilter.and("type", "in", bomTypeSet);
        boolean exists = QueryServiceHelper.exists("pdm_mftbom", superBomQfilter.toArray());

        if (!exists) {
            // The org name is read only to build the message; if the org row is missing, the name
            // stays empty.
            DynamicObject orgDO = QueryServiceHelper.queryOne("bos_org", "id,number,name", new QFilter[]{new QFilter("id", "=", org)});
            String orgName = "";
            if (orgDO != null) {
                orgName = orgDO.getString("name");
            }
            // The message names both the material and the org, e.g. material "A" in org "X".
            errMsg = errMsg + String.format(ResManager.loadKDString("物料“%1$s”在生产组织“%2$s”不存在可用的配置BOM。", "ProductConfigsBaseEdit_2", "mmc-pdm-formplugin", new Object[0]), materielObj.getString("name"), orgName);
            errMsg = errMsg + "\r\n";
        }
        return errMsg;
    }

    /**
     * 验证参数是否可以打开
     *
     * @param fsp
     * @return errMsg
     */
    protected String validCustParaValEmpty(FormShowParameter fsp) {
        String errMsg = "";

        // Accepts the material as a Long or as text; for example, "77" becomes 77, and an absent
        // value stays -1.
        Object materielObj = fsp.getCustomParam("material");
        Long materiel = -1L;
        if (materielObj instanceof Long) {
            materiel = Long.parseLong(materielObj.toString());
        }
        if (materiel <= 0 && StringUtils.isNotBlank(materielObj)) {
            materiel = Long.parseLong(materielObj.toString());
        }
        // Only a negative id counts as missing, so a material id of 0 passes this check.
        if (materiel < 0) {
            errMsg = ResManager.loadKDString("物料不允许为空。", "ProductConfigsBaseEdit_3", "mmc-pdm-formplugin", new Object[0]);
        } else {
            errMsg = "";
        }

        return errMsg;
    }

    /**
     * 设置界面数据
     *
     * @param orgId
     * @param deliverOrgID
     * @param matId
     * @param srcentity
     * @param srcid
     * @param srcentryentity
     * @param srcentryid
     * @param simula
     * @param superBom
     * @param scheme
     */
    protected void setHeadInfo(long orgId, long deliverOrgID, long matId, String srcentity, long srcid, String srcentryentity, long srcentryid, boolean simula, DynamicObject superBom, DynamicObject scheme) {
        // Writes the source fields directly into the model, so the caller must pass ids that
        // already exist.
        IDataModel dm = getView().getModel();
        dm.setValue("createorg", Long.valueOf(orgId));
        // If a delivering org is given, its producing flag decides the production org, but the
        // value written is still orgId.
        if (deliverOrgID > 0L) {
            DynamicObject orgObj = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(deliverOrgID), "bos_org", "id,number,name,fisproduce");
            if (orgObj == null) {
                orgObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(deliverOrgID), "bos_org", "id,number,name,fisproduce");
            }
            // The flag is read as a boolean here and compared as the text "true" in the other
            // branch.
            if (orgObj.getBoolean("fisproduce")) {
                dm.setValue("prodorgid", Long.valueOf(orgId));
            }
        } else {
            DynamicObject orgObj = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(orgId), "bos_org", "id,number,name,fisproduce");
            if (orgObj == null) {
                orgObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(orgId), "bos_org", "id,number,name,fisproduce");
            }
            String isproduce = orgObj.getString("fisproduce");
            if ("true".equals(isproduce)) {
                dm.setValue("prodorgid", Long.valueOf(orgId));
            }
        }
        dm.setValue("materielno", Long.valueOf(matId));
        dm.setValue("srcentity", srcentity);
        dm.setValue("srcid", Long.valueOf(srcid));
        dm.setValue("srcentryid", Long.valueOf(srcentryid));
        dm.setValue("srcentryentity", srcentryentity);
        dm.setValue("simula", Boolean.valueOf(simula));
        // Version and BOM are set only when a configuration BOM was found; otherwise they keep
        // their current values.
        if (superBom != null) {
            dm.setValue("superbom", superBom.getPkValue());
            dm.setValue("materielversion", superBom.get("version"));
        }
        // Writing null clears the plan field when no scheme is passed.
        dm.setValue("productconfigplan", scheme == null ? null : Long.valueOf(scheme.getLong("id")));
    }

    /**
     * 返回选择的方案中优先级最高数据
     *
     * @param schemesFilter
     * @return DynamicObject
     */
    protected DynamicObject getPriorityMax(QFilter[] schemesFilter) {
        // Returns null when the filter is empty or matches nothing.
        DynamicObject[] schemes = querSchemesData(schemesFilter);
        if (schemes != null && schemes.length != 0) {

            // Sorts by priority, highest first; for example, priorities 1, 5 and 3 become 5, 3, 1,
            // and the scheme with 5 is returned. The sort is stable, so schemes with equal
            // priority keep their loaded order.
            Arrays.sort(schemes, (obj1, obj2) -> {
                Long l1 = obj1.getLong("priority");
                Long l2 = obj2.getLong("priority");
                return Long.compare(l2, l1);
            });

            return schemes[0];
        }
        return null;
    }

    /**
     * 产品配置方案过滤数据
     *
     * @param schemesFilter
     * @return DynamicObject[]
     */
    private DynamicObject[] querSchemesData(QFilter[] schemesFilter) {
        DynamicObject[] schemes = null;
        if (schemesFilter != null && schemesFilter.length != 0) {

            // The first pass fetches only the matching ids; the full scheme objects are loaded
            // afterwards.
            DynamicObjectCollection schemeIDS = QueryServiceHelper.query("pdm_proconfigscheme", "id", schemesFilter);

            if (schemeIDS != null && schemeIDS.size() != 0) {
                List<Long> schemeIDList = new ArrayList<>();
                for (int i = 0; i < schemeIDS.size(); i++) {
                    DynamicObject schemeID = (DynamicObject) schemeIDS.get(i);
                    if (schemeID != null) {
                        schemeIDList.add(Long.valueOf(schemeID.getLong("id")));
                    }
                }
                if (schemeIDList != null && !schemeIDList.isEmpty()) {

                    // The type of an empty scheme object makes load fetch every field of the
                    // scheme, including priority.
                    DynamicObjectType schemeDOType = ORM.create().newDynamicObject("pdm_proconfigscheme").getDynamicObjectType();
                    schemes = BusinessDataServiceHelper.load(schemeIDList.toArray(new Object[schemeIDList.size()]), schemeDOType);
                    return schemes;
                }
                return schemes;
            }
            return schemes;
        }
        return schemes;
    }

    /**
     * 获取查询字段
     *
     * @return String
     */
    public String getSelectItems() {
        // Builds a comma-separated field list: header fields first, then entry fields addressed as
        // entry.<field>.
        StringBuilder sb = new StringBuilder();
        sb.append("id");
        sb.append(",material");
        sb.append(",type");
        sb.append(",materialid");
        sb.append(",version");
        sb.append(",optioncontrol");
        sb.append(",entry.id");
        sb.append(",entry.seq");
        sb.append(",entry.entryseq");
        sb.append(",entry.entrytype");
        sb.append(",entry.entryunit");
        sb.append(",entry.entryversion");
        sb.append(",entry.entryauxproperty");
        sb.append(",entry.entrymaterialid");
        sb.append(",entry.entryqtynumerator");
        sb.append(",entry.entryqtydenominator");
        sb.append(",entry.entryqty");
        sb.append(",entry.entryfixscrap");
        sb.append(",entry.entryscraprate");
        sb.append(",entry.entryvaliddate");
        sb.append(",entry.entryinvaliddate");
        sb.append(",entry.entryqtytype");
        sb.append(",entry.minqtyopt");
        sb.append(",entry.mutuexcopt");
        sb.append(",entry.optioncontrol");
        sb.append(",entry.opt");
        sb.append(",entry.qtyopt");
        sb.append(",entry.maxqtyopt");
        sb.append(",entry.preferopt");
        return sb.toString();
    }

    /**
     * 取得父界面的cache
     *
     * @return pcParent
     */
    protected IPageCache getParentPageCache() {
        // Returns null when this view has no parent view.
        IFormView fvParent = this.getView().getParentView();
        IPageCache pcParent = null;
        if (StringUtils.isNotBlank(fvParent)) {
            pcParent = fvParent.getPageCache();
        }
        return pcParent;
    }

    /**
     * 取得指定页面的cache
     *
     * @param pageid
     * @return pcParent
     */
    protected IPageCache getParentPageCache(String pageid) {
        // The view is looked up by page id; a blank id still returns null before its cache is
        // read.
        IFormView fvParent = FormViewUtil.getView(pageid);
        IPageCache pcParent = null;
        if (StringUtils.isBlank(pageid)) {
            return pcParent;
        }
        if (StringUtils.isNotBlank(fvParent)) {
            pcParent = fvParent.getPageCache();
        }
        return pcParent;
    }

    /**
     * 取得FormShowParameter
     *
     * @return fvPara
     */
    protected FormShowParameter getFormShowParameter() {
        IFormView fv = this.getView();
        FormShowParameter fvPara = null;
        if (StringUtils.isNotBlank(fv)) {
            fvPara = fv.getFormShowParameter();
        }
        return fvPara;
    }

    /**
     * 返回唯一的cacheKey
     *
     * @param fsp
     * @return cacheKey
     */
    protected String getOnlyPageCacheKey(FormShowParameter fsp) {
        // Builds a key of the form cacheParentOpt_user_org_material[_srcentity_srcid_srcentryid].
        // For example, user 100, org "1", material "2" and simula true give
        // "cacheParentOpt_100_1_2".
        StringBuilder sb = new StringBuilder();
        String combStr = "";
        // A blank show parameter yields the empty key.
        if (StringUtils.isBlank(fsp)) {
            return sb.toString();
        }
        String splitChar = "_";
        // The org and material parameters are read as strings here, unlike the other methods,
        // which also accept Long values.
        String org = (String) fsp.getCustomParam("org");
        String materiel = (String) fsp.getCustomParam("material");
        // 父界面key
        combStr = ProductConfigsBaseEdit.CACHE_PARENT_BILLOPT + splitChar;
        sb.append(combStr);
        // 用户
        RequestContext rc = RequestContext.get();
        combStr = rc.getUserId() + splitChar;
        sb.append(combStr);
        // 组织
        if (StringUtils.isNotBlank(org)) {
            combStr = org + splitChar;
            sb.append(combStr);
        }
        // 物料
        if (StringUtils.isNotBlank(materiel)) {
            combStr = materiel + splitChar;
            sb.append(combStr);
        }
        // 模拟
        Boolean simul = (Boolean) fsp.getCustomParam("simula");
        if (simul) {
            // 去掉最后的'_'
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
            return sb.toString();
        }
        // 源单
        combStr = getBillCacheKey(fsp, splitChar);
        if (combStr.length() > 0) {
            sb.append(combStr);
        }
        // 去掉最后的'_'
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * 返回源单部分cacheKey
     *
     * @param fsp
     * @param splitChar
     */
    private String getBillCacheKey(FormShowParameter fsp, String splitChar) {
        // Appends the source entity, the source id and the source entry id, each followed by
        // splitChar, and skips blank values. For example, "ent", 5 and 6 give "ent_5_6_".
        Object tempVal = null;
        StringBuilder sb = new StringBuilder();
        // 源单实体
        tempVal = fsp.getCustomParam("srcentity");
        if (StringUtils.isNotBlank(tempVal)) {
            sb.append(String.valueOf(tempVal));
            sb.append(splitChar);
        }
        // 源单
        tempVal = fsp.getCustomParam("srcid");
        if (StringUtils.isNotBlank(tempVal)) {
            sb.append(String.valueOf(tempVal));
            sb.append(splitChar);
        }
        // 源单分录
        tempVal = fsp.getCustomParam("srcentryid");
        if (StringUtils.isNotBlank(tempVal)) {
            sb.append(String.valueOf(tempVal));
            sb.append(splitChar);
        }
        return sb.toString();
    }
}
