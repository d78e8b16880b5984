package standin.fe;

import java.util.Arrays;

/**
 * Doris FE stand-in (see README): a MySQL-protocol relay in front of MariaDB that rewrites the
 * Doris-only statements, and the FE HTTP API. Its state lives in MariaDB tables.
 */
public final class FeStandin {
    /** Each listen address is one frontend; the first is the master. */
    static final String[] HOSTS = env("FE_STANDIN_HOSTS", "127.0.0.1,127.0.0.2").split(",");
    static final int JDBC_PORT = Integer.parseInt(env("FE_STANDIN_JDBC_PORT", "9030"));
    static final String HTTP_PORTS = env("FE_STANDIN_HTTP_PORTS", "8030,8080");
    static final String MARIADB_HOST = env("MARIADB_HOST", "127.0.0.1");
    static final int MARIADB_PORT = Integer.parseInt(env("MARIADB_PORT", "3306"));
    static final String ROOT_USER = env("FE_STANDIN_USER", "root");
    static final String ROOT_PASSWORD = env("FE_STANDIN_PASSWORD", "");
    /** The folder that stands in for the object store: a subfolder per bucket. */
    static final String OBJECTS = env("FE_STANDIN_OBJECTS", "/tmp/fe-standin/objects");

    private FeStandin() {
    }

    static String env(String key, String defaultValue) {
        String value = System.getenv(key);
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    public static void main(String[] args) throws Exception {
        Store store = new Store();
        Relay relay = new Relay(store, new Rewriter(store));
        for (String host : HOSTS) {
            for (String port : HTTP_PORTS.split(",")) {
                new HttpApi(store).start(host.trim(), Integer.parseInt(port.trim()));
            }
            Thread listener = new Thread(() -> {
                try {
                    relay.run(host.trim(), JDBC_PORT);
                } catch (Exception e) {
                    e.printStackTrace();
                    System.exit(1);
                }
            });
            listener.start();
        }
        System.out.println("FE stand-in: frontends " + Arrays.toString(HOSTS) + " on jdbc " + JDBC_PORT + " and http "
                + HTTP_PORTS + ", MariaDB " + MARIADB_HOST + ":" + MARIADB_PORT);
    }
}
