/*
 * Stores user-space sessions keyed by a String id and keeps the user_spaces_session cache in step
 * with writes. save puts the returned entity under its id, findById reads through the cache, and
 * deleteById and delete evict single entries. These overrides and the bulk delete are the only
 * methods here that touch the cache.
 */
package com.evratia.cloud.studio.common.dao;

import com.evratia.cloud.studio.common.pojo.UserSpaceSessionEntity;

import java.sql.Timestamp;
import java.util.List;
import java.util.Optional;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.CachePut;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface UserSpaceSessionRepository extends JpaRepository<UserSpaceSessionEntity, String> {

    @Query(value = "select c from UserSpaceSessionEntity c where c.userSpaceId = :userSpaceId")
    List<UserSpaceSessionEntity> getByUserSpaceId(@Param("userSpaceId") String userSpaceId);

    /**
     * A bulk delete cannot tell which ids it removed, so it clears every cache entry; a row whose
     * createTime equals the cutoff survives because the test is strict.
     */
    @Modifying
    @Transactional
    @Query(value = "delete from UserSpaceSessionEntity c where c.createTime < :createTime")
    @CacheEvict(value = "user_spaces_session", allEntries = true)
    void deleteByCreateTime(@Param("createTime") Timestamp createTime);

    /**
     * Reads straight from the database, bypassing the cache, with the same strict cutoff as the
     * delete.
     */
    @Query(value = "select c from UserSpaceSessionEntity c where c.createTime < :createTime")
    List<UserSpaceSessionEntity> getByCreateTime(@Param("createTime") Timestamp createTime);

    @CachePut(value = "user_spaces_session", key = "#result.id")
    @Override
    UserSpaceSessionEntity save(UserSpaceSessionEntity entity);

    @Cacheable(value = "user_spaces_session", key = "#p0", condition = "#p0!=null")
    @Override
    Optional<UserSpaceSessionEntity> findById(String id);

    @CacheEvict(value = "user_spaces_session", key = "#p0", condition = "#p0!=null")
    @Override
    void deleteById(String id);

    @CacheEvict(value = "user_spaces_session", key = "#entity.id")
    @Override
    void delete(UserSpaceSessionEntity entity);

}
