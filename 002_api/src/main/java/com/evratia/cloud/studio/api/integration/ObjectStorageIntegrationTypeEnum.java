/*
 * Credential modes for object storage access. Each constant carries a type string read through
 * getType.
 */
package com.evratia.cloud.studio.api.integration;

/**
 * The enum Object storage integration type.
 */
public enum ObjectStorageIntegrationTypeEnum {
    AKSK("aksk"),
    IAM("iam"),
    /**
     * Its type string is upper case, unlike the other two, and it adds no credential keys to
     * catalog properties.
     */
    BUCKET_ACL("BUCKET_ACL");

    private String type;

    public String getType()
    {
        return type;
    }

    ObjectStorageIntegrationTypeEnum(String type)
    {
        this.type = type;
    }
}
