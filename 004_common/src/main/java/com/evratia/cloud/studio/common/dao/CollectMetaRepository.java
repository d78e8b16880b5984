/*
 * Reads collect-meta rows for one user, scoped either by warehouse id or by cluster id; both
 * lookups return every match sorted descending on create_time, and writes come from the inherited
 * JpaRepository methods.
 */
package com.evratia.cloud.studio.common.dao;

import com.evratia.cloud.studio.common.pojo.CollectMetaEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface CollectMetaRepository extends JpaRepository<CollectMetaEntity, Long> {

    /**
     * Both filters use exact equality, so a null warehouseId or userName matches no rows.
     */
    @Query(value = "select c from CollectMetaEntity c where c.warehouseId = :warehouseId and c.userName = :userName order by create_time desc")
    List<CollectMetaEntity> findByWarehouseIdAndUserName(@Param("warehouseId") String warehouseId,
            @Param("userName") String userName);

    @Query(value = "select c from CollectMetaEntity c where c.clusterId = :clusterId and c.userName = :userName order by create_time desc")
    List<CollectMetaEntity> findByClusterIdAndUserName(@Param("clusterId") String clusterId,
            @Param("userName") String userName);
}
