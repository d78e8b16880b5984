package com.evratia.cloud.studio.interfaces;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Starts the server in-process the way StudioServer.main does, with the options given as system
 * properties; each test class runs in a JVM of its own.
 */
public abstract class StudioServerTestBase {
    protected static ConfigurableApplicationContext context;
    protected static int port;

    protected static void start(Map<String, String> options) throws Exception {
        System.setProperty("STUDIO_HOME", Files.createTempDirectory("studio-home").toString());
        System.setProperty("UPLOAD_FILE_DIR", Files.createTempDirectory("studio-upload").toString());
        System.setProperty("FINAL_STUDIO_PORT", "0");
        System.setProperty("STUDIO_PORT", "0");
        options.forEach(System::setProperty);
        SpringApplicationBuilder builder = StudioServer.getBuilder();
        new StudioServer().configure(builder);
        context = builder.run();
        port = Integer.parseInt(context.getEnvironment().getProperty("local.server.port"));
    }

    @AfterAll
    static void stop() {
        if (context != null) {
            context.close();
        }
    }

    protected static HttpResponse<String> get(String path) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).GET().build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }
}
