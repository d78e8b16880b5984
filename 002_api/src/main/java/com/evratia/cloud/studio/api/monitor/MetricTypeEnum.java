package com.evratia.cloud.studio.api.monitor;

/**
 * Two metric categories: base metrics and query metrics.
 */
public enum MetricTypeEnum {
    Base,
    Query
}
