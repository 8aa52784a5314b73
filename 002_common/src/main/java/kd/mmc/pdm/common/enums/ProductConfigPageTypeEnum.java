/*
 * Unlike most enums here, the code is an int, 1 or 2, returned by getValue.
 */
package kd.mmc.pdm.common.enums;

/**
 * 产品选配取已选组件的页面类型：选配预览、明细清单。
 */
public enum ProductConfigPageTypeEnum {
    CONFIG_PREVIEW(1), DETAILED_LIST(2);

    private final int value;

    ProductConfigPageTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
