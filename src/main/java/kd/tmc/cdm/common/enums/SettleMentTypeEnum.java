/*
 * Maps the two acceptance-draft settlement codes, "5" and "6", to display names. getName scans the
 * constants by value and returns null for any other code, including null.
 */
package kd.tmc.cdm.common.enums;

/**
 * 结算方式
 */
public enum SettleMentTypeEnum {
    BANK_ACCEPTANCE("5", "银行承兑汇票"),
    COMMERCIAL_ACCEPTANCE("6", "商业承兑汇票");

    private final String value;
    private final String name;

    SettleMentTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    /**
     * 结算方式的名称，未知的值返回null
     */
    public static String getName(String value) {
        for (SettleMentTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type.name;
            }
        }
        return null;
    }
}
