package standin.fe;

import java.util.Arrays;

/**
 * Doris FE stand-in (see README): a MySQL-protocol relay in front of MariaDB that rewrites the
 * Doris-only statements, and the FE HTTP API. Its state lives in MariaDB tables.
 */
public final class FeStandin {
    static final String HOST = env("FE_STANDIN_HOST", "127.0.0.1");
    static final int JDBC_PORT = Integer.parseInt(env("FE_STANDIN_JDBC_PORT", "9030"));
    static final String HTTP_PORTS = env("FE_STANDIN_HTTP_PORTS", "8030,8080");
    static final String MARIADB_HOST = env("MARIADB_HOST", "127.0.0.1");
    static final int MARIADB_PORT = Integer.parseInt(env("MARIADB_PORT", "3306"));
    static final String ROOT_USER = env("FE_STANDIN_USER", "root");
    static final String ROOT_PASSWORD = env("FE_STANDIN_PASSWORD", "");

    private FeStandin() {
    }

    static String env(String key, String defaultValue) {
        String value = System.getenv(key);
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    public static void main(String[] args) throws Exception {
        Store store = new Store();
        for (String port : HTTP_PORTS.split(",")) {
            new HttpApi(store).start(HOST, Integer.parseInt(port.trim()));
        }
        System.out.println("FE stand-in: jdbc " + HOST + ":" + JDBC_PORT + ", http " + Arrays.toString(HTTP_PORTS.split(","))
                + ", MariaDB " + MARIADB_HOST + ":" + MARIADB_PORT);
        new Relay(store, new Rewriter(store)).run(HOST, JDBC_PORT);
    }
}
