/*
 * Checks the /api/privilege endpoints of a server in enterprise mode: creating and deleting users
 * and roles, granting and revoking privileges, refusing a non-admin user and bad keys, and
 * resource tags. Setup logs in as admin, makes priv_test with table t and drops the users and role
 * the tests create. The call helper picks GET, DELETE or POST by its method argument and sends the
 * admin header; a second header for pt_reader is built by hand to act as that user. TABLE_GRANT is
 * one table privilege reused for grants, revokes and the bad-key cases.
 */
package com.evratia.cloud.studio.interfaces;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PrivilegeServerTest extends StudioServerTestBase {
    /**
     * One SELECT_PRIV grant on internal.priv_test.t, keyed by catalog, database and table.
     */
    private static final String TABLE_GRANT = "{\"tables\":[{\"key\":{\"catalog\":\"internal\",\"db\":\"priv_test\",\"table\":\"t\"},"
            + "\"privilege\":\"SELECT_PRIV\"}]}";
    private static String[] space;

    @BeforeAll
    static void startServer() throws Exception {
        start(Map.of("SPACE_TYPE", "enterprise", "BIND_NODEJS_PROC", "false"));
        space = loginAdmin();
        // Unlike the setup helpers of the other classes, these results are not asserted.
        sqlExecute("mysql", "p", "create database if not exists priv_test", space);
        sqlExecute("priv_test", "p", "create table if not exists t (a int); drop user if exists 'pt_user'@'%';"
                + " drop user if exists 'pt_reader'@'%'; drop user if exists 'pt_cloud'@'%'; drop role if exists 'pt_role'", space);
    }

    private static JSONObject call(String method, String path, String body) throws Exception {
        String url = "/api/privilege/" + path;
        // GET and DELETE send no body; any other method posts the body.
        return JSON.parseObject(("GET".equals(method) ? get(url, space) : "DELETE".equals(method) ? delete(url, space)
                : post(url, body, space)).body());
    }

    @Test
    void createsListsAndDeletesUser() throws Exception {
        assertEquals(true, call("POST", "user/create", "{\"user\":\"pt_user\",\"password\":\"pw\",\"comment\":\"from test\"}")
                .getBoolean("data"));
        assertTrue(call("GET", "user-name/list", null).getJSONArray("data").contains("pt_user"));
        assertTrue(call("GET", "user/list", null).getJSONObject("data").getJSONArray("users").stream().map(JSONObject.class::cast)
                .anyMatch(u -> "pt_user".equals(u.getString("user")) && "from test".equals(u.getString("comment"))));
        // Creating a user that already exists answers code 0.
        assertEquals(0, call("POST", "user/create", "{\"user\":\"pt_user\",\"password\":\"pw\"}").get("code"));
        // A role that does not exist fails the create and leaves no user.
        assertEquals(0, call("POST", "user/create", "{\"user\":\"pt_norole\",\"password\":\"pw\",\"roles\":[\"pt_none\"]}").get("code"));
        assertTrue(!call("GET", "user-name/list", null).getJSONArray("data").contains("pt_norole"));
        assertEquals(true, call("DELETE", "user/delete?user=pt_user", null).getBoolean("data"));
        assertTrue(!call("GET", "user-name/list", null).getJSONArray("data").contains("pt_user"));
    }

    @Test
    void grantsAndRevokesTablePrivilegeAndRefusesNonAdmin() throws Exception {
        call("POST", "user/create", "{\"user\":\"pt_reader\",\"password\":\"pw\"}");
        assertEquals(true, call("POST", "add?user=pt_reader", TABLE_GRANT).getBoolean("data"));
        JSONObject table = call("GET", "list?user=pt_reader", null).getJSONObject("data").getJSONObject("datas")
                .getJSONArray("tables").getJSONObject(0);
        // The grant is nested under data.datas.tables, and the first entry is the one just added.
        assertEquals("priv_test.t SELECT_PRIV", table.getJSONObject("key").getString("db") + "."
                + table.getJSONObject("key").getString("table") + " " + table.getString("privilege"));

        // Logs pt_reader in; the hand-built header then names pt_reader, so its calls run with
        // that user's rights.
        connect("/api/user/space/connect", "pt_reader", "pw");
        String[] reader = {"X-Userspace", "127.0.0.1|9030|8030|pt_reader"};
        // A user holding only a table grant is not admin and is refused the user list with a
        // message, while the admin header still answers true.
        assertEquals(false, JSON.parseObject(get("/api/privilege/has-admin-priv", reader).body()).getBoolean("data"));
        assertEquals("The current user has no privilege to manage users and roles",
                JSON.parseObject(get("/api/privilege/user/list", reader).body()).getString("message"));
        assertEquals(true, call("GET", "has-admin-priv", null).getBoolean("data"));

        assertEquals(true, call("POST", "revoke?user=pt_reader", TABLE_GRANT).getBoolean("data"));
        // After the revoke the tables array is empty.
        assertEquals("[]", call("GET", "list?user=pt_reader", null).getJSONObject("data").getJSONObject("datas").getString("tables"));
        call("DELETE", "user/delete?user=pt_reader", null);
    }

    @Test
    void listsClusterAndStageGrantsOnCloudKernel() throws Exception {
        // Switches to a cloud kernel version string so cluster and stage grants are listed;
        // finally restores the version and deletes the user even when an assertion fails.
        setFeVersion("SelectDB Core 3.0.10-rc01");
        try {
            call("POST", "user/create", "{\"user\":\"pt_cloud\",\"password\":\"pw\"}");
            assertEquals(true, call("POST", "add?user=pt_cloud", "{\"clusters\":[{\"cluster\":\"standin_cluster\",\"privilege\":"
                    + "\"USAGE_PRIV\"}],\"stages\":[{\"stage\":\"pt_stage\",\"privilege\":\"USAGE_PRIV\"}]}").getBoolean("data"));
            JSONObject listed = call("GET", "list?user=pt_cloud", null).getJSONObject("data");
            // clusters and stages sit directly under data, not under datas as tables do.
            assertEquals("standin_cluster USAGE_PRIV, pt_stage USAGE_PRIV", listed.getJSONArray("clusters").getJSONObject(0)
                    .getString("cluster") + " " + listed.getJSONArray("clusters").getJSONObject(0).getString("privilege") + ", "
                    + listed.getJSONArray("stages").getJSONObject(0).getString("stage") + " "
                    + listed.getJSONArray("stages").getJSONObject(0).getString("privilege"));
        } finally {
            setFeVersion("Doris version doris-2.1.7-rc03");
            call("DELETE", "user/delete?user=pt_cloud", null);
        }
    }

    @Test
    void refusesBadPrivilegeKeys() throws Exception {
        // An empty db in the key, an unknown privilege name and a request with neither user nor
        // role are each refused with their own message.
        assertEquals("the database or table name is empty.", call("POST", "add?user=admin",
                TABLE_GRANT.replace("\"db\":\"priv_test\"", "\"db\":\"\"")).getString("message"));
        assertEquals("Unknown privilege: FOO_PRIV", call("POST", "add?user=admin", "{\"globals\":\"FOO_PRIV\"}").getString("message"));
        assertEquals("Either user or role is required", call("POST", "add", TABLE_GRANT).getString("message"));
    }

    @Test
    void createsListsAndDropsRole() throws Exception {
        assertEquals(true, call("POST", "role/create", "{\"role\":\"pt_role\",\"comment\":\"readers\"}").getBoolean("data"));
        assertEquals(true, call("POST", "add?role=pt_role", TABLE_GRANT).getBoolean("data"));
        JSONObject role = call("GET", "role/list", null).getJSONArray("data").stream().map(JSONObject.class::cast)
                .filter(r -> "pt_role".equals(r.getString("role"))).findFirst().orElseThrow();
        assertEquals("readers", role.getString("comment"));
        // The role holds the table grant added above, under the same data.datas.tables path as a
        // user.
        assertEquals("SELECT_PRIV", call("GET", "list?role=pt_role", null).getJSONObject("data").getJSONObject("datas")
                .getJSONArray("tables").getJSONObject(0).getString("privilege"));
        assertEquals(true, call("DELETE", "role/delete?role=pt_role", null).getBoolean("data"));
        assertTrue(call("GET", "role/list", null).getJSONArray("data").stream().map(JSONObject.class::cast)
                .noneMatch(r -> "pt_role".equals(r.getString("role"))));
    }

    @Test
    void setsAndReadsResourceTags() throws Exception {
        assertEquals(true, call("POST", "resource-tag", "{\"user\":\"admin\",\"resourceGroupTags\":[\"g1\",\"g2\"]}").getBoolean("data"));
        // The tags set for admin show up in admin's privilege list, while GET resource-tag answers
        // ["default"], untouched by g1 and g2.
        assertEquals("[\"g1\",\"g2\"]", call("GET", "list?user=admin", null).getJSONObject("data").getString("resourceGroupTags"));
        assertEquals("[\"default\"]", call("GET", "resource-tag", null).getJSONObject("data").getString("resourceTags"));
    }
}
