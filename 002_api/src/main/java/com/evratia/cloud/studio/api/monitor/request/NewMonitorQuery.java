/*
 * Query for metric data of one metric over a time window, with a validation method that callers
 * run before using the values.
 */
package com.evratia.cloud.studio.api.monitor.request;

import com.alibaba.fastjson.JSON;
import lombok.Data;

import java.io.Serializable;
import java.util.List;

@Data
public class NewMonitorQuery implements Serializable {

    private String      clusterId;
    private int         metricId;

    private List<String> targets;


    private long startTime;

    private long endTime;

    private long interval;

    /**
     * Integer division applies, so start 1000 and end 61000 allow an interval up to 60; with 61 an
     * Exception is thrown carrying this query as JSON.
     */
    public void checkIllegal() throws Exception {

        // times are in milliseconds, interval in seconds
        if (startTime < 1 || endTime < 1 || interval < 1
            || startTime >= endTime
            || (endTime - startTime) / 1000 < interval) {
            throw new Exception("请求参数非法:" + JSON.toJSONString(this));
        }
    }
}
