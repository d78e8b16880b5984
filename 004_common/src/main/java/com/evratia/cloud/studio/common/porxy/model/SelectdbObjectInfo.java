package com.evratia.cloud.studio.common.porxy.model;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Object storage settings of a metaservice instance (obj_info entry).
 */
@Data
@NoArgsConstructor
public class SelectdbObjectInfo {
    /**
     * Names match provider, region, endpoint and externalEndpoint in UserSpaceSessionEntity.
     */
    private String provider;
    private String region;
    private String endpoint;

    @JSONField(name = "external_endpoint")
    private String externalEndpoint;
}
