/*
 * Maps each external catalog kind to the type value written into catalog properties; Hive, Iceberg
 * and Hudi all share hms.
 */
package com.evratia.cloud.studio.api.integration;

/**
 * The enum External catalog type.
 */
public enum ExternalCatalogTypeEnum {
    Hive("hms"),
    Jdbc("jdbc"),
    Elasticsearch("es"),
    Iceberg("hms"),
    Hudi("hms");

    private String name;

    public String getName() {
        return name;
    }

    ExternalCatalogTypeEnum(String name) {
        this.name = name;
    }
}
