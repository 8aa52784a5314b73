/*
 * Keeps, per user, the list of BOM compare fields to leave out, stored as JSON in a shared
 * distributed cache, and builds the select columns for one side of a comparison from it.
 */
package kd.mmc.pdm.business.mftbom.bomsearch;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;

/**
 * BOM比较字段设置：当前用户不比较的字段，以及比较结果的列。
 */
public class BOMCompareFieldSetBusiness {

    /** 可设置的比较字段，与比较结果的列顺序一致 */
    private static final String[] COMPARE_FIELDS = {"entrymaterialId", "entrymaterialattr", "entryversion", "entryunit", "entryqtytype",
            "entryauxproperty", "entryisreplace"};

    /**
     * All users share one cache region, and the key tells their settings apart.
     */
    private static DistributeSessionlessCache cache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("bom-compare-fieldset");
    }

    private static String key() {
        // The key holds the current user id, so each user has one setting that the next delField
        // call overwrites.
        return "bom-compare-delfield-" + RequestContext.get().getCurrUserId();
    }

    /** 保存不比较的字段 */
    public static void delField(List<String> delList) {
        cache().put(key(), JSON.toJSONString(delList));
    }

    /** 不比较的字段，未设置时为空 */
    public static List<String> getDelField() {
        String value = (String) cache().get(key());
        // A missing or empty value means no field is left out.
        return value == null || value.isEmpty() ? new ArrayList<>() : JSON.parseArray(value, String.class);
    }

    /**
     * 比较结果的列：no 为 "" 取左侧BOM的列，"1" 取右侧BOM的列并改成左侧的名字，两侧列一致便于合并。
     */
    public static List<String> getSelectField(String no, String showtype) {
        List<String> del = getDelField();
        // The other side's suffix is used only for the isAdapt column.
        String other = "1".equals(no) ? "" : "1";
        List<String> ret = new ArrayList<>();
        ret.add("bomlevel" + no + " bomlevel");
        for (String field : COMPARE_FIELDS) {
            if (!del.contains(field)) {
                // For no "1", entryversion becomes "entryversion1 entryversion", so both sides end
                // up with the same column names.
                ret.add(field + no + " " + field);
            }
        }
        ret.add("featuretype" + no + " featuretype");
        // These columns keep the same source names whichever side is built.
        ret.add("commonused commonusedleft");
        ret.add("commonused1 commonusedright");
        ret.add("productMaterialId productMaterialId");
        ret.add("productMaterialId1 productMaterialId1");
        // With no "" this reads entrymaterialId1, the right side's material, as isAdapt.
        ret.add("entrymaterialId" + other + " isAdapt");
        return ret;
    }
}
