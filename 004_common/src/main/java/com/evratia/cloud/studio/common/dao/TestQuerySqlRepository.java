package com.evratia.cloud.studio.common.dao;

import com.evratia.cloud.studio.common.pojo.TestQuerySqlEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

/**
 * Repository for test query SQL grouped by type; results are sorted by saveName.
 */
public interface TestQuerySqlRepository extends JpaRepository<TestQuerySqlEntity, Long> {

    @Query(value = "select c from TestQuerySqlEntity c where c.type = :type order by saveName")
    List<TestQuerySqlEntity> getByType(@Param("type") String type);

    @Query(value = "select c from TestQuerySqlEntity c where c.type = :type and c.saveName like %:search% order by saveName")
    List<TestQuerySqlEntity> getByTypeSearchName(@Param("type") String type, @Param("search") String search);

    /**
     * Excludes rows whose name also matches, so a row found by the name search does not appear
     * again here; a row with a null name is kept.
     */
    @Query(value = "select c from TestQuerySqlEntity c where c.type = :type and c.description like %:search% and (c.saveName is null or c.saveName not like %:search%) order by saveName")
    List<TestQuerySqlEntity> getByTypeSearchDescription(@Param("type") String type, @Param("search") String search);

    /**
     * Excludes rows already matched by name or description, which keeps the three searches
     * disjoint. A null name or description counts as not matching, so such a row is still found
     * by its SQL text.
     */
    @Query(value = "select c from TestQuerySqlEntity c where c.type = :type and c.sqlStatement like %:search% and (c.saveName is null or c.saveName not like %:search%) and (c.description is null or c.description not like %:search%) order by saveName ")
    List<TestQuerySqlEntity> getByTypeSearchSqlStatement(@Param("type") String type, @Param("search") String search);

    /**
     * Removes every row of every type in one bulk statement, with no cascades or callbacks.
     */
    @Modifying
    @Transactional
    @Query(value = "delete from TestQuerySqlEntity c")
    void deleteAllData();
}
