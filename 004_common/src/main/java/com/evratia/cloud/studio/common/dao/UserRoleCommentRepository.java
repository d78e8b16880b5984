/*
 * Finds comment rows for named items within one cluster, filtered by a numeric type code, for
 * either one name or a batch of names.
 */
package com.evratia.cloud.studio.common.dao;

import com.evratia.cloud.studio.common.pojo.UserRoleCommentEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface UserRoleCommentRepository extends JpaRepository<UserRoleCommentEntity, Long> {

    @Query(value = "select s from UserRoleCommentEntity s where s.clusterId = :clusterId and s.name = :name and s.type = :type ")
    List<UserRoleCommentEntity> findByClusterIdAndNameAndType(@Param("clusterId") String clusterId,
            @Param("name") String name, @Param("type") Integer type);

    /**
     * Batch form of the single-name lookup: one query with an IN list, returning rows for all
     * matching names in no set order.
     */
    @Query(value = "select s from UserRoleCommentEntity s where s.clusterId = :clusterId and s.type = :type and s.name in :names")
    List<UserRoleCommentEntity> findByClusterIdAndTypeAndNames(@Param("clusterId") String clusterId,
            @Param("type") Integer type, @Param("names") List<String> names);

}
