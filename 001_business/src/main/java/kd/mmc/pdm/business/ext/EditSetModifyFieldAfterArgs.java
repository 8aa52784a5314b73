/*
 * Holds the change-type to field-to-row-index map given to modify-field extensions; the getter
 * returns the stored map itself, so changes an extension makes are visible to whoever built it.
 */
package kd.mmc.pdm.business.ext;

import java.util.Map;

/**
 * 批量修改BOM设置可修改字段之后的扩展参数：修改类型 -> （关联字段 -> 行下标），扩展可直接调整
 */
public class EditSetModifyFieldAfterArgs {

    private final Map<String, Map<String, Integer>> relationMap;

    public EditSetModifyFieldAfterArgs(Map<String, Map<String, Integer>> relationMap) {
        this.relationMap = relationMap;
    }

    public Map<String, Map<String, Integer>> getRelationMap() {
        return relationMap;
    }
}
