/*
 * Carries audit log settings: whether logging is on, a size text, retention days and a slow-query
 * threshold stored in seconds.
 */
package com.evratia.cloud.studio.api.sqlquery.response;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class AuditLogInfoResponse {
    private Boolean enabled;
    private String logSize;
    private Integer retainDays;
    @JsonProperty("querySlowLogMs")
    private Long querySlowLogSec;
    
    @JsonInclude
    public void setQuerySlowLogMs(Long querySlowLogMs) {
        // Integer division drops the remainder, so 2500 ms is stored as 2 and 999 ms as 0.
        this.querySlowLogSec = querySlowLogMs / 1000L;
    }
}
