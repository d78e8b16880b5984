package com.aliyun.securitysdk;

import com.aliyun.securitysdk.jdbc.JdbcURLException;

/**
 * Stand-in for the outside security SDK's SecurityUtil, which no package registry serves: it
 * keeps only the members the studio calls, written from those callers. JDBC URLs lose the
 * driver options that read local files or run code, and paths keep only their last element.
 */
public class SecurityUtil {
    private static final String[] UNSAFE_JDBC_OPTIONS = {"allowloadlocalinfile", "allowurlinlocalinfile",
        "autodeserialize", "queryinterceptors", "statementinterceptors", "exceptioninterceptors",
        "connectionlifecycleinterceptors", "authenticationplugins", "defaultauthenticationplugin"};

    private static volatile boolean initialized;

    private SecurityUtil() {
    }

    public static void initialize() {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Refuses a URL that is not a MySQL JDBC URL or that sets an unsafe driver option.
     */
    public static String filterJdbcConnectionSource(String jdbcUrl) throws JdbcURLException {
        if (jdbcUrl == null || !jdbcUrl.startsWith("jdbc:mysql://")) {
            throw new JdbcURLException("Unsupported jdbc url: " + jdbcUrl);
        }
        int query = jdbcUrl.indexOf('?');
        if (query < 0) {
            return jdbcUrl;
        }
        for (String option : jdbcUrl.substring(query + 1).split("&")) {
            String name = option.split("=", 2)[0].trim().toLowerCase();
            for (String unsafe : UNSAFE_JDBC_OPTIONS) {
                if (unsafe.equals(name)) {
                    throw new JdbcURLException("Unsafe jdbc url option: " + name);
                }
            }
        }
        return jdbcUrl;
    }

    /**
     * Keeps the last element of a path so that a name cannot climb out of its folder.
     */
    public static String pathFilter(String path) {
        if (path == null) {
            return null;
        }
        String name = path.replace('\\', '/');
        name = name.substring(name.lastIndexOf('/') + 1);
        return "..".equals(name) || ".".equals(name) ? "" : name;
    }
}
