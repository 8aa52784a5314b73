/*
 * Maps each BOM expand mode to its stored one-letter code A, B or C, read through getValue.
 */
package kd.mmc.pdm.common.enums;

/**
 * 选配方案的BOM展开方式：不展开、单层展开、展开并可选配。
 */
public enum BOMOpenTypeEnum {
    NOOPEN("A"), SINGLESTAGE("B"), CONFIGURABLE("C");

    private final String value;

    BOMOpenTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
