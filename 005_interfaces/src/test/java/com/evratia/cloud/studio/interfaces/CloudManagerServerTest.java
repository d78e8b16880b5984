package com.evratia.cloud.studio.interfaces;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.evratia.cloud.studio.common.dao.UserSpaceSessionRepository;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Cloud with DISABLE_MS: the frontends come from the cloud manager stand-in, asked with signed headers. */
class CloudManagerServerTest extends StudioServerTestBase {
    /**
     * Passed as CLOUD_MANAGER_TOKEN. CloudBadSignatureServerTest passes a different token in order
     * to get a refusal.
     */
    static final String TOKEN = "U1RBTkRJTkFDQ0VTU0tFWTAwMDAwMDAwc3RhbmRpbi1zZWNyZXQta2V5";

    @BeforeAll
    static void startServer() throws Exception {
        setFeVersion("selectdb core 3.0.5");
        start(Map.of("SPACE_TYPE", "cloud", "DISABLE_MS", "true", "CLOUD_MANAGER_ENDPOINT", "127.0.0.1:8090",
                "CLOUD_MANAGER_TOKEN", TOKEN, "CLOUD_MANAGER_AGENT_ID", "standin-agent", "CLOUD_MANAGER_VPC_ID", "standin-vpc"));
    }

    @AfterAll
    static void restoreVersion() throws Exception {
        setFeVersion("Doris version doris-2.1.7-rc03");
    }

    @Test
    void logsInThroughCloudManagerOnHttpPort8030BeforeVersion4() throws Exception {
        assertEquals(1, JSON.parseObject(CloudServerTest.connectWarehouse("WH_STANDIN", "admin").body()).get("code"));
        assertEquals("[\"standin_cluster\"]", JSON.parseObject(get("/api/user/space/clusters", CloudServerTest.WAREHOUSE).body())
                .getString("data"));
        // Reads the first stored session and assumes it belongs to the single successful login in
        // this class.
        assertEquals(8030, context.getBean(UserSpaceSessionRepository.class).findAll()
                .get(0).getHttpPort());
        // An unknown warehouse gets the generic connection-failure text here, not the "incorrect
        // or not available" text that CloudServerTest sees through the metaservice.
        assertEquals("Failed to connect to the warehouse, please check that it is running",
                JSON.parseObject(CloudServerTest.connectWarehouse("nope", "admin").body()).getString("message"));
    }
}
