/*
 * Runs the Node.js web UI server as a child process of the studio, only in Enterprise space when
 * BIND_NODEJS_PROC is set. At bean construction, init frees the web UI port if a leftover process
 * started from under the studio home holds it. It then computes the health URL and timestamped log
 * paths and builds the health-check HTTP client. launchNodeProc and watchNodeProcAlive depend on
 * those fields, so init must run first. launchNodeProc starts the process, writes its pid file and
 * blocks until the health endpoint answers, exiting the JVM on failure. The process reference it
 * stores is read by the async watcher, by the readiness thread and by shutdownNodeProc.
 */
package com.evratia.cloud.studio.interfaces;

import com.aliyun.rapt.commons.utils.FileUtils;
import com.evratia.cloud.studio.common.conf.ConfOptions;
import com.evratia.cloud.studio.common.conf.RuntimeOptions;
import com.evratia.cloud.studio.common.constans.SpaceTypeEnum;
import com.evratia.cloud.studio.common.utils.ShellUtil;

import io.vavr.control.Try;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
public class NodeProcControl {
    private static final Logger log = LoggerFactory.getLogger(NodeProcControl.class);
    private @Autowired ApplicationContext context;
    /**
     * The script path is passed to the node binary as its single argument.
     */
    private static final String NODE_SCRIPT_PATH =
            ConfOptions.NODEJS_WEBUI_PATH.value() + "/webui-server.js";
    /**
     * Resolves to STUDIO_HOME/bin/webui.pid. It is written after each launch and deleted on
     * shutdown.
     */
    private static final Path NODE_JS_PROC_PID_PATH =
            Paths.get(ConfOptions.STUDIO_HOME.value(), "bin", "webui.pid");
    /**
     * An AtomicReference, because it is set by launchNodeProc and read from the async watcher and
     * readiness-polling threads.
     */
    private final AtomicReference<Process> nodeProc = new AtomicReference<>();
    /**
     * This field and the three below are set only by init on the Enterprise, bound-process path.
     * Otherwise they stay null.
     */
    private OkHttpClient nodeHttpClient;
    private String nodeHealthUrl;
    private String nodeLogPath;
    private String nodeErrLogPath;

    @PostConstruct
    public void init() {
        if (ConfOptions.SPACE_TYPE.value() != SpaceTypeEnum.Enterprise) {
            return;
        }

        // No need to launch nodejs process
        if (!ConfOptions.BIND_NODEJS_PROC.value()) {
            return;
        }

        // A LaunchException means the port belongs to a process outside studio control, which is
        // fatal: the Spring context is closed with exit code 1 and the JVM exits. Any other
        // failure, such as lsof not running, is only logged and the launch goes ahead.
        try {
            recyclePreviousNodeProc();
        } catch (LaunchException e) {
            log.error("Fail to recycle webui port", e);
            System.exit(SpringApplication.exit(context, () -> 1));
        } catch (Exception e) {
            log.error("Fail to recycle previous webui nodejs process, continue to launch.", e);
        }

        nodeHealthUrl =
                "http://127.0.0.1:"
                        + ConfOptions.STUDIO_PORT.value()
                        + ConfOptions.ROOT_URL_PREFIX.value()
                        + "/webui/api/healthz";
        log.info("NodeJs web server health url: {}", nodeHealthUrl);

        // build log file paths
        nodeLogPath =
                ConfOptions.LOG_PATH.value()
                        + "/webui_nodejs_"
                        + LocalDateTime.now()
                                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HHmmss_SSS"))
                        + ".log";
        nodeErrLogPath =
                ConfOptions.LOG_PATH.value()
                        + "/webui_nodejs_err_"
                        + LocalDateTime.now()
                                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HHmmss_SSS"))
                        + ".log";
        log.info("NodeJs web server log path: {}, {}", nodeLogPath, nodeErrLogPath);

        // With zero idle connections nothing is kept, so each health check opens a fresh
        // connection. With retries off, a refused connect counts as not ready at once.
        nodeHttpClient =
                new OkHttpClient.Builder()
                        .connectTimeout(5, TimeUnit.SECONDS)
                        .connectionPool(new ConnectionPool(0, 5, TimeUnit.MINUTES))
                        .retryOnConnectionFailure(false)
                        .build();
    }

