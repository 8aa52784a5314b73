/*
 * Pairs each execution mode with its stored code A or B in the public field value.
 */
package kd.mmc.pdm.common.enums;

/**
 * 工程变更产品分录的执行方式：立即执行、按生效日期执行。
 */
public enum ECOPEntryExecModeEnum {
    IMMEDIATE("A"), DATE("B");

    public final String value;

    ECOPEntryExecModeEnum(String value) {
        this.value = value;
    }
}
