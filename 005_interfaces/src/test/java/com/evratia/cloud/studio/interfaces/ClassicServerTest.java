package com.evratia.cloud.studio.interfaces;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evratia.cloud.studio.server.UserSpaceService;
import com.evratia.cloud.studio.server.impl.UserSpaceServiceEnterpriseImpl;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ClassicServerTest extends StudioServerTestBase {
    @BeforeAll
    static void startServer() throws Exception {
        start(Map.of("SPACE_TYPE", "classic"));
    }

    @Test
    void startsWithItsOwnBeans() throws Exception {
        assertEquals("OK", get("/health").body());
        assertTrue(context.getBean(UserSpaceService.class) instanceof UserSpaceServiceEnterpriseImpl);
        assertEquals("/webui", context.getEnvironment().getProperty("studio.root-path"));
    }
}
