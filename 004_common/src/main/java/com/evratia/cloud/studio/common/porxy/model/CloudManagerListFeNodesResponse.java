/*
 * Lombok data holder filled from the list-fe-nodes data, one NodeInfoDTO per FE with deleted flag,
 * role and private IP.
 */
package com.evratia.cloud.studio.common.porxy.model;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Data of the cloud manager list-fe-nodes API.
 */
@Data
@NoArgsConstructor
public class CloudManagerListFeNodesResponse {
    private List<NodeInfoDTO> nodeInfoDTOList;

    @Data
    @NoArgsConstructor
    public static class NodeInfoDTO {
        private Integer isDeleted;
        private String feRole;
        private String privateIp;
    }
}
