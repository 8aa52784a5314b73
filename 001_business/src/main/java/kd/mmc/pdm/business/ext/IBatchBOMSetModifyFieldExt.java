/*
 * Extension hook whose single method receives the modify-field relation map wrapper.
 */
package kd.mmc.pdm.business.ext;

/**
 * 批量修改BOM的可修改字段扩展点（BATCHBOM_SET_MODIFY_FIELD）
 */
public interface IBatchBOMSetModifyFieldExt {

    void afterEditSetModifyField(EditSetModifyFieldAfterArgs args);
}
