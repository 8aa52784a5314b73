package kd.mmc.pdm.common.enums;

/**
 * Distribution mode of the process route material distribution: in BOM order or by component kind.
 */
public enum DistributModeEnum {
    ORDER("A"), DISORDER("B");

    private final String code;

    DistributModeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
