/*
 * Categories of a SQL execution result, each tied to a fixed integer code.
 */
package com.evratia.cloud.studio.api.savesql;

public enum SqlExecuteResultTypeEnum {

    LESS_THAN_ONE_THOUSAND_WITH_ALL_DATA(1),
    LESS_THAN_ONE_THOUSAND_WITH_PART_DATA(2),
    ONE_THOUSAND_WITH_ALL_DATA(3),
    ONE_THOUSAND_WITH_PART_DATA(4),
    PREVIEW_MODE(5),
    ;

    private Integer code;

     SqlExecuteResultTypeEnum(Integer code) {
        this.code = code;
    }

    /**
     * Codes run 1 to 5 in declaration order, unlike ordinal(), which starts at 0.
     */
    public Integer getCode() {
        return code;
    }
}
