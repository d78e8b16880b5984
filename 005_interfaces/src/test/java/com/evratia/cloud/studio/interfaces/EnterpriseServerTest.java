/*
 * Drives a studio server in enterprise mode over HTTP and checks its plain endpoints, the login
 * and logout flow of a user space, and the replies given without a login or with a wrong password.
 * Each test parses the JSON body and reads its code, data and message fields; in these replies a
 * code of 1 marks success and 0 a refusal. The SPACE header ties a call to the admin space opened
 * by connect, and calls without it show the unauthenticated answers.
 */
package com.evratia.cloud.studio.interfaces;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evratia.cloud.studio.server.UserSpaceService;
import com.evratia.cloud.studio.server.impl.UserSpaceServiceEnterpriseImpl;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EnterpriseServerTest extends StudioServerTestBase {
    /**
     * Header name and value sent with calls that act in the admin's space; its first field is the
     * address that the current-space reply echoes back.
     */
    private static final String[] SPACE = {"X-Userspace", "127.0.0.1|9030|8030|admin"};

    @BeforeAll
    static void startServer() throws Exception {
        // Runs once before any test, so all three tests share one server started with these
        // settings.
        start(Map.of("SPACE_TYPE", "enterprise", "BIND_NODEJS_PROC", "false", "DB_TYPE", "h2"));
    }

    @Test
    void answersHealthVersionAndIndex() throws Exception {
        assertEquals("OK", get("/health").body());
        assertEquals("v4.3.0-rc12", get("/version").body());
        assertTrue(get("/").body().contains("<html>"));
        assertEquals(200, get("/assets/monaco-editor/min/vs/").statusCode(), "the editor folder forwards to the front end");
        // Checks that the enterprise space type puts the enterprise implementation of
        // UserSpaceService into the application context.
        assertTrue(context.getBean(UserSpaceService.class) instanceof UserSpaceServiceEnterpriseImpl);
    }

    @Test
    void logsInReadsCurrentSpaceAndLogsOut() throws Exception {
        // connect sends a user name and password; code 1 means accepted, and the token name in
        // data ends with the user name after a dot.
        JSONObject login = JSON.parseObject(connect("/api/user/space/connect", "admin", "").body());
        assertEquals(1, login.get("code"), login.toJSONString());
        String tokenName = login.getJSONObject("data").getString("tokenName");
        assertTrue(tokenName.startsWith("studio-token.c-") && tokenName.endsWith(".admin"), tokenName);

        // With the header the reply describes the connected space; without it the same call
        // answers NoLogin, as the last test shows.
        JSONObject current = JSON.parseObject(get("/api/user/space/current", SPACE).body()).getJSONObject("data");
        assertEquals("127.0.0.1", current.getString("address"));
        assertTrue(current.getString("version").contains("2.1"), current.toJSONString());
        assertEquals(true, current.getBoolean("adminUser"));
        assertEquals(false, current.getBoolean("supportComputeGroup"));
        assertEquals("[]", JSON.parseObject(get("/api/user/space/clusters", SPACE).body()).getString("data"));

        // Logging out through disconnet ends the session behind the header, so the next current
        // call with the same header answers NoLogin.
        assertEquals(true, JSON.parseObject(post("/api/user/space/disconnet", null, SPACE).body()).getBoolean("data"));
        assertEquals("NoLogin", JSON.parseObject(get("/api/user/space/current", SPACE).body()).getString("code"));
    }

    @Test
    void refusesWrongPasswordAndRequestsWithoutLogin() throws Exception {
        // A wrong password answers code 0 with a message and opens no session.
        JSONObject refused = JSON.parseObject(connect("/api/user/space/connect", "admin", "wrong").body());
        assertEquals(0, refused.get("code"));
        assertEquals("The user name or password is incorrect", refused.getString("message"));
        assertEquals("NoLogin", JSON.parseObject(get("/api/user/space/current").body()).getString("code"));
        // With no space connected, the list call still answers with an empty data object.
        assertEquals("{}", JSON.parseObject(get("/api/user/space/list").body()).getString("data"));
    }
}
