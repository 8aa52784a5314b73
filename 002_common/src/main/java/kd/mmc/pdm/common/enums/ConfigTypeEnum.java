/*
 * Maps the single configuration mode to its stored code "1", read through getValue.
 */
package kd.mmc.pdm.common.enums;

/**
 * 选配方案的配置方式：1组件选配。
 */
public enum ConfigTypeEnum {
    GROUP("1");

    private final String value;

    ConfigTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
