package com.evratia.cloud.studio.interfaces;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AuditServerTest extends StudioServerTestBase {
    private static String[] space;

    @BeforeAll
    static void startServer() throws Exception {
        // The audit loader plugin that the 3.x handler installs from EXTERNAL_AUDIT_LOG_PLUGIN_PATH.
        Path plugin = Files.createTempDirectory("plugin").resolve("auditloader.zip");
        // try-with-resources closes the zip before start is called, so the archive is fully
        // written when its path is handed over.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(plugin.toFile()))) {
            zip.putNextEntry(new ZipEntry("plugin.properties"));
            // A single plugin.properties entry holding name, type and version makes up the whole
            // archive.
            zip.write("name=AuditLoader\ntype=AUDIT\nversion=1.0\n".getBytes(StandardCharsets.UTF_8));
        }
        start(Map.of("SPACE_TYPE", "enterprise", "BIND_NODEJS_PROC", "false", "EXTERNAL_AUDIT_LOG_PLUGIN_PATH", plugin.toString()));
        space = loginAdmin();
    }

    private static JSONObject sql(String statement) throws Exception {
        return sqlExecute("mysql", "audit", statement, space);
    }

    /**
     * A null body sends a GET; any other body, even "", sends a POST with that body. The answer is
     * parsed as a JSON envelope, so a CSV reply cannot go through here.
     */
    private static JSONObject call(String path, String body) throws Exception {
        String url = "/api/sqlquery/" + path;
        return JSON.parseObject((body == null ? get(url, space) : post(url, body, space)).body());
    }

    /**
     * The version text is pasted into the SQL as is, so it must not contain a quote; the chosen
     * text decides which audit log handler the later calls reach.
     */
    private static void setVersion(String version) throws Exception {
        sql("update __internal_schema.standin_settings set value = '" + version + "' where name = 'version_comment'");
    }

    /**
     * Prefixes each query's sql with "|" and joins the results, so ["a","b"] gives "|a|b" and an
     * empty list gives ""; the checks then look for substrings of that text.
     */
    private static String sqlOf(JSONArray queries) {
        return queries.stream().map(q -> ((JSONObject) q).getString("sql")).reduce("", (a, b) -> a + "|" + b);
    }

    @Test
    void findsFiltersAndDownloadsHistoryFromBuiltInAuditLog() throws Exception {
        try {
            assertEquals(true, call("enable-audit-log?action=true", "").getBoolean("data"));
            assertEquals(true, call("save-audit-log-config", "{\"retainDays\":7,\"querySlowLogMs\":1}").getBoolean("data"));
            sql("select 1 as quick_one");
            // sleep(1.2) lasts at least 1.2 s, so its execTime checked below is at least 1200 ms.
            sql("select sleep(1.2) as slow_one");

            JSONArray history = call("history-query?user=admin", null).getJSONObject("data").getJSONArray("queryList");
            assertTrue(sqlOf(history).contains("quick_one") && sqlOf(history).contains("slow_one"));
            assertTrue(history.stream().map(JSONObject.class::cast).anyMatch(q -> q.getString("sql").contains("slow_one")
                    && q.getLongValue("execTime") >= 1200));
            // This endpoint judges slowness by qe_slow_log_ms, put back as 1000 below. slow_one at
            // 1200 ms or more passes and quick_one does not, while the "_one" filter matches both
            // names.
            String slowOnly = sqlOf(JSON.parseObject(post("/api/sqlquery/retrieve-history-query", "{\"pageSize\":50,"
                    + "\"currentPage\":0,\"onlySlowQuery\":true,\"filter\":{\"sql\":\"_one\"}}", space).body()).getJSONArray("list"));
            assertTrue(slowOnly.contains("slow_one") && !slowOnly.contains("quick_one"), slowOnly);
            // The history's slow queries are those over 5 seconds.
            sql("select sleep(5.1) as slowest_one");
            // slow_one's 1.2 s is under the 5-second mark, and "slow_one" is not a substring of
            // "slowest_one", so the negative check holds meaning.
            String slowest = sqlOf(call("history-query?user=admin&onlySlowQuery=true", null).getJSONObject("data").getJSONArray("queryList"));
            assertTrue(slowest.contains("slowest_one") && !slowest.contains("slow_one") && !slowest.contains("quick_one"), slowest);
            // Without a qe_slow_log_ms row in the frontend config, those over 5 seconds are slow.
            try {
                sql("delete from __internal_schema.standin_fe_config where name = 'qe_slow_log_ms'");
                String fallback = sqlOf(JSON.parseObject(post("/api/sqlquery/retrieve-history-query", "{\"pageSize\":50,"
                        + "\"currentPage\":0,\"onlySlowQuery\":true,\"filter\":{\"sql\":\"_one\"}}", space).body()).getJSONArray("list"));
                assertTrue(fallback.contains("slowest_one") && !fallback.contains("slow_one"), fallback);
            } finally {
                // Put back as 1000 even if the assertion fails, so the later checks and tests see
                // the usual threshold.
                sql("replace into __internal_schema.standin_fe_config values ('qe_slow_log_ms', '1000')");
            }
            assertTrue(call("history-query-stat", null).getJSONObject("data").getJSONArray("users").contains("admin"));
            // The download returns CSV text, so the raw body is searched instead of being parsed
            // as JSON.
            assertTrue(post("/api/sqlquery/download-history-query", "{\"pageSize\":50,\"currentPage\":0,\"filter\":{\"sql\":\"slow_one\"}}",
                    space).body().contains("slow_one"));
            // A statement run without a database has a null db, which the download leaves empty.
            try (Connection noDb = DriverManager.getConnection("jdbc:mysql://127.0.0.1:9030?useSSL=false", "admin", "");
                 Statement statement = noDb.createStatement()) {
                statement.executeQuery("select 'no_db_one'").close();
            }
            String noDbCsv = post("/api/sqlquery/download-history-query", "{\"pageSize\":50,\"currentPage\":0,"
                    + "\"filter\":{\"sql\":\"no_db_one\"}}", space).body();
            // The row must appear with no "null" text, since its db field is written empty.
            assertTrue(noDbCsv.contains("no_db_one") && !noDbCsv.contains("null"), noDbCsv);
            JSONObject info = call("audit-log-info", null).getJSONObject("data");
            // Joined into one string so one assertion checks enabled, retainDays and
            // querySlowLogMs against the values saved above.
            assertEquals("true/7/1", info.getString("enabled") + "/" + info.getString("retainDays") + "/" + info.getString("querySlowLogMs"));

            // 1 is the integer success code; afterwards no "_one" statement may remain in the
            // history.
            assertEquals(1, call("clear-audit-log", "").get("code"));
            assertTrue(!sqlOf(call("history-query?user=admin", null).getJSONObject("data").getJSONArray("queryList")).contains("_one"));
        } finally {
            // Turned off in finally so later tests start with the audit log disabled.
            call("enable-audit-log?action=false", "");
        }
        // Once disabled, the access check reports false, and the download answers with the JSON
        // error code NoAduitLogDb instead of CSV, which is why it can go through call.
        JSONObject disabled = call("validate-audit-log-access?lang=en", "").getJSONObject("data");
        assertEquals(false, disabled.getBoolean("canAccessAuditLog"));
        assertEquals("NoAduitLogDb", call("download-history-query", "{\"pageSize\":5,\"currentPage\":0}").getString("code"));
    }

    @Test
    void downloadsProfilesAcrossFrontends() throws Exception {
        // The queryId from the SQL response's data keys every profile endpoint below.
        String queryId = sql("select user from user").getJSONObject("data").getString("queryId");
        String profile = post("/api/sqlquery/download-query-profile?queryId=" + queryId, null, space).body();
        // The profile must show the statement as SELECT user FROM user, with the keywords in
        // capitals.
        assertTrue(profile.contains("Profile ID: " + queryId) && profile.contains("Sql Statement: SELECT user FROM user"), profile);
        // The query has one fragment, numbered 0, with one instance whose id equals the query id;
        // the paths below are built from queryId and 0 for that reason.
        assertEquals("[\"" + queryId + "\"]", call(queryId + "/fragments", null).getJSONObject("data").getJSONArray("fragmentInfos")
                .getJSONObject(0).getString("instanceIds"));
        assertEquals("127.0.0.1", call(queryId + "/0/instances", null).getJSONObject("data").getJSONArray("instances")
                .getJSONObject(0).getString("host"));
        assertTrue(call(queryId + "/graph", null).getString("data").contains("\"fragment_id\":\"0\""));
        assertTrue(call(queryId + "/0/" + queryId + "/instance", null).getString("data").contains("rows_returned"));

        String otherQueryId;
        // A direct connection to the second frontend, with enable_profile on, records a profile
        // there; downloading it through the studio checks that profiles are found on other
        // frontends too.
        try (Connection other = DriverManager.getConnection("jdbc:mysql://127.0.0.2:9030/mysql?useSSL=false", "admin", "");
             Statement statement = other.createStatement()) {
            statement.execute("set enable_profile=true");
            statement.executeQuery("select host from user").close();
            try (ResultSet rs = statement.executeQuery("select query_id from __internal_schema.standin_profiles"
                    + " where frontend = '127.0.0.2' order by start_time desc limit 1")) {
                rs.next();
                otherQueryId = rs.getString(1);
            }
        }
        assertTrue(post("/api/sqlquery/download-query-profile?queryId=" + otherQueryId, null, space).body()
                .contains("Profile ID: " + otherQueryId));
    }

    @Test
    void picksEachHandlerByVersion() throws Exception {
        try {
            // Under 1.2.7 the external plugin handler answers: it reports the plugin as not
            // installed, returns NoAuditPriv for the history and refuses to enable the log.
            setVersion("Doris version doris-1.2.7");
            JSONObject external = call("validate-audit-log-access?lang=en", "").getJSONObject("data");
            assertTrue(external.getString("alertMessage").startsWith("The Doris audit log plugin is not installed"));
            assertEquals("NoAuditPriv", call("history-query?user=admin", null).getString("code"));
            assertEquals("This operation is not supported by the external audit log plugin",
                    call("enable-audit-log?action=true", "").getString("message"));

            setVersion("selectdb core 3.0.5");
            // Dropping both log tables makes the 3.x access check start from false whatever
            // earlier tests left. Enabling then installs the plugin from
            // EXTERNAL_AUDIT_LOG_PLUGIN_PATH, and the check turns true.
            sql("drop table if exists __internal_schema.doris_audit_log_tbl__; drop table if exists __internal_schema.doris_slow_log_tbl__");
            assertEquals(false, call("validate-audit-log-access", "").getJSONObject("data").getBoolean("canAccessAuditLog"));
            assertEquals(true, call("enable-audit-log?action=true", "").getBoolean("data"));
            assertEquals(true, call("validate-audit-log-access", "").getJSONObject("data").getBoolean("canAccessAuditLog"));
            sql("select 3 as plugin_logged");
            assertTrue(sqlOf(call("history-query?user=admin", null).getJSONObject("data").getJSONArray("queryList"))
                    .contains("plugin_logged"));

            setVersion("selectdb core 4.0.1");
            // Under 4.0.1 the statement logged under 3.0.5 must still be found through
            // retrieve-history-query.
            assertTrue(sqlOf(JSON.parseObject(post("/api/sqlquery/retrieve-history-query", "{\"pageSize\":50,\"currentPage\":0,"
                    + "\"filter\":{\"sql\":\"plugin_logged\"}}", space).body()).getJSONArray("list")).contains("plugin_logged"));
        } finally {
            // Disabling runs under 3.0.5, the version whose handler enabled the log, before the
            // version is set to doris-2.1.7-rc03.
            setVersion("selectdb core 3.0.5");
            call("enable-audit-log?action=false", "");
            setVersion("Doris version doris-2.1.7-rc03");
        }
    }
}
