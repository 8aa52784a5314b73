/*
 * Maps the two manufacturing BOM component types to the stored codes A and B, read through
 * getValue.
 */
package kd.mmc.pdm.common.enums;

/**
 * 制造BOM组件类型：配套（库存件）、特征项。
 */
public enum MFTBOMEntryTypeEnum {
    STORAGE("A"), FEATURE("B");

    private final String value;

    MFTBOMEntryTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
