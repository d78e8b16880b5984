/*
 * Runs the studio in local space mode on SQLite with the cloud mock mode enabled, so the
 * metaservice proxy is the mock one and the frontend address comes from FE_HOSTS. Before starting,
 * the FE is set to report a 4.x core version, and after all tests the Doris version is put back so
 * that later classes see the default. One test logs in, checks the space id and the cluster list,
 * and checks that root is refused. The other ages a stored session past the cleanup window and
 * runs the daily clean directly.
 */
package com.evratia.cloud.studio.interfaces;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.evratia.cloud.studio.common.dao.UserSpaceSessionRepository;
import com.evratia.cloud.studio.common.pojo.UserSpaceSessionEntity;
import com.evratia.cloud.studio.common.porxy.MetaserviceProxy;
import com.evratia.cloud.studio.common.porxy.MockMetaserviceProxy;
import com.evratia.cloud.studio.server.component.DataCleanComponent;

import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Local (on SQLite, with the cloud mock mode offered): the frontend comes from FE_HOSTS. */
class CloudLocalServerTest extends StudioServerTestBase {
    @BeforeAll
    static void startServer() throws Exception {
        setFeVersion("selectdb core 4.0.1");
        start(Map.of("SPACE_TYPE", "local", "DB_TYPE", "sqlite", "FE_HOSTS", "127.0.0.1", "FE_HTTP_PORT", "8030",
                "studio.cloud-mock-mode.enable", "true"));
    }

    @AfterAll
    static void restoreVersion() throws Exception {
        setFeVersion("Doris version doris-2.1.7-rc03");
    }

    @Test
    void logsInFromFeHostsAndRefusesRoot() throws Exception {
        assertTrue(context.getBean(MetaserviceProxy.class) instanceof MockMetaserviceProxy);
        // The warehouse id "local1" is sent in lower case; the current space comes back as
        // "LOCAL1".
        assertEquals(1, JSON.parseObject(CloudServerTest.connectWarehouse("local1", "admin").body()).get("code"));
        assertEquals("LOCAL1", JSON.parseObject(get("/api/user/space/current").body()).getJSONObject("data").getString("userSpaceId"));
        assertEquals("[\"standin_cluster\"]", JSON.parseObject(get("/api/user/space/clusters").body()).getString("data"));
        // Code 0 means root is refused, even though admin with the same empty password is
        // accepted.
        assertEquals(0, JSON.parseObject(CloudServerTest.connectWarehouse("local1", "root").body()).get("code"));
    }

    @Test
    void dailyCleanRemovesExpiredSessions() throws Exception {
        CloudServerTest.connectWarehouse("local2", "admin");
        UserSpaceSessionRepository sessions = context.getBean(UserSpaceSessionRepository.class);
        // The session is stored under the upper-cased id, so it is looked up as "LOCAL2".
        UserSpaceSessionEntity session = sessions.getByUserSpaceId("LOCAL2").get(0);
        // 31 days in milliseconds is 31*24*60*60*1000 = 2,678,400,000, which is larger than the
        // int maximum of 2,147,483,647; the 31L keeps the product in long arithmetic.
        session.setCreateTime(new Date(System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000));
        sessions.save(session);
        // The clean is called directly instead of waiting for its schedule, so the session must
        // already be older than the retention that cleanCacheData applies.
        context.getBean(DataCleanComponent.class).cleanCacheData();
        assertTrue(sessions.getByUserSpaceId("LOCAL2").isEmpty());
    }
}
