package com.evratia.cloud.studio.common.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShellUtil {

    private static final Logger log = LoggerFactory.getLogger(ShellUtil.class);

    /**
     * 执行shell命令
     */
    public static List<String> execCmd(String command) throws Exception {
       return execCmd(command, false);
    }

    /**
     * 执行shell命令
     */
    public static List<String> execCmd(String command, boolean ignoreExitCode) throws Exception {
        // The command goes through sh -c, so quoting, pipes and any injected shell syntax in
        // command are interpreted.
        ProcessBuilder builder = new ProcessBuilder("/usr/bin/env", "sh", "-c", command);
        // Only stdout is read; stderr is discarded, so a process writing a lot to stderr cannot
        // block on a full pipe.
        builder.redirectError(ProcessBuilder.Redirect.DISCARD);
        Process process = builder.start();
        String line;
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader =
                new BufferedReader(
                        new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        }

        int exitCode = process.waitFor();
        // 如果不忽略code且退出码不为0，抛出错误
        if (!ignoreExitCode && exitCode != 0) {
            throw new Exception(
                    "Command failed with exit code: " + exitCode + " ,command: " + command);
        }
        return lines;
    }

    public static int getPid(Process process)
            throws NoSuchFieldException, IllegalAccessException {
        // Process.pid() (Java 9+): reflection on the private "pid" field is refused by the
        // module system from Java 16 on.
        return (int) process.pid();
    }
}