    /**
     * Uses lsof to find which process listens on the web UI port and what its working directory
     * is. If that directory lies under studio control, the process is killed with SIGKILL.
     * Otherwise a LaunchException is thrown. It returns quietly when nothing listens or the cwd
     * cannot be read.
     */
    private void recyclePreviousNodeProc() throws Exception {
        // check and shutdown previous nodejs process
        int nodeJsPort = ConfOptions.STUDIO_PORT.value();
        List<String> pidRs =
                ShellUtil.execCmd(
                        String.format("lsof -i :%d -t 2>/dev/null", nodeJsPort), true);
        if (pidRs.isEmpty()) {

            log.info(
                    "No previous nodejs process found at port({}), continue to start new nodejs process",
                    nodeJsPort);
            return;
        }
        // Only the first pid is examined, since `lsof -t` prints one pid per line.
        String pid = pidRs.get(0);
        log.info(
                "Found previous nodejs process({}) at port({}), check if it is a child process of studio",
                pid,
                nodeJsPort);

        // check if the process is nodejs nextjs related process that can recycle
        // use lsof to get cwd
        List<String> cwdRs =
                ShellUtil.execCmd(
                        String.format(" lsof -p %s 2>/dev/null | grep cwd | awk '{print $9}'", pid),
                        true);
        // Without a cwd, ownership cannot be decided, so the process is left running.
        if (cwdRs.isEmpty()) {
            log.info(
                    "Cannot find cwd of previous nodejs process({}), continue to start new nodejs process",
                    pid);
            return;
        }
        String cwd = cwdRs.get(0);
        // The path is made absolute so that it compares against the absolute cwd path reported by
        // lsof.
        String studioHomeAbsPath = new File(ConfOptions.STUDIO_HOME.value()).getAbsolutePath();

        log.info(
                "cwd of previous occupied port process: {}, current studio home path: {}",
                cwd,
                studioHomeAbsPath);

        // check if the cwd is under the current studio home path
        if (isCwdUnderStudioControl(cwd, studioHomeAbsPath)) {
            // The process is nextjs process that is started by current studio
            ShellUtil.execCmd(String.format("kill -9 %s", pid), true);
            log.info("Killed previous nodejs process({}) at port({})", pid, nodeJsPort);

        } else {
            // The process is not nextjs process that is bound with current studio
            log.info(
                    "The webui nodejs port({}) is already in use by other process({}) at: {}, "
                            + "This process is not under the control of the studio..",
                    nodeJsPort,
                    pid,
                    cwd);
            // Caught in init, where it ends the studio.
            throw new LaunchException("The webui port is occupied");
        }
    }

    /**
     * check if the cwd is under the current studio home path, or under the manager home
     * path when studio is deployed under its "/deps" folder
     */
    private boolean isCwdUnderStudioControl(String cwd, String studioHomeAbsPath) {
        // Compared by path elements, so "/opt/studio2" does not count as under "/opt/studio".
        if (Paths.get(cwd).startsWith(studioHomeAbsPath)) {
            // Path.startsWith compares whole path elements, not characters.
            return true;
        }

        // find the "/deps" in studioHomeAbsPath, and get the string before /deps
        if (studioHomeAbsPath.contains("/deps")) {
            // indexOf takes the first "/deps". For example, studio home /opt/mgr/deps/studio gives
            // /opt/mgr, so a cwd of /opt/mgr/webui counts as controlled.
            int index = studioHomeAbsPath.indexOf("/deps");
            String managerHomePath = studioHomeAbsPath.substring(0, index);
            return Paths.get(cwd).startsWith(managerHomePath);
        }

        return false;
    }

