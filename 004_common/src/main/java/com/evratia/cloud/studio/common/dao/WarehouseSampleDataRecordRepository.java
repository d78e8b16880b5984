/*
 * Tracks sample-data records per warehouse: it finds recent records for a name, lists the distinct
 * names, and deletes all records for a name.
 */
package com.evratia.cloud.studio.common.dao;

import com.evratia.cloud.studio.common.pojo.WarehouseSampleDataRecordEntity;

import java.sql.Timestamp;
import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface WarehouseSampleDataRecordRepository extends JpaRepository<WarehouseSampleDataRecordEntity, Long> {

    /**
     * Keeps rows created strictly after the given time, and the caller picks the cutoff; for
     * example, now minus 24 hours returns the last day's records.
     */
    @Query(value = "select c from WarehouseSampleDataRecordEntity c where c.warehouseId = :warehouseId and c.name = :name and c.createTime > :createTime")
    List<WarehouseSampleDataRecordEntity> getLastDayByWarehouseIdAndName(
            @Param("warehouseId") String warehouseId, @Param("name") String name,
            @Param("createTime") Timestamp createTime);

    @Query(value = "select c.name from WarehouseSampleDataRecordEntity c where c.warehouseId = :warehouseId")
    Set<String> getNameByWarehouseId(
            @Param("warehouseId") String warehouseId
    );

    /**
     * Runs in its own transaction when no caller transaction exists, and removes every record with
     * this name at once, not only the recent ones.
     */
    @Transactional
    @Modifying
    @Query(value = "delete from WarehouseSampleDataRecordEntity c where c.warehouseId = :warehouseId and c.name = :name")
    void deleteByWarehouseIdAndName(@Param("warehouseId") String warehouseId, @Param("name") String name);

}
