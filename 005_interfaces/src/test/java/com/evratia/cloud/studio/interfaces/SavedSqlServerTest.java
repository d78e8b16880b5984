/*
 * Checks saved SQL, SQL folders and table bookmarks on a server in enterprise mode. saveSql first
 * creates an empty entry to get its id, then updates it with name and statement; listing flattens
 * get-sql into folder name to space-separated names. The main test saves two statements, moves
 * them into a folder and renames it, downloads both as a zip, imports the entries back as copies
 * and removes entries; the others check duplicate names, an empty import, the sample reload
 * refusal and bookmark add and delete.
 */
package com.evratia.cloud.studio.interfaces;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SavedSqlServerTest extends StudioServerTestBase {
    private static String[] space;

    @BeforeAll
    static void startServer() throws Exception {
        start(Map.of("SPACE_TYPE", "enterprise", "BIND_NODEJS_PROC", "false"));
        space = loginAdmin();
    }

    private static JSONObject call(String path, String body) throws Exception {
        return JSON.parseObject(post(path, body, space).body());
    }

    private static long saveSql(String name, String statement) throws Exception {
        // create-sql reserves an entry and returns its id; name and statement are set by the
        // update that follows.
        long id = call("/api/save-sql/create-sql", "{\"catalog\":\"internal\",\"sqlDatabase\":\"mysql\",\"key\":\"" + name + "\"}")
                .getJSONObject("data").getLongValue("id");
        JSONObject updated = call("/api/save-sql/update-sql", new JSONObject().fluentPut("id", id).fluentPut("saveName", name)
                .fluentPut("sqlStatement", statement).fluentPut("catalog", "internal").fluentPut("sqlDatabase", "mysql")
                .fluentPut("key", name).toJSONString());
        // The update echoes the stored entry, so its saveName must match the requested name.
        assertEquals(name, updated.getJSONObject("data").getString("saveName"), updated.toJSONString());
        return id;
    }

    /** Folder name to the saved SQL names in it, as get-sql lists them. */
    private static Map<String, String> listing() throws Exception {
        Map<String, String> folders = new TreeMap<>();
        JSONArray list = JSON.parseObject(get("/api/save-sql/get-sql", space).body()).getJSONObject("data").getJSONArray("folderSaveSqlList");
        for (Object folder : list) {
            JSONObject f = (JSONObject) folder;
            StringBuilder names = new StringBuilder();
            f.getJSONArray("saveSqlList").forEach(s -> names.append(((JSONObject) s).getString("saveName")).append(' '));
            // Entries outside any folder have a null folderName, which String.valueOf turns into
            // the key "null"; names keep get-sql order.
            folders.put(String.valueOf(f.getString("folderName")), names.toString().trim());
        }
        return folders;
    }

    @Test
    void savesMovesDownloadsImportsAndRemovesSql() throws Exception {
        assertEquals("reports", call("/api/sql-folder/create-folder", "{\"folderName\":\"reports\"}").getJSONObject("data")
                .getString("folderName"));
        long first = saveSql("daily", "select 1");
        long second = saveSql("weekly", "select 2");
        call("/api/save-sql/move-sql?id=" + first + "&folderName=reports", null);
        // Moving daily into reports leaves weekly in the unfiled group keyed "null".
        assertEquals(Map.of("reports", "daily", "null", "weekly"), listing());
        call("/api/sql-folder/rename-folder?oldFolderName=reports&newFolderName=kept", null);
        // Renaming the folder carries its contents along.
        assertEquals(Map.of("kept", "daily", "null", "weekly"), listing());

        // The zip holds one entry per id, named after the saved name with a .SQL suffix, which is
        // stripped off to rebuild the import list.
        HttpResponse<byte[]> zip = postForBytes("/api/save-sql/download-sql", "[" + first + "," + second + "]", space);
        JSONArray imports = new JSONArray();
        try (ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip.body()))) {
            for (ZipEntry entry = entries.getNextEntry(); entry != null; entry = entries.getNextEntry()) {
                imports.add(new JSONObject().fluentPut("saveName", entry.getName().replace(".SQL", ""))
                        .fluentPut("sqlStatement", new String(entries.readAllBytes())).fluentPut("catalog", "internal"));
            }
        }
        assertEquals(2, imports.size());
        // Import answers the number saved. Both names already exist, so the copies get a (1)
        // suffix and land unfiled though daily was in kept: daily(1), weekly, weekly(1).
        assertEquals(2, call("/api/save-sql/import-sql", new JSONObject().fluentPut("importSaveSqls", imports).toJSONString())
                .getIntValue("data"));
        assertEquals(Map.of("kept", "daily", "null", "daily(1) weekly weekly(1)"), sortedNames(listing()));

        // Removing weekly by id and deleting the kept folder, with daily inside it, leaves only
        // the two imported copies.
        assertEquals(true, call("/api/save-sql/batch-remove-sql", "[" + second + "]").getBoolean("data"));
        assertEquals(true, JSON.parseObject(delete("/api/sql-folder/delete-folder?folderName=kept", space).body()).getBoolean("data"));
        assertEquals(Map.of("null", "daily(1) weekly(1)"), sortedNames(listing()));
    }

    private static Map<String, String> sortedNames(Map<String, String> folders) {
        Map<String, String> sorted = new TreeMap<>();
        // Splits each folder's names on spaces, sorts and deduplicates them through a TreeSet and
        // joins them, so "weekly daily(1) weekly(1)" becomes "daily(1) weekly weekly(1)".
        folders.forEach((folder, names) -> sorted.put(folder, String.join(" ", new TreeSet<>(List.of(names.split(" "))))));
        return sorted;
    }

    @Test
    void refusesDuplicateNamesEmptyImportAndSampleReload() throws Exception {
        call("/api/sql-folder/create-folder", "{\"folderName\":\"twice\"}");
        // lang=en selects the English text of the refusal.
        JSONObject folder = call("/api/sql-folder/create-folder?lang=en", "{\"folderName\":\"twice\"}");
        assertEquals("The name already exists", folder.getString("message"));
        saveSql("unique_name", "select 3");
        long other = call("/api/save-sql/create-sql", "{\"catalog\":\"internal\",\"sqlDatabase\":\"mysql\",\"key\":\"x\"}")
                .getJSONObject("data").getLongValue("id");
        JSONObject duplicate = call("/api/save-sql/update-sql?lang=en", new JSONObject().fluentPut("id", other)
                .fluentPut("saveName", "unique_name").fluentPut("catalog", "internal").fluentPut("sqlDatabase", "mysql")
                .fluentPut("key", "x").toJSONString());
        // Renaming another entry to a name already in use is refused with code SqlNameDuplicate.
        assertEquals("SqlNameDuplicate", duplicate.getString("code"));
        // New SQL of one minute are numbered: "<minute>", "<minute>(1)".
        String first = call("/api/save-sql/create-sql", "{\"key\":\"n1\"}").getJSONObject("data").getString("saveName");
        String second = call("/api/save-sql/create-sql", "{\"key\":\"n2\"}").getJSONObject("data").getString("saveName");
        assertTrue(!first.equals(second), first);

        assertEquals("import save sql parameter is empty", call("/api/save-sql/import-sql", "{\"importSaveSqls\":[]}")
                .getString("message"));
        // Reloading sample SQL is refused in the enterprise environment.
        assertEquals("This operation is not allowed in the current running environment: Enterprise",
                call("/api/save-sql/reload/sample-data-sql", null).getString("message"));
    }

    @Test
    void bookmarksTables() throws Exception {
        // Bookmarks mysql.user in the internal catalog; GET collect lists bookmarks, the first
        // being this one.
        assertEquals(true, call("/api/metadata/collect?catalog=internal&dbName=mysql&tableName=user&type=table", null)
                .getBoolean("data"));
        JSONObject bookmark = JSON.parseObject(get("/api/metadata/collect", space).body()).getJSONObject("data")
                .getJSONArray("collectMetas").getJSONObject(0);
        assertEquals("internal.mysql.user", bookmark.getString("catalog") + "." + bookmark.getString("dbName") + "."
                + bookmark.getString("tableName"));
        String id = bookmark.getString("id");
        // Deleting by id answers true once; a second delete with lang=en reports that the bookmark
        // no longer exists.
        assertEquals(true, JSON.parseObject(delete("/api/metadata/collect?metaId=" + id, space).body()).getBoolean("data"));
        assertTrue(JSON.parseObject(delete("/api/metadata/collect?metaId=" + id + "&lang=en", space).body()).getString("message")
                .contains("The collect meta not exist"));
    }
}
