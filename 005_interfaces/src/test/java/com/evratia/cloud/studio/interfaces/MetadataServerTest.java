/*
 * Exercises the /api/data metadata endpoints of a server in enterprise mode in the admin's space:
 * databases, tables, views, materialized views, functions, resources, catalogs and keyword search.
 * Setup logs in once, drops names that tests create and builds meta_test with a two-row orders
 * table and a cheap view over it, which several tests read. Helpers run SQL and assert code 1,
 * send GET or POST data calls, and return the data field as a string. setVersion rewrites the
 * version_comment setting so one test can reach an older-version branch, restoring it in a finally
 * block.
 */
package com.evratia.cloud.studio.interfaces;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MetadataServerTest extends StudioServerTestBase {
    /**
     * Header pair returned by loginAdmin, set once in startServer and sent by every helper call.
     */
    private static String[] space;

    @BeforeAll
    static void startServer() throws Exception {
        start(Map.of("SPACE_TYPE", "enterprise", "BIND_NODEJS_PROC", "false"));
        space = loginAdmin();
        // Drops the databases and catalogs that the tests create, so their create and rename calls
        // find the names free; meta_test is kept and its objects are replaced below.
        sql("mysql", "drop database if exists meta_db1; drop database if exists meta_db2; drop catalog if exists meta_hive; "
                + "drop catalog if exists meta_hive2; create database if not exists meta_test");
        // orders has a primary key on id, which the detail call reports as UNIQUE_KEYS; cheap
        // keeps rows priced under 4, so of pen (3) and ink (5) only pen.
        sql("meta_test", "create or replace table orders (id int primary key, item varchar(16), price int); "
                + "insert into orders values (1, 'pen', 3), (2, 'ink', 5); create or replace view cheap as select item from orders where price < 4");
    }

    private static JSONObject sql(String db, String statement) throws Exception {
        JSONObject result = sqlExecute(db, "meta", statement, space);
        // Fails setup or the calling test as soon as a statement's reply carries any code other
        // than 1.
        assertEquals(1, result.get("code"), result.toJSONString());
        return result;
    }

    private static JSONObject data(String method, String path, String body) throws Exception {
        // GET is sent without a body; any other method goes out as POST with the given body, which
        // may be null.
        return JSON.parseObject(("GET".equals(method) ? get("/api/data/" + path, space) : post("/api/data/" + path, body, space)).body());
    }

    private static String dataOf(String path) throws Exception {
        return data("GET", path, null).getString("data");
    }

    private static void setVersion(String version) throws Exception {
        // The version text is spliced between single quotes into the update, so it must not itself
        // contain a single quote.
        sql("__internal_schema", "update standin_settings set value = '" + version + "' where name = 'version_comment'");
    }

    @Test
    void createsRenamesAndDropsDatabase() throws Exception {
        // Creation answers data true, and the list then holds the quoted name.
        assertEquals(true, data("POST", "database/create?catalog=internal", "{\"name\":\"meta_db1\"}").getBoolean("data"));
        assertTrue(dataOf("database/list?catalog=internal").contains("\"meta_db1\""));
        sql("meta_db1", "create table t (a int)");
        // details reports each database with a formatted size; meta_db1 holding one empty table is
        // expected at 16.000 KB.
        assertTrue(data("GET", "database/details?catalog=internal", null).getJSONArray("data").stream().map(JSONObject.class::cast)
                .anyMatch(db -> "meta_db1".equals(db.getString("name")) && "16.000 KB".equals(db.getString("dataSize"))));

        // Renaming keeps table t, so listing under the new name meta_db2 returns it.
        assertEquals(true, data("POST", "database/update?catalog=internal&db=meta_db1", "{\"name\":\"meta_db2\"}").getBoolean("data"));
        assertEquals("[\"t\"]", dataOf("table/list?catalog=internal&db=meta_db2"));
        assertEquals(true, data("POST", "database/drop?catalog=internal&db=meta_db2", null).getBoolean("data"));
        // No name with the meta_db prefix is left, which shows both the renamed database and the
        // old name are gone.
        assertTrue(!dataOf("database/list?catalog=internal").contains("meta_db"));
    }

    @Test
    void refusesBadDatabaseNames() throws Exception {
        // A name of only a space is refused with the server's own empty-name message, while 'bad
        // name' is refused with the database's errCode text.
        assertEquals("the database name is empty.", data("POST", "database/create?catalog=internal", "{\"name\":\" \"}").getString("message"));
        assertEquals("errCode = 2, detailMessage = Incorrect database name 'bad name'",
                data("POST", "database/create?catalog=internal", "{\"name\":\"bad name\"}").getString("message"));
    }

    @Test
    void showsTablesAndViews() throws Exception {
        String at = "?catalog=internal&db=meta_test";
        // table/list leaves views out: only orders is listed although cheap lives in the same
        // database.
        assertEquals("[\"orders\"]", dataOf("table/list" + at));
        JSONObject detail = data("GET", "table/detail" + at + "&table=orders", null).getJSONObject("data");
        assertEquals("UNIQUE_KEYS", detail.getJSONObject("baseInfo").getString("dataModel"));
        assertTrue(detail.getString("sql").contains("CREATE TABLE `orders`"));
        assertTrue(dataOf("table/details" + at).contains("\"name\":\"orders\""));
        String fields = dataOf("table/fields" + at + "&table=orders");
        assertTrue(fields.contains("\"field\":\"id\"") && fields.contains("\"key\":\"TRUE\""), fields);
        assertTrue(dataOf("table/indexs" + at + "&table=orders").contains("\"keyName\":\"PRIMARY\""));
        // preview returns each row as an array in column order, here both rows of orders.
        assertEquals("[[1,\"pen\",3],[2,\"ink\",5]]", data("GET", "table/preview" + at + "&table=orders", null)
                .getJSONObject("data").getString("datas"));

        assertEquals("[\"cheap\"]", dataOf("view/list" + at));
        assertTrue(data("GET", "view/detail" + at + "&view=cheap", null).getJSONObject("data").getString("createView")
                .contains("VIEW `cheap`"));
        // Only pen is priced under 4, so the view preview holds one row.
        assertEquals("[[\"pen\"]]", data("GET", "view/preview" + at + "&view=cheap", null).getJSONObject("data").getString("datas"));
        assertTrue(dataOf("view/fields" + at + "&view=cheap").contains("\"field\":\"item\""));
        // Given a view name, table-or-view/list answers with that view's fields.
        assertTrue(dataOf("table-or-view/list" + at + "&tableOrView=cheap").contains("\"field\":\"item\""));
    }

    @Test
    void managesMaterializedViews() throws Exception {
        // The view selects price > 4, so of pen (3) and ink (5) only ink qualifies, giving
        // rowCount 1 and a preview of one row.
        sql("meta_test", "CREATE MATERIALIZED VIEW mv_orders BUILD IMMEDIATE REFRESH COMPLETE ON MANUAL DISTRIBUTED BY RANDOM"
                + " BUCKETS 1 PROPERTIES ('replication_num' = '1') AS select item, price from orders where price > 4");
        assertEquals("[\"mv_orders\"]", dataOf("materialized-view/list?db=meta_test"));
        // The materialized view is not listed among the tables.
        assertEquals("[\"orders\"]", dataOf("table/list?catalog=internal&db=meta_test"));
        JSONObject detail = data("GET", "materialized-view/detail?db=meta_test&mv=mv_orders", null).getJSONObject("data");
        assertEquals("select item, price from orders where price > 4", detail.getString("querySql"));
        assertEquals("BUILD IMMEDIATE REFRESH COMPLETE ON MANUAL", detail.getString("refreshInfo"));
        assertEquals(1L, detail.getLongValue("rowCount"));
        assertTrue(dataOf("materialized-view/details?db=meta_test").contains("\"name\":\"mv_orders\""));
        assertTrue(dataOf("materialized-view/fields?db=meta_test&mv=mv_orders").contains("\"field\":\"price\""));
        assertEquals("[[\"ink\",5]]", data("GET", "materialized-view/preview?db=meta_test&mv=mv_orders", null)
                .getJSONObject("data").getString("datas"));
        assertEquals(true, data("POST", "materialized-view/drop?db=meta_test&mv=mv_orders", null).getBoolean("data"));
        // A second drop of the same view answers false rather than an error message.
        assertEquals(false, data("POST", "materialized-view/drop?db=meta_test&mv=mv_orders", null).getBoolean("data"));
    }

    @Test
    void managesFunctionsResourcesAndCatalogs() throws Exception {
        sql("meta_test", "create or replace function add_one(a int) returns int deterministic return a + 1");
        // A function is named with its argument types, and that full name is what ddl and drop
        // take.
        assertEquals("[\"add_one(INT)\"]", dataOf("function/list?db=meta_test"));
        assertTrue(dataOf("function/details?db=meta_test").contains("\"returnType\":\"INT\""));
        assertTrue(dataOf("function/ddl?db=meta_test&name=add_one(INT)").contains("FUNCTION `add_one`"));
        assertEquals(true, data("POST", "function/drop?db=meta_test&name=add_one(INT)", null).getBoolean("data"));
        assertEquals(false, data("POST", "function/drop?db=meta_test&name=add_one(INT)", null).getBoolean("data"));
        // Once the function is dropped, ddl answers an empty string.
        assertEquals("", dataOf("function/ddl?db=meta_test&name=add_one(INT)"));

        // The resource is dropped right after the check, so the next run's create, which has no
        // if-not-exists, finds the name free.
        sql("mysql", "CREATE RESOURCE \"meta_s3\" PROPERTIES (\"type\" = \"s3\", \"s3.endpoint\" = \"127.0.0.1\")");
        assertTrue(dataOf("resource/list").contains("meta_s3"));
        sql("mysql", "DROP RESOURCE 'meta_s3'");

        sql("mysql", "CREATE CATALOG meta_hive PROPERTIES ('type' = 'hms', 'hive.metastore.uris' = 'thrift://127.0.0.1:9083')");
        // internal is listed first, then the created catalog; details index 0 is the internal
        // catalog with id 0.
        assertEquals("[\"internal\",\"meta_hive\"]", dataOf("catalog/list"));
        JSONObject internal = data("GET", "catalog/details", null).getJSONArray("data").getJSONObject(0);
        assertEquals("0/internal/internal", internal.getString("id") + "/" + internal.getString("name") + "/" + internal.getString("type"));
        assertEquals(true, data("POST", "catalog/update?catalog=meta_hive", "{\"name\":\"meta_hive2\"}").getBoolean("data"));
        // The renamed catalog is reachable under its new name and lists no databases.
        assertEquals("[]", dataOf("database/list?catalog=meta_hive2"));
        assertEquals(true, data("POST", "catalog/drop?catalog=meta_hive2", null).getBoolean("data"));
        // A second drop returns the database's error text instead of false, unlike materialized
        // views and functions.
        assertEquals("errCode = 2, detailMessage = Unknown catalog 'meta_hive2'",
                data("POST", "catalog/drop?catalog=meta_hive2", null).getString("message"));
    }

    /** The full path of the search hit for table orders, null when the hit has none, or "missing". */
    private static String searchOrders(String path) throws Exception {
        // Keeps the first hit named orders whose parent is meta_test; String.valueOf turns a
        // missing fullPath into the text null, distinct from the missing result when no hit
        // matches.
        return data("GET", path, null).getJSONArray("data").stream().map(JSONObject.class::cast)
                .filter(hit -> "orders".equals(hit.getString("name")) && "meta_test".equals(hit.getString("parentId")))
                .map(hit -> String.valueOf(hit.getString("fullPath"))).findFirst().orElse("missing");
    }

    @Test
    void searchesByKeywordOnEachVersionBranch() throws Exception {
        // On the current version the hit carries the catalog.database.table path.
        assertEquals("internal.meta_test.orders", searchOrders("search/list?keyWord=orders"));
        try {
            // Under this older version string the hit comes back without fullPath and the
            // materialized-view list is empty; finally restores the newer version for the tests
            // that follow.
            setVersion("Doris version doris-1.1.5");
            assertEquals("null", searchOrders("search/list?keyWord=orders"));
            assertEquals("[]", dataOf("materialized-view/list?db=meta_test"));
        } finally {
            setVersion("Doris version doris-2.1.7-rc03");
        }
        // list-with-scope limits the search to views and finds cheap by its full path.
        assertTrue(dataOf("search/list-with-scope?keyWord=cheap&scope=view").contains("internal.meta_test.cheap"));
    }
}
