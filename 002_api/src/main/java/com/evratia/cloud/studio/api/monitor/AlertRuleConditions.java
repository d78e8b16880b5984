/*
 * Serializable alert rule conditions, each comparing a metric against a numeric value, plus the
 * method that merges their outcomes.
 */
package com.evratia.cloud.studio.api.monitor;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class AlertRuleConditions implements Serializable {

    private List<AlertRuleCondition> conditions;
    private ConditionTypeEnum mergeMethod;

    @Data
    public static class AlertRuleCondition implements Serializable{
        private int metricId;
        private String name;
        private ConditionTypeEnum condition;
        private double value;
    }
}
