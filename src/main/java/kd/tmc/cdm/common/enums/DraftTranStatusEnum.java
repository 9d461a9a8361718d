/*
 * Holds one draft trade status constant, whose stored code "success" matches the trade status in
 * the test data.
 */
package kd.tmc.cdm.common.enums;

/**
 * 票据交易状态
 */
public enum DraftTranStatusEnum {
    SUCCESS("success");

    private final String value;

    DraftTranStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
