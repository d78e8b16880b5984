/*
 * Starts a cloud server with DISABLE_MS and a cloud manager token that the manager does not
 * accept, and expects a warehouse login to fail. The refusal shows up as the generic connection
 * message, not as a distinct signature error.
 */
package com.evratia.cloud.studio.interfaces;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;

import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Cloud with DISABLE_MS and a token whose secret key the cloud manager does not know: its signature is refused. */
class CloudBadSignatureServerTest extends StudioServerTestBase {
    @BeforeAll
    static void startServer() throws Exception {
        start(Map.of("SPACE_TYPE", "cloud", "DISABLE_MS", "true", "CLOUD_MANAGER_ENDPOINT", "127.0.0.1:8090",
                "CLOUD_MANAGER_TOKEN", Base64.getEncoder().encodeToString("STANDINACCESSKEY00000000wrong-secret".getBytes()),
                "CLOUD_MANAGER_AGENT_ID", "standin-agent", "CLOUD_MANAGER_VPC_ID", "standin-vpc"));
    }

    @Test
    void refusesLoginWhenSignatureIsWrong() throws Exception {
        // CloudManagerServerTest expects this same text for an unknown warehouse, so a bad
        // signature cannot be told apart from an unreachable warehouse.
        assertEquals("Failed to connect to the warehouse, please check that it is running",
                JSON.parseObject(CloudServerTest.connectWarehouse("WH_STANDIN", "admin").body()).getString("message"));
    }
}
