/*
 * Starts the in-process server with the white user list enabled and only root on it, then checks
 * that connect refuses admin with code 0 and the list's message, while root logs in with code 1.
 */
package com.evratia.cloud.studio.interfaces;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WhiteListServerTest extends StudioServerTestBase {
    @BeforeAll
    static void startServer() throws Exception {
        start(Map.of("SPACE_TYPE", "enterprise", "BIND_NODEJS_PROC", "false", "ENABLE_WHITE_USER_LIST", "true",
                "WHITE_USER_LIST", "root"));
    }

    @Test
    void refusesUserNotOnWhiteList() throws Exception {
        JSONObject refused = JSON.parseObject(connect("/api/user/space/connect", "admin", "").body());
        assertEquals(0, refused.get("code"));
        assertEquals("The user is not in the white list", refused.getString("message"));
        assertEquals(1, JSON.parseObject(connect("/api/user/space/connect", "root", "").body()).get("code"));
    }
}
