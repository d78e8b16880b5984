/*
 * Lists, looks up and deletes SQL folders for one user, and each operation comes twice, once
 * scoped by warehouse id and once by cluster id. A folder is identified by its name together with
 * the scope id and user name, not by its numeric key. The bulk deletes carry @Modifying but no
 * @Transactional, so callers must already be inside a transaction.
 */
package com.evratia.cloud.studio.common.dao;

import com.evratia.cloud.studio.common.pojo.SqlFolderEntity;

import java.util.Optional;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface SqlFolderRepository extends JpaRepository<SqlFolderEntity, Long> {

    /**
     * Returns names only, as a Set, so repeated folder names collapse to one entry.
     */
    @Query(value = "select f.folderName from SqlFolderEntity f where f.warehouseId = :warehouseId and f.userName = :userName")
    Set<String> findNameByWarehouseIdAndUserName(@Param("warehouseId") String warehouseId,
            @Param("userName") String userName);

    /**
     * Optional result: if two rows share this name, scope and user, Spring Data throws instead of
     * picking one.
     */
    @Query(value = "select f from SqlFolderEntity f where f.folderName = :folderName and f.warehouseId = :warehouseId and f.userName = :userName")
    Optional<SqlFolderEntity> findByFolderNameAndWarehouseIdAndUserName(
            @Param("folderName") String folderName,
            @Param("warehouseId") String warehouseId,
            @Param("userName") String userName);

    /**
     * A bulk JPQL delete goes straight to the database, so a matching entity already loaded in the
     * persistence context stays there unchanged.
     */
    @Modifying
    @Query(value = "delete from SqlFolderEntity f where f.folderName = :folderName and f.warehouseId = :warehouseId and f.userName = :userName")
    void deleteByFolderNameAndWarehouseIdAndUserName(
            @Param("folderName") String folderName,
            @Param("warehouseId") String warehouseId,
            @Param("userName") String userName);

    @Query(value = "select f.folderName from SqlFolderEntity f where f.clusterId = :clusterId and f.userName = :userName")
    Set<String> findNameByClusterIdAndUserName(@Param("clusterId") String clusterId,
            @Param("userName") String userName);

    @Query(value = "select f from SqlFolderEntity f where f.folderName = :folderName and f.clusterId = :clusterId and f.userName = :userName")
    Optional<SqlFolderEntity> findByFolderNameAndClusterIdAndUserName(
            @Param("folderName") String folderName,
            @Param("clusterId") String clusterId,
            @Param("userName") String userName);

    @Modifying
    @Query(value = "delete from SqlFolderEntity f where f.folderName = :folderName and f.clusterId = :clusterId and f.userName = :userName")
    void deleteByFolderNameAndClusterIdAndUserName(
            @Param("folderName") String folderName,
            @Param("clusterId") String clusterId,
            @Param("userName") String userName);

}
