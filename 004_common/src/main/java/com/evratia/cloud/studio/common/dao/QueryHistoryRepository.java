/*
 * A Spring Data JPA repository for QueryHistoryEntity rows keyed by a Long id. Besides the
 * inherited CRUD and paging methods, it adds JPQL queries for a bulk delete of old history, paged
 * listing by user plus warehouse or cluster, and lookup by submit id. The listing queries come in
 * pairs: one takes a time window and a SQL text filter, and one takes no filter and leaves
 * ordering to the Pageable.
 */
package com.evratia.cloud.studio.common.dao;

import com.evratia.cloud.studio.common.pojo.QueryHistoryEntity;

import java.sql.Timestamp;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface QueryHistoryRepository extends JpaRepository<QueryHistoryEntity, Long>, PagingAndSortingRepository<QueryHistoryEntity, Long> {
    @Modifying
    @Transactional
    @Query("delete from QueryHistoryEntity q where q.startTime < :startTime")
    void deleteByCreateTime(@Param("startTime") Timestamp startTime);


    /**
     * Both time bounds are exclusive. Only the stored SQL is lowercased, so the search term must
     * already be lowercase. For example, "select" matches "SELECT * FROM t" but "SELECT" does not.
     * An empty term becomes '%%' and matches every row.
     */
    @Query("select q from QueryHistoryEntity q where q.userId = :userId and q.warehouseId = :warehouseId and q.startTime > :startTime and q.startTime < :endTime and LOWER(q.sqlStatement) like CONCAT('%',:sqlStatement,'%') order by start_time desc ")
    Page<QueryHistoryEntity> selectByUserAndWarehouseIdAndTimeRange(@Param("userId") String userId, @Param("warehouseId") String warehouseId, @Param("startTime") Timestamp startTime, @Param("endTime") Timestamp endTime, @Param("sqlStatement") String sqlStatement, Pageable pageable);


    /**
     * No time or text filter applies here, so sort order and page size come only from the
     * Pageable.
     */
    @Query("select q from QueryHistoryEntity q where q.userId = :userId and q.warehouseId = :warehouseId")
    Page<QueryHistoryEntity> selectByUserAndWarehouseId(@Param("userId") String userId, @Param("warehouseId") String warehouseId, Pageable pageable);


    /**
     * Same filtering as the warehouse variant, with clusterId in place of warehouseId.
     */
    @Query("select q from QueryHistoryEntity q where q.userId = :userId and q.clusterId = :clusterId and q.startTime > :startTime and q.startTime < :endTime and LOWER(q.sqlStatement) like CONCAT('%',:sqlStatement,'%') order by start_time desc ")
    Page<QueryHistoryEntity> selectByUserAndClusterIdAndTimeRange(@Param("userId") String userId, @Param("clusterId") String clusterId, @Param("startTime") Timestamp startTime, @Param("endTime") Timestamp endTime, @Param("sqlStatement") String sqlStatement, Pageable pageable);


    @Query("select q from QueryHistoryEntity q where q.userId = :userId and q.clusterId = :clusterId")
    Page<QueryHistoryEntity> selectByUserAndClusterId(@Param("userId") String userId, @Param("clusterId") String clusterId, Pageable pageable);


    /**
     * Returns a list rather than one entity, so a submit id may map to zero or several rows.
     */
    @Query("select q from QueryHistoryEntity q where q.submitId = :submitId")
    List<QueryHistoryEntity> selectBySubmitId(@Param("submitId") String submitId);
}
