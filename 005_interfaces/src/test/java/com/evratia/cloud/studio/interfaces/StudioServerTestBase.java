package com.evratia.cloud.studio.interfaces;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Starts the server in-process the way StudioServer.main does, with the options given as system
 * properties; each test class runs in a JVM of its own.
 */
public abstract class StudioServerTestBase {
    /** Keeps the cookies the server sets, as a browser does. */
    protected static final CookieManager COOKIES = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
    private static final HttpClient CLIENT = HttpClient.newBuilder().cookieHandler(COOKIES).build();
    /**
     * Both are set by start; context stays null if start failed, which stop checks.
     */
    protected static ConfigurableApplicationContext context;
    protected static int port;

    protected static void start(Map<String, String> options) throws Exception {
        // The sample queries and sample data DDL shipped in 005_interfaces/sql, where the server reads them: STUDIO_HOME/sql.
        Path home = Files.createTempDirectory("studio-home");
        // Files.walk lists the sql folder itself before its contents, and each folder before its
        // files, so Files.copy creates every folder under home before anything is copied into it.
        // For example, the relative path sql/tpch/x.sql lands at home/sql/tpch/x.sql.
        try (Stream<Path> files = Files.walk(Paths.get("sql"))) {
            for (Path file : files.collect(Collectors.toList())) {
                Files.copy(file, home.resolve(file.toString()));
            }
        }
        System.setProperty("STUDIO_HOME", home.toString());
        System.setProperty("UPLOAD_FILE_DIR", Files.createTempDirectory("studio-upload").toString());
        // Port 0 makes the server bind a free port, which is read back after run.
        System.setProperty("FINAL_STUDIO_PORT", "0");
        System.setProperty("STUDIO_PORT", "0");
        // Applied after the defaults, so an option with the same name replaces them.
        options.forEach(System::setProperty);
        SpringApplicationBuilder builder = StudioServer.getBuilder();
        new StudioServer().configure(builder);
        context = builder.run();
        // local.server.port holds the port actually bound, not the 0 that was asked for.
        port = Integer.parseInt(context.getEnvironment().getProperty("local.server.port"));
    }

    @AfterAll
    static void stop() {
        if (context != null) {
            context.close();
        }
    }

    protected static HttpResponse<String> get(String path, String... headers) throws IOException, InterruptedException {
        return send(request(path, headers).GET());
    }

    protected static HttpResponse<String> post(String path, String json, String... headers)
            throws IOException, InterruptedException {
        // A null json is sent as an empty body, as the interrupt and session calls do.
        return send(request(path, headers).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json == null ? "" : json)));
    }

    protected static HttpResponse<String> put(String path, String json, String... headers)
            throws IOException, InterruptedException {
        // Unlike post, json is passed on as given, so it must not be null.
        return send(request(path, headers).header("Content-Type", "application/json")
                .PUT(HttpRequest.BodyPublishers.ofString(json)));
    }

    protected static HttpResponse<String> delete(String path, String... headers) throws IOException, InterruptedException {
        return send(request(path, headers).DELETE());
    }

    protected static HttpResponse<byte[]> postForBytes(String path, String json, String... headers)
            throws IOException, InterruptedException {
        // Returns the body as raw bytes, for downloads that are not text.
        return CLIENT.send(request(path, headers).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /** Logs in to the FE stand-in (127.0.0.1:9030, HTTP 8030) through POST {prefix}/api/user/space/{connectPath}. */
    protected static HttpResponse<String> connect(String connectPath, String user, String password)
            throws IOException, InterruptedException {
        return post(connectPath, "{\"userName\":\"" + user + "\",\"password\":\"" + password
                + "\",\"feIp\":\"127.0.0.1\",\"jdbcPort\":9030,\"httpPort\":8030}");
    }

    /** POST sql-execute of a statement (or script) in the internal catalog's database db. */
    protected static JSONObject sqlExecute(String db, String key, String statement, String... headers)
            throws IOException, InterruptedException {
        return JSON.parseObject(post("/api/sqlquery/sql-execute", new JSONObject().fluentPut("sqlStatement", statement)
                .fluentPut("key", key).fluentPut("catalog", "internal").fluentPut("sqlDatabase", db).fluentPut("preview", false)
                .toJSONString(), headers).body());
    }

    /** Logs in as the stand-in's admin and gives the X-Userspace header that selects that login. */
    protected static String[] loginAdmin() throws IOException, InterruptedException {
        connect("/api/user/space/connect", "admin", "");
        // The header value is host|jdbcPort|httpPort|user, the same address that connect logged in
        // to.
        return new String[] {"X-Userspace", "127.0.0.1|9030|8030|admin"};
    }

    /** Sets the version_comment the FE stand-in answers, as its admin, straight on the stand-in. */
    protected static void setFeVersion(String version) throws Exception {
        // Writes through JDBC as admin with an empty password, bypassing the HTTP server.
        try (Connection connection = DriverManager.getConnection("jdbc:mysql://127.0.0.1:9030?useSSL=false", "admin", "");
             PreparedStatement update = connection.prepareStatement(
                     "update __internal_schema.standin_settings set value = ? where name = 'version_comment'")) {
            update.setString(1, version);
            update.executeUpdate();
        }
    }

    private static HttpRequest.Builder request(String path, String... headers) {
        // Every request carries Locale en_US; the tests compare English messages.
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .header("Locale", "en_US");
        return headers.length == 0 ? builder : builder.headers(headers);
    }

    private static HttpResponse<String> send(HttpRequest.Builder builder) throws IOException, InterruptedException {
        return CLIENT.send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }
}
