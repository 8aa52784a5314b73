/*
 * Constants for report query parameters: entity names for routes, BOMs and resource records, plus
 * filter and column keys for the merged process route report and the BOM structure comparison
 * report. The class holds only static strings and cannot be instantiated. The BOM comparison keys
 * come in two sets, where the second set adds a "1" suffix to the value, so both sides of a
 * comparison can keep separate filter values under parallel keys.
 */
package kd.mmc.pdm.common.constants;

/**
 * 关于查询参数的公共常量类
 *
 */
public class RptQueryConst {

    /**
     * With a private constructor no instance can be created, and every member is reached
     * statically.
     */
    private RptQueryConst() {}

    /**
     * 业务实体
     */
    //标准工艺路线
    public static final String PDM_PROCESSROUTE = "pdm_route";
    //标准BOM
    public static final String PDM_MFTBOM = "pdm_mftbom";
    //资源编码
    public static final String MPDM_RESOURCES = "mpdm_resources";
    //资源对应的设备
    public static final String KEY_RESOURCES_ENTRY = "resourcesentryentity";
    //设备档案
    public static final String MPDM_EQUIPMENT = "mpdm_equipment";
    //设备类型
    public static final String MPDM_EQUIPMENTTYPE = "mpdm_devicetype";
    //工装档案
    public static final String MPDM_TOOLSRESOURCE = "mpdm_toolsresource";
    //工装档案分组
    public static final String MPDM_TOOLSRESOURCETYPE = "mpdm_meanstype";
    //工装设备档案
    public static final String MPDM_TOOLEQUIP = "mpdm_toolequip";
    //工装设备分组
    public static final String MPDM_TOOLEQUIPTYPES = "mpdm_toolequiptypes";
    //模具档案
    public static final String MPDM_MOULD = "mpdm_mould";
    //模具档案分组
    public static final String MPDM_MOULDTYPE = "mpdm_mouldgroup";
    //人员档案
    public static final String MPDM_MANUPERSON = "mpdm_manuperson";

    /**
     * 合并工艺路线报表，自定义过滤项 报表成功查询后会删除，并自动生成报表过滤参数
     */
    public static final String KEY_REPORTLISTAP = "reportlistap";
    /**
     * "resid" is kept next to reportlistap among the custom filter items of the merged route
     * report.
     */
    public static final String KEY_RESID = "resid";

    /**
     * The five itemclass keys share the "itemclass" prefix: type, value and name, plus a group key
     * and a group id key.
     */
    public static final String KEY_ITEMCLASSTYPE = "itemclasstype";// 主数据类型
    public static final String KEY_ITEMCLASSVALUE = "itemclassvalue";// 主数据类型值
    public static final String KEY_ITEMCLASSNAME = "itemclassname";// 主数据类型名称
    public static final String KEY_ITEMCLASSGROUP = "itemclassgroup";// 主数据类型-多选分组,不可见
    public static final String KEY_ITEMCLASSGROUPID = "itemclassgroupid";// 主数据类型-多选值,不可见

    /**
     * Route, version, sequence, operation number and operation are separate keys, so a filter can
     * target each of them on its own.
     */
    public static final String KEY_PROCESS = "process";// 工艺路线
    public static final String KEY_VERSION = "version";// 版本
    public static final String KEY_PROCESSSEQ = "processseq";// 工序顺序
    public static final String KEY_OPERATIONNO = "operationno";// 工序号
    public static final String KEY_OPERATION = "operation";// 工序


    /**
     *合并工艺路线报表过滤项 动态过滤列的含义
     *对应 报表 动态过滤列，前端交互数据时，由于Map存储数据，所以下面需要转化int
     */
    public static final String KEY_FILTERCOLUMNTYPE = "filtercolumntype";

    /*
    *合并工艺路线报表，自定义过滤项
    *对应 基础信息 GroupField 的参数值
    */
    public static final String KEY_CUSTOMFILTERNUM = "customfilternum";
    /**
     * The name, group and process keys extend customfilternum with the same "customfilter" prefix.
     */
    public static final String KEY_CUSTOMFILTERNAME = "customfiltername";
    public static final String KEY_CUSTOMFILTERGROUP = "customfiltergroup";
    public static final String KEY_CUSTOMFILTERPROCESS = "customfilterprocess";


    /**
     * BOM结构对比报表过滤项
     */
    public static final String KEY_ORG = "org";
    /**
     * "material" is also the value of ReplacePlanUserReportConstants.KEY_MATERIAL.
     */
    public static final String KEY_MATERIAL = "material";
    public static final String KEY_EXPANDCONFIG = "expandconfig";

