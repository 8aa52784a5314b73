/*
 * String keys for the replacement plan usage report and its related entities: report field names,
 * entity field identifiers, operation type codes, entity names and personalization keys. Nothing
 * here is computed. Only the string values carry meaning, so changing a value changes which field,
 * entity or operation the constant identifies, while renaming a constant does not.
 */
package kd.mmc.pdm.common.constants;

public class ReplacePlanUserReportConstants {

    // 替换计划使用情况报表--字段
    public static final String ORG_F = "orgf";  // 组织
    public static final String MATERIALINFO_F = "materielinfof"; // 主物料
    public static final String REPLACENUMBER_F = "replacenumberf"; // 替代料
    public static final String REPLACEMETHOD_F = "replacemethodf"; // 替代方式
    /**
     * The value "replacestraf" is spelled differently from the constant name REPLACESTAR_F, and a
     * lookup by literal has to use the value exactly as written.
     */
    public static final String REPLACESTAR_F = "replacestraf"; // 替代策略

    // 替换计划使用情况报表--字段标识
    public static final String KEY_CREATEORG = "createorg";
    /**
     * These are generic keys such as "number" and "name", so the same literal may also appear in
     * other constant classes under other names.
     */
    public static final String KEY_NUMBER = "number";
    public static final String KEY_NAME = "name";
    public static final String KEY_REPLACESTRA = "replacestra";
    public static final String KEY_REPLACEMETHOD = "replacemethod";
    /**
     * KEY_ENABLE and OPTYPE_ENABLE both hold "enable", so comparing against the string alone
     * cannot tell a field key from an operation type.
     */
    public static final String KEY_ENABLE = "enable";
    public static final String KEY_STATUS = "status";

    // 替换配置使用情况报表--字段标识
    public static final String KEY_CTRLSTRATEGY = "ctrlstrategy";  // 控制策略
    public static final String KEY_PRIORITY = "priority"; // 优先级
    /**
     * The value "material" equals RptQueryConst.KEY_MATERIAL, so the two constants are
     * interchangeable wherever only the string is compared.
     */
    public static final String KEY_MATERIAL = "material"; // 物料
    public static final String KEY_AUXPTY = "auxpty"; // 辅助属性

    // 替换计划使用情况报表--操作类型
    public static final String OPTYPE_NEW = "new"; // 新增
    public static final String OPTYPE_COPY = "copy"; // 复制
    public static final String OPTYPE_SUBMIT = "submit";  // 提交
    public static final String OPTYPE_UNSUBMIT = "unsubmit"; // 撤销提交
    public static final String OPTYPE_AUDIT = "audit";    // 审核
    public static final String OPTYPE_UNAUDIT = "unaudit";    // 反审核
    public static final String OPTYPE_DISABLE = "disable";    // 禁用
    public static final String OPTYPE_ENABLE = "enable";      // 启用
    public static final String OPTYPE_ADDBOMDATA = "addbomdata";  // 同步BOM数据
    public static final String OPTYPE_UPDATEBOMDATA = "updatebomdata";  // 更新BOM数据
    public static final String OPTYPE_REPCONFIG = "repconfig";  // 生成替代配置
    public static final String OPTYPE_REPLACEUPDATELOG = "replaceupdatelog"; // 记录替代变更日志

    // 替代计划表
    public static final String ENTITY_MPDM_REPLACEPLAN = "mpdm_replaceplan";
    /**
     * EDIT holds "modify", not "edit", so code that compares literals must use the value.
     */
    public static final String EDIT = "modify";
    // 替代计划变更日志
    public static final String ENTITY_REPLACEPLANLOG = "mpdm_replaceplan_log";
    // BOM替换导出配置表
    public static final String ENTITY_BOMREPCONFIG = "mpdm_bomrepconfig";
    // 替换计划明细
    public static final String ENTITY_MAINMATERENTRY = "mainmaterentry";
    // 被替代物料分录
    public static final String ENTITY_REPMATERENTRY = "repmaterentry";
    // 标准BOM母版
    public static final String ENTITY_BOM = "pdm_mftbom";
    // 物料
    public static final String ENTITY_MATERIAL = "bd_material";

    // 分隔符
    public static final String SPLITCHAR = "\r\n";
    // 个性配置标识
    public static final String KEY_ID = "id";
    /**
     * The value "bomversion" equals RptQueryConst.KEY_BOMVER.
     */
    public static final String KEY_BOMVERSION = "bomversion";
    public static final String KEY_ISREPLACE= "isreplace";
    public static final String KEY_UNIT= "unit";
    public static final String KEY_MOLE= "mole";
    public static final String KEY_DENO= "deno";
    public static final String KEY_USERATIO= "useratio";
    public static final String KEY_REPPRIORITY= "reppriority";
    /**
     * Keys with the "rep" prefix repeat the unprefixed ones above for the replacement side:
     * material and repmaterial, unit and repunit, mole and repmole, deno and repdeno, useratio and
     * repuseratio, and so on.
     */
    public static final String KEY_REPMATERIAL= "repmaterial";
    public static final String KEY_REPAUXPTY= "repauxpty";
    public static final String KEY_REPBOMVERSION= "repbomversion";
    public static final String KEY_ISREP= "isrep";
    public static final String KEY_REPUNIT= "repunit";
    public static final String KEY_REPMOLE= "repmole";
    public static final String KEY_REPDENO= "repdeno";
    public static final String KEY_REPEFFECTDATE= "repeffectdate";
    public static final String KEY_REPINVALIDDATE= "repinvaliddate";
    public static final String KEY_REPUSERATIO= "repuseratio";
    public static final String KEY_REPQTYTYPE= "repqtytype";
    public static final String KEY_REPFIXSCRAP= "repfixscrap";
    public static final String KEY_REPSCRAPRATE= "repscraprate";
    /**
     * Keys with the "qtyentry" prefix group one quantity row: a batch start and end quantity, a
     * step-fix flag, a numerator and denominator pair, and fixed scrap with a scrap rate.
     */
    public static final String KEY_QTYENTRYBATCHSTARTQTY= "qtyentrybatchstartqty";
    public static final String KEY_QTYENTRYBATCHENDQTY= "qtyentrybatchendqty";
    public static final String KEY_QTYENTRYISSTEPFIX= "qtyentryisstepfix";
    public static final String KEY_QTYENTRYQTYNUMERATOR= "qtyentryqtynumerator";
    public static final String KEY_QTYENTRYQTYDENOMINATOR= "qtyentryqtydenominator";
    public static final String KEY_QTYENTRYFIXSCRAP= "qtyentryfixscrap";
    public static final String KEY_QTYENTRYSCRAPRATE= "qtyentryscraprate";


}
