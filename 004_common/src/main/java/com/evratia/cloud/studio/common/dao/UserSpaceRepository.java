/*
 * Reads user-space rows keyed by a String id, either all of them or those at one endpoint.
 */
package com.evratia.cloud.studio.common.dao;

import com.evratia.cloud.studio.common.pojo.UserSpaceEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface UserSpaceRepository extends JpaRepository<UserSpaceEntity, String> {

    /**
     * Matches on all three of address, jdbcPort and httpPort, not only the two in the method name.
     */
    @Query(value = "select c from UserSpaceEntity c where c.address = :address and c.jdbcPort = :jdbcPort and c.httpPort = :httpPort")
    List<UserSpaceEntity> getByAddressAndJdbcPort(@Param("address") String address,
            @Param("jdbcPort") int jdbcPort, @Param("httpPort") int httpPort);

    @Query(value = "select c from UserSpaceEntity c")
    List<UserSpaceEntity> getUserSpace();

}
