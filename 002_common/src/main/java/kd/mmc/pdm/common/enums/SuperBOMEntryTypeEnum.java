package kd.mmc.pdm.common.enums;

/**
 * Component type of a super BOM entry row: standard part or option class.
 */
public enum SuperBOMEntryTypeEnum {
    STANDARD("A"), OPTIONCLASS("B");

    private final String value;

    SuperBOMEntryTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
