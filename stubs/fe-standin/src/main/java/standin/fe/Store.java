/*
 * Keeps records of running statements, loads, audit entries, profiles, traces, materialized views,
 * catalogs and settings in tables of __internal_schema on MariaDB, and reads them back. All of
 * this goes through one shared JDBC connection opened as the root user, which is reopened when it
 * is null or fails a one-second validity check. The synchronized methods take turns on that
 * connection. checkLogin is not synchronized: it opens its own short-lived connection with the
 * caller's user and password, and caches only successful logins for 60 seconds in a concurrent map
 * keyed by user and password.
 */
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

    /** Runs an INSERT, UPDATE, DELETE or CALL with its values; the number of rows it changed. */
    private int update(String sql, Object... values) throws SQLException {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            return ps.executeUpdate();
        }
    }

    /** The first column of the first row a query with its values gives, or null. */
    private String queryString(String sql, Object... values) throws SQLException {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    private static String time(long millis) {
        return new java.sql.Timestamp(millis).toString();
    }

    /** The statement a connection runs now, for the processlist and active queries. */
    synchronized void recordRunning(Relay.Session session, Relay.Statement statement) throws SQLException {
        update("REPLACE INTO __internal_schema.standin_running (conn_id, query_id, stmt, frontend, user, db, workload_group,"
                + " start_time, login_time, client_host) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", session.connectionId,
                statement.queryId, statement.sql, session.frontend, session.user, session.database, session.workloadGroup,
                time(statement.start), time(session.loginTime), session.clientHost);
    }

    synchronized void forgetConnection(long connectionId) {
        try {
            update("DELETE FROM __internal_schema.standin_running WHERE conn_id = ?", connectionId);
        } catch (SQLException e) {
            System.err.println("stand-in store: " + e.getMessage());
        }
    }

    synchronized void recordLoad(String db, String label, String type, String table, String state, String user, String message,
            long rows) throws SQLException {
        update("REPLACE INTO __internal_schema.standin_loads (db, label, type, tbl, state, user, message, loaded_rows,"
                + " job_properties, data_source_properties, end_time) VALUES (?, ?, ?, ?, ?, ?, ?, ?, '', '', NOW())",
                db, label, type, table, state, user, message, rows);
    }

    synchronized void forgetDatabase(String db) throws SQLException {
        for (String table : new String[] {"standin_loads", "standin_mvs"}) {
            update("DELETE FROM __internal_schema." + table + " WHERE db = ?", db);
        }
    }

    /** COPY INTO as the frontend: the staged text into the table, in one transaction. */
    synchronized long copyInto(String db, String table, String text, String separator) throws Exception {
        return Loader.load(connection(), db, table, text, separator);
    }

    /** A routine load's job and source properties (JSON), or null when there is no such job. */
    synchronized String[] routineLoadProperties(String db, String name) throws SQLException {
        try (PreparedStatement ps = connection().prepareStatement("SELECT job_properties, data_source_properties FROM"
                + " __internal_schema.standin_loads WHERE db = ? AND label = ? AND type = 'ROUTINE' AND state NOT IN ('STOPPED', 'CANCELLED')")) {
            ps.setString(1, db);
            ps.setString(2, name);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? new String[] {rs.getString(1), rs.getString(2)} : null;
            }
        }
    }

    /** The audit row of a statement that has ended. */
    synchronized void audit(Relay.Session session, Relay.Statement statement) throws SQLException {
        update("CALL __internal_schema.standin_audit(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", statement.queryId,
                time(statement.start), session.clientHost.substring(0, session.clientHost.lastIndexOf(':')), session.user,
                session.database, statement.failed ? "ERR" : statement.resultSet ? "EOF" : "OK", statement.errorCode,
                statement.error, System.currentTimeMillis() - statement.start, statement.rows, statement.resultSet ? 1 : 0,
                session.frontend, session.workloadGroup, statement.sql);
    }

    synchronized void recordProfile(Relay.Session session, Relay.Statement statement) throws SQLException {
        update("REPLACE INTO __internal_schema.standin_profiles (query_id, frontend, user, db, stmt, start_time, end_time,"
                + " state, rows_returned) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", statement.queryId, session.frontend, session.user,
                session.database, statement.sql, time(statement.start), time(System.currentTimeMillis()),
                statement.failed ? "ERR" : "EOF", statement.rows);
    }

    /** A profile recorded by the given frontend: query id, user, db, statement, start and end (ms), state, rows; or null. */
    synchronized Object[] profile(String queryId, String frontend) throws SQLException {
        try (PreparedStatement ps = connection().prepareStatement("SELECT query_id, user, db, stmt, start_time, end_time, state,"
                + " rows_returned FROM __internal_schema.standin_profiles WHERE query_id = ? AND frontend = ?")) {
            ps.setString(1, queryId);
            ps.setString(2, frontend);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? new Object[] {rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4),
                    rs.getTimestamp(5).getTime(), rs.getTimestamp(6).getTime(), rs.getString(7), rs.getLong(8)} : null;
            }
        }
    }

    /** The frontend a MariaDB connection came through, or null. */
    synchronized String frontendOf(long connectionId) throws SQLException {
        return queryString("SELECT frontend FROM __internal_schema.standin_running WHERE conn_id = ?", connectionId);
    }

    /** A catalog's properties text, or null when there is no such catalog. */
    synchronized String catalogProperties(String name) throws SQLException {
        return queryString("SELECT properties FROM __internal_schema.standin_catalogs WHERE name = ?", name);
    }

    synchronized String versionComment() throws SQLException {
        String version = queryString("SELECT value FROM __internal_schema.standin_settings WHERE name = 'version_comment'");
        return version == null ? "" : version;
    }

    synchronized void recordTrace(String traceId, String queryId, long connId) throws SQLException {
        update("REPLACE INTO __internal_schema.standin_trace (trace_id, query_id, conn_id, created) VALUES (?, ?, ?, NOW())",
                traceId, queryId, connId);
    }

    synchronized String queryIdOfTrace(String traceId) throws SQLException {
        return queryString("SELECT query_id FROM __internal_schema.standin_trace WHERE trace_id = ?", traceId);
    }

    synchronized void recordMaterializedView(String db, String name, String createSql, String querySql, String refreshInfo,
            String properties, String partitionInfo) throws SQLException {
        update("REPLACE INTO __internal_schema.standin_mvs (db, name, create_sql, query_sql, refresh_info, properties,"
                + " partition_info) VALUES (?, ?, ?, ?, ?, ?, ?)", db, name, createSql, querySql, refreshInfo, properties, partitionInfo);
    }

    /** Forgets a materialized view; false when there was none of that name. */
    synchronized boolean forgetMaterializedView(String db, String name) throws SQLException {
        return update("DELETE FROM __internal_schema.standin_mvs WHERE db = ? AND name = ?", db, name) > 0;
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
