/*
 * JPA entity for table test_query_sql whose id the database generates, one row per sample query,
 * with Lombok accessors and a no-argument constructor.
 */
package com.evratia.cloud.studio.common.pojo;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Sample data query loaded from STUDIO_HOME/sql; type is a SampleDataTypeEnum name.
 */
@Data
@NoArgsConstructor
@Entity
@Table(name = "test_query_sql")
public class TestQuerySqlEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String type;

    private String saveName;

    @Column(length = 1024)
    private String description;

    /**
     * Same 1048576-character (1024 × 1024) limit as the saved SQL statement column; the
     * description above is capped at 1024.
     */
    @Column(length = 1048576)
    private String sqlStatement;
}
