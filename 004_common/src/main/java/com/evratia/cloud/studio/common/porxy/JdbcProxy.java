/*
 * Contract for running SQL against a user space's database and shaping the results. There are two
 * call styles. User-key methods open, use and close their own connection. Methods taking a
 * ConnectionKey and Statement work on a statement the caller opened through getConnection and must
 * later release with closeConnection. The session setup methods switchCatalog, useDatabase and
 * useDatabaseAndProfile act on that statement, so they must run before the SQL that depends on
 * them.
 */
package com.evratia.cloud.studio.common.porxy;

import com.evratia.cloud.studio.api.sqlquery.response.SqlExecuteResponse;
import com.evratia.cloud.studio.common.connect.ConnectionKey;
import com.evratia.cloud.studio.common.connect.JdbcResultSet;
import com.evratia.cloud.studio.common.connect.UfdJdbcResult;
import com.evratia.cloud.studio.common.connect.UserSpaceUserKey;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public interface JdbcProxy {

    /**
     * In DorisJdbcProxy an empty catalog skips the switch, and the returned int is the update
     * count.
     */
    int executeUpdateWithoutDatabase(UserSpaceUserKey userKey, String sql, String catalog) throws Exception;

    int executeUpdateWithDatabase(UserSpaceUserKey userKey, String sql, String database, String catalog)
            throws Exception;

    void executeWithoutDatabase(UserSpaceUserKey userKey, String sql, String catalog) throws Exception;

    JdbcResultSet executeQueryWithoutDatabase(UserSpaceUserKey userKey, String sql, String catalog) throws Exception;

    JdbcResultSet executeQueryWithDatabase(UserSpaceUserKey userKey, String sql, String database, String catalog)
            throws Exception;

    JdbcResultSet executeQueryWithDatabase(ConnectionKey connectionKey, UserSpaceUserKey userKey, String sql,
            String database, String catalog) throws Exception;

    JdbcResultSet executeQueryWithCatalog(UserSpaceUserKey userKey, String sql, String catalog) throws Exception;

    JdbcResultSet executeQueryWithCatalog(ConnectionKey connectionKey, UserSpaceUserKey userKey, String sql,
            String catalog)
            throws Exception;

    Connection getConnection(ConnectionKey connectionKey, UserSpaceUserKey userKey) throws Exception;

    /**
     * Implemented in AbstractJdbcProxy, which reads every row, closes the ResultSet and passes
     * timeZone to each row's parsing.
     */
    JdbcResultSet parseResultSet(ResultSet resultSet, String timeZone) throws Exception;

    /**
     * Stops at 1000 rows or 2 MB and writes into response one of four result-type codes that say
     * whether rows were cut off.
     */
    JdbcResultSet parseResultSetWithSizeLimit(SqlExecuteResponse response, ResultSet resultSet,
            String timeZone) throws Exception;

    /**
     * 根据connection和sql执行结果，解析时区和sql结果集
     *
     * @param connectionKey connectionKey
     * @param statement statement
     * @param sql sql
     * @return JdbcResultSet response
     * @throws Exception 执行异常
     */
    JdbcResultSet executeQuery(ConnectionKey connectionKey, Statement statement, String sql) throws Exception;

    ResultSet executeQueryWithoutParsing(ConnectionKey connectionKey, Statement statement, String sql) throws Exception;

    UfdJdbcResult unifiedExecute(ConnectionKey connectionKey, Statement statement, String sql) throws Exception;

    UfdJdbcResult unifiedExecuteWithFetchResultSet(ConnectionKey connectionKey, Statement statement, String sql)
            throws Exception;

    /**
     * Returns the session time zone name that callers pass to the parse methods. It runs its own
     * query on the statement, so call it before the main query.
     */
    String getTimeZone(Statement statement) throws Exception;

    int executeUpdate(ConnectionKey connectionKey, Statement statement, String sql) throws Exception;

    boolean execute(ConnectionKey connectionKey, Statement statement, String sql) throws Exception;

    void switchCatalog(ConnectionKey connectionKey, Statement statement, String catalog) throws Exception;

    void useDatabase(ConnectionKey connectionKey, Statement statement, String database) throws Exception;

    /**
     * cluster may be empty, which gives just the backquoted database.
     */
    void useDatabase(ConnectionKey connectionKey, Statement statement, String database, String cluster) throws Exception;

    void useDatabaseAndProfile(ConnectionKey connectionKey, Statement statement, String database) throws Exception;

    void useDatabaseAndProfile(ConnectionKey connectionKey, Statement statement, String database,
            String cluster) throws Exception;

    /**
     * 关闭数据库连接
     * @param connection connection
     * @param statement statement
     */
    void closeConnection(Connection connection, Statement statement);
}
