/*
 * Possible outcome states of a query, with no attached codes.
 */
package com.evratia.cloud.studio.api.sqlquery;

// 查询状态
public enum QueryStatusEnum {
    OK,
    EOF,
    NOOP,
    ERR
}
