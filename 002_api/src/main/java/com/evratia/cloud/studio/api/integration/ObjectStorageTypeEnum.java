/*
 * Object storage providers; a provider named OBS selects different filesystem settings.
 */
package com.evratia.cloud.studio.api.integration;

public enum ObjectStorageTypeEnum {
    OSS,
    COS,
    BOS,
    OBS,
    S3,
    AZURE;
}
