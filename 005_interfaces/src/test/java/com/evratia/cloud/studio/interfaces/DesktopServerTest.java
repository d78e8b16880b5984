/*
 * Boots the studio in desktop mode and checks its own user-space service, static files served
 * directly under the root prefix, the sample query groups loaded at start, SSH tunnel logins, and
 * the integration endpoints for catalogs, stages and sample data. Desktop sessions are addressed
 * by an X-Userspace header that joins host, JDBC port, HTTP port and user with "|". The
 * integration helper logs admin in on every call and picks the HTTP method from a string. The
 * catalog and stage test deletes its objects first and last, so a rerun starts clean.
 */
package com.evratia.cloud.studio.interfaces;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evratia.cloud.studio.common.dao.WarehouseSampleDataRecordRepository;
import com.evratia.cloud.studio.server.UserSpaceService;
import com.evratia.cloud.studio.server.impl.UserSpaceServiceDesktopImpl;

import java.nio.file.Paths;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DesktopServerTest extends StudioServerTestBase {
    @BeforeAll
    static void startServer() throws Exception {
        start(Map.of("SPACE_TYPE", "desktop"));
    }

    @Test
    void startsWithItsOwnBeans() throws Exception {
        assertEquals("OK", get("/health").body());
        assertTrue(context.getBean(UserSpaceService.class) instanceof UserSpaceServiceDesktopImpl);
        // Under the default prefix "/" the static files are served, not redirected to themselves.
        assertEquals(200, get("/iconfonts/iconfont.js").statusCode());
    }

    @Test
    void listsSampleQueriesLoadedAtStart() throws Exception {
        // Header pair returned by loginAdmin for the session it opens.
        String[] space = loginAdmin();
        JSONObject groups = JSON.parseObject(get("/api/sampledata/get-query-sqls", space).body());
        // The group names are joined in response order, so the order is part of the assertion.
        assertEquals("SSB-FLAT,TPC-H,ClickBench,GitHub Event", groups.getJSONObject("data").getJSONArray("sqls").stream()
                .map(g -> ((JSONObject) g).getString("name")).collect(Collectors.joining(",")));
        // Index 1 is the second group, TPC-H, which must list exactly three queries.
        assertEquals("Q1.sql,Q3.sql,Q6.sql", groups.getJSONObject("data").getJSONArray("sqls").getJSONObject(1)
                .getJSONArray("sqlList").stream().map(s -> ((JSONObject) s).getString("saveName")).collect(Collectors.joining(",")));
        assertEquals(true, JSON.parseObject(post("/api/save-sql/reload/sample-data-sql", null, space).body()).getBoolean("data"));
    }

    /** POST connect-advance through the FE stand-in host's SSH server (user studio_ssh, see stubs/fe-standin/start.sh). */
    private static JSONObject connectThroughSsh(String sshJson) throws Exception {
        return JSON.parseObject(post("/api/user/space/connect-advance", "{\"general\":{\"host\":\"127.0.0.1\",\"port\":9030,"
                + "\"httpPort\":8030,\"user\":\"admin\",\"password\":\"\"},\"ssh\":{\"useSSH\":true,\"host\":\"127.0.0.1\","
                + "\"port\":2222,\"username\":\"studio_ssh\"," + sshJson + "}}").body());
    }

    @Test
    void connectsThroughSshTunnelAndDisconnectsSpecially() throws Exception {
        // The header value is host|jdbcPort|httpPort|user, matching the general settings that
        // connectThroughSsh sends.
        String[] space = {"X-Userspace", "127.0.0.1|9030|8030|admin"};
        assertEquals(1, connectThroughSsh("\"authMethod\":\"password\",\"password\":\"studio_ssh_pw\"").get("code"));
        JSONObject result = sqlExecute("mysql", "d", "select 5 as five", space);
        assertEquals("[[\"5\"]]", result.getJSONObject("data").getString("datas"), result.toJSONString());
        // disconnect-special identifies the session by the same four values in its body, without
        // the header; after it, current answers NoLogin.
        assertEquals(true, JSON.parseObject(post("/api/user/space/disconnect-special", "{\"feIp\":\"127.0.0.1\",\"jdbcPort\":9030,"
                + "\"httpPort\":8030,\"userName\":\"admin\"}").body()).getBoolean("data"));
        assertEquals("NoLogin", JSON.parseObject(get("/api/user/space/current", space).body()).getString("code"));

        // The private key is given as a file path: ssh/id_rsa under STANDIN_HOME, or under
        // /tmp/fe-standin when that variable is unset.
        String key = Paths.get(System.getenv().getOrDefault("STANDIN_HOME", "/tmp/fe-standin"), "ssh", "id_rsa").toString();
        assertEquals(1, connectThroughSsh("\"authMethod\":\"publickey\",\"privateKey\":\"" + key + "\"").get("code"));
        // A wrong SSH password fails while opening the tunnel, before any database login.
        assertEquals("Failed to open the SSH tunnel, please check the SSH settings",
                connectThroughSsh("\"authMethod\":\"password\",\"password\":\"wrong\"").getString("message"));
    }

    private static JSONObject integration(String method, String path, String body) throws Exception {
        String url = "/api/integration/" + path;
        String[] space = loginAdmin();
        // GET, DELETE and PUT map to their helpers; any other method falls through to POST.
        return JSON.parseObject(("GET".equals(method) ? get(url, space) : "DELETE".equals(method) ? delete(url, space)
                : "PUT".equals(method) ? put(url, body, space) : post(url, body, space)).body());
    }

    @Test
    void managesCatalogsStagesAndSampleData() throws Exception {
        String catalog = "{\"name\":\"desk_hive\",\"comment\":\"hive\",\"catalogType\":\"Hive\",\"metastoreHost\":\"127.0.0.1\","
                + "\"metastorePort\":9083,\"accessType\":\"AKSK\",\"ak\":\"a\",\"sk\":\"s\"}";
        // Leftovers from an earlier run are deleted first and the results ignored, so that the
        // create below does not hit "already exists".
        integration("DELETE", "catalog/delete?name=desk_hive", null);
        integration("DELETE", "delete?name=desk_stage", null);
        assertEquals(true, integration("POST", "catalog/create/test-connection", catalog).getBoolean("data"));
        assertEquals(true, integration("POST", "catalog/create", catalog).getBoolean("data"));
        // Creating the same name again passes the FE's own error text through as the message.
        assertEquals("errCode = 2, detailMessage = Catalog desk_hive already exists",
                integration("POST", "catalog/create", catalog).getString("message"));
        // A refused request is shown without its keys.
        String refused = integration("POST", "catalog/create", catalog.replace("\"name\":\"desk_hive\",", "")).getString("message");
        // The refused request's metastorePort must still appear in the message while the sk field
        // must not.
        assertTrue(refused.contains("\"metastorePort\":9083") && !refused.contains("\"sk\""), refused);
        assertTrue(JSON.parseObject(get("/api/data/catalog/list", loginAdmin()).body()).getJSONArray("data").contains("desk_hive"));
        // The update is the same body with the host changed; the detail must then report
        // 127.0.0.2.
        assertEquals(true, integration("PUT", "catalog/update", catalog.replace("127.0.0.1", "127.0.0.2")).getBoolean("data"));
        assertEquals("127.0.0.2", integration("GET", "catalog/detail?name=desk_hive", null).getJSONObject("data").getString("metastoreHost"));
        // A change of access type leaves none of the old type's credentials.
        assertEquals(true, integration("PUT", "catalog/update", catalog.replace("AKSK", "BUCKET_ACL")).getBoolean("data"));
        assertEquals("BUCKET_ACL", integration("GET", "catalog/detail?name=desk_hive", null).getJSONObject("data").getString("accessType"));

        String stage = "{\"name\":\"desk_stage\",\"endpoint\":\"oss.local\",\"region\":\"r1\",\"bucket\":\"b1\","
                + "\"provider\":\"OSS\",\"accessType\":\"AKSK\",\"ak\":\"a\",\"sk\":\"s\",\"properties\":{\"fileType\":\"csv\"}}";
        assertEquals(true, integration("POST", "create", stage).getBoolean("data"));
        // A stage without a bucket is refused with code 0.
        assertEquals(0, integration("POST", "create", stage.replace("\"bucket\":\"b1\",", "")).get("code"));
        JSONObject detail = integration("GET", "detail?name=desk_stage", null).getJSONObject("data");
        // Bucket and the fileType property joined with "/" so one assertion checks both the top
        // level and the nested properties.
        assertEquals("b1/csv", detail.getString("bucket") + "/" + detail.getJSONObject("properties").getString("fileType"));
        JSONObject listed = integration("GET", "list", null).getJSONObject("data");
        assertTrue(listed.getString("integrations").contains("desk_stage") && listed.getString("catalogs").contains("desk_hive"));
        assertEquals(true, integration("DELETE", "delete?name=desk_stage", null).getBoolean("data"));
        assertEquals(true, integration("DELETE", "catalog/delete?name=desk_hive", null).getBoolean("data"));

        // For a trial warehouse only the Sf1 size is offered.
        assertEquals("[\"Sf1\"]", integration("GET", "sample/data/size?type=TpcH&trialWarehouse=true", null).getString("data"));
        // No sample data bucket is set here, so the object is missing.
        assertEquals("Data import failed: errCode = 2, detailMessage = Can not get first file, please check uri.", integration("POST",
                "sample/data", "{\"type\":\"SsbFlat\",\"size\":\"Sf1\",\"database\":\"desk_sample\"}").getString("message"));
        // A failed import still leaves a record, with status Fail.
        assertTrue(context.getBean(WarehouseSampleDataRecordRepository.class).findAll().stream()
                .anyMatch(r -> "SsbFlat".equals(r.getName()) && "Fail".equals(r.getStatus())));
    }
}
