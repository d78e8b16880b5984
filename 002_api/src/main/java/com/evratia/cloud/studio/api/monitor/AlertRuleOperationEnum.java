package com.evratia.cloud.studio.api.monitor;

/**
 * Operations on an alert rule: close, open, copy or delete.
 */
public enum AlertRuleOperationEnum {
    Close,
    Open,
    Copy,
    Delete

}
