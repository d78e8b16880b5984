/*
 * The folder record returned after creating a SQL folder: id, name, warehouse, cluster, user and
 * timestamps.
 */
package com.evratia.cloud.studio.api.sqlfolder.response;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

/** Filled from SqlFolderEntity by property name. */
@Data
@NoArgsConstructor
public class CreateSqlFolderResponse implements Serializable {

    private Long id;
    private String folderName;
    private String warehouseId;
    private String clusterId;
    private String userName;
    private Date createTime;
    private Date updateTime;
}
