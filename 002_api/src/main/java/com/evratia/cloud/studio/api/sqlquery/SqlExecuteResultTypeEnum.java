/*
 * Maps each result-message type shown on the front end to a fixed integer code from 1 to 5, read
 * through getCode. The 1000-row threshold separates the first four types.
 */
package com.evratia.cloud.studio.api.sqlquery;

/**
 * 前端返回结果信息的类型
 */
public enum SqlExecuteResultTypeEnum {
    LESS_THAN_ONE_THOUSAND_WITH_ALL_DATA(1), // 小于1000行信息，提示全量数据
    LESS_THAN_ONE_THOUSAND_WITH_PART_DATA(2), // 小于1000行信息，提示是部分数据
    ONE_THOUSAND_WITH_ALL_DATA(3),           // 大于等于1000行信息，提示全量数据
    ONE_THOUSAND_WITH_PART_DATA(4),          // 大于等于1000行信息，提示是部分数据
    PREVIEW_MODE(5);                         // 预览模式

    private Integer code;

    SqlExecuteResultTypeEnum(Integer code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
