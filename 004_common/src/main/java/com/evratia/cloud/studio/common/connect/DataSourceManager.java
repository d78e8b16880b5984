/*
 * Contract for registering connection targets by ConnectionKey, handing out connections to them
 * and running SQL. Implementations supply registration, lookup and the four-argument
 * unifiedExecute. The default helpers all route through that method with isQuery set to true, then
 * sort the outcome by the returned result's isQuery flag.
 */
package com.evratia.cloud.studio.common.connect;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public interface DataSourceManager {
    void registerDataSource(final ConnectionKey connectionKey, final String password) throws Exception;

    void unregisterDataSource(final ConnectionKey connectionKey) throws Exception;

    Connection getConnection(final ConnectionKey connectionKey) throws Exception;

    default int executeUpdate(final String sql, Statement statement, final ConnectionKey connectionKey) throws Exception {
        UfdJdbcResult rs = unifiedExecute(sql, statement, connectionKey);
        // Rejects a result of the wrong kind with an SQLException instead of returning a
        // meaningless count or result set.
        if (rs.isQuery()) {
            throw new SQLException("not a update statement, sql: {}", sql);
        }
        return rs.getUpdateCount();
    }

    default ResultSet executeQuery(final String sql, Statement statement, final ConnectionKey connectionKey) throws Exception {
        UfdJdbcResult rs = unifiedExecute(sql, statement, connectionKey);
        if (!rs.isQuery()) {
            throw new SQLException("not a query statement, sql: {}", sql);
        }
        return rs.getResultSet();
    }

    default boolean execute(final String sql, Statement statement, final ConnectionKey connectionKey) throws Exception {
        UfdJdbcResult rs = unifiedExecute(sql, statement, connectionKey);
        // True means a result set was produced, matching the meaning of Statement.execute.
        return rs.isQuery();
    }

    UfdJdbcResult unifiedExecute(String sql, Statement statement, ConnectionKey connectionKey, boolean isQuery) throws Exception;

    default UfdJdbcResult unifiedExecute(String sql, Statement statement, ConnectionKey connectionKey) throws Exception {
        return unifiedExecute(sql, statement, connectionKey, true);
    }
}
