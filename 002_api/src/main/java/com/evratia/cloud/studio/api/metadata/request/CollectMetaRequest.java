/*
 * Request to collect metadata for a catalog, database and table; field names must keep matching
 * CollectMetaEntity's properties.
 */
package com.evratia.cloud.studio.api.metadata.request;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/** Copied into CollectMetaEntity by property name. */
@Data
@NoArgsConstructor
public class CollectMetaRequest implements Serializable {

    private String catalog;
    private String dbName;
    private String tableName;
    private String type;
}
