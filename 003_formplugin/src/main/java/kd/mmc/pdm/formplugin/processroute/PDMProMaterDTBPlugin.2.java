package kd.mmc.pdm.formplugin.processroute;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.pdm.common.enums.DistributModeEnum;
import kd.mmc.pdm.common.helper.PDMProMaterDTHelper;
import kd.mmc.pdm.common.util.BOMQueryObject;
import kd.mmc.pdm.common.util.MMCUtils;
import kd.mmc.pdm.common.util.PDMDateUtil;
import kd.mmc.pdm.common.util.ProMaterDTBUtil;

/**
 * Shared across instances: these four lists are static, so every instance of this plugin in the
 * same JVM reads and writes the same contents. The page cache holds the per-page copy that
 * getDTBPageCache reloads from.
 */
public class PDMProMaterDTBPlugin extends AbstractFormPlugin
        implements TreeNodeClickListener, BeforeF7SelectListener, AfterF7SelectListener, TabSelectListener,
        SearchEnterListener, RowClickEventListener {

    /** 保存页面放入缓存的未分配数据 */
    private static final List<BOMQueryObject> NOTALLOCATENTRYLIST = new ArrayList<>();

    /** 未分配虚拟件信息 */
    private static final List<BOMQueryObject> VIRTUALENTRYLIST = new ArrayList<>();

    /** 未分配下级虚拟件信息 */
    private static final List<BOMQueryObject> SUBVIRTUALENTRYLIST = new ArrayList<>();

    /** 保存页面放入缓存的按子件种类查询数据 */
    private static final List<BOMQueryObject> DISNOTALLOCATENTRYLIST = new ArrayList<>();

    /**
     * 获取页面缓存中的原有未分配信息
     */
    private void getDTBPageCache() {
        // 订单未分配
        String str = this.getPageCache().get("NOTALLOCATENTRYLIST");
        // With no order cache entry, only the order and by-type lists are cleared and the method
        // returns at once. The virtual and sub-virtual lists keep whatever they held before.
        if (Objects.isNull(str)) {
            NOTALLOCATENTRYLIST.clear();
            DISNOTALLOCATENTRYLIST.clear();
            return;
        } else {
            List<?> notallocatlist = SerializationUtils.fromJsonStringToList(str, BOMQueryObject.class);
            // A list is replaced only when the cached JSON yields at least one BOMQueryObject. An
            // empty cached list leaves the previous static contents in place.
            if (!MMCUtils.isEmptyList(notallocatlist) && notallocatlist.get(0) instanceof BOMQueryObject) {
                NOTALLOCATENTRYLIST.clear();
                NOTALLOCATENTRYLIST.addAll((Collection<? extends BOMQueryObject>)notallocatlist);

            }
        }
        // 订单虚拟件未分配
        str = this.getPageCache().get("VIRTUALENTRYLIST");
        List<?> virtuallist = SerializationUtils.fromJsonStringToList(str, BOMQueryObject.class);
        if (!MMCUtils.isEmptyList(virtuallist) && virtuallist.get(0) instanceof BOMQueryObject) {
            VIRTUALENTRYLIST.clear();
            VIRTUALENTRYLIST.addAll((Collection<? extends BOMQueryObject>)virtuallist);

        }
        // 子件下级虚拟件
        str = this.getPageCache().get("SUBVIRTUALENTRYLIST");
        List<?> subvirtuallist = SerializationUtils.fromJsonStringToList(str, BOMQueryObject.class);
        if (!MMCUtils.isEmptyList(subvirtuallist) && subvirtuallist.get(0) instanceof BOMQueryObject) {
            SUBVIRTUALENTRYLIST.clear();
            SUBVIRTUALENTRYLIST.addAll((Collection<? extends BOMQueryObject>)subvirtuallist);

        }

        // 按子件种类未分配
        str = this.getPageCache().get("DISNOTALLOCATENTRYLIST");
        List<?> disnotallocatlist = SerializationUtils.fromJsonStringToList(str, BOMQueryObject.class);
        if (!MMCUtils.isEmptyList(disnotallocatlist) && disnotallocatlist.get(0) instanceof BOMQueryObject) {
            DISNOTALLOCATENTRYLIST.clear();
            DISNOTALLOCATENTRYLIST.addAll((Collection<? extends BOMQueryObject>)disnotallocatlist);
        }

    }

    /**
     * 加载树的子节点
     * 
     * @param parentEntryId
     *            上级节点的行id
     * @return 子节点列表
     */
    private List<TreeNode> loadChildNodes(Map<String, Date> paraMap, String bomReplacePK, String entryauxpropertyId,
        String mainProId, String BOMVersionId, Long parentEntryId, BigDecimal mole, BigDecimal deno, String bomTypeId,
        String longId) {
        // 没有父项物料时不查询子件
        if (StringUtils.isEmpty(mainProId)) {
            // Returns null rather than an empty list, so callers must check for null, as the
            // recursion below does.
            return null;
        }
        List<Map<String, String>> nodeList =
            this.queryBOMEntry(paraMap, bomReplacePK, entryauxpropertyId, mainProId, BOMVersionId, parentEntryId,
                mole, deno, bomTypeId, longId);
        List<TreeNode> nodes = new ArrayList<>(nodeList.size());
        for (Map<String, String> map : nodeList) {
            TreeNode node = this.changeMapToTreeNode(map);
            if (node == null) {
                continue;
            }
            String isJumpLevel = map.get("isJumpLevel");
            // Only jump-level children are expanded. Other children stay leaf nodes, and every
            // non-null node is still added at the end of the loop.
            if (Boolean.parseBoolean(isJumpLevel)) {
                String id = map.get("id");
                String bomversion = map.get("bomversion");
                String entryauxpropertyPK = map.get("entryauxpropertyPK");
                // 父级物料的行id
                String entryId = map.get("entryId");
                String invalidTime = map.get("invalidTime");
                String effectTime = map.get("effectTime");
                Date subEffectDate = PDMDateUtil.parseDateTime(effectTime, "yyyy-MM-dd");
                Date subInvalidDate = PDMDateUtil.parseDateTime(invalidTime, "yyyy-MM-dd");
                // 用量递归
                mole = new BigDecimal(map.get("mole"));
                Map<String, Date> paraDate = new HashMap<>();
                paraDate.put("subEffectDate", subEffectDate);
                paraDate.put("subInvalidDate", subInvalidDate);
                BigDecimal fixScrap = new BigDecimal(map.get("fixScrap"));
                Map<String, Object> dataMap = new HashMap<>(2);
                dataMap.put("mole", mole);
                dataMap.put("fixScrap", fixScrap);
                node.setData(dataMap);

                deno = new BigDecimal(map.get("deno"));
                // 递归
                List<TreeNode> childNodes = this.loadChildNodes(paraDate, bomReplacePK, entryauxpropertyPK, id,
                    bomversion, Long.parseLong(entryId), mole, deno, bomTypeId, map.get("longid"));
                if (childNodes != null && !childNodes.isEmpty() && node != null) {
                    node.addChildren(childNodes);
                }
            }
            nodes.add(node);
        }
        return nodes;
    }

    /**
     * A comma-separated field list with aliases after a space. The last field has no trailing
     * comma.
     */
    private String getQueryBOMItems() {
        StringBuilder builder = new StringBuilder();
        builder.append("id,");
        builder.append("number,");
        builder.append("type,");
        builder.append("group,");
        builder.append("createorg,");
        builder.append("status,");
        builder.append("enable,");
        // 版本号
        builder.append("version,");
        builder.append("replaceno,");
        // 将当前父项物料的物料属性，加入到查询BOM的参数中
        builder.append("material,").append("material.materialattr ").append(" materialattr,");
        builder.append("entry.id entryid,");
        builder.append("entry.entryisjumplevel entryisjumplevel,");
        builder.append("entry.entrymaterial entrymaterial,");
        builder.append("entry.entryvaliddate entryvaliddate,");
        builder.append("entry.entryinvaliddate entryinvaliddate,");
        builder.append("entry.entrymaterialattr entrymaterialattr,");
        builder.append("entry.entryunit entryunit,");
        // 版本号（分录里的）
        builder.append("entry.entryversion entryversion,");
        builder.append("entry.entryqtytype entryqtytype,");
        builder.append("entry.entryqtynumerator entryqtynumerator,");
        builder.append("entry.entryqtydenominator entryqtydenominator,");
        builder.append("entry.entryqty entryqty,");
        builder.append("entry.entryfixscrap entryfixscrap,");
        builder.append("entry.entryscraprate entryscraprate,");
        builder.append("entry.entryremark entryremark,");
        builder.append("entry.entryauxproperty entryauxproperty,");
        builder.append("entry.qtyentry.qtyentrybatchstartqty qtyentrybatchstartqty,");
        builder.append("entry.qtyentry.qtyentrybatchendqty qtyentrybatchendqty,");
        builder.append("entry.qtyentry.qtyentryqtynumerator qtyentryqtynumerator,");
        builder.append("entry.qtyentry.qtyentryqtydenominator qtyentryqtydenominator,");
        builder.append("entry.qtyentry.qtyentryfixscrap qtyentryfixscrap,");
        builder.append("entry.qtyentry.qtyentryscraprate qtyentryscraprate");
        return builder.toString();
    }

    /**
     * 查询父项物料对应BOM的子项
     * 
     * @param mainProId
     *            父项物料主键
     * @param parentEntryId
     *            上一级分录主键
     * @param mole
     *            分子
     * @return 物料列表
     */
    private List<Map<String, String>> queryBOMEntry(Map<String, Date> paraMap, String bomReplacePK,
        String entryauxpropertyId, String mainProId, String BOMVersionId, Long parentEntryId, BigDecimal mole,
        BigDecimal deno, String bomTypeId, String longId) {
        // 存储结果
        List<Map<String, String>> nodeList = new ArrayList<>();
        DynamicObject createorg = (DynamicObject)this.getModel().getValue("createorg");
        QFilter qFilterOrg = BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", createorg.getLong("id"));
        // bomReplacePK, BOMVersionId, mainProId, entryauxpropertyId and bomTypeId must be numeric
        // strings, otherwise parsing throws NumberFormatException. createorg must be set on the
        // model.
        QFilter qFilterReplace = new QFilter("replaceno", "=", Long.parseLong(bomReplacePK));
        QFilter qFilterBOMVersion = new QFilter("version", "=", Long.valueOf(BOMVersionId));
        QFilter qFilterMater = new QFilter("material", "=", Long.valueOf(mainProId));
        QFilter qFilterAuxpro = new QFilter("auxproperty", "=", Long.valueOf(entryauxpropertyId));
        QFilter qFilterStatus = new QFilter("status", "=", "C");
        QFilter qFilterEnable = new QFilter("enable", "=", "1");
        QFilter qFilterType = new QFilter("type", "=", Long.valueOf(bomTypeId));
        List<QFilter> filters = new ArrayList<>();
        filters.add(qFilterMater);
        filters.add(qFilterStatus);
        filters.add(qFilterEnable);
        filters.add(qFilterType);
        filters.add(qFilterOrg);
        filters.add(qFilterBOMVersion);
        filters.add(qFilterReplace);
        filters.add(qFilterAuxpro);
        // 先按替代方案查询，查不到时改用无替代方案
        DynamicObject bom = QueryServiceHelper.queryOne("pdm_mftbom", "id", filters.toArray(new QFilter[filters.size()]));
        if (Objects.isNull(bom)) {
            // Removal works because the same QFilter instance was added to the list.
            filters.remove(qFilterReplace);
            QFilter qFilterNoReplace = new QFilter("replaceno", "=", Long.parseLong("0"));
            filters.add(qFilterNoReplace);
            bom = QueryServiceHelper.queryOne("pdm_mftbom", "id", filters.toArray(new QFilter[filters.size()]));
        }

        if (Objects.nonNull(bom)) {
            DynamicObject newbom = BusinessDataServiceHelper.loadSingleFromCache(bom.get("id"), "pdm_mftbom",
                PDMProMaterDTHelper.getSelectBOMField());
            DynamicObjectCollection materCol = newbom.getDynamicObjectCollection("entry");
            if (materCol != null && materCol.size() > 0) {
                // 正文单据有效日期与父项物料的有效日期比较
                Date effectDateObj = paraMap.get("subEffectDate");
                Date effectDate = null;
                effectDate = PDMDateUtil.getDate(effectDateObj);
                Date invalidDateObj = paraMap.get("subInvalidDate");
                Date invalidDate = null;
                invalidDate = PDMDateUtil.getDate(invalidDateObj);

                Object version = newbom.get("version");
                // 再比较BOM版本的时效
                if (!Objects.isNull(version)) {

                    DynamicObject bomversion = (DynamicObject)version;
                    bomversion = BusinessDataServiceHelper.loadSingle(bomversion.getPkValue(), "bd_bomversion_new");
                    Object veffectDateObj = bomversion.get("effectdate");
                    Date versionEffect = null;
                    if (veffectDateObj instanceof Date) {
                        versionEffect = PDMDateUtil.getDate((Date)veffectDateObj);
                    }
                    Object vinvalidDateObj = bomversion.get("invaliddate");
                    Date versionIvalidDate = null;
                    if (vinvalidDateObj instanceof Date) {
                        versionIvalidDate = PDMDateUtil.getDate((Date)vinvalidDateObj);
                    }

                    // 若bom版本效期不全，程序不进行处理
                    if (null != versionIvalidDate && null != versionEffect) {
                        // The parent window is narrowed to its overlap with the BOM version's
                        // validity. For example, parent days 10–50 and version days 20–80 give
                        // 20–50. If the version ends before the parent starts, or starts after it
                        // ends, no children are returned.
                        if (versionIvalidDate.before(effectDate) || versionEffect.after(invalidDate)) {
                            // 不进行对子项的处理
                            return nodeList;
                        }
                        if (!effectDate.after(versionEffect)) {
                            effectDate = versionEffect;
                        }
                        if (!invalidDate.before(versionIvalidDate)) {
                            invalidDate = versionIvalidDate;
                        }

                    }
                }
                for (DynamicObject row : materCol) {
                    if (StringUtils.isBlank(row.getString("entrymaterial"))) {
                        continue;
                    }
                    // The long id is the chain of row ids from the root. For example, "100" with
                    // row 7 becomes "100-7", and its child row 12 becomes "100-7-12". It is used
                    // as the tree node id, so the same material under different parents gets
                    // distinct ids.
                    String newLongId = longId + "-" + row.getString("id");

                    Date invalidDate_zj = row.getDate("entryinvaliddate");
                    Date effectDate_zj = row.getDate("entryvaliddate");

                    // 日期齐全时取父项与子项有效期的交集，不相交的子项跳过
                    String effectTime = null;
                    String invalidTime = null;
                    // The window is intersected only when all four dates exist. Otherwise
                    // effectTime and invalidTime stay null and the child is kept with no date
                    // limits.
                    if (effectDate != null && invalidDate != null && invalidDate_zj != null && effectDate_zj != null) {
                        if (invalidDate_zj.before(effectDate) || effectDate_zj.after(invalidDate)) {
                            continue;
                        }

                        Date subEffectDate = null;
                        // When the start dates are equal, the parent's date is kept. The result is
                        // the later of the two start dates and the earlier of the two end dates.
                        // For example, parent days 20–50 and child days 30–70 give 30–50.
                        if (!effectDate_zj.after(effectDate)) {
                            subEffectDate = effectDate;
                        } else {
                            subEffectDate = effectDate_zj;
                        }

                        Date subInvalidDate = null;
                        if (!invalidDate_zj.after(invalidDate)) {
                            subInvalidDate = invalidDate_zj;
                        } else {
                            subInvalidDate = invalidDate;
                        }
                        // Dates are written as yyyy-MM-dd, the same pattern loadChildNodes uses to
                        // parse them back, so any time of day is dropped.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        effectTime = sdf.format(subEffectDate);
                        invalidTime = sdf.format(subInvalidDate);
                    }

                    // 获得引用物料的物料主键
                    DynamicObject entryMater = row.getDynamicObject("entrymaterial");
                    DynamicObject entryauxproperty = row.getDynamicObject("entryauxproperty");
                    // A missing auxiliary property is passed on as "0". The recursive query then
                    // filters on auxproperty = 0, because Long.valueOf needs a number.
                    String entryauxpropertyPK = entryauxproperty != null ? entryauxproperty.getPkValue().toString() : "0";
                    Long bomVersion = row.getLong("entryversion.id");
                    // 子项的物料的pk值
                    String entryMaterId = entryMater.getString("id");
                    String nodeName = entryMater.getString("name") + "[" + entryMater.getString("number") + "]";
                    Boolean entryIsJumpLevel = row.getBoolean("entryisjumplevel");
                    // A fresh random id links child rows to this row through parentid. Rows built
                    // from the same BOM line on different queries therefore get different ids.
                    Long entryId = ProMaterDTBUtil.getRandNum();
                    // 数量类型为单位基础
                    String qtyType = row.getString("entryqtytype").trim();
                    BOMQueryObject dtbObject = null;

                    // For quantity type "B", 1 and 1 are passed instead of the inherited mole and
                    // deno.
                    if ("B".equals(qtyType)) {
                        dtbObject = ProMaterDTBUtil.geBOMQueryObject(row, newLongId, parentEntryId, entryId,
                            BigDecimal.ONE, BigDecimal.ONE);
                    } else {
                        dtbObject = ProMaterDTBUtil.geBOMQueryObject(row, newLongId, parentEntryId, entryId, mole, deno);
                    }

                    if (dtbObject != null) {
                        // Only quantity type "C" also gets step quantity entries, built from the
                        // inherited mole and deno.
                        if ("C".equals(qtyType)) {
                            dtbObject.setQtyentry(PDMProMaterDTHelper.queryStepEntry(row, mole, deno));
                        }
                        // 将物料的信息通过行id与上级物料的行id相关联，可以知道上级物料从何而来
                        NOTALLOCATENTRYLIST.add(dtbObject);
                        DISNOTALLOCATENTRYLIST.add(dtbObject);
                        Map<String, String> map = new HashMap<>();
                        // 返回结果存物料的主键
                        map.put("id", entryMaterId);
                        map.put("name", nodeName);
                        map.put("entryauxpropertyPK", entryauxpropertyPK);
                        // 父类的entryID
                        map.put("parentid", parentEntryId.toString());
                        // 自己的EntryID
                        map.put("entryId", entryId.toString());
                        map.put("mole", dtbObject.getQtymole().toString());
                        map.put("deno", dtbObject.getQtydeno().toString());
                        // A missing version becomes "0", which the recursive query then uses as
                        // the version filter.
                        map.put("bomversion", bomVersion == null ? "0" : bomVersion.toString());
                        // 子项物料是否跨层级
                        map.put("isJumpLevel", entryIsJumpLevel.toString());
                        map.put("longid", newLongId);
                        map.put("fixScrap", dtbObject.getFixscrap().toString());
                        map.put("effectTime", effectTime);
                        map.put("invalidTime", invalidTime);
                        nodeList.add(map);
                    }
                }
            }
        }

        return nodeList;

    }

    /**
     * 将映射转换为树节点
     * 
     * @param map
     *            参数
     * @return 树节点
     */
    private TreeNode changeMapToTreeNode(Map<String, String> map) {
        if (map.isEmpty()) {
            return null;
        }
        TreeNode node = new TreeNode();
        String name = map.get("name");
        // The node id is the long id, which is unique per path. The type field carries the BOM
        // version id.
        node.setId(map.get("longid"));
        node.setText(name);
        node.setParentid(map.get("parentid"));
        node.setType(map.get("bomversion"));
        String isJumpLevel = map.get("isJumpLevel");
        if (Boolean.parseBoolean(isJumpLevel)) {
            // Jump-level nodes are marked in blue so they can be told apart from leaf materials.
            node.setColor("blue");
        }
        return node;
    }

    /**
     * 点击树节点
     */
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        String nodeId = (String)e.getNodeId();
        // 将点击的节点保存到缓存中
        this.getPageCache().put("curNodeId", nodeId);
    }

    /**
     * 操作后事件：查询及分配、取消分配
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        String mode = (String)getModel().getValue("distribut");
        String status = (String)this.getModel().getValue("status");
        // Operations only take effect while the document status is "A".
        if (!"A".equals(status)) {
            return;
        }
        String selectPag = this.getPageCache().get("tabpageap");
        String selectPagDtb = this.getPageCache().get("tabpageapdtb");
        switch (key) {
            case "query":
                final DynamicObject bom = getModel().getDataEntity().getDynamicObject("bom");
                if (bom == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择BOM编码。", "PDMProMaterDTBPlugin_3",
                        "mmc-pdm-formplugin", new Object[0]));
                    return;
                }
                String dtbMode = this.getPageCache().get("distribut");
                // Running the query again with the mode already cached does nothing. Switching
                // mode clears the entries and refills them.
                if (StringUtils.equals(dtbMode, mode)) {
                    return;
                }
                // The mode is cached before the rebuild, so a failure during changeDTBQuery still
                // counts as a query in this mode.
                this.getPageCache().put("distribut", mode);
                changeDTBQuery(mode);
                break;
            case "adistribut":
                // The selected tab decides which routine runs. If no tab key is cached, nothing is
                // distributed, but row colours are still refreshed.
                if ("tabpageap".equals(selectPag)) {
                    adistribut();
                } else if ("tabpageap1".equals(selectPag)) {
                    bdistribut();
                }
                setRowColor();
                break;
            case "adeldistribut":
                // Cancelling uses the tab of the distributed area, not the tab of the unallocated
                // area.
                if ("tabpageap51".equals(selectPagDtb)) {
                    adeldistribut();
                } else if ("tabpageap4".equals(selectPagDtb)) {
                    bdeldistribut();
                }
                setRowColor();
                break;
            case "alldistribut":
                if ("tabpageap".equals(selectPag)) {
                    alldistribut();
                } else if ("tabpageap1".equals(selectPag)) {
                    balldistribut();
                }
                setRowColor();
                break;
            case "alldeldistribut":
                if ("tabpageap51".equals(selectPagDtb)) {
                    alldeldistribut();
                } else if ("tabpageap4".equals(selectPagDtb)) {
                    balldeldistribut();
                }
                setRowColor();
                break;
            default:
                break;
        }
    }

    /**
     * 切换查询 主要用于清除分录数据
     * 
     * @param mode
     *            分配方式
     */
    private void changeDTBQuery(String mode) {
        if (this.getModel().getEntryEntity("notallocatentry") != null) {
            this.getModel().deleteEntryData("notallocatentry");
        }

        if (this.getModel().getEntryEntity("stepentry") != null) {
            this.getModel().deleteEntryData("stepentry");
        }

        if (this.getModel().getEntryEntity("qtyentry") != null) {
            this.getModel().deleteEntryData("qtyentry");
        }

        if (this.getModel().getEntryEntity("dtbmaterentry") != null) {
            this.getModel().deleteEntryData("dtbmaterentry");
        }

        if (this.getModel().getEntryEntity("dtbstepentry") != null) {
            this.getModel().deleteEntryData("dtbstepentry");
        }
        if (this.getModel().getEntryEntity("dtbvirtualentry") != null) {
            this.getModel().deleteEntryData("dtbvirtualentry");
        }

        // 清除界面
        this.getView().updateView("notallocatentry");
        this.getView().updateView("stepentry");
        this.getView().updateView("dtbmaterentry");
        this.getView().updateView("dtbstepentry");
        this.getView().updateView("dtbvirtualentry");
        this.getView().updateView("qtyentry");
        this.getView().updateView("dtbqtyentry");

        // 恢复缓存中的未分配数据
        getDTBPageCache();
        // 按分配方式填充未分配数据
        if (StringUtils.equals(DistributModeEnum.ORDER.getCode(), mode)) {
            setNotAllocatEntryValue(NOTALLOCATENTRYLIST);
        } else {
            setDisNotAllocatEntryValue(DISNOTALLOCATENTRYLIST);
        }

        setRowColor();

    }

}
