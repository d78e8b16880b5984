/*
 * Starts the server as a child java process with this JVM's class path, in enterprise mode, with a
 * fresh temporary home and the web UI folder from stubs, then checks how the server's life is tied
 * to the node web UI it runs. startServer sets the home and port fields that healthThroughWebUi
 * and the failure messages read, so each test starts a server before using them. The tests poll
 * /health until it answers and then stop the server, kill node, or hold the port beforehand.
 * finally blocks kill whatever is left.
 */
package com.evratia.cloud.studio.interfaces;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Enterprise with the bound web UI (stubs/webui-standin): the server runs as its own process, as
 * StudioServer.main starts it, since the web UI's life ends or keeps the whole process.
 */
class WebUiServerTest {
    private Path home;
    private int port;

    private Process startServer(String... env) throws Exception {
        // The port is read while this socket holds it, and it is free again once the try ends,
        // before the child binds it.
        try (ServerSocket free = new ServerSocket(0)) {
            return startServer(free.getLocalPort(), Files.createTempDirectory("studio-webui"), env);
        }
    }

    /** env: further settings, as name and value pairs. */
    private Process startServer(int studioPort, Path studioHome, String... env) throws Exception {
        home = studioHome;
        port = studioPort;
        // Uses the same java binary and class path as this JVM, with StudioServer as the main
        // class.
        ProcessBuilder builder = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), StudioServer.class.getName());
        builder.environment().put("SPACE_TYPE", "enterprise");
        builder.environment().put("STUDIO_HOME", home.toString());
        builder.environment().put("STUDIO_PORT", String.valueOf(port));
        // Resolved against the test's working directory.
        builder.environment().put("NODEJS_WEBUI_PATH", Paths.get("../stubs/webui-standin").toAbsolutePath().normalize().toString());
        // env must have even length: each name at i is followed by its value at i + 1.
        for (int i = 0; i < env.length; i += 2) {
            builder.environment().put(env[i], env[i + 1]);
        }
        // stdout and stderr both go to home/server.out, which the failure messages print.
        builder.redirectErrorStream(true).redirectOutput(home.resolve("server.out").toFile());
        return builder.start();
    }

    private String healthThroughWebUi(Process server) throws Exception {
        // Up to 120 tries one second apart, stopping once the process has ended; a refused
        // connection just waits for the next try.
        for (int i = 0; i < 120 && server.isAlive(); i++) {
            try {
                HttpResponse<String> health = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                        URI.create("http://127.0.0.1:" + port + "/health")).build(), HttpResponse.BodyHandlers.ofString());
                if (health.statusCode() == 200) {
                    return health.body();
                }
            } catch (Exception e) {
                // not listening yet
            }
            Thread.sleep(1000);
        }
        // This text can never equal "OK", so the assertion shows the server's output.
        return "server ended or never answered: " + new String(Files.readAllBytes(home.resolve("server.out")));
    }

    /** The web UI run by the node of its folder's nodejs-* folder, or by the node on PATH. */
    @ParameterizedTest
    @ValueSource(strings = {"false", "true"})
    void servesThroughWebUiAndStopsIt(String useSystemNode) throws Exception {
        // Runs once with USE_SYS_NODEJS false and once with true, each time with a separate
        // server.
        Process server = startServer("USE_SYS_NODEJS", useSystemNode);
        try {
            assertEquals("OK", healthThroughWebUi(server));
            File pidFile = home.resolve("bin/webui.pid").toFile();
            assertTrue(pidFile.exists() && home.resolve("bin/port").toFile().exists());
            long nodePid = Long.parseLong(Files.readString(pidFile.toPath()).trim());
            // destroy, not destroyForcibly, is used so that the server's own stop handling can
            // run; within the 60 s wait it must remove bin/webui.pid and end node.
            server.destroy();
            assertTrue(server.waitFor(60, TimeUnit.SECONDS));
            assertTrue(!pidFile.exists(), "stopping the server removes the web UI pid file");
            // An empty ProcessHandle means the process no longer exists, which counts as ended.
            assertTrue(ProcessHandle.of(nodePid).map(p -> !p.isAlive()).orElse(true), "and ends the web UI");
        } finally {
            server.destroyForcibly();
        }
    }

    @Test
    void endsWhenWebUiDies() throws Exception {
        Process server = startServer();
        try {
            assertEquals("OK", healthThroughWebUi(server));
            long nodePid = Long.parseLong(Files.readString(home.resolve("bin/webui.pid")).trim());
            // Killing node must end the server within 60 s.
            ProcessHandle.of(nodePid).ifPresent(ProcessHandle::destroyForcibly);
            assertTrue(server.waitFor(60, TimeUnit.SECONDS), "a dead web UI ends the server");
        } finally {
            server.destroyForcibly();
        }
    }

    @Test
    void refusesToStartWhenAnotherProcessHoldsThePort() throws Exception {
        try (ServerSocket held = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"))) {
            Process server = startServer(held.getLocalPort(), Files.createTempDirectory("studio-webui"));
            try {
                assertTrue(server.waitFor(120, TimeUnit.SECONDS));
                assertEquals(1, server.exitValue(), new String(Files.readAllBytes(home.resolve("server.out"))));
            } finally {
                server.destroyForcibly();
            }
        }

        // A process in a folder whose name only begins with the studio home's name is not the studio's either.
        Path studioHome = Files.createTempDirectory("studio-webui");
        int heldPort;
        try (ServerSocket free = new ServerSocket(0)) {
            heldPort = free.getLocalPort();
        }
        // node listens on the port from a folder named as studioHome plus 2, which sits beside the
        // home.
        Process holder = new ProcessBuilder("node", "-e", "require('net').createServer().listen(" + heldPort
                + ", '127.0.0.1', () => console.log('listening'))")
                .directory(Files.createDirectory(Paths.get(studioHome + "2")).toFile()).start();
        try {
            // Reading the listening line waits until node holds the port before the server starts.
            new BufferedReader(new InputStreamReader(holder.getInputStream())).readLine();
            Process server = startServer(heldPort, studioHome);
            try {
                assertTrue(server.waitFor(120, TimeUnit.SECONDS), "a port held outside the studio home ends the start");
                assertEquals(1, server.exitValue(), new String(Files.readAllBytes(home.resolve("server.out"))));
                // The server must not end the node process that holds the port.
                assertTrue(holder.isAlive(), "and leaves its holder running");
            } finally {
                server.destroyForcibly();
            }
        } finally {
            holder.destroyForcibly();
        }
    }
}
