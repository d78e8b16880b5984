/*
 * Serializable request carrying what is needed to save a SQL entry: its catalog, database and
 * cluster, a name and folder, an execution id and a key, with Lombok-generated accessors and
 * constructors.
 */
package com.evratia.cloud.studio.api.savesql.request;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class CreateSaveSqlRequest implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized instances readable across compatible class
     * changes.
     */
    private static final long serialVersionUID = -2618833060844321988L;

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
     * folderName
     */
    private String folderName;

    private String execId;


    /**
     * key
     */
    private String key;

}
