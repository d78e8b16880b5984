package standin.fe;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stand-in's own reads and writes on MariaDB, over one connection as the FE's root user.
 */
final class Store {
    private static final long LOGIN_CACHE_MS = 60_000L;
    private final Map<String, Long> checkedLogins = new ConcurrentHashMap<>();
    private Connection connection;

    static String url() {
        return "jdbc:mysql://" + FeStandin.MARIADB_HOST + ":" + FeStandin.MARIADB_PORT
                + "?useSSL=false&allowPublicKeyRetrieval=true&connectTimeout=5000";
    }

    private synchronized Connection connection() throws SQLException {
        if (connection == null || !connection.isValid(1)) {
            connection = DriverManager.getConnection(url(), FeStandin.ROOT_USER, FeStandin.ROOT_PASSWORD);
        }
        return connection;
    }

    synchronized void recordTrace(String traceId, String queryId, long connId) throws SQLException {
        try (PreparedStatement ps = connection().prepareStatement(
                "REPLACE INTO __internal_schema.standin_trace (trace_id, query_id, conn_id, created) VALUES (?, ?, ?, NOW())")) {
            ps.setString(1, traceId);
            ps.setString(2, queryId);
            ps.setLong(3, connId);
            ps.executeUpdate();
        }
    }

    synchronized String queryIdOfTrace(String traceId) throws SQLException {
        try (PreparedStatement ps = connection().prepareStatement(
                "SELECT query_id FROM __internal_schema.standin_trace WHERE trace_id = ?")) {
            ps.setString(1, traceId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    synchronized void recordMaterializedView(String db, String name, String createSql, String querySql, String refreshInfo,
            String properties, String partitionInfo) throws SQLException {
        try (PreparedStatement ps = connection().prepareStatement("REPLACE INTO __internal_schema.standin_mvs"
                + " (db, name, create_sql, query_sql, refresh_info, properties, partition_info) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
            String[] values = {db, name, createSql, querySql, refreshInfo, properties, partitionInfo};
            for (int i = 0; i < values.length; i++) {
                ps.setString(i + 1, values[i]);
            }
            ps.executeUpdate();
        }
    }

    /** Forgets a materialized view; false when there was none of that name. */
    synchronized boolean forgetMaterializedView(String db, String name) throws SQLException {
        try (PreparedStatement ps = connection().prepareStatement(
                "DELETE FROM __internal_schema.standin_mvs WHERE db = ? AND name = ?")) {
            ps.setString(1, db);
            ps.setString(2, name);
            return ps.executeUpdate() > 0;
        }
    }

    /** True when MariaDB accepts the user and password; successes are kept for a minute. */
    boolean checkLogin(String user, String password) {
        String key = user + '\0' + password;
        Long at = checkedLogins.get(key);
        if (at != null && System.currentTimeMillis() - at < LOGIN_CACHE_MS) {
            return true;
        }
        try (Connection c = DriverManager.getConnection(url(), user, password)) {
            checkedLogins.put(key, System.currentTimeMillis());
            return true;
        } catch (SQLException e) {
            return false;
        }
    }
}
