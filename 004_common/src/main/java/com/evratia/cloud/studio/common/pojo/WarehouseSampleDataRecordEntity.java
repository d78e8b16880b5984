/*
 * JPA entity for table warehouse_sample_data_record, with a generated id, Lombok accessors and a
 * no-argument constructor.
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
 * Record of a sample data set loaded into a warehouse.
 */
@Data
@NoArgsConstructor
@Entity
@Table(name = "warehouse_sample_data_record")
public class WarehouseSampleDataRecordEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * A warehouse id, a data set name and a creation time together describe one load.
     */
    private String warehouseId;

    private String name;

    private Date createTime;

    /**
     * A SampleDataImportStatusEnum name.
     */
    private String status;
}
