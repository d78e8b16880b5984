/*
 * Serializable request that identifies a saved SQL entry by id and carries its new catalog,
 * database, cluster, name, statement, execution id and key, with accessors and constructors
 * generated by Lombok.
 */
package com.evratia.cloud.studio.api.savesql.request;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class UpdateSaveSqlRequest implements Serializable {

    /**
     * A fixed serialVersionUID keeps the serialized form stable across compatible changes.
     */
    private static final long serialVersionUID = 5287493024259895871L;

    /**
     * id
     */
    private Long id;

    /**
     * catalog
     */
    private String catalog;

    /**
     * sql database
     */
    private String sqlDatabase;

    /**
     * cluster id
     */
    private String clusterId;

    /**
     * Save sql name
     */
    private String saveName;

    /**
     * Save sql statement
     */
    private String sqlStatement;

    private String execId;


    /**
     * key
     */
    private String key;
}
