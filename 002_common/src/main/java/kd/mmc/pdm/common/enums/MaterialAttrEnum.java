/*
 * Pairs each material attribute's five-digit code with a display name: getValue returns the code
 * used for storage, and getName returns a literal Chinese label that is not passed through
 * resource lookup.
 */
package kd.mmc.pdm.common.enums;

/**
 * Material attribute codes of the manufacturing material info.
 */
public enum MaterialAttrEnum {
    PHANTOMPART("10020", "虚拟件"), FABRICATEDPART("10030", "自制件"), PURCHASEDPART("10040", "外购件"),
    EXTERNALPROCESSINPART("10050", "委外件");

    private final String value;
    private final String name;

    MaterialAttrEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
