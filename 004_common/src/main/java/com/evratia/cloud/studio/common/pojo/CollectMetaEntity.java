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
 * Metadata object (catalog, database or table) a user marked as favourite.
 */
@Data
@NoArgsConstructor
@Entity
@Table(name = "collect_meta")
public class CollectMetaEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The database assigns the id on insert, so it stays null until the entity is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String warehouseId;

    private String clusterId;

    private String userName;

    private Date createTime;

    /**
     * Content fields, copied by name from CollectMetaRequest.
     */
    private String catalog;

    private String dbName;

    private String tableName;

    private String type;
}
