/*
 * Runs in enterprise mode with a temporary upload directory and uploads kept for 0 days. Setup
 * writes an older file, starts the server, logs admin in once and creates import_test.people,
 * which every test shares. Files are sent as multipart uploads and imported by the name the server
 * returns. On the default FE version the import goes through stream load; the test that lowers the
 * version in a settings table expects copy into instead. The error test also checks that the
 * upload written before start was purged.
 */
package com.evratia.cloud.studio.interfaces;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DataImportServerTest extends StudioServerTestBase {
    /**
     * Three rows matching the people columns id, name and city.
     */
    private static final String PEOPLE = "1,ann,paris\n2,bob,rome\n3,cid,oslo\n";
    /**
     * Header pair from loginAdmin, set once in setup and sent with every request.
     */
    private static String[] space;
    private static Path uploads;
    private static Path oldUpload;

    @BeforeAll
    static void startServer() throws Exception {
        uploads = Files.createTempDirectory("uploads");
        // Kept for 0 days: the purge at start removes what was uploaded before (files age by creation time).
        oldUpload = Files.write(uploads.resolve("1-old.csv"), PEOPLE.getBytes(StandardCharsets.UTF_8));
        // The 10 ms pause puts the server start strictly after the file's creation time, so the
        // file counts as older even with 0 days.
        Thread.sleep(10);
        start(Map.of("SPACE_TYPE", "enterprise", "BIND_NODEJS_PROC", "false", "UPLOAD_FILE_DIR", uploads.toString(),
                "UPLOAD_FILE_AUTO_DELETED_DAYS", "0"));
        space = loginAdmin();
        sql("mysql", "create database if not exists import_test");
        sql("import_test", "create or replace table people (id int, name varchar(16), city varchar(16))");
    }

    private static JSONObject sql(String db, String statement) throws Exception {
        return sqlExecute(db, "import", statement, space);
    }

    /** POST data-upload as a browser sends a file: multipart/form-data with the part multipartFile. */
    private static String upload(String name, String content) throws Exception {
        String boundary = "studio-test-boundary";
        // Layout of the body: boundary line, part headers, blank line, content, then the closing
        // boundary ending in "--". The part name must be multipartFile.
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"multipartFile\"; filename=\"" + name
                + "\"\r\nContent-Type: text/csv\r\n\r\n" + content + "\r\n--" + boundary + "--\r\n";
        // A separate client is built for the raw multipart body; it shares COOKIES and sends the
        // space header so the upload belongs to the logged-in session.
        HttpResponse<String> response = HttpClient.newBuilder().cookieHandler(COOKIES).build().send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + port + "/api/sqlquery/data-upload")).header(space[0], space[1])
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        // data is the name under which the server stored the upload; it is later passed as
        // fileTempName.
        return JSON.parseObject(response.body()).getString("data");
    }

    private static JSONObject importFile(String table, String file) throws Exception {
        // lang=en keeps the error messages in English, which the exact-text assertions depend on.
        return JSON.parseObject(post("/api/sqlquery/data-import?lang=en", new JSONObject().fluentPut("catalog", "internal")
                .fluentPut("sqlDatabase", "import_test").fluentPut("table", table).fluentPut("columnSeparator", ",")
                .fluentPut("fileType", "csv").fluentPut("fileTempName", file).toJSONString(), space).body());
    }

    private static String rows() throws Exception {
        return sql("import_test", "select * from people order by id").getJSONObject("data").getString("datas");
    }

    @Test
    void uploadsAndImportsByStreamLoad() throws Exception {
        // The table is emptied first so that exactly the three uploaded rows are expected.
        sql("import_test", "delete from people");
        String file = upload("people.csv", PEOPLE);
        // The stored name ends in "-people.csv" after a prefix, like the "1-old.csv" written in
        // setup, and the file exists in the upload directory.
        assertTrue(file.endsWith("-people.csv") && Files.exists(uploads.resolve(file)), file);
        assertEquals(true, importFile("people", file).getBoolean("data"));
        assertEquals("[[\"1\",\"ann\",\"paris\"],[\"2\",\"bob\",\"rome\"],[\"3\",\"cid\",\"oslo\"]]", rows());
        assertTrue(JSON.parseObject(get("/api/load/list?db=import_test", space).body()).getString("data")
                .contains("\"type\":\"STREAM\""));
    }

    @Test
    void refusesBadFilesMissingTablesAndPaths() throws Exception {
        // A row with two fields against three columns is filtered out, which fails the load with
        // DATA_QUALITY_ERROR.
        assertEquals("Data import failed:[DATA_QUALITY_ERROR]too many filtered rows",
                importFile("people", upload("bad.csv", "1,ann\n")).getString("message"));
        assertEquals("Data import failed:[ANALYSIS_ERROR]errCode = 2, detailMessage = Unknown table 'nosuch'",
                importFile("nosuch", upload("people.csv", PEOPLE)).getString("message"));
        // A name containing ".." is refused as a request parameter error.
        assertEquals("The request parameter error: Invalid file name.", importFile("people", "../../etc/passwd").getString("message"));
        // The purge ran at server start during setup, so this check works no matter which test
        // runs first.
        assertTrue(!Files.exists(oldUpload), "uploads older than UPLOAD_FILE_AUTO_DELETED_DAYS are purged");
    }

    @Test
    void importsThroughCopyIntoOnOlderVersions() throws Exception {
        sql("import_test", "delete from people");
        try {
            // Lowering version_comment makes the server import through copy into. The finally
            // block restores it even when the assertion fails, so the other tests still go through
            // stream load.
            sql("__internal_schema", "update standin_settings set value = 'Doris version doris-1.2.7' where name = 'version_comment'");
            assertEquals(true, importFile("people", upload("people.csv", PEOPLE)).getBoolean("data"));
        } finally {
            sql("__internal_schema", "update standin_settings set value = 'Doris version doris-2.1.7-rc03' where name = 'version_comment'");
        }
        // Only the row count is checked; the load type is checked in the list below.
        assertEquals(3, JSON.parseArray(rows()).size());
        assertTrue(JSON.parseObject(get("/api/load/list?db=import_test", space).body()).getString("data")
                .contains("\"type\":\"COPY\""));
    }
}
