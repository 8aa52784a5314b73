package kd.mmc.pdm.common.enums;

/**
 * Source bill type of a configuration match.
 */
public enum MatchBillTypeEnum {
    SALE("A"), PLAN("B");

    private final String value;

    MatchBillTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
