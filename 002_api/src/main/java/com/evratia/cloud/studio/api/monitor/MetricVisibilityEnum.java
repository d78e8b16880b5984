package com.evratia.cloud.studio.api.monitor;

/**
 * Metric visibility, inside or outside, each with a lowercase string form returned by getContent.
 */
public enum MetricVisibilityEnum {
    INSIDE("inside"),
    OUTSIDE("outside");

    private String content;

    MetricVisibilityEnum(String content){
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
