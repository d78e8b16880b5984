/*
 * Describes one collected metric within a cluster, with display names, unit and descriptions each
 * in two variants. Identity is the pair of cluster id and metric id alone, so hashed collections
 * treat records with the same pair as one entry whatever their text fields say.
 */
package com.evratia.cloud.studio.api.monitor;

import java.io.Serializable;

public class WarehouseCollectMetric implements Serializable {
    private String clusterId;

    private Integer metricId;

    private String name;

    private String nameEn;

    private String unit;

    private String desc;

    private String descEn;

    /**
     * Sums the hash codes of the two key fields, counting a null field as zero; for example
     * clusterId "c1" and metricId 5 give "c1".hashCode() + 5. Integer overflow in the sum just
     * wraps, which keeps the result consistent with equals.
     */
    public int hashCode() {
        int hashCode = 0;
        if (clusterId != null) {
            hashCode += clusterId.hashCode();
        }
        if (metricId != null) {
            hashCode += metricId.hashCode();
        }
        return hashCode;
    }

    /**
     * Compares only clusterId and metricId, treating two nulls as a match; name, unit and
     * descriptions are ignored, in step with hashCode. Because it tests with instanceof, a
     * subclass instance can equal a plain one.
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (other == null) {
            return false;
        } else {
            if (other instanceof WarehouseCollectMetric) {
                WarehouseCollectMetric otherMetric = (WarehouseCollectMetric) other;
                if (clusterId != null) {
                    if (!clusterId.equals(otherMetric.getClusterId())) {
                        return false;
                    }
                } else {
                    if (null != otherMetric.getClusterId()) {
                        return false;
                    }
                }

                if (metricId != null) {
                    if (!metricId.equals(otherMetric.getMetricId())) {
                        return false;
                    }
                } else {
                    if (null != otherMetric.getMetricId()) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }
    }

    public String getClusterId() {
        return clusterId;
    }

    public Integer getMetricId() {
        return metricId;
    }

    public String getName() {
        return name;
    }

    public String getNameEn() {
        return nameEn;
    }

    public String getUnit() {
        return unit;
    }

    public String getDesc() {
        return desc;
    }

    public String getDescEn() {
        return descEn;
    }

    public void setClusterId(String clusterId) {
        this.clusterId = clusterId;
    }

    public void setMetricId(Integer metricId) {
        this.metricId = metricId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNameEn(String nameEn) {
        this.nameEn = nameEn;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setDescEn(String descEn) {
        this.descEn = descEn;
    }

    /**
     * Unlike equals, prints every field, including the ones ignored for identity.
     */
    public String toString() {
        return "WarehouseCollectMetric(clusterId=" + this.getClusterId() + ", metricId=" + this.getMetricId() + ", name=" + this.getName() + ", nameEn=" + this.getNameEn() + ", unit=" + this.getUnit() + ", desc=" + this.getDesc() + ", descEn=" + this.getDescEn() + ")";
    }

}
