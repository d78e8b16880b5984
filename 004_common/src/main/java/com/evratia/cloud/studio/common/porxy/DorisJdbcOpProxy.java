/*
 * Adapts JdbcProxy to an operation-level API built around JdbcOpConnection, which bundles the user
 * key, the connection key, one Statement and its Connection. connect must come first. Every later
 * call runs on that same Statement and passes the connection key to JdbcProxy, so catalog,
 * database and cluster switches made through one JdbcOpConnection are in effect for the statements
 * that follow on it. The privilege and table-existence checks build on these primitives by first
 * switching to the internal catalog and then querying.
 */
package com.evratia.cloud.studio.common.porxy;

import com.evratia.cloud.studio.common.connect.ConnectionKey;
import com.evratia.cloud.studio.common.connect.JdbcExecuteSign;
import com.evratia.cloud.studio.common.connect.JdbcOpConnection;
import com.evratia.cloud.studio.common.connect.JdbcOpResultSet;
import com.evratia.cloud.studio.common.connect.UserSpaceManager;
import com.evratia.cloud.studio.common.connect.UserSpaceUserKey;
import com.evratia.cloud.studio.common.constans.Constants;
import com.evratia.cloud.studio.common.sqls.QuerySql;
import com.evratia.cloud.studio.common.sqls.UserPrivilegeSqls;
import com.evratia.cloud.studio.common.utils.DorisValueTool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DorisJdbcOpProxy implements JdbcOpProxy {
    @Autowired
    private UserSpaceManager userSpaceManager;
    @Autowired
    private JdbcProxy jdbcProxy;

    @Override
    public JdbcOpConnection connect(UserSpaceUserKey userKey) throws Exception {
        ConnectionKey connKey = userSpaceManager.getConnectionKeyByUserSpaceKey(userKey);
        return connect(connKey, userKey);
    }

    @Override
    public JdbcOpConnection connect(ConnectionKey connKey, UserSpaceUserKey userKey) throws Exception {
        // A single Statement is created per connect call. The returned JdbcOpConnection carries
        // both the Statement and the Connection so callers can reach either later.
        Connection connection = jdbcProxy.getConnection(connKey, userKey);
        Statement stmt = connection.createStatement();
        return new JdbcOpConnection(userKey, connKey, stmt, connection);
    }

    @Override
    public boolean execute(JdbcOpConnection conn, String sql) throws Exception {
        return jdbcProxy.execute(conn.connKey(), conn.stmt(), sql);
    }

    @Override
    public int executeUpdate(JdbcOpConnection conn, String sql) throws Exception {
        return jdbcProxy.executeUpdate(conn.connKey(), conn.stmt(), sql);
    }

    @Override
    public JdbcOpResultSet executeQuery(JdbcOpConnection conn, String sql) throws Exception {
        // The ResultSet is fetched unparsed and only then wrapped by JdbcOpResultSet.of.
        ResultSet resultSet = jdbcProxy.executeQueryWithoutParsing(conn.connKey(), conn.stmt(), sql);
        return JdbcOpResultSet.of(resultSet);
    }

    @Override
    public void switchCatalog(JdbcOpConnection conn, String catalog) throws Exception {
        jdbcProxy.switchCatalog(conn.connKey(), conn.stmt(), catalog);
    }

    @Override
    public void useDatabase(JdbcOpConnection conn, String database, String cluster) throws Exception {
        // The JdbcExecuteSign compute-group fallback flag is turned off before an explicit cluster
        // is used. The two-argument overload below leaves the flag as it is.
        JdbcExecuteSign.ENABLE_FALLBACK_COMPUTE_GROUP.set(false);
        jdbcProxy.useDatabase(conn.connKey(), conn.stmt(), database, cluster);
    }

    @Override
    public void useDatabase(JdbcOpConnection conn, String database) throws Exception {
        jdbcProxy.useDatabase(conn.connKey(), conn.stmt(), database);
    }

    @Override
    public void useCluster(JdbcOpConnection conn, String cluster) throws Exception {
        JdbcExecuteSign.ENABLE_FALLBACK_COMPUTE_GROUP.set(false);
        // The cluster name is concatenated unchanged into "use @cluster", so a cluster named c1
        // yields "use @c1".
        this.execute(conn, "use @" + cluster);
    }

    @Override
    public boolean isCurUserHasAdminPriv(JdbcOpConnection conn) throws Exception {
        // The switch happens before the grants query and persists on this connection afterwards.
        this.switchCatalog(conn, Constants.INTERNAL_CATALOG);
        JdbcOpResultSet rs = executeQuery(conn, UserPrivilegeSqls.grants());
        // The result is read from the GlobalPrivs column of the first row. If there is no row or
        // that column is absent, the answer is false. A value that DorisValueTool reports as
        // containing ADMIN_PRIV yields true.
        return rs
                .getFirstRow()
                .flatMap(row -> row.typedGetOptional("GlobalPrivs", String.class))
                .map(privsStr -> DorisValueTool.isGrantsValueContains(privsStr, "ADMIN_PRIV"))
                .orElse(false);
    }

    @Override
    public boolean existsInternalTable(JdbcOpConnection conn, String database, String table) throws Exception {
        // The metadata SQL names the internal catalog, the database and the table. Existence means
        // the query returned at least one row, so an empty result gives false.
        String sql = QuerySql.getTableMetaSql(Constants.INTERNAL_CATALOG, database, table);
        switchCatalog(conn, Constants.INTERNAL_CATALOG);
        JdbcOpResultSet rs = executeQuery(conn, sql);
        return !rs.getRows().isEmpty();
    }
}
