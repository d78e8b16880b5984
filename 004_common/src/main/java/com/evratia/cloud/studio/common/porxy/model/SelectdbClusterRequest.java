/*
 * Holds the identifiers for a cluster request as a plain bean with four string properties, which
 * fastjson reads and writes under snake_case keys. Nothing is validated, so any property left
 * unset stays null.
 */
package com.evratia.cloud.studio.common.porxy.model;

import com.alibaba.fastjson.annotation.JSONField;

public class SelectdbClusterRequest {

    private String instanceId;

    private String cloudUniqueId;



    private String clusterName;

    private String clusterId;

    /**
     * Annotating both the getter and the setter keeps one key for both directions: serializing
     * writes instance_id, and parsing fills this field only from instance_id, not instanceId.
     */
    @JSONField(name = "instance_id")
    public String getInstanceId() {
        return instanceId;
    }

    @JSONField(name = "instance_id")
    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    @JSONField(name = "cloud_unique_id")
    public String getCloudUniqueId() {
        return cloudUniqueId;
    }

    @JSONField(name = "cloud_unique_id")
    public void setCloudUniqueId(String cloudUniqueId) {
        this.cloudUniqueId = cloudUniqueId;
    }



    @JSONField(name = "cluster_name")
    public String getClusterName() {
        return clusterName;
    }

    @JSONField(name = "cluster_name")
    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    @JSONField(name = "cluster_id")
    public String getClusterId() {
        return clusterId;
    }

    @JSONField(name = "cluster_id")
    public void setClusterId(String clusterId) {
        this.clusterId = clusterId;
    }
}
