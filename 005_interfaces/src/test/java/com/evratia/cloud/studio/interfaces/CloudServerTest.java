package com.evratia.cloud.studio.interfaces;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evratia.cloud.studio.common.dao.UserSpaceSessionRepository;
import com.evratia.cloud.studio.common.dao.WarehouseSampleDataRecordRepository;
import com.evratia.cloud.studio.server.UserSpaceService;
import com.evratia.cloud.studio.server.impl.UserSpaceServiceCloudImpl;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Cloud, logging in through the metaservice stand-in; the FE stand-in answers as a cloud kernel. */
class CloudServerTest extends StudioServerTestBase {
    /**
     * Header name and value handed to the request helpers so that each request targets this
     * warehouse's session.
     */
    static final String[] WAREHOUSE = {"X-Userspace-Id", "WH_STANDIN"};

    @BeforeAll
    static void startServer() throws Exception {
        setFeVersion("selectdb core 4.0.1");
        start(Map.of("SPACE_TYPE", "cloud", "METASERVICE_URL", "127.0.0.1:5000", "METASERVICE_TOKEN", "standin-ms-token",
                "PROVIDER_OS_PROTOCOL", "OSS", "ENABLE_SWAGGER_UI", "true", "ENABLE_H2_CONSOLE", "true",
                "PROVIDER_SAMPLE_DATA_BUCKET_NAME", "studio-sample-data"));
    }

    @AfterAll
    static void restoreVersion() throws Exception {
        setFeVersion("Doris version doris-2.1.7-rc03");
    }

    static HttpResponse<String> connectWarehouse(String warehouseId, String user) throws Exception {
        // The body is built by concatenation and the password is always empty, so user names
        // passed here must not contain quotes.
        return post("/api/user/space/connect?userSpaceId=" + warehouseId, "{\"userName\":\"" + user + "\",\"password\":\"\"}");
    }

    @Test
    void logsInByWarehouseIdRunsSqlAndLogsOut() throws Exception {
        assertTrue(context.getBean(UserSpaceService.class) instanceof UserSpaceServiceCloudImpl);
        // The id is sent in lower case; the response header and the token name carry it in upper
        // case.
        HttpResponse<String> login = connectWarehouse("wh_standin", "admin");
        assertEquals("WH_STANDIN", login.headers().firstValue("X-Userspace-Id").orElse(""), login.body());
        assertEquals("studio-token.WH_STANDIN", JSON.parseObject(login.body()).getJSONObject("data").getString("tokenName"));
        assertTrue(context.getBean(UserSpaceSessionRepository.class).findAll().stream()
                .anyMatch(s -> "WH_STANDIN".equals(s.getUserSpaceId()) && "127.0.0.1".equals(s.getAddress()) && s.getHttpPort() == 8080));

        JSONObject current = JSON.parseObject(get("/api/user/space/current", WAREHOUSE).body()).getJSONObject("data");
        // Three fields joined with "/" so that a single assertion covers all of them.
        assertEquals("standin warehouse/selectdb core 4.0.1/false", current.getString("warehouse") + "/"
                + current.getString("version") + "/" + current.getString("trialWarehouse"));
        assertEquals("[\"standin_cluster\"]", JSON.parseObject(get("/api/user/space/clusters", WAREHOUSE).body()).getString("data"));
        JSONObject result = JSON.parseObject(post("/api/sqlquery/sql-execute", "{\"sqlStatement\":\"select 7 as seven\",\"key\":\"c\","
                + "\"catalog\":\"internal\",\"sqlDatabase\":\"mysql\",\"cluster\":\"standin_cluster\",\"preview\":false}", WAREHOUSE).body());
        // datas holds the rows as arrays of strings: one row with one column, "7".
        assertEquals("[[\"7\"]]", result.getJSONObject("data").getString("datas"), result.toJSONString());

        // Logout sends no body; afterwards the same header no longer finds a session, so current
        // answers NoLogin.
        assertEquals(true, JSON.parseObject(post("/api/user/space/disconnet", null, WAREHOUSE).body()).getBoolean("data"));
        assertEquals("NoLogin", JSON.parseObject(get("/api/user/space/current", WAREHOUSE).body()).getString("code"));
    }

    @Test
    void importsSampleDataFromTheObjectStore() throws Exception {
        connectWarehouse("WH_STANDIN", "admin");
        // The database is dropped first so that the import starts empty and the row counts hold on
        // a rerun.
        sqlExecute("mysql", "s", "drop database if exists cloud_tpch", WAREHOUSE);
        JSONObject imported = JSON.parseObject(post("/api/integration/sample/data",
                "{\"type\":\"TpcH\",\"size\":\"Sf1\",\"database\":\"cloud_tpch\"}", WAREHOUSE).body());
        assertEquals(true, imported.getBoolean("data"), imported.toJSONString());
        // A single row with both counts: 6 lineitem rows and 4 orders rows from the bucket's
        // sample objects.
        assertEquals("[[\"6\",\"4\"]]", sqlExecute("cloud_tpch", "s", "select (select count(*) from lineitem),"
                + " (select count(*) from orders)", WAREHOUSE).getJSONObject("data").getString("datas"));
        // Besides the tables, the import must leave a TpcH record with status Success.
        assertTrue(context.getBean(WarehouseSampleDataRecordRepository.class).findAll().stream()
                .anyMatch(r -> "TpcH".equals(r.getName()) && "Success".equals(r.getStatus())));
    }

    @Test
    void logsInAUserWithSelectOnly() throws Exception {
        connectWarehouse("WH_STANDIN", "admin");
        // Three statements in one request, separated by semicolons; dropping the user first keeps
        // the test repeatable.
        sqlExecute("mysql", "u", "drop user if exists 'cloud_reader'@'%'; create user 'cloud_reader'@'%';"
                + " grant select_priv on internal.mysql.* to 'cloud_reader'@'%'", WAREHOUSE);
        HttpResponse<String> login = connectWarehouse("WH_STANDIN", "cloud_reader");
        assertEquals(1, JSON.parseObject(login.body()).get("code"), login.body());
        // Logs admin in again, leaving an admin session for whatever runs next.
        connectWarehouse("WH_STANDIN", "admin");
    }

    @Test
    void exposesActuatorSwaggerAndH2Console() throws Exception {
        // /v3/api-docs and /h2-console are expected to answer because ENABLE_SWAGGER_UI and
        // ENABLE_H2_CONSOLE are set at start.
        assertEquals(200, get("/actuator/health").statusCode());
        assertTrue(get("/v3/api-docs").body().contains("\"openapi\""));
        assertEquals(200, get("/h2-console/").statusCode());
    }

    @Test
    void refusesUnknownWarehouse() throws Exception {
        assertEquals("The warehouse is incorrect or not available", JSON.parseObject(connectWarehouse("nope", "admin").body())
                .getString("message"));
    }
}
