package com.evratia.cloud.studio.api.integration;

/**
 * The enum Integration type.
 */
public enum IntegrationTypeEnum {
    /**
     * The only integration kind this type defines.
     */
    ObjectStorage;
}
