package com.evratia.cloud.studio.common.porxy.model;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Cluster of a metaservice instance; type is "SQL" for FE clusters and "COMPUTE" for BE clusters.
 */
@Data
@NoArgsConstructor
public class SelectdbClusterInfo {
    private String type;
    /**
     * Each node carries only its ip; fastjson ignores the other node fields.
     */
    private List<ClusterNode> nodes;

    @Data
    @NoArgsConstructor
    public static class ClusterNode {
        private String ip;
    }
}
