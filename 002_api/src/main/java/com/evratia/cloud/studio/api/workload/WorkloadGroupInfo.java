/*
 * Serializable Lombok bean describing a workload group, combining configured limits for CPU,
 * memory, concurrency and queueing with runtime counters for running and queued queries and memory
 * in use.
 */
package com.evratia.cloud.studio.api.workload;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The all-args constructor takes every field in declaration order, so reordering or inserting
 * fields changes its parameter list for all callers.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class WorkloadGroupInfo implements Serializable {
    // 基本属性
    private Long id;
    private String name;
    private Long cpuShare;
    private Double memoryLimit;
    private Boolean enableMemoryOverCommit;

    // 查询控制
    private Long maxConcurrency;
    private Long maxQueueSize;
    private Long queueTimeout;

    // 资源限制
    private Integer cpuHardLimit;
    private Long   scanThreadNum;

    // 运行时状态
    private Long runningQueries;
    private Long queuedQueries;
    private Long memoryUsed;
}
