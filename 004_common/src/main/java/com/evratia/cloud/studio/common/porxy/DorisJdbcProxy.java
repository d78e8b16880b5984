/*
 * Doris-backed JdbcProxy that runs SQL for a user space through a DataSourceManager. Each user-key
 * entry point resolves a ConnectionKey from UserSpaceManager and opens a connection with one
 * statement. On that statement it optionally switches catalog, selects a database and reads the
 * session time zone before running the SQL, and it always closes both in finally. The methods
 * taking a ConnectionKey and Statement leave connection and statement to the caller and only
 * delegate or add catalog, database, profile and time-zone steps. Parsing and closing come from
 * AbstractJdbcProxy.
 */
package com.evratia.cloud.studio.common.porxy;

import com.google.common.collect.Maps;
import com.evratia.cloud.studio.common.connect.ConnectionKey;
import com.evratia.cloud.studio.common.connect.DataSourceManager;
import com.evratia.cloud.studio.common.connect.JdbcExecuteSign;
import com.evratia.cloud.studio.common.connect.JdbcResultSet;
import com.evratia.cloud.studio.common.connect.UfdJdbcResult;
import com.evratia.cloud.studio.common.connect.UserSpaceManager;
import com.evratia.cloud.studio.common.connect.UserSpaceUserKey;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DorisJdbcProxy extends AbstractJdbcProxy {

    private static final Logger log = LoggerFactory.getLogger(DorisJdbcProxy.class);

    /**
     * Hands out connections and runs SQL for a ConnectionKey; all execution here goes through it
     * except the time-zone query.
     */
    @Autowired
    private DataSourceManager dataSourceManager;

    /**
     * Maps a UserSpaceUserKey to the ConnectionKey used by the user-key entry points.
     */
    @Autowired
    private UserSpaceManager userSpaceManager;

    @Override
    public int executeUpdateWithoutDatabase(UserSpaceUserKey userKey, String sql, String catalog) throws Exception {
        log.info("UserSpace {} user {} execute update sql {}", userKey.getUserSpaceId(), userKey.getUserName(), sql);
        Connection con = null;
        Statement statement = null;
        try {
            ConnectionKey connectionKey = userSpaceManager.getConnectionKeyByUserSpaceKey(userKey);
            con = getConnection(connectionKey, userKey);
            statement = con.createStatement();
            switchCatalog(connectionKey, statement, catalog);
            // Returns the update count reported by DataSourceManager.executeUpdate.
            return dataSourceManager.executeUpdate(sql, statement, connectionKey);
        } catch (Exception e) {
            log.error("execute query sql error", e);
            throw e;
        } finally {
            closeConnection(con, statement);
        }
    }

    @Override
    public int executeUpdateWithDatabase(UserSpaceUserKey userKey, String sql, String database, String catalog)
            throws Exception {
        log.info("UserSpace {} user {} execute update sql {}", userKey.getUserSpaceId(), userKey.getUserName(), sql);
        Connection con = null;
        Statement statement = null;
        try {
            ConnectionKey connectionKey = userSpaceManager.getConnectionKeyByUserSpaceKey(userKey);
            con = getConnection(connectionKey, userKey);
            statement = con.createStatement();
            switchCatalog(connectionKey, statement, catalog);
            // The database is selected after the catalog switch, so it is looked up within the
            // chosen catalog.
            useDatabase(connectionKey, statement, database);
            return dataSourceManager.executeUpdate(sql, statement, connectionKey);
        } catch (Exception e) {
            log.error("execute query sql error", e);
            throw e;
        } finally {
            closeConnection(con, statement);
        }
    }

    @Override
    public void executeWithoutDatabase(UserSpaceUserKey userKey, String sql, String catalog) throws Exception {
        log.info("UserSpace {} user {} execute sql {}", userKey.getUserSpaceId(), userKey.getUserName(), sql);
        Connection con = null;
        Statement statement = null;
        try {
            ConnectionKey connectionKey = userSpaceManager.getConnectionKeyByUserSpaceKey(userKey);
            con = getConnection(connectionKey, userKey);
            statement = con.createStatement();
            switchCatalog(connectionKey, statement, catalog);
            // The boolean from execute is discarded, so callers learn of failure only through the
            // exception.
            dataSourceManager.execute(sql, statement, connectionKey);
        } catch (Exception e) {
            log.error("execute sql error", e);
            throw e;
        } finally {
            closeConnection(con, statement);
        }
    }

    @Override
    public JdbcResultSet executeQueryWithoutDatabase(UserSpaceUserKey userKey, String sql, String catalog)
            throws Exception {
        log.info("UserSpace {} user {} execute query sql {}", userKey.getUserSpaceId(), userKey.getUserName(), sql);
        Connection con = null;
        Statement statement = null;
        try {
            ConnectionKey connectionKey = userSpaceManager.getConnectionKeyByUserSpaceKey(userKey);
            con = getConnection(connectionKey, userKey);
            statement = con.createStatement();
            // The time zone must be read before the query. It runs its own query on this
            // statement, and by JDBC default that would close the query's ResultSet if run
            // afterwards.
            String timeZone = getTimeZone(statement);
            switchCatalog(connectionKey, statement, catalog);
            ResultSet resultSet = dataSourceManager.executeQuery(sql, statement, connectionKey);
            // parseResultSet reads and closes the ResultSet inside the try, so all rows are in
            // memory before finally closes the statement and connection.
            return parseResultSet(resultSet, timeZone);
        } catch (Exception e) {
            log.error("execute query sql error", e);
            throw e;
        } finally {
            closeConnection(con, statement);
        }
    }

    @Override
    public JdbcResultSet executeQueryWithDatabase(UserSpaceUserKey userKey, String sql, String database, String catalog)
            throws Exception {
        log.info("UserSpace {} user {} execute query sql {}", userKey.getUserSpaceId(), userKey.getUserName(), sql);
        Connection con = null;
        Statement statement = null;
        try {
            ConnectionKey connectionKey = userSpaceManager.getConnectionKeyByUserSpaceKey(userKey);
            con = getConnection(connectionKey, userKey);
            statement = con.createStatement();
            switchCatalog(connectionKey, statement, catalog);
            useDatabase(connectionKey, statement, database);
            String timeZone = getTimeZone(statement);
            ResultSet resultSet = dataSourceManager.executeQuery(sql, statement, connectionKey);
            return parseResultSet(resultSet, timeZone);
        } catch (Exception e) {
            log.error("execute query sql error", e);
            throw e;
        } finally {
            closeConnection(con, statement);
        }
    }

    /**
     * Same flow as the overload above, but it uses the supplied connectionKey instead of resolving
     * one from userSpaceManager. userKey is then only logged and passed to getConnection.
     */
    @Override
    public JdbcResultSet executeQueryWithDatabase(ConnectionKey connectionKey, UserSpaceUserKey userKey, String sql,
            String database, String catalog) throws Exception {
        log.info("UserSpace {} user {} execute query sql {}", userKey.getUserSpaceId(), userKey.getUserName(), sql);
        Connection con = null;
        Statement statement = null;
        try {
            con = getConnection(connectionKey, userKey);
            statement = con.createStatement();
            switchCatalog(connectionKey, statement, catalog);
            useDatabase(connectionKey, statement, database);
            String timeZone = getTimeZone(statement);
            ResultSet resultSet = dataSourceManager.executeQuery(sql, statement, connectionKey);
            return parseResultSet(resultSet, timeZone);
        } catch (Exception e) {
            log.error("execute query sql error", e);
            throw e;
        } finally {
            closeConnection(con, statement);
        }
    }

    /**
     * Like executeQueryWithDatabase but with no use statement, so the SQL runs in whatever
     * database the connection and catalog switch leave selected.
     */
    @Override
    public JdbcResultSet executeQueryWithCatalog(UserSpaceUserKey userKey, String sql, String catalog) throws Exception {
        log.info("UserSpace {} user {} execute query sql {}", userKey.getUserSpaceId(), userKey.getUserName(), sql);
        Connection con = null;
        Statement statement = null;
        try {
            ConnectionKey connectionKey = userSpaceManager.getConnectionKeyByUserSpaceKey(userKey);
            con = getConnection(connectionKey, userKey);
            statement = con.createStatement();
            switchCatalog(connectionKey, statement, catalog);
            String timeZone = getTimeZone(statement);
            ResultSet resultSet = dataSourceManager.executeQuery(sql, statement, connectionKey);
            return parseResultSet(resultSet, timeZone);
        } catch (Exception e) {
            log.error("execute query sql error", e);
            throw e;
        } finally {
            closeConnection(con, statement);
        }
    }

    @Override
    public JdbcResultSet executeQueryWithCatalog(ConnectionKey connectionKey, UserSpaceUserKey userKey, String sql,
            String catalog) throws Exception {
        log.info("UserSpace {} user {} execute query sql {}", userKey.getUserSpaceId(), userKey.getUserName(), sql);
        Connection con = null;
        Statement statement = null;
        try {
            con = getConnection(connectionKey, userKey);
            statement = con.createStatement();
            switchCatalog(connectionKey, statement, catalog);
            String timeZone = getTimeZone(statement);
            ResultSet resultSet = dataSourceManager.executeQuery(sql, statement, connectionKey);
            return parseResultSet(resultSet, timeZone);
        } catch (Exception e) {
            log.error("execute query sql error", e);
            throw e;
        } finally {
            closeConnection(con, statement);
        }
    }

    /**
     * userKey is not used; the connection depends only on connectionKey.
     */
    @Override
    public Connection getConnection(ConnectionKey connectionKey, UserSpaceUserKey userKey) throws Exception {
        return dataSourceManager.getConnection(connectionKey);
    }

    @Override
    public JdbcResultSet executeQuery(ConnectionKey connectionKey, Statement statement, String sql) throws Exception {
        String timeZone = getTimeZone(statement);
        ResultSet resultSet = dataSourceManager.executeQuery(sql, statement, connectionKey);
        return parseResultSet(resultSet, timeZone);
    }

    /**
     * Returns the live ResultSet, which the caller must read and close before reusing or closing
     * the statement.
     */
    @Override
    public ResultSet executeQueryWithoutParsing(ConnectionKey connectionKey, Statement statement, String sql)
            throws Exception {
        return dataSourceManager.executeQuery(sql, statement, connectionKey);
    }

    @Override
    public UfdJdbcResult unifiedExecute(ConnectionKey connectionKey, Statement statement, String sql) throws Exception {
        return dataSourceManager.unifiedExecute(sql, statement, connectionKey);
    }

    /**
     * Differs from unifiedExecute only by passing false as the fourth argument of
     * DataSourceManager.unifiedExecute.
     */
    @Override
    public UfdJdbcResult unifiedExecuteWithFetchResultSet(ConnectionKey connectionKey, Statement statement, String sql)
            throws Exception {
        return dataSourceManager.unifiedExecute(sql, statement, connectionKey, false);
    }

    @Override
    public String getTimeZone(Statement statement) throws Exception {
        String timeZoneSql = "show variables like '%time_zone%';";
        ResultSet resultSet = statement.executeQuery(timeZoneSql);
        ResultSetMetaData metaData = resultSet.getMetaData();
        int columnCount = metaData.getColumnCount();
        Map<String, String> timeZoneMap = Maps.newHashMap();
        while (resultSet.next()) {
            String key = "";
            String value = "";
            for (int i = 1; i <= columnCount; i++) {
                if ("Variable_name".equals(metaData.getColumnName(i))) {
                    key = (String) resultSet.getObject(i);
                }
                if ("Value".equals(metaData.getColumnName(i))) {
                    value = (String) resultSet.getObject(i);
                }
            }
            timeZoneMap.put(key.trim(), value.trim());
        }
        resultSet.close();
        return timeZoneMap.get("time_zone");
    }

    @Override
    public int executeUpdate(ConnectionKey connectionKey, Statement statement, String sql) throws Exception {
        return dataSourceManager.executeUpdate(sql, statement, connectionKey);
    }

    @Override
    public boolean execute(ConnectionKey connectionKey, Statement statement, String sql) throws Exception {
        return dataSourceManager.execute(sql, statement, connectionKey);
    }

    @Override
    public void switchCatalog(ConnectionKey connectionKey, Statement statement, String catalog) throws Exception {
        if (StringUtils.isEmpty(catalog)) {
            return;
        }
        String switchCatalogSql = "switch `" + catalog + "`;";
        dataSourceManager.execute(switchCatalogSql, statement, connectionKey);
    }

    @Override
    public void useDatabase(ConnectionKey connectionKey, Statement statement, String database) throws Exception {
        String useDataBaseSql;
        if (database.contains("@") || database.contains("`")) {
            useDataBaseSql = "use " + database + ";";
        } else {
            useDataBaseSql = "use " + "`" + database + "`" + ";";
        }
        dataSourceManager.execute(useDataBaseSql, statement, connectionKey);
    }

    @Override
    public void useDatabase(ConnectionKey connectionKey, Statement statement, String database, String cluster)
            throws Exception {
        // doris不能降级
        JdbcExecuteSign.ENABLE_FALLBACK_COMPUTE_GROUP.set(false);
        // getClusterDatabase always adds backticks, so the one-argument useDatabase sends its
        // output unchanged.
        useDatabase(connectionKey, statement, getClusterDatabase(database, cluster));
    }

    @Override
    public void useDatabaseAndProfile(ConnectionKey connectionKey, Statement statement, String database)
            throws Exception {
        useDatabase(connectionKey, statement, database);
        String enableProfileSql = "set enable_profile=true;";
        String reportSuccessSql = "set is_report_success=true";
        dataSourceManager.execute(enableProfileSql, statement, connectionKey);
        dataSourceManager.execute(reportSuccessSql, statement, connectionKey);
    }

    @Override
    public void useDatabaseAndProfile(ConnectionKey connectionKey, Statement statement, String database, String cluster)
            throws Exception {
        // doris不能降级
        JdbcExecuteSign.ENABLE_FALLBACK_COMPUTE_GROUP.set(false);
        useDatabaseAndProfile(connectionKey, statement, getClusterDatabase(database, cluster));
    }

    /**
     * Backquotes the database and, when cluster is non-empty, appends @ and the backquoted
     * cluster. For example, sales with c1 gives `sales`@`c1`, and sales with an empty cluster
     * gives `sales`.
     */
    private String getClusterDatabase(String database, String cluster) {
        StringBuilder databaseBuffer = new StringBuilder();
        databaseBuffer.append("`");
        databaseBuffer.append(database);
        databaseBuffer.append("`");
        if (!StringUtils.isEmpty(cluster)) {
            databaseBuffer.append("@`");
            databaseBuffer.append(cluster);
            databaseBuffer.append("`");
        }
        return databaseBuffer.toString();
    }
}
