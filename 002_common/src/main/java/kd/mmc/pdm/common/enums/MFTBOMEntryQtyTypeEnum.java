/*
 * Codes A, B and C name the usage types, and CheckBOMUtils compares STEP's value with entryqtytype
 * to decide whether step rows are required.
 */
package kd.mmc.pdm.common.enums;

/**
 * 制造BOM组件的用量类型：变动、固定、阶梯（批量）。
 */
public enum MFTBOMEntryQtyTypeEnum {
    VARIABLE("A"), FIX("B"), STEP("C");

    private final String value;

    MFTBOMEntryQtyTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
