/*
 * Carries the outcome of a statement: whether it was a query, its ResultSet and its update count,
 * with conversion to JdbcResultSet delegated to a JdbcProxy.
 */
package com.evratia.cloud.studio.common.connect;

import com.evratia.cloud.studio.common.porxy.JdbcProxy;

import java.sql.ResultSet;

import lombok.Data;

@Data
public class UfdJdbcResult {
    private boolean isQuery;
    private ResultSet resultSet;
    private int updateCount;

    public JdbcResultSet jdbcResultSet(JdbcProxy proxy, String timeZone) throws Exception {
        return proxy.parseResultSet(resultSet, timeZone);
    }
}
