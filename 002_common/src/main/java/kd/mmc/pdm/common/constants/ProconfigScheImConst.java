package kd.mmc.pdm.common.constants;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 选配方案引入时一次查好、按行读取的缓存。
 */
public class ProconfigScheImConst {

    /** 特征定义键到特征定义数据。 */
    public static final Map<String, Map<String, Object>> featureMap = new ConcurrentHashMap<>(16);

    /** 特征定义id到特征定义。 */
    public static final Map<Long, DynamicObject> featureInfoMap = new ConcurrentHashMap<>(16);

    /** 特征定义id到它的特征值。 */
    public static final Map<String, Set<String>> featureDefVals = new ConcurrentHashMap<>(16);

    /** 特征定义id到特征值与名称。 */
    public static final Map<String, Map<String, String>> featureDefValNames = new ConcurrentHashMap<>(16);

    /** 物料键到物料。 */
    public static final Map<String, DynamicObject> materialMap = new ConcurrentHashMap<>(16);

    /** BOM展开设置键到展开设置。 */
    public static final Map<String, DynamicObject> bomExpandMap = new ConcurrentHashMap<>(16);

    /** 特征类型键到特征类型。 */
    public static final Map<String, DynamicObject> featureTypeMap = new ConcurrentHashMap<>(16);

    /** 特征类型键到它的特征定义。 */
    public static final Map<String, Set<String>> featureTypeDefs = new ConcurrentHashMap<>(16);

    /** 特征类型键到特征定义的编码与名称。 */
    public static final Map<String, List<Map<String, String>>> featureTypeDefMap = new ConcurrentHashMap<>(16);
}
