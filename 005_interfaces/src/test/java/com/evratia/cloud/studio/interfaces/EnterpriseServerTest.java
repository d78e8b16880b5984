package com.evratia.cloud.studio.interfaces;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evratia.cloud.studio.server.UserSpaceService;
import com.evratia.cloud.studio.server.impl.UserSpaceServiceEnterpriseImpl;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EnterpriseServerTest extends StudioServerTestBase {
    @BeforeAll
    static void startServer() throws Exception {
        start(Map.of("SPACE_TYPE", "enterprise", "BIND_NODEJS_PROC", "false", "DB_TYPE", "h2"));
    }

    @Test
    void answersHealthVersionAndIndex() throws Exception {
        assertEquals("OK", get("/health").body());
        assertEquals("v4.3.0-rc12", get("/version").body());
        assertTrue(get("/").body().contains("<html>"));
    }

    @Test
    void picksEnterpriseBeans() {
        assertTrue(context.getBean(UserSpaceService.class) instanceof UserSpaceServiceEnterpriseImpl);
    }
}
