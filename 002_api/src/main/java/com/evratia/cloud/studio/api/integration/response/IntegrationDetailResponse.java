/*
 * Read-side view of an object storage integration. Compared with CreateIntegrationRequest it adds
 * type and createTime, keeps provider as a plain string rather than an enum, and has no ak or sk
 * fields, so serialising it exposes no credentials.
 */
package com.evratia.cloud.studio.api.integration.response;

import com.evratia.cloud.studio.api.integration.IntegrationProperties;
import com.evratia.cloud.studio.api.integration.IntegrationTypeEnum;
import com.evratia.cloud.studio.api.integration.ObjectStorageIntegrationTypeEnum;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An object storage integration (a stage). It carries no secret key.
 */
@Data
@NoArgsConstructor
public class IntegrationDetailResponse implements Serializable {
    private String name;
    private String comment;
    private IntegrationTypeEnum type;
    private String provider;
    private String endpoint;
    private String region;
    private String bucket;
    private String prefix;
    /**
     * Decides which credential fields matter: roleName and arn apply to IAM access, since
     * CreateIntegrationRequest checks them only for that type.
     */
    private ObjectStorageIntegrationTypeEnum accessType;
    private String roleName;
    private String arn;
    private IntegrationProperties properties;
    private String createTime;
}
