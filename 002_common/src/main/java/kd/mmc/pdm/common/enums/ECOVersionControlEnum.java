/*
 * Gives the three version-control modes the stored codes A, B and D, read from the public field
 * value.
 */
package kd.mmc.pdm.common.enums;

/**
 * 工程变更的版本控制：变更、顺延、指定版本。
 */
public enum ECOVersionControlEnum {
    MODIFY("A"), EXTEND("B"), ASSIGN("D");

    public final String value;

    ECOVersionControlEnum(String value) {
        this.value = value;
    }
}
