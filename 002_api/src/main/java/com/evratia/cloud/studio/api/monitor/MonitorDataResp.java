package com.evratia.cloud.studio.api.monitor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * Serializable response pairing a list of Long x values with, under each String key, a list of T y
 * values.
 */
@Data
public class MonitorDataResp<T> implements Serializable {
    private List<Long> xValue;
    private Map<String,List<T>> yValue;

    /**
     * Starts with empty mutable collections, so callers can add points without null checks.
     */
    public MonitorDataResp() {
        this.xValue = new ArrayList<>();
        this.yValue = new HashMap<>();
    }

    public MonitorDataResp(List<Long> xValue, Map<String,List<T>> yValue) {
        this.xValue = xValue;
        this.yValue = yValue;
    }
}
