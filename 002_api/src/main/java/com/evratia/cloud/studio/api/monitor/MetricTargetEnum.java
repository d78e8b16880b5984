package com.evratia.cloud.studio.api.monitor;

/**
 * Target a metric monitors: cluster fe, cluster be, or node.
 */
public enum MetricTargetEnum {

    /**
     * 监控目标集群fe
     */
    Fe,

    /**
     * 监控目标集群be
     */
    Be,

    /**
     * 监控目标集群节点
     */
    Node


}
