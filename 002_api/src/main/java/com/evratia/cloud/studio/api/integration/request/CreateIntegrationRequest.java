package com.evratia.cloud.studio.api.integration.request;

import com.evratia.cloud.studio.api.integration.IntegrationProperties;
import com.evratia.cloud.studio.api.integration.ObjectStorageIntegrationTypeEnum;
import com.evratia.cloud.studio.api.integration.ObjectStorageTypeEnum;

import java.io.Serializable;
import java.util.Objects;

import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.commons.lang3.StringUtils;

/**
 * An object storage integration (a stage); create and test-connection share it.
 */
@Data
@NoArgsConstructor
public class CreateIntegrationRequest implements Serializable {
    private String name;
    private String comment;
    private ObjectStorageTypeEnum provider;
    private String endpoint;
    private String region;
    private String bucket;
    private String prefix;
    private ObjectStorageIntegrationTypeEnum accessType;
    private String ak;
    private String sk;
    private String roleName;
    private String arn;
    private IntegrationProperties properties;

    /**
     * Rejects the request unless name, bucket, endpoint, provider and accessType are set, and the
     * credentials of the chosen access type are given. The message names the missing field and
     * never carries ak or sk.
     */
    public void checkIllegal() throws Exception {
        String missing = null;
        // The checks run in this order and only the first missing field is reported. For example,
        // with name and bucket both empty the message says name. Whitespace-only values pass,
        // since isEmpty does not trim.
        if (StringUtils.isEmpty(name)) {
            missing = "name";
        } else if (StringUtils.isEmpty(bucket)) {
            missing = "bucket";
        } else if (StringUtils.isEmpty(endpoint)) {
            missing = "endpoint";
        } else if (Objects.isNull(provider)) {
            missing = "provider";
        } else if (Objects.isNull(accessType)) {
            missing = "accessType";
        } else if (accessType == ObjectStorageIntegrationTypeEnum.AKSK && (StringUtils.isEmpty(ak) || StringUtils.isEmpty(sk))) {
            missing = "ak/sk";
        } else if (accessType == ObjectStorageIntegrationTypeEnum.IAM && (StringUtils.isEmpty(roleName) || StringUtils.isEmpty(arn))) {
            missing = "roleName/arn";
        }
        if (missing != null) {
            throw new Exception("请求参数非法: " + missing);
        }
    }
}
