/*
 * JPA entity for table save_sql whose id the database assigns on insert (IDENTITY); Lombok
 * supplies getters, setters, equals, hashCode, toString and the no-argument constructor. Most
 * columns keep default lengths; the statement, the description and the renamed key column are the
 * exceptions.
 */
package com.evratia.cloud.studio.common.pojo;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * SQL saved by a user in a warehouse or cluster, optionally in a folder.
 */
@Data
@NoArgsConstructor
@Entity
@Table(name = "save_sql")
public class SaveSqlEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String userName;

    private String warehouseId;

    private String clusterId;

    private String saveName;

    private String folder;

    private String catalog;

    private String sqlDatabase;

    /**
     * 1048576 is 1024 × 1024, so a statement of up to 1 MiB characters fits the column.
     */
    @Column(length = 1048576)
    private String sqlStatement;

    @Column(length = 1024)
    private String description;

    private String execId;

    /**
     * "key" is reserved in MySQL and H2.
     */
    @Column(name = "sql_key")
    private String key;

    private Date createTime;

    private Date updateTime;
}
