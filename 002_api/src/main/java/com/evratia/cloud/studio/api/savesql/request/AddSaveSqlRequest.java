/*
 * Request to save a SQL statement under a name, with its catalog, database, description and key.
 */
package com.evratia.cloud.studio.api.savesql.request;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class AddSaveSqlRequest implements Serializable {

    private String saveName;
    private String sqlDatabase;
    private String catalog;
    private String sqlStatement;
    private String description;
    private String key;
}
