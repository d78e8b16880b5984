/*
 * Declares JDBC session operations: open a connection for a user key, or for a connection key plus
 * a user key; set its catalog, database or cluster; and run statements, updates or queries.
 * JdbcBizProxy's checks are inherited.
 */
package com.evratia.cloud.studio.common.porxy;

import com.evratia.cloud.studio.common.connect.ConnectionKey;
import com.evratia.cloud.studio.common.connect.JdbcOpConnection;
import com.evratia.cloud.studio.common.connect.JdbcOpResultSet;
import com.evratia.cloud.studio.common.connect.UserSpaceUserKey;
import com.evratia.cloud.studio.common.constans.Constants;

public interface JdbcOpProxy extends JdbcBizProxy {
    JdbcOpConnection connect(UserSpaceUserKey key) throws Exception;
    JdbcOpConnection connect(ConnectionKey key, UserSpaceUserKey userKey) throws Exception;
    boolean execute(JdbcOpConnection conn, String sql) throws Exception;
    int executeUpdate(JdbcOpConnection conn, String sql) throws Exception;
    JdbcOpResultSet executeQuery(JdbcOpConnection conn, String sql) throws Exception;

    void switchCatalog(JdbcOpConnection conn, String catalog) throws Exception;
    void useDatabase(JdbcOpConnection conn, String db, String cluster) throws Exception;
    void useDatabase(JdbcOpConnection conn, String db) throws Exception;
    /**
     * Delegates to switchCatalog with the internal catalog constant, the same switch copyQuery
     * makes before loading data.
     */
    default void switchInternalCatalog(JdbcOpConnection conn) throws Exception {
        switchCatalog(conn, Constants.INTERNAL_CATALOG);
    }

    void useCluster(JdbcOpConnection conn, String cluster) throws Exception;
}
