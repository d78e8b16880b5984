package com.evratia.cloud.studio.api.integration.response;

import com.evratia.cloud.studio.api.integration.ExternalCatalogTypeEnum;
import com.evratia.cloud.studio.api.integration.ObjectStorageIntegrationTypeEnum;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An external catalog, read back from SHOW CATALOGS and SHOW CREATE CATALOG. It carries no
 * access or secret key. catalogType is null for a type the enum does not know, and "hms" reads
 * back as Hive.
 */
@Data
@NoArgsConstructor
public class ExternalCatalogDetailResponse implements Serializable {
    private String name;
    private String comment;
    private ExternalCatalogTypeEnum catalogType;
    private String metastoreHost;
    /**
     * Boxed, so an unset port stays null instead of 0.
     */
    private Long metastorePort;
    private String version;
    private String region;
    private String endpoint;
    /**
     * Only roleName and arn describe the access. There is no field for AKSK keys.
     */
    private ObjectStorageIntegrationTypeEnum accessType;
    private String roleName;
    private String arn;
    private String createTime;
}
