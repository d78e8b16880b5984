/*
 * Serializable request describing a file import into a table: the target catalog, cluster,
 * database and table, plus the column separator, file type and temporary file name.
 */
package com.evratia.cloud.studio.api.sqlquery.request;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

@NoArgsConstructor
@AllArgsConstructor
@Data
public class TableDataImportRequest implements Serializable {

    private String catalog;
    private String cluster;
    private String sqlDatabase;
    private String table;
    private String columnSeparator;
    private String fileType;
    private String fileTempName;

}
