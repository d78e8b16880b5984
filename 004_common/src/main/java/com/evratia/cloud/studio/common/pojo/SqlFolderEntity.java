/*
 * JPA entity for table sql_folder, with Lombok accessors and a no-argument constructor; rows are
 * told apart by user, warehouse or cluster, and folder name.
 */
package com.evratia.cloud.studio.common.pojo;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Folder of saved SQL, per user in a warehouse or cluster.
 */
@Data
@NoArgsConstructor
@Entity
@Table(name = "sql_folder")
public class SqlFolderEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * With IDENTITY the id stays null on a new object until the database assigns it on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String folderName;

    private String warehouseId;

    private String clusterId;

    private String userName;

    private Date createTime;

    private Date updateTime;
}
