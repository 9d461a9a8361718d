/*
 * Maps the stored codes of the six endorsement entry types to their display names. getName scans
 * the constants and compares by value, so a null or unknown code returns null instead of failing.
 * getValue gives the stored code.
 */
package kd.tmc.cdm.common.enums;

/**
 * 背书分录类型
 */
public enum BillEndorseTypeEnum {
    ACCEPTANCE("acceptance", "提示承兑"),
    INVOICE("invoice", "提示收票"),
    ENDORSE("endorse", "背书"),
    DISCOUNT("discount", "贴现"),
    PLEDGE("pledge", "质押"),
    COLLECT("collect", "托收");

    private final String value;
    private final String name;

    BillEndorseTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /**
     * 背书类型的名称，未知的值返回null
     */
    public static String getName(String value) {
        for (BillEndorseTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type.name;
            }
        }
        return null;
    }
}
