/*
 * Holds the settings for an external catalog and turns them into quoted key-value properties, one
 * per line and joined by commas, for a catalog creation statement. toString writes the catalog
 * type and the thrift metastore address. It then adds the optional version, endpoint and region,
 * the credentials picked by accessType, an optional dry-run flag and, when a provider is set,
 * short fixed timeouts and retry limits for the OBS or S3A filesystem. fromCreateString works the
 * other way: it fills the metastore, version, credential, endpoint and region fields from a parsed
 * property map and infers accessType.
 */
package com.evratia.cloud.studio.api.integration;

import java.util.Map;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

@Data
public class CreateHiveCatalogProperties {
    private String provider;
    // Hive / Jdbc / Elasticsearch / Iceberg / Hudi
    private ExternalCatalogTypeEnum catalogType;
    private String metastoreUrl;
    private String version;

    private String region;
    private String endpoint;
    private ObjectStorageIntegrationTypeEnum accessType;
    private String ak;
    private String sk;
    private String roleName;
    private String arn;
    private String dryRun;

    @Override
    public String toString() {
        // catalogType and accessType must be non-null here, because catalogType.getName() and a
        // switch on a null enum both throw NullPointerException.
        StringBuffer buffer = new StringBuffer();

        // for catalog
        buffer.append("'type' = '");
        buffer.append(catalogType.getName());
        buffer.append("',\n");

        // for hive metastore
        buffer.append("'hive.metastore.uris' = 'thrift://");
        // A null metastoreUrl comes back from escapeLiteral as null, and StringBuffer appends that
        // as the text null.
        buffer.append(escapeLiteral(metastoreUrl));
        buffer.append("',\n");


        // for version
        if (StringUtils.isNotEmpty(version)) {
            buffer.append("'hive.version' = '");
            buffer.append(escapeLiteral(version));
            buffer.append("',\n");
        }

        // for endpoint
        if (StringUtils.isNotEmpty(endpoint)) {
            buffer.append("'AWS_ENDPOINT' = '");
            buffer.append(escapeLiteral(endpoint));
            buffer.append("',\n");
        }

        // for region
        if (StringUtils.isNotEmpty(region)) {
            buffer.append("'AWS_REGION' = '");
            buffer.append(escapeLiteral(region));
            buffer.append("',\n");
        }

        // AKSK writes the key and secret, IAM writes the arn and role name, and BUCKET_ACL falls
        // to default and writes no credential keys.
        switch (accessType) {
        case AKSK:
            // for ak
            buffer.append("'AWS_ACCESS_KEY' = '");
            buffer.append(escapeLiteral(ak));
            buffer.append("',\n");

            // for sk
            buffer.append("'AWS_SECRET_KEY' = '");
            buffer.append(escapeLiteral(sk));
            buffer.append("',\n");
            break;
        case IAM:
            buffer.append("'arn' = '");
            buffer.append(escapeLiteral(arn));
            buffer.append("',\n");
            buffer.append("'role_name' = '");
            buffer.append(escapeLiteral(roleName));
            buffer.append("',\n");
            break;
        default:
            break;
        }

        if (StringUtils.isNotEmpty(dryRun)) {
            buffer.append("'dry_run' = '");
            buffer.append(escapeLiteral(dryRun));
            buffer.append("',\n");
        }

        // Any non-empty provider adds a 1s metastore socket timeout and one connect retry. The
        // check compares the provider with the constant name, so only the exact text OBS gets the
        // fs.obs settings; every other value, such as S3 or COS, gets the fs.s3a settings.
        if (StringUtils.isNotEmpty(provider)) {
            buffer.append("'hive.metastore.client.socket.timeout' = '");
            buffer.append("1s");
            buffer.append("',\n");
            buffer.append("'hive.metastore.connect.retries' = '");
            buffer.append(1);
            buffer.append("',\n");
            if (provider.equals(ObjectStorageTypeEnum.OBS.name())) {
                buffer.append("'fs.obs.attempts.maximum' = '");
                buffer.append(1);
                buffer.append("',\n");
                buffer.append("'fs.obs.connection.timeout' = '");
                buffer.append(1000);
                buffer.append("',\n");
                buffer.append("'fs.obs.connection.establish.timeout' = '");
                buffer.append(1000);
                buffer.append("',\n");
                buffer.append("'fs.obs.retry.maxtime' = '");
                buffer.append(1000);
                buffer.append("',\n");

            } else {
                buffer.append("'fs.s3a.attempts.maximum' = '");
                buffer.append(1);
                buffer.append("',\n");
                buffer.append("'fs.s3a.connection.establish.timeout' = '");
                buffer.append(1000);
                buffer.append("',\n");
                buffer.append("'fs.s3a.connection.timeout' = '");
                buffer.append(1000);
                buffer.append("',\n");
                buffer.append("'fs.s3a.retry.limit' = '");
                buffer.append(1);
                buffer.append("',\n");
                buffer.append("'fs.s3a.retry.throttle.limit' = '");
                buffer.append(1);
                buffer.append("',\n");
            }
        }

        // drop the trailing ",\n"
        buffer.deleteCharAt(buffer.length() - 1);
        buffer.deleteCharAt(buffer.length() - 1);

        return buffer.toString();
    }


    /**
     * Backslashes are doubled before quotes are escaped, so the backslash added for a quote is not
     * doubled again: a\'b becomes a\\\'b. Null stays null.
     */
    private static String escapeLiteral(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * catalogType, provider and dryRun are not read from the map and keep their current values. A
     * missing key sets its field to null.
     */
    public void fromCreateString(Map<String, String> propertyMap) {
        // Kept as host:port, as toString adds the scheme.
        metastoreUrl = StringUtils.removeStart(propertyMap.get("hive.metastore.uris"), "thrift://");
        version = propertyMap.get("hive.version");
        ak = propertyMap.get("AWS_ACCESS_KEY");
        sk = propertyMap.get("AWS_SECRET_KEY");
        arn = propertyMap.get("arn");
        roleName = propertyMap.get("role_name");
        // A non-empty arn selects IAM. Otherwise AKSK is chosen even when no access key is
        // present, so a later toString writes AKSK entries.
        if (StringUtils.isNotEmpty(arn)) {
            accessType = ObjectStorageIntegrationTypeEnum.IAM;
        } else {
            accessType =ObjectStorageIntegrationTypeEnum.AKSK;
        }
        endpoint = propertyMap.get("AWS_ENDPOINT");
        region = propertyMap.get("AWS_REGION");
    }
}
