/*
 * Unlike the letter-coded enums, each value here is an entity number, bos_org, bd_supplier or
 * bd_customer, rather than a short code.
 */
package kd.mmc.pdm.common.enums;

/**
 * 制造BOM组件的货主类型：组织、供应商、客户（取货主的实体编码）。
 */
public enum MFTBOMEntryOwnerTypeEnum {
    ORG("bos_org"), SUPPLIER("bd_supplier"), CUSTOMER("bd_customer");

    private final String value;

    MFTBOMEntryOwnerTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
