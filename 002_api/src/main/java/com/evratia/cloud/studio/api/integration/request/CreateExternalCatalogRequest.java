/*
 * Holds the input for creating an external catalog, and checkIllegal validates it. It throws a
 * plain Exception when name, catalogType or accessType is missing, or when the credentials that
 * the access type needs are empty. AKSK needs ak and sk, and IAM needs roleName and arn. Each
 * thrown message passes the request through the NO_KEYS filter.
 */
package com.evratia.cloud.studio.api.integration.request;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.PropertyFilter;
import com.evratia.cloud.studio.api.integration.ExternalCatalogTypeEnum;
import com.evratia.cloud.studio.api.integration.ObjectStorageIntegrationTypeEnum;

import java.util.Objects;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

@Data
public class CreateExternalCatalogRequest {

    private String name;
    private String comment;
    private ExternalCatalogTypeEnum catalogType;
    private String metastoreHost;
    /**
     * This is a primitive, so it reads 0 when never set, and checkIllegal never looks at it.
     */
    private long metastorePort;
    private String version;
    private ObjectStorageIntegrationTypeEnum accessType;
    private String ak;
    private String sk;
    private String roleName;
    private String arn;

    /** Leaves ak and sk out of the JSON that the messages below carry. */
    private static final PropertyFilter NO_KEYS = (object, name, value) -> !"ak".equals(name) && !"sk".equals(name);

    public void checkIllegal() throws Exception {
        if (StringUtils.isEmpty(name) || Objects.isNull(catalogType) || Objects.isNull(accessType)) {
            // The message embeds the request as JSON, without ak and sk.
            throw new Exception("请求参数非法:" + JSON.toJSONString(this, NO_KEYS));
        }

        // StringUtils.isEmpty rejects null and "" but accepts whitespace such as " ". Access types
        // other than AKSK and IAM pass with no credential check at all.
        if (accessType == ObjectStorageIntegrationTypeEnum.AKSK && (StringUtils.isEmpty(ak) || StringUtils.isEmpty(sk))) {
            throw new Exception("请求参数非法:" + JSON.toJSONString(this, NO_KEYS));
        } else if (accessType == ObjectStorageIntegrationTypeEnum.IAM && (StringUtils.isEmpty(roleName) || StringUtils.isEmpty(arn))) {
            throw new Exception("请求参数非法:" + JSON.toJSONString(this, NO_KEYS));
        }
    }
}