    /**
     * 标准BOM 业务实体
     */
    public static final String KEY_BOM = "bom";
    /**
     * The constant name is shortened, but the value is the full "bomversion", the same string as
     * ReplacePlanUserReportConstants.KEY_BOMVERSION.
     */
    public static final String KEY_BOMVER = "bomversion";
    public static final String KEY_CONFIGCODE= "configcode";
    /**
     * Among the keys in this group, configproperties is the only one without a "1"-suffixed twin
     * in the second set below.
     */
    public static final String KEY_CONFIGPROPERTIES= "configproperties";
    public static final String KEY_REPLACENO= "replaceno";
    /**
     * "bomtype" has its parallel key "bomtype1" further down.
     */
    public static final String KEY_BOMTYPE = "bomtype";

    /**
     * 与原过滤项一一对应，只是存储的实体对象不同
     */
    public static final String KEY_ORG1 = "org1";
    public static final String KEY_MATERIAL1 = "material1";
    public static final String KEY_EXPANDCONFIG1 = "expandconfig1";

    /**
     * 标准BOM 业务实体
     */
    public static final String KEY_BOM1 = "bom1";
    /**
     * The value is "bomversion1", which follows the value of KEY_BOMVER rather than the constant
     * name.
     */
    public static final String KEY_BOMVER1 = "bomversion1";
    public static final String KEY_CONFIGCODE1= "configcode1";
    /**
     * "replaceno1" pairs with KEY_REPLACENO ("replaceno").
     */
    public static final String KEY_REPLACENO1= "replaceno1";
    //建议表示为物料类型
    public static final String KEY_BOMTYPE1 = "bomtype1";

    /**
     *BOM结构对比 动态过滤项
     */
    public static final String KEY_ISSTANDARDQTY = "isstandardqty"; // 仅标准计量单位
    /**
     * isvaliddate and isinvaliddate are separate flag keys, one for the effective-date side and
     * one for the invalid-date side.
     */
    public static final String KEY_ISVALIDDATE = "isvaliddate";
    public static final String KEY_ISINVALIDDATE = "isinvaliddate";
    public static final String KEY_ISDISPLAYDIFFER = "isdisplaydiffer";//仅显示差异数据
    public static final String KEY_SEARCHDATE = "searchdate";//查看差异-对比日期
    /**
     * "showtype" sits with the dynamic filter keys of the BOM structure comparison.
     */
    public static final String KEY_SHOWTYPE = "showtype";//审核界面调用存储的过滤参数

    //层级数
    public static final String KEY_LEVELCOUNT = "levelcount";

    /*
     *查询参数具体字段的含义
     */
    //物料编码 对应子项物料编码
    public static final String KEY_ENTRYNUMBER = "entrymaterialinfo";
    //物料类型
    public static final String KEY_ENTRYMATERIALATTR = "entrymaterialattr";
    //单位
    public static final String KEY_ENTRYUNIT = "entryunit";
    //数量类型
    public static final String KEY_ENTRYQTYTYPE = "entryqtytype";
    //BOM版本
    public static final String KEY_ENTRYVERSION = "entryversions";
    //常用字段
    public static final String KEY_COMMONUSED = "commonused";
    //生效日期
    public static final String KEY_VALIDDATE = "entryvaliddate";
    //失效日期
    public static final String KEY_INVALIDDATE = "entryinvaliddate";
    //子项用量,对应qtynumerator分子
    public static final String KEY_ENTRYQTYNUMERATOR = "entryqtynumerator";
    //对应用量deno分母
    public static final String KEY_ENTRYQTYDENOMINATOR = "entryqtydenominator";
    //子项用量，对应替代BOM列
    public static final String KEY_COMMONUSED1 = "commonused1" ;
    // 对应替代BOM列的子项用量的 qtynumerator分子
    public static final String KEY_ENTRYQTYNUMERATOR1 = "entryqtynumerator1";
    // 对应替代BOM列的子项用量 deno分母
    public static final String KEY_ENTRYQTYDENOMINATOR1 = "entryqtydenominator1";
    //有效期开始
    public static final String KEY_VALIDDATE1 = "entryvaliddate1";
    //有效期结束
    public static final String KEY_INVALIDDATE1 = "entryinvaliddate1";
    //系数比较结果
    public static final String KEY_QTYDIFFER = "qtydiffer";
}
