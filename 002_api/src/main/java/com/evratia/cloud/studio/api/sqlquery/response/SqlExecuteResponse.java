/*
 * Serializable Lombok bean carrying the result of running SQL: column metadata, rows of raw
 * values, timing and session identifiers, affected row count, and a nested compatibility response.
 */
package com.evratia.cloud.studio.api.sqlquery.response;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class SqlExecuteResponse implements Serializable {
    private List<SqlColumnInfoDTO> columns;
    private List<List<Object>> datas;
    private String queryId;
    private String timeConsuming;
    private String sqlSessionId;
    private Integer affectedRows;
    /**
     * Primitive boolean, so it defaults to false, while the Integer fields default to null.
     */
    private boolean executeResult;
    private Integer execteType = 1;
    private String key;
    private Integer resultType;

    private ExecSessionSqlResponse compatRsp;
}
