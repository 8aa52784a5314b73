package kd.mmc.pdm.common.bom.ecoplatform;

/**
 * 工程变更平台的常量。
 */
public class EcoBomPlatformConst {

    /** 只属于BOM变更（变更类型A）的列。 */
    public static final String[] BOMCHANGETYPE_FIELDS = {"pentrybom", "entrytype", "beforefeaturetype",
        "afterfeaturetype", "entryqtynumerator", "entryqtydenominator", "entryreplaceplan", "entryreplacegroup",
        "entryrefno", "refkey", "entrygroupno", "groupkey"};

    /** 只属于工艺路线变更（变更类型B）的列。 */
    public static final String[] ROUTECHANGETYPE_FIELDS = {"pentryroute", "operation", "processseq", "operationno",
        "operdesc"};
}
