/*
 * Holds one bill status constant, whose stored code "C" is read through getValue.
 */
package kd.tmc.cdm.common.enums;

/**
 * 单据状态
 */
public enum BillStatusEnum {
    AUDIT("C");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
