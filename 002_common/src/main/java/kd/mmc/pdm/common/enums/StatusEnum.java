/*
 * The codes A, B and C can be read both from the public field value and through getValue.
 */
package kd.mmc.pdm.common.enums;

/**
 * Bill status: saved, submitted, audited.
 */
public enum StatusEnum {
    SAVED("A"), SUBMITED("B"), AUDITED("C");

    public final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
