/*
 * Maps each component change mode to a one-letter code from A to E, exposed as the public final
 * field value.
 */
package kd.mmc.pdm.common.enums;

/**
 * 工程变更组件分录的变更方式：新增、修改前、修改后、删除、失效。
 */
public enum ECOEntryModeEnum {
    NEW("A"), BCHANGE("B"), EDIT("C"), DELETE("D"), DISABLE("E");

    public final String value;

    ECOEntryModeEnum(String value) {
        this.value = value;
    }
}
