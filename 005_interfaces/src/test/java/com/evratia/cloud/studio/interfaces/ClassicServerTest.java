/*
 * Boots the studio in classic space mode and checks it over HTTP. The enterprise user-space
 * service and a "/webui" root path are wired in, while /health still answers at the root. Static
 * asset requests under the prefix are redirected to the same path without it. Logging in and then
 * querying a cluster must leave a cur-userspace-id cookie, which the current-space endpoint
 * honours on its own; this relies on the base class's COOKIES store carrying cookies from one
 * request to the next.
 */
package com.evratia.cloud.studio.interfaces;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evratia.cloud.studio.server.UserSpaceService;
import com.evratia.cloud.studio.server.impl.UserSpaceServiceEnterpriseImpl;

import java.net.HttpCookie;
import java.net.URI;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ClassicServerTest extends StudioServerTestBase {
    @BeforeAll
    static void startServer() throws Exception {
        start(Map.of("SPACE_TYPE", "classic"));
    }

    @Test
    void startsUnderWebuiPrefix() throws Exception {
        assertEquals("OK", get("/health").body());
        assertTrue(context.getBean(UserSpaceService.class) instanceof UserSpaceServiceEnterpriseImpl);
        assertEquals("/webui", context.getEnvironment().getProperty("studio.root-path"));
    }

    @Test
    void redirectsStaticFilesOutOfThePrefix() throws Exception {
        // Only the path of the Location header is compared, so the host and scheme of the redirect
        // do not matter; "/webui/empty.svg" must point to "/empty.svg".
        assertEquals("/_next/static/chunks/app.js", redirectOf("/webui/_next/static/chunks/app.js"));
        assertEquals("/iconfonts/iconfont.js", redirectOf("/webui/iconfonts/iconfont.js"));
        assertEquals("/empty.svg", redirectOf("/webui/empty.svg"));
        // The redirect target itself has to be served, otherwise the redirects would lead nowhere.
        assertEquals(200, get("/empty.svg").statusCode());
    }

    private static String redirectOf(String path) throws Exception {
        return URI.create(get(path).headers().firstValue("Location").orElse("")).getPath();
    }

    @Test
    void logsInAndSwitchesSpaceByCookie() throws Exception {
        // The empty string is the password; a code of 1 is what these tests treat as a successful
        // login.
        JSONObject login = JSON.parseObject(connect("/webui/api/user/space/new/connect", "admin", "").body());
        assertEquals(1, login.get("code"), login.toJSONString());
        // The token name is "studio-token." followed by the space id, so cutting that prefix off
        // yields the id, e.g. "studio-token.X" gives "X".
        String spaceId = login.getJSONObject("data").getString("tokenName").substring("studio-token.".length());

        get("/webui/cluster/query?feIp=127.0.0.1&jdbcPort=9030&httpPort=8030");
        assertTrue(COOKIES.getCookieStore().getCookies().stream().map(HttpCookie::toString)
                .anyMatch(("cur-userspace-id=" + spaceId)::equals), COOKIES.getCookieStore().getCookies().toString());

        // No space header is sent, so the cookie alone has to select the space.
        JSONObject current = JSON.parseObject(get("/webui/api/user/space/current").body());
        assertEquals(spaceId, current.getJSONObject("data").getString("userSpaceId"), current.toJSONString());
    }
}