    /**
     * Its own type lets init tell the fatal occupied-port case apart from other recycling errors.
     */
    private static class LaunchException extends Exception {
        public LaunchException(String message) {
            super(message);
        }
    }

    /**
     * The node binary is "node" from PATH when USE_SYS_NODEJS is set, otherwise the bundled one.
     * PORT is where node listens, and STUDIO_SERVER_PORT is the final studio port it calls back
     * to.
     */
    public void launchNodeProc() throws Exception {
        // Start nextjs server
        String nodeBin =
                ConfOptions.USE_SYS_NODEJS.value()
                        ? "node"
                        : findBuiltInNodeBinPath(ConfOptions.NODEJS_WEBUI_PATH.value());
        ProcessBuilder procBuilder = new ProcessBuilder(nodeBin, NODE_SCRIPT_PATH);

        File logFile = new File(nodeLogPath);
        File errLogFile = new File(nodeErrLogPath);
        log.info("NodeJs web server log path: {}", logFile.getAbsolutePath());

        // Redirecting to a File truncates it, but init gives each run a new name.
        procBuilder.redirectOutput(logFile);
        procBuilder.redirectError(errLogFile);

        Map<String, String> env = new HashMap<>();
        env.put("PORT", ConfOptions.STUDIO_PORT.value().toString());
        env.put("HOSTNAME", "0.0.0.0");
        env.put("STUDIO_SERVER_HOST", "http://127.0.0.1");
        env.put("STUDIO_SERVER_PORT", RuntimeOptions.FINAL_STUDIO_PORT.value().toString());
        env.put("EDITION", "ENTERPRISE");
        env.put("NEXT_PUBLIC_EDITION", "ENTERPRISE");
        // Added on top of the inherited environment, overriding any same-named inherited
        // variables.
        procBuilder.environment().putAll(env);

        log.info("Start NodeJs process via: {}", genProcessBuilderPlainStr(procBuilder, env));
        try {
            // A failure to start the process, read its pid or write the pid file ends the JVM with
            // -1.
            Process proc = procBuilder.start();
            nodeProc.set(proc);
            int pid = ShellUtil.getPid(proc);
            log.info("NodeJs process started, pid: {}", pid);

            // overwrite pid to file
            Files.createDirectories(NODE_JS_PROC_PID_PATH.getParent());
            // Files.write truncates an existing file by default, so an old pid is replaced.
            Files.write(NODE_JS_PROC_PID_PATH, String.valueOf(pid).getBytes());
            log.info("Overwritten NodeJs pid to file: {}", NODE_JS_PROC_PID_PATH.toAbsolutePath());
        } catch (Exception e) {
            log.error("Failed to start nodejs process, terminate studio", e);
            System.exit(-1);
        }

        // On failure, only the stdout log is dumped. Try turns a read error into an empty
        // Optional, so exit still happens.
        boolean isReady = waitForNodeServerReady();
        if (!isReady) {
            log.error("NodeJs web server not ready, terminate studio, see {}", nodeLogPath);
            Try.of(() -> FileUtils.readFileToString(logFile, "UTF-8"))
                    .toJavaOptional()
                    .ifPresent(logContent -> log.error("NodeJs web server error log :\n {}", logContent));
            System.exit(-1);
        } else {
            log.info("NodeJs web server ready");
        }
    }

    /**
     * Runs on Spring's async executor when invoked through the bean proxy, and loops until the JVM
     * ends. A single check where the process is dead or the health request fails terminates the
     * studio. Requires launchNodeProc to have set the process first.
     */
    @Async
    public void watchNodeProcAlive() throws InterruptedException {
        while (true) {
            Thread.sleep(RuntimeOptions.CHECK_NODE_PROC_INTERVAL_MS.value());
            boolean isAlive = nodeProc.get().isAlive() && isNodeServerReady();
            if (!isAlive) {
                log.error("NodeJs process not alive, terminate studio, see: {} ", nodeLogPath);
                System.exit(-1);
            }
        }
    }

