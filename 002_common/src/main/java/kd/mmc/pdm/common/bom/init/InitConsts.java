package kd.mmc.pdm.common.bom.init;

/**
 * 预置数据初始化常量。
 */
public class InitConsts {

    /** 预置数据所属的根组织。 */
    public static final Long ROOTORGID = 100000L;
}
