/*
 * Checks the workload group, load job and running-query endpoints of a server in enterprise mode
 * in the admin space. Setup recreates ops_test with a table t and drops the workload groups the
 * tests create. The group test creates, reads, partially updates and deletes groups, including one
 * whose name needs quoting; the load test drives a routine load through pause, update, resume and
 * cancel. The running-query check starts sleeping queries on two frontends, one through the
 * studio's SQL endpoint and one over direct JDBC, lists and kills them, and repeats under older
 * version strings to reach the other listing branch.
 */
package com.evratia.cloud.studio.interfaces;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class OperationsServerTest extends StudioServerTestBase {
    /**
     * Header pair from loginAdmin, sent by every call and SQL run.
     */
    private static String[] space;

    @BeforeAll
    static void startServer() throws Exception {
        start(Map.of("SPACE_TYPE", "enterprise", "BIND_NODEJS_PROC", "false"));
        space = loginAdmin();
        // Both the underscore and the dash group names are dropped; the dash one is written in
        // backquotes.
        sql("mysql", "drop database if exists ops_test; create database ops_test; drop workload group if exists ops_group;"
                + " drop workload group if exists `ops-group`");
        sql("ops_test", "create table t (a int)");
    }

    private static JSONObject sql(String db, String statement) throws Exception {
        // The second argument is derived from the statement's hash, as ops-<hash>, so each
        // distinct statement gets its own value.
        JSONObject result = sqlExecute(db, "ops-" + statement.hashCode(), statement, space);
        assertEquals(1, result.get("code"), result.toJSONString());
        return result;
    }

    private static JSONObject call(String path, String body) throws Exception {
        // A null body means GET; any body, even an empty one, means POST, which is why delete,
        // pause and cancel calls pass "".
        return JSON.parseObject((body == null ? get(path, space) : post(path, body, space)).body());
    }

    @Test
    void createsAltersAndDropsWorkloadGroup() throws Exception {
        String group = "{\"name\":\"ops_group\",\"cpuShare\":512,\"memoryLimit\":20,\"enableMemoryOverCommit\":false,"
                + "\"maxConcurrency\":5,\"maxQueueSize\":10,\"queueTimeout\":1000,\"cpuHardLimit\":30,\"scanThreadNum\":4}";
        assertEquals(true, call("/api/workload/create-group", group).getBoolean("data"));
        // Creating the same group again returns the database's already-exists message in place of
        // data.
        assertEquals("workload group(ops_group) already exists", call("/api/workload/create-group", group).getString("message"));
        JSONObject listed = call("/api/workload/list-group", null).getJSONArray("data").stream().map(JSONObject.class::cast)
                .filter(g -> "ops_group".equals(g.getString("name"))).findFirst().orElseThrow();
        // memoryLimit 20 comes back as 20.0, and runningQueries is 0 as nothing runs in the group.
        assertEquals("512/20.0/false/30/0", listed.getString("cpuShare") + "/" + listed.getString("memoryLimit") + "/"
                + listed.getString("enableMemoryOverCommit") + "/" + listed.getString("cpuHardLimit") + "/"
                + listed.getString("runningQueries"));

        assertEquals(true, call("/api/workload/update-group", "{\"name\":\"ops_group\",\"cpuShare\":256,\"memoryLimit\":25}")
                .getBoolean("data"));
        JSONObject detail = call("/api/workload/group-detail?name=ops_group", null).getJSONObject("data");
        // The partial update changes only cpuShare and memoryLimit.
        assertEquals("256/25.0", detail.getString("cpuShare") + "/" + detail.getString("memoryLimit"));
        // A zero memory limit gives the group the default limit and keeps the settings the request leaves out.
        assertEquals(true, call("/api/workload/update-group", "{\"name\":\"ops_group\",\"memoryLimit\":0,\"maxQueueSize\":3}")
                .getBoolean("data"));
        detail = call("/api/workload/group-detail?name=ops_group", null).getJSONObject("data");
        // After memoryLimit 0 the limit reads 30.0, maxQueueSize takes the new 3, and cpuShare
        // 256, maxConcurrency 5 and cpuHardLimit 30 remain from earlier.
        assertEquals("256/30.0/5/3/30", detail.getString("cpuShare") + "/" + detail.getString("memoryLimit") + "/"
                + detail.getString("maxConcurrency") + "/" + detail.getString("maxQueueSize") + "/" + detail.getString("cpuHardLimit"));
        assertEquals(true, call("/api/workload/delete-group?name=ops_group", "").getBoolean("data"));
        // Doris takes a name with '-' only in backquotes.
        assertEquals(true, call("/api/workload/create-group", "{\"name\":\"ops-group\",\"cpuShare\":128}").getBoolean("data"));
        // Update and detail also work on the dash name, so each step on it must quote it.
        assertEquals(true, call("/api/workload/update-group", "{\"name\":\"ops-group\",\"cpuShare\":64}").getBoolean("data"));
        assertEquals("64", call("/api/workload/group-detail?name=ops-group", null).getJSONObject("data").getString("cpuShare"));
        assertEquals(true, call("/api/workload/delete-group?name=ops-group", "").getBoolean("data"));
        // With both created groups gone, only normal remains.
        assertEquals("[\"normal\"]", call("/api/workload/list-group-name", null).getString("data"));
        assertEquals(true, call("/api/workload/support", null).getBoolean("data"));
    }

    @Test
    void listsPausesResumesAndStopsLoads() throws Exception {
        sql("ops_test", "CREATE ROUTINE LOAD ops_test.kafka_job ON t COLUMNS TERMINATED BY ',' PROPERTIES"
                + " ('max_batch_interval' = '20') FROM KAFKA ('kafka_broker_list' = '127.0.0.1:9092', 'kafka_topic' = 'ops')");
        sql("ops_test", "insert into t with label ops_label values (1), (2)");
        JSONArray jobs = call("/api/load/list?db=ops_test", null).getJSONArray("data");
        // Each job becomes name:type:state, joined in list order: the insert labelled ops_label is
        // FINISHED and the routine job RUNNING.
        assertEquals("ops_label:INSERT:FINISHED,kafka_job:ROUTINE:RUNNING", jobs.stream().map(JSONObject.class::cast)
                .map(j -> j.getString("name") + ":" + j.getString("type") + ":" + j.getString("state"))
                .reduce((a, b) -> a + "," + b).orElse(""));

        String job = "db=ops_test&name=kafka_job";
        // The update runs while the job is paused, since Doris alters a routine load only in that
        // state.
        assertEquals(true, call("/api/load/routine/pause?" + job, "").getBoolean("data"));
        assertEquals(true, call("/api/load/routine/update", "{\"db\":\"ops_test\",\"name\":\"kafka_job\","
                + "\"jobProperties\":{\"max_batch_interval\":\"40\"}}").getBoolean("data"));
        // detail with type ROUTINE returns the job's info under capitalised keys; JobProperties is
        // JSON text that must hold the new interval 40.
        JSONObject info = call("/api/load/detail?" + job + "&type=ROUTINE", null).getJSONObject("data").getJSONObject("info");
        assertEquals("PAUSED", info.getString("State"));
        assertTrue(info.getString("JobProperties").contains("\"max_batch_interval\":\"40\""));
        assertEquals(true, call("/api/load/routine/resume?" + job, "").getBoolean("data"));
        assertEquals("RUNNING", call("/api/load/detail?" + job + "&type=ROUTINE", null).getJSONObject("data")
                .getJSONObject("info").getString("State"));

        assertEquals(true, call("/api/load/cancel?" + job + "&type=ROUTINE", "").getBoolean("data"));
        // Cancel stops the routine job, so a second cancel finds no task; cancelling an already
        // finished insert returns the database's error text.
        assertEquals("Routine load task not found", call("/api/load/cancel?" + job + "&type=ROUTINE", "").getString("message"));
        assertEquals("errCode = 2, detailMessage = Load job [ops_label] is already finished",
                call("/api/load/cancel?db=ops_test&name=ops_label&type=INSERT", "").getString("message"));
    }

    @Test
    void listsAndKillsRunningQueriesOnEachFrontend() throws Exception {
        listAndKillRunningQueries();
    }

    /** Before 2.1.1, and on a cloud kernel before 4.0, the list reads show proc '/current_queries'. */
    @Test
    void listsRunningQueriesBefore211AndOnCloudKernel() throws Exception {
        try {
            // The finally block puts back the 2.1.7 version so later tests take the usual listing
            // branch.
            setFeVersion("Doris version doris-2.0.15");
            listAndKillRunningQueries();
            setFeVersion("SelectDB Core 3.0.10-rc01");
            listAndKillRunningQueries();
        } finally {
            setFeVersion("Doris version doris-2.1.7-rc03");
        }
    }

    /** Two sleeps, one on each frontend, both listed with their query ids, then killed from the list. */
    private static void listAndKillRunningQueries() throws Exception {
        // Runs the first sleep through the studio's SQL endpoint on another thread, since the call
        // blocks until the query ends; its JSON result is checked after the kill.
        CompletableFuture<String> here = CompletableFuture.supplyAsync(() -> {
            try {
                return sqlExecute("ops_test", "ops-sleep", "select sleep(30)", space).toJSONString();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // A direct JDBC connection to the second frontend address makes the second sleep run there
        // and be listed with that host.
        Connection other = DriverManager.getConnection("jdbc:mysql://127.0.0.2:9030?useSSL=false", "admin", "");
        CompletableFuture<Void> there = CompletableFuture.runAsync(() -> {
            try (Statement statement = other.createStatement()) {
                // Any exception, including the one raised when the query is killed, is swallowed
                // so the future completes normally.
                statement.execute("select sleep(30)");
            } catch (Exception e) {
                // ended by the kill
            }
        });
        // Gives both sleeps two seconds to reach their frontends before the list is read.
        Thread.sleep(2000);
        JSONArray running = call("/api/sqlquery/running-query-list", null).getJSONObject("data").getJSONArray("queryList");
        // Keeps the sleep queries that carry a query id and are flagged currentQuery, and joins
        // their hosts sorted, so each frontend must appear exactly once.
        assertEquals("127.0.0.1,127.0.0.2", running.stream().map(JSONObject.class::cast)
                .filter(q -> q.getString("sql").contains("sleep(30)") && q.getString("queryId") != null && q.getBooleanValue("currentQuery"))
                .map(q -> q.getString("feHost")).sorted()
                .reduce((a, b) -> a + "," + b).orElse(""), running.toJSONString());

        // Killing an unknown connection id still answers true, and neither sleep ends.
        assertEquals(true, call("/api/sqlquery/kill-running-query", "{\"queryList\":[{\"connectionId\":\"999999\"}]}")
                .getBoolean("data"));
        assertTrue(!here.isDone() && !there.isDone());
        // The whole listed array is sent back as the kill request, so each listed entry is its own
        // kill target.
        assertEquals(true, call("/api/sqlquery/kill-running-query", new JSONObject().fluentPut("queryList", running).toJSONString())
                .getBoolean("data"));
        // The killed studio query reports code 0; both futures must finish within ten seconds,
        // well before the 30-second sleeps would end.
        assertTrue(here.get(10, TimeUnit.SECONDS).contains("\"code\":0"));
        there.get(10, TimeUnit.SECONDS);
        other.close();
    }
}
