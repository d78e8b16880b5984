/*
 * Request body for changing an existing alert rule, found by ruleId, replacing its name, timing,
 * conditions and notifications.
 */
package com.evratia.cloud.studio.api.monitor.request;

import com.evratia.cloud.studio.api.monitor.AlertNotifications;
import com.evratia.cloud.studio.api.monitor.AlertRuleConditions;
import lombok.Data;

import java.io.Serializable;

@Data
public class UpdateAlertRuleRequest implements Serializable {
    private String ruleId;
    private String name;
    private long duration;
    private long delayTime;
    private AlertRuleConditions ruleConditions;
    private AlertNotifications alertNotifications;
}
