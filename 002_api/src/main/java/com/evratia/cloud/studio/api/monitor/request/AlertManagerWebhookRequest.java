/*
 * Models the JSON body that Prometheus Alertmanager posts to a webhook receiver: group-level
 * fields plus a list of alerts, each carrying labels, annotations and timing strings. The
 * hand-written equals and hashCode take the place of the ones Lombok would generate. Alert
 * equality depends only on its labels, and label equality only on the identify field. So two
 * alerts match whenever their identify values match, whatever their status, times or other labels.
 */
package com.evratia.cloud.studio.api.monitor.request;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * AlertManager WebHook Request
 */
@Data
public class AlertManagerWebhookRequest implements Serializable {
    private String version;
    private String groupKey;
    private int    truncatedAlerts;
    private String status;
    private String receiver;
    /**
     * The grouped label and annotation maps are held as plain Object, so their runtime shape
     * depends on the JSON deserializer.
     */
    private Object groupLabels;
    private Object commonLabels;
    private Object commonAnnotations;
    private String externalURL;
    private List<Alert> alerts;


    /**
     * Alerts are identified by their labels only.
     */
    @Data
    public static class Alert implements Serializable {
        private String      status;
        private AlertLabels labels;
        private Annotations annotations;
        private String      startsAt;
        private String      endsAt;
        private String      generatorURL;
        private String      fingerprint;

        /**
         * Agrees with equals: every alert with null labels hashes to 0, otherwise the hash is the
         * identify string's hash taken through the labels.
         */
        @Override
        public int hashCode() {
            if (this.getLabels() == null) {
                return 0;
            }
            return this.getLabels().hashCode();
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (other == null) {
                return false;
            }
            if (other instanceof Alert) {
                Alert otherObj = (Alert) other;
                // The reference check also covers both labels being null, which counts as equal;
                // if only this side is null, control falls through to false.
                if (otherObj.getLabels() == this.getLabels()) {
                    return true;
                }
                if (this.getLabels() != null) {
                    return this.getLabels().equals(otherObj.getLabels());
                }
            }
            return false;
        }
    }

    /**
     * Labels are identified by the identify field only.
     */
    @Data
    public static class AlertLabels implements Serializable {
        private String alertname;
        private String job;
        /**
         * The only field used by this class's equality and hashing; alertname, job and instance
         * are ignored.
         */
        private String identify;
        private String instance;

        @Override
        public int hashCode() {
            if (this.getIdentify() == null) {
                return 0;
            }
            return this.getIdentify().hashCode();
        }


        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (other == null) {
                return false;
            }
            if (other instanceof AlertLabels) {
                AlertLabels otherObj = (AlertLabels) other;
                // On strings this reference check only short-cuts the same instance or two nulls;
                // equal text in distinct instances is settled by equals below.
                if (otherObj.getIdentify() == this.getIdentify()) {
                    return true;
                }
                if (this.getIdentify() != null) {
                    return this.getIdentify().equals(otherObj.getIdentify());
                }
            }
            return false;
        }

    }


    @Data
    public static class Annotations implements Serializable {

        private String summary;
    }
}
