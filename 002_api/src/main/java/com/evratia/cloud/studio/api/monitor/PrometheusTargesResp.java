/*
 * Maps a Prometheus targets listing onto nested beans: a status string plus data holding active
 * and dropped target lists, each target carrying its labels and scrape details as strings. Lombok
 * @Data supplies accessors, equals, hashCode and toString for every level.
 */
package com.evratia.cloud.studio.api.monitor;

import lombok.Data;

import java.util.List;

@Data
public class PrometheusTargesResp {
    private String status;

    private TargesData data;

    @Data
    public static class TargesData {
        private List<TargeInfo> activeTargets;

        private List<TargeInfo>  droppedTargets;
    }

    @Data
    public static class TargeInfo {
        private TargetLabel labels;

        private String scrapePool;

        private String scrapeUrl;

        private String globalUrl;

        private String lastError;

        private String lastScrape;

        private String lastScrapeDuration;

        private String health;

        private String scrapeInterval;

        private String scrapeTimeout;
    }

    @Data
    public static class TargetLabel {
        private  String instance;

        private String job;
    }
}
