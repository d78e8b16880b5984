/*
 * Paged, time-bounded search of query history by SQL text.
 */
package com.evratia.cloud.studio.api.sqlquery.request;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

/** Query parameters; pages are 1-based. */
@Data
@NoArgsConstructor
public class GetQueryHistorySqlsRequest implements Serializable {

    /**
     * Boxed; nothing here supplies defaults, so omitted paging values arrive as null.
     */
    private Integer currentPage;
    private Integer pageSize;
    private Date startTime;
    private Date endTime;
    private String sql;
}
