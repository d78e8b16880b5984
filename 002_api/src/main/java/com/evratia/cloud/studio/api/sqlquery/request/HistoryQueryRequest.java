/*
 * Filter and sort parameters for listing historical queries: user, status, minimum run time, a
 * start and end window, sorting, and a slow-query switch with its threshold.
 */
package com.evratia.cloud.studio.api.sqlquery.request;

import java.io.Serializable;

import com.evratia.cloud.studio.api.sqlquery.QueryStatusEnum;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Query parameters: times are epoch milliseconds, miniExecTime is in seconds. */
@Data
@NoArgsConstructor
public class HistoryQueryRequest implements Serializable {

    private String user;
    private QueryStatusEnum status;
    private Integer miniExecTime;
    private Long startTime;
    private Long endTime;
    private String sortColumn;
    private String sortOrder;
    /**
     * Primitive boolean, so an omitted flag reads as false.
     */
    private boolean onlySlowQuery;
    private Long slowQueryTimeBarrier;
}
