/*
 * Queries saved SQL rows belonging to one user, and every query is scoped either by warehouse id
 * or by cluster id, the two scopes mirroring each other method for method. Full-row queries come
 * back sorted descending on update_time, so the most recently updated rows lead. Each search
 * variant matches a substring in one column only, so a row whose name and description both contain
 * the text is returned by both searches, and a caller that merges them sees it twice. The
 * projection queries return just ids or names.
 */
package com.evratia.cloud.studio.common.dao;

import com.evratia.cloud.studio.common.pojo.SaveSqlEntity;

import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface SaveSqlRepository extends JpaRepository<SaveSqlEntity, Long> {

    @Query(value = "select s from SaveSqlEntity s where s.warehouseId = :warehouseId and s.userName = :userName order by update_time desc")
    List<SaveSqlEntity> findByWarehouseIdAndUserName(@Param("warehouseId") String warehouseId,
            @Param("userName") String userName);

    /**
     * Exact equality on folder: a null folder returns no rows, not the rows that have no folder.
     */
    @Query(value = "select s.id from SaveSqlEntity s where s.warehouseId = :warehouseId and s.userName = :userName and s.folder = :folder")
    List<Long> findIdByWarehouseIdAndUserNameAndFolder(@Param("warehouseId") String warehouseId,
            @Param("userName") String userName,
            @Param("folder") String folder);

    /**
     * Returned as a Set, so duplicate save names for the same user collapse to one entry; the set
     * suits a membership test on a new name.
     */
    @Query(value = "select s.saveName from SaveSqlEntity s where s.warehouseId = :warehouseId and s.userName = :userName")
    Set<String> findNameByWarehouseIdAndUserName(@Param("warehouseId") String warehouseId,
            @Param("userName") String userName);

    /**
     * The %:search% form wraps the argument in wildcards, so the search "ord" matches both
     * "orders" and "reorder".
     */
    @Query(value = "select s from SaveSqlEntity s where s.warehouseId = :warehouseId and s.userName = :userName and s.saveName like %:search% order by update_time desc")
    List<SaveSqlEntity> findByWarehouseIdAndUserNameSearchName(
            @Param("warehouseId") String warehouseId,
            @Param("userName") String userName,
            @Param("search") String search);

    @Query(value = "select s from SaveSqlEntity s where s.warehouseId = :warehouseId and s.userName = :userName and s.description like %:search% order by update_time desc")
    List<SaveSqlEntity> findByWarehouseIdAndUserNameSearchDescription(
            @Param("warehouseId") String warehouseId,
            @Param("userName") String userName,
            @Param("search") String search);

    /**
     * Matches anywhere in the stored statement, keywords included: searching "from" hits any
     * statement that contains that word.
     */
    @Query(value = "select s from SaveSqlEntity s where s.warehouseId = :warehouseId and s.userName = :userName and s.sqlStatement like %:search% order by update_time desc")
    List<SaveSqlEntity> findByWarehouseIdAndUserNameSearchSqlStatement(
            @Param("warehouseId") String warehouseId,
            @Param("userName") String userName,
            @Param("search") String search);

    /**
     * Cluster-scoped counterpart of the warehouse list, with the same ordering; a row is found
     * here only if it carries this cluster id.
     */
    @Query(value = "select s from SaveSqlEntity s where s.clusterId = :clusterId and s.userName = :userName order by update_time desc")
    List<SaveSqlEntity> findByClusterIdAndUserName(@Param("clusterId") String clusterId,
            @Param("userName") String userName);

    @Query(value = "select s from SaveSqlEntity s where s.clusterId = :clusterId and s.userName = :userName and s.saveName like %:search% order by update_time desc")
    List<SaveSqlEntity> findByClusterIdAndUserNameSearchName(
            @Param("clusterId") String clusterId,
            @Param("userName") String userName,
            @Param("search") String search);

    @Query(value = "select s from SaveSqlEntity s where s.clusterId = :clusterId and s.userName = :userName and s.description like %:search% order by update_time desc")
    List<SaveSqlEntity> findByClusterIdAndUserNameSearchDescription(
            @Param("clusterId") String clusterId,
            @Param("userName") String userName,
            @Param("search") String search);

    @Query(value = "select s from SaveSqlEntity s where s.clusterId = :clusterId and s.userName = :userName and s.sqlStatement like %:search% order by update_time desc")
    List<SaveSqlEntity> findByClusterIdAndUserNameSearchSqlStatement(
            @Param("clusterId") String clusterId,
            @Param("userName") String userName,
            @Param("search") String search);

    /**
     * Duplicates collapse as in the warehouse name set, so the size can be smaller than the row
     * count.
     */
    @Query(value = "select s.saveName from SaveSqlEntity s where s.clusterId = :clusterId and s.userName = :userName")
    Set<String> findNameByClusterIdAndUserName(@Param("clusterId") String clusterId,
            @Param("userName") String userName);

    /**
     * Also exact equality on folder, so a null folder yields an empty list.
     */
    @Query(value = "select s.id from SaveSqlEntity s where s.clusterId = :clusterId and s.userName = :userName and s.folder = :folder")
    List<Long> findIdByClusterIdAndUserNameAndFolder(@Param("clusterId") String clusterId,
            @Param("userName") String userName, @Param("folder") String folder);

}
