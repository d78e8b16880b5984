/*
 * Request body for creating an alert rule on a cluster, carrying its trigger conditions,
 * notification settings, duration and delay time.
 */
package com.evratia.cloud.studio.api.monitor.request;

import com.evratia.cloud.studio.api.monitor.AlertNotifications;
import com.evratia.cloud.studio.api.monitor.AlertRuleConditions;
import lombok.Data;

import java.io.Serializable;

@Data
public class CreateAlertRuleRequest implements Serializable {
    private String name;
    private String clusterId;
    private long duration;
    private long delayTime;
    private AlertRuleConditions ruleConditions;
    private AlertNotifications alertNotifications;
}
