/*
 * Request for audit log settings. The JSON key "querySlowLogMs" fills the seconds field, and
 * getQuerySlowLogMs converts that value to milliseconds, so 3 becomes 3000 and null stays null.
 */
package com.evratia.cloud.studio.api.sqlquery.request;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class AuditLogConfigSaveRequest {

    // 审核日志保留天数
    private Integer retainDays;

    // 慢查询时长阈值，单位/秒
    @JsonProperty("querySlowLogMs")
    private Long querySlowLogSec;

    @JsonIgnore
    public Long getQuerySlowLogMs() {
        if (querySlowLogSec == null) {
            return null;
        }

        return querySlowLogSec * 1000;
    }
}