    /**
     * destroy() requests normal termination and does not wait for the process to exit. The pid
     * file is removed only when a process was launched.
     */
    public void shutdownNodeProc() {
        if (nodeProc.get() != null) {
            log.info("Stopping NodeJs process...");
            nodeProc.get().destroy();
            log.info("NodeJs process stopped");
            try {
                Files.deleteIfExists(NODE_JS_PROC_PID_PATH);
            } catch (IOException e) {
                log.warn(
                        "Failed to delete nodejs pid file: {}",
                        NODE_JS_PROC_PID_PATH.toAbsolutePath(),
                        e);
            }
        }
    }

    /**
     * Polls every 200 ms on a dedicated thread while the process is alive, and returns false early
     * if the process exits. For example, a 30-second limit allows at most about 150 polls, fewer
     * when requests themselves take time.
     */
    private boolean waitForNodeServerReady() {
        ExecutorService ec = Executors.newSingleThreadExecutor();

        Future<Boolean> future =
                ec.submit(
                        () -> {
                            while (nodeProc.get().isAlive()) {
                                if (isNodeServerReady()) {
                                    return true;
                                }
                                Thread.sleep(200);
                            }
                            return false;
                        });

        int timeoutSec = RuntimeOptions.WAIT_NODEJS_STARTUP_SEC.value();
        try {
            return future.get(timeoutSec, TimeUnit.SECONDS);
        } catch (TimeoutException | InterruptedException e) {
            log.error("NodeJs server not ready within {} seconds", timeoutSec);
            return false;
        } catch (Exception e) {
            log.error("NodeJs server health check failed", e);
            return false;
        } finally {
            // cancel(true) interrupts a poller still running after a timeout, and shutdownNow
            // releases the executor's thread on every path.
            future.cancel(true);
            ec.shutdownNow();
        }
    }

    /**
     * Ready means a 2xx status. Any IOException, such as a refused or timed-out connect, means not
     * ready. try-with-resources closes the response body.
     */
    private boolean isNodeServerReady() {
        Request req = new Request.Builder().url(nodeHealthUrl).build();
        try (Response rsp = nodeHttpClient.newCall(req).execute()) {
            return rsp.isSuccessful();
        } catch (IOException e) {
            log.debug("NodeJs server health check failed", e);
            return false;
        }
    }

    /**
     * Uses the first directory matching nodejs-* and skips plain files. Directory stream order is
     * unspecified, so with several matches the pick is arbitrary. For example, /w containing
     * nodejs-x64 gives /w/nodejs-x64/bin/node.
     */
    private String findBuiltInNodeBinPath(String path) throws IOException {
        String nodeFolderName = null;

        try (DirectoryStream<Path> stream = Files.newDirectoryStream(Paths.get(path), "nodejs-*")) {
            for (Path entry : stream) {
                if (Files.isDirectory(entry)) {
                    nodeFolderName = entry.getFileName().toString();
                    break;
                }
            }
        }

        if (nodeFolderName == null) {
            throw new IOException("Cannot find nodejs-* folder in " + path);
        }

        return Paths.get(path, nodeFolderName, "bin", "node").toString();
    }

    private String genProcessBuilderPlainStr(
            ProcessBuilder processBuilder, Map<String, String> envParams) {
        // 将环境变量转换为字符串
        String envStr =
                envParams.entrySet().stream()
                        .map(e -> String.format("%s=%s", e.getKey(), e.getValue()))
                        .collect(Collectors.joining(" "));

        // 将ProcessBuilder的命令转换为字符串
        String cmdStr = String.join(" ", processBuilder.command());

        // Builds a shell-like "K=V ... command args" line for logging only. HashMap iteration
        // leaves the variable order arbitrary, and an empty map yields just the command.
        return StringUtils.isEmpty(envStr) ? cmdStr : envStr + " " + cmdStr;
    }
}
