package com.evratia.cloud.studio.api.monitor;

/**
 * Whether a metric is added to or removed from collection.
 */
public enum CollectMetricActionEnum {
    Add,
    Remove;


}
