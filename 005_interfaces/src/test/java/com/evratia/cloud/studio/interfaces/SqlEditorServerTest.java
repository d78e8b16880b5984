/*
 * Exercises the SQL editor endpoints of one in-process server started in enterprise mode with
 * BIND_NODEJS_PROC off. startServer logs in as admin, keeps the returned header pair in space, and
 * seeds editor_test.t with (1,'a'), (2,'b') and (3,'c'). The tests send that header, and a test
 * that adds rows to t removes them again so that the others still read those three rows. The key
 * given with each sql-execute call names the run, and sql-interrupt reaches a running statement
 * only through that key.
 */
package com.evratia.cloud.studio.interfaces;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SqlEditorServerTest extends StudioServerTestBase {
    /**
     * Header name and value from loginAdmin, passed as the trailing header arguments of the admin
     * requests; it is set once, before any test runs.
     */
    private static String[] space;

    @BeforeAll
    static void startServer() throws Exception {
        start(Map.of("SPACE_TYPE", "enterprise", "BIND_NODEJS_PROC", "false"));
        space = loginAdmin();
        // Runs in the mysql database because editor_test does not exist before this statement;
        // editor_download stays empty and only the failed download in downloadsScriptResultAsCsv
        // uses it.
        execute("mysql", "k0", "create database if not exists editor_test; create database if not exists editor_download");
        // Dropping t first gives every run the same three rows, even when an earlier run left
        // more.
        execute("editor_test", "k0", "drop table if exists t; create table t (id int, name varchar(8)); "
                + "insert into t values (1, 'a'), (2, 'b'), (3, 'c')");
    }

    private static JSONObject execute(String db, String key, String sql) throws Exception {
        return sqlExecute(db, key, sql, space);
    }

    @Test
    void runsScriptAndStreamsLastSelect() throws Exception {
        // Only the last statement's rows come back: the script inserts (4,'d') and then selects
        // ids above 1, so datas holds rows 2, 3 and 4, with every cell as a string.
        JSONObject result = execute("editor_test", "k1", "insert into t values (4, 'd'); select * from t where id > 1 order by id");
        assertEquals(1, result.get("code"), result.toJSONString());
        JSONObject data = result.getJSONObject("data");
        assertEquals("[[\"2\",\"b\"],[\"3\",\"c\"],[\"4\",\"d\"]]", data.getString("datas"));
        assertEquals("id", data.getJSONArray("columns").getJSONObject(0).getString("columnName"));
        assertTrue(data.getString("queryId").matches("[0-9a-f]{16}-[0-9a-f]{16}"), data.toJSONString());
        // Takes row 4 out again so the other tests still see three rows.
        execute("editor_test", "k1", "delete from t where id = 4");

        // The run must be listed in the history with the same queryId as its result; only page 1,
        // holding up to 100 entries, is searched.
        JSONObject history = JSON.parseObject(get("/api/sqlquery/history-sqls?currentPage=1&pageSize=100", space).body());
        assertTrue(history.getJSONArray("list").stream().map(JSONObject.class::cast).anyMatch(h ->
                h.getString("sqlStatement").contains("where id > 1") && data.getString("queryId").equals(h.getString("queryId"))),
                history.toJSONString());
    }

    @Test
    void splitsScriptOutsideEscapedQuotes() throws Exception {
        // Neither semicolon lies outside a string: 'a;b' is quoted, and in 'it\'s; fine' the
        // backslash keeps the quote from ending the literal. So the script splits into two
        // statements, and only the second one's single row, it's; fine, comes back.
        JSONObject result = execute("editor_test", "k6", "select 'a;b' as s; select 'it\\'s; fine' as s");
        assertEquals("[[\"it's; fine\"]]", result.getJSONObject("data").getString("datas"), result.toJSONString());
    }

    @Test
    void answersFailingStatementWithItsError() throws Exception {
        // A failing statement gives code 0 instead of 1 and carries the database's error text as
        // its message.
        JSONObject result = execute("editor_test", "k2", "select * from no_such_table");
        assertEquals(0, result.get("code"));
        assertEquals("Table 'editor_test.no_such_table' doesn't exist", result.getString("message"));
    }

    /** Runs the statement in editor_test on another thread. */
    private static CompletableFuture<JSONObject> executeLater(String key, String sql) {
        // supplyAsync runs on the common pool; a checked exception is wrapped so that get rethrows
        // it inside an ExecutionException.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return execute("editor_test", key, sql);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    void interruptStopsRunningStatement() throws Exception {
        long begin = System.currentTimeMillis();
        // sleep(30) would take 30 s; the 2 s pause lets it start under key k3 before
        // sql-interrupt, which must answer data true.
        CompletableFuture<JSONObject> sleeping = executeLater("k3", "select sleep(30)");
        Thread.sleep(2000);
        assertEquals(true, JSON.parseObject(post("/api/sqlquery/sql-interrupt?key=k3", null, space).body()).getBoolean("data"));
        // get gives up after 20 s, and the elapsed time since begin must also stay under 20 s,
        // both well short of the 30 s sleep, so passing means the interrupt ended the statement.
        sleeping.get(20, TimeUnit.SECONDS);
        assertTrue(System.currentTimeMillis() - begin < 20_000);
    }

    @Test
    void earlierRunWithSameKeyLeavesLaterOneRunning() throws Exception {
        // Timeline: the first run (k6, 1 s) starts at 0 and the second (same key, 3 s) at about
        // 0.5 s. The first ends at about 1 s while the second sleeps until about 3.5 s; both must
        // return sleep's result 0, so a run that ends must not stop a later run under its key.
        CompletableFuture<JSONObject> first = executeLater("k6", "select sleep(1)");
        Thread.sleep(500);
        JSONObject second = execute("editor_test", "k6", "select sleep(3)");
        assertEquals("[[0]]", first.get(20, TimeUnit.SECONDS).getJSONObject("data").getString("datas"));
        assertEquals("[[0]]", second.getJSONObject("data").getString("datas"), second.toJSONString());
    }

    @Test
    void multiLineStatementsKeepTheirKind() throws Exception {
        // INTO OUTFILE starts on the second line; the run must still succeed and report execteType
        // 4. System.nanoTime gives each run a file name of its own.
        JSONObject outfile = execute("editor_test", "k7", "select id from t\ninto outfile '/tmp/editor_test_" + System.nanoTime() + "'");
        assertEquals(1, outfile.get("code"), outfile.toJSONString());
        assertEquals(4, outfile.getJSONObject("data").getIntValue("execteType"));

        String sessionId = JSON.parseObject(post("/api/sqlquery/create-session",
                "{\"catalog\":\"internal\",\"database\":\"editor_test\"}", space).body()).getString("data");
        JSONObject count = JSON.parseObject(post("/api/sqlquery/execute-session-sql", new JSONObject()
                .fluentPut("sessionId", sessionId).fluentPut("sql", "select count(*)\nfrom t").toJSONString(), space).body());
        // actualSql must keep the line break of the statement as it was sent.
        assertEquals("select count(*)\nfrom t", count.getJSONObject("data").getString("actualSql"), count.toJSONString());
        post("/api/sqlquery/close-session?sessionId=" + sessionId, null, space);
    }

    @Test
    void sessionQueryGoesToCsvAndSessionCloses() throws Exception {
        String sessionId = JSON.parseObject(post("/api/sqlquery/create-session",
                "{\"catalog\":\"internal\",\"database\":\"editor_test\"}", space).body()).getString("data");
        JSONObject executed = JSON.parseObject(post("/api/sqlquery/execute-session-sql", new JSONObject()
                .fluentPut("sessionId", sessionId).fluentPut("sql", "select id, name from t order by id").toJSONString(),
                space).body()).getJSONObject("data");
        assertEquals(3, executed.getIntValue("rowCount"), executed.toJSONString());
        assertNotNull(executed.getString("queryId"));

        // Downloads the rows of execId; unlike the script download in downloadsScriptResultAsCsv,
        // this CSV has no header row and ends its lines with a bare \n.
        HttpResponse<String> csv = post("/api/sqlquery/download-session-sql-rs?sessionId=" + sessionId + "&execId="
                + executed.getString("execId"), null, space);
        assertEquals("\"1\",\"a\"\n\"2\",\"b\"\n\"3\",\"c\"\n", csv.body());
        // Logs in as root through the shared cookie manager; the root header then selects that
        // login as host|jdbcPort|httpPort|user.
        connect("/api/user/space/connect", "root", "");
        String[] root = {"X-Userspace", "127.0.0.1|9030|8030|root"};
        // Another user's requests get the same message as an unknown session would, and close
        // answers false, so the session survives for the owner's checks that follow.
        assertEquals("Sql execution session not exist or is expired", JSON.parseObject(post("/api/sqlquery/execute-session-sql",
                new JSONObject().fluentPut("sessionId", sessionId).fluentPut("sql", "select 1").toJSONString(), root).body())
                .getString("message"));
        assertEquals("Sql execution session not exist or is expired", JSON.parseObject(post("/api/sqlquery/download-session-sql-rs?sessionId="
                + sessionId + "&execId=" + executed.getString("execId"), null, root).body()).getString("message"));
        assertEquals(false, JSON.parseObject(post("/api/sqlquery/close-session?sessionId=" + sessionId, null, root)
                .body()).getBoolean("data"));
        // With bindSession true, compatReq (sessionId and sql) runs through the session, and the
        // answer comes under compatRsp.
        JSONObject bound = JSON.parseObject(post("/api/sqlquery/sql-execute", new JSONObject().fluentPut("bindSession", true)
                .fluentPut("compatReq", new JSONObject().fluentPut("sessionId", sessionId).fluentPut("sql", "select name from t"))
                .toJSONString(), space).body()).getJSONObject("data");
        assertEquals(3, bound.getJSONObject("compatRsp").getIntValue("rowCount"), bound.toJSONString());
        assertEquals(true, JSON.parseObject(post("/api/sqlquery/heartbeat-session?sessionId=" + sessionId, null, space)
                .body()).getBoolean("data"));

        // Closing as the owner answers true; after that the session id is refused to its owner
        // just as it was to root.
        assertEquals(true, JSON.parseObject(post("/api/sqlquery/close-session?sessionId=" + sessionId, null, space)
                .body()).getBoolean("data"));
        JSONObject closed = JSON.parseObject(post("/api/sqlquery/execute-session-sql", new JSONObject()
                .fluentPut("sessionId", sessionId).fluentPut("sql", "select 1").toJSONString(), space).body());
        assertEquals("Sql execution session not exist or is expired", closed.getString("message"));
    }

    @Test
    void downloadsScriptResultAsCsv() throws Exception {
        // The Content-Disposition names the file after submitId s1, and the CSV has a header row
        // and \r\n line ends.
        HttpResponse<String> csv = post("/api/sqlquery/download-sql-execute", new JSONObject().fluentPut("catalog", "internal")
                .fluentPut("sqlDatabase", "editor_test").fluentPut("sqlStatement", "select * from t where id < 3 order by id")
                .fluentPut("submitId", "s1").fluentPut("type", "csv").toJSONString(), space);
        assertTrue(csv.headers().firstValue("Content-Disposition").orElse("").contains("download-exec-s1"));
        assertEquals("\"id\",\"name\"\r\n\"1\",\"a\"\r\n\"2\",\"b\"\r\n", csv.body());

        // A failing download answers code 0 in a JSON body instead of a file.
        HttpResponse<String> failed = post("/api/sqlquery/download-sql-execute", new JSONObject().fluentPut("catalog", "internal")
                .fluentPut("sqlDatabase", "editor_download").fluentPut("sqlStatement", "select * from no_such_table")
                .fluentPut("submitId", "s2").fluentPut("type", "csv").toJSONString(), space);
        assertEquals(0, JSON.parseObject(failed.body()).get("code"));
        try (Connection fe = DriverManager.getConnection("jdbc:mysql://127.0.0.1:9030?useSSL=false", "admin", "");
             ResultSet processes = fe.createStatement().executeQuery("show processlist")) {
            while (processes.next()) {
                assertNotEquals("editor_download", processes.getString("Db"), "the failed download's session is still open");
            }
        }
    }
}
