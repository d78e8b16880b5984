/*
 * The saved-SQL record returned after saving: the request's fields plus id, userName, warehouseId,
 * clusterId, folder, execId and creation and update timestamps.
 */
package com.evratia.cloud.studio.api.savesql.response;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

/** Filled from SaveSqlEntity by property name. */
@Data
@NoArgsConstructor
public class AddSaveSqlResponse implements Serializable {

    private Long id;
    private String userName;
    private String warehouseId;
    private String clusterId;
    private String saveName;
    private String folder;
    private String catalog;
    private String sqlDatabase;
    private String sqlStatement;
    private String description;
    private String execId;
    private String key;
    private Date createTime;
    private Date updateTime;
}
