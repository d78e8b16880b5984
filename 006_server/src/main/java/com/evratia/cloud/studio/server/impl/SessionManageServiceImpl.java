/*
 * Lists the sessions and running queries on the current user's cluster, and kills connections the
 * caller picks. getRunningQuery opens a connection for the token's user and picks the SelectDB
 * Cloud or the enterprise path. It checks the cluster version and whether the user has admin or
 * operator rights. It then merges processlist rows with richer per-query rows from active_queries,
 * current_queries or the current query statements. killRunningQuery maps each connection id to its
 * FE through the processlist and kills the connection on the current connection; when that FE does
 * not know the id, it reconnects directly to the owning FE. Each public call holds one connection
 * for its whole run and closes it at the end.
 */
package com.evratia.cloud.studio.server.impl;

import com.evratia.cloud.studio.api.sqlquery.QueryInfo;
import com.evratia.cloud.studio.api.sqlquery.request.KillRunningQueryRequest;
import com.evratia.cloud.studio.api.sqlquery.response.QueryListResponse;
import com.evratia.cloud.studio.common.auth.TokenUtil;
import com.evratia.cloud.studio.common.connect.JdbcOpConnection;
import com.evratia.cloud.studio.common.connect.JdbcOpResultSet;
import com.evratia.cloud.studio.common.connect.UserSpaceManager;
import com.evratia.cloud.studio.common.connect.UserSpaceUserKey;
import com.evratia.cloud.studio.common.porxy.JdbcOpProxy;
import com.evratia.cloud.studio.common.porxy.JdbcProxy;
import com.evratia.cloud.studio.common.sqls.QuerySql;
import com.evratia.cloud.studio.common.sqls.UserPrivilegeSqls;
import com.evratia.cloud.studio.common.utils.ExceptionUtil;
import com.evratia.cloud.studio.common.utils.JdbcUtil;
import com.evratia.cloud.studio.server.SessionManageService;
import com.evratia.cloud.studio.server.component.ClusterVersionComponent;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Keeps no per-request state in fields, so one Spring singleton serves concurrent calls; each call
 * works only on the connection it opens itself.
 */
@Service
public class SessionManageServiceImpl implements SessionManageService {

    private static final Logger log = LoggerFactory.getLogger(SessionManageServiceImpl.class);
    /**
     * Runs every SQL statement in this class, opens the user's connection and switches catalogs.
     */
    @Autowired
    private JdbcOpProxy jdbcOpProxy;
    @Autowired
    private JdbcProxy jdbcProxy;
    /**
     * Decides between the Cloud and enterprise paths and supplies the version thresholds that
     * choose the collection strategy.
     */
    @Autowired
    private ClusterVersionComponent versionComponent;
    /**
     * Supplies the cached password that the direct-to-FE kill needs, because the open connection's
     * key holds only the port and user name.
     */
    @Autowired
    private UserSpaceManager userSpaceManager;

    @Override
    public QueryListResponse getRunningQuery() throws Exception {
        // The user comes from the request token, so the list covers only what that user's
        // connection can see.
        final UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        // Try-with-resources closes the connection after the whole collection, including every
        // helper query the collectors run on it.
        try (JdbcOpConnection conn = jdbcOpProxy.connect(userKey)) {

            boolean isSelectDBCloud = versionComponent.isSelectDBCloudConnection(conn);
            // Both branches return a QueryListResponse built with false as its second argument.
            return isSelectDBCloud ? getSessionForSelectDBCloud(conn) : getSessionForSelectDBEnterprise(conn);
        }
    }

    /**
     * The version check and the privilege check run before the catalog switch and the session
     * variable, so those two probes see the connection's original settings.
     */
    private QueryListResponse getSessionForSelectDBCloud(JdbcOpConnection conn) throws Exception {
        // SelectDB >= 4.0.0 && contains information_schema.active_queries
        // SelectDB < 4.0.0 || not contains information_schema.active_queries
        boolean isGreaterEqual400 = versionComponent.isCurClusterVerGreaterThanEqual(conn, ClusterVersionComponent.SELECTDB_4_0_0);

        // Both conditions must hold for the richer active_queries merge; a 4.0.0+ cluster without
        // the table still takes the older path.
        boolean existActiveQueriesTable = jdbcOpProxy.existsInternalTable(conn, "information_schema", "active_queries");
        // Decides later whether BE addresses or current_queries are fetched, since only admins or
        // operators get them.
        boolean hasAdminPriv = isCurUserHasAdminOrOperatorPrivs(conn);

        // The later processlist and information_schema queries run against the internal catalog
        // whichever catalog the user last chose.
        jdbcOpProxy.switchCatalog(conn, "internal");
        // Makes the processlist show connections from every FE, not only the one this connection
        // reached; the enterprise path does not set this.
        jdbcOpProxy.execute(conn, "set show_all_fe_connection = true");

        List<QueryInfo> result =
                isGreaterEqual400 && existActiveQueriesTable
                        ? collectQueryInfoForSelectDBHigherEquals400(conn, hasAdminPriv)
                        : collectQueryInfoForSelectDBLower400(conn, hasAdminPriv);
        return new QueryListResponse(result, false);
    }

    private QueryListResponse getSessionForSelectDBEnterprise(JdbcOpConnection conn) throws Exception {
        // Doris >= 2.1.1
        // Doris < 2.1.1
        boolean isGreaterEqual210 = versionComponent.isCurClusterVerGreaterThanEqual(conn, ClusterVersionComponent.DORIS_211_VERSION);
        // Unlike the Cloud path, no catalog switch or show_all_fe_connection is set here, so the
        // processlist lists whatever this FE reports by default.
        boolean hasAdminPriv = isCurUserHasAdminOrOperatorPrivs(conn);

        List<QueryInfo> result =
                isGreaterEqual210
                        ? collectQueryInfoForDorisHigherEquals210(conn, hasAdminPriv)
                        : collectQueryInfoForDorisLower210(conn, hasAdminPriv);

        return new QueryListResponse(result, false);
    }

    // check current user has admin privs or operator privs
    private boolean isCurUserHasAdminOrOperatorPrivs(JdbcOpConnection conn) throws Exception {
        // Reads only the first row of the grants result; with no row the Optional is empty and the
        // method returns false.
        return jdbcOpProxy
                .executeQuery(conn, UserPrivilegeSqls.grants())
                .getFirstRow()
                .map(
                        row -> {
                            // check role
                            String roles = row.typedGet("Roles", String.class);
                            // Roles is split on commas and each part must equal "admin" or
                            // "operator" exactly; for example "operator,analyst" yields true,
                            // while "Admin" does not match.
                            if (StringUtils.isNotEmpty(roles)) {
                                boolean match =
                                        Arrays.stream(roles.split(","))
                                                .anyMatch(
                                                        role ->
                                                                "admin".equals(role)
                                                                        || "operator".equals(role));
                                if (match) {
                                    return true;
                                }
                            }

                            // check global privs
                            String globalPrivs = row.typedGet("GlobalPrivs", String.class);
                            // Falls back to global privileges when no matching role was found: the
                            // comma-split list must contain the exact token "Admin_priv".
                            if (StringUtils.isNotEmpty(globalPrivs)) {
                                boolean match =
                                        Arrays.asList(globalPrivs.split(",")).contains("Admin_priv");
                                if (match) {
                                    return true;
                                }
                            }

                            // Neither a matching role nor Admin_priv was found, so the user is
                            // treated as a plain user.
                            return false;
                        })
                .orElse(false);
    }

    /**
     * Builds one entry per processlist row and enriches it from active_queries by query id; active
     * rows with no matching processlist row are dropped, and processlist order is kept.
     */
    private List<QueryInfo> collectQueryInfoForDorisHigherEquals210(
            JdbcOpConnection conn, boolean hasAdminPriv) throws Exception {

        List<QueryInfo> result = Lists.newArrayList();
        // The processlist supplies session-level fields (connection, host, db, user, state) that
        // active_queries lacks.
        List<QueryInfo> processlistInfos = getQueryInfoFromProcesslist(conn);
        // may need be_address(avaliable admin user)
        List<QueryInfo> activeInfos = getQueryInfoFromActiveQueries(conn, hasAdminPriv);
        // Resets the flag set from Command, so after the merge currentQuery is true only for
        // sessions that active_queries reports as running.
        processlistInfos.forEach(e -> e.setCurrentQuery(false));

        // merge processlistInfos & activeInfos
        for (QueryInfo info : processlistInfos) {
            String queryId = info.getQueryId();
            // A match overwrites start time, exec time, SQL and FE host with the active-query
            // values; for example a processlist exec time of 12000 from Time 12 is replaced by
            // QUERY_TIME_MS.
            activeInfos.stream()
                    .filter(e -> queryId.equals(e.getQueryId()))
                    .findAny()
                    .ifPresent(
                            e ->
                                    info.setStartTime(e.getStartTime())
                                            .setExecTime(e.getExecTime())
                                            .setBeAddress(e.getBeAddress())
                                            .setResourceGroup(e.getResourceGroup())
                                            .setScanRows(e.getScanRows())
                                            .setScanBytes(e.getScanBytes())
                                            .setSql(e.getSql())
                                            .setShuffleBytes(e.getShuffleBytes())
                                            .setShuffleRows(e.getShuffleRows())
                                            .setMemory(e.getMemory())
                                            .setCpu(e.getCpu())
                                            .setFeHost(e.getFeHost())
                                            .setCurrentQuery(true));

            result.add(info);
        }

        return result;
    }

    /**
     * Older clusters have no active_queries table; admins get current_queries data joined by
     * connection id, and other users get the raw processlist.
     */
    private List<QueryInfo> collectQueryInfoForDorisLower210(
            JdbcOpConnection conn, boolean hasAdminPriv) throws Exception {

        List<QueryInfo> result = Lists.newArrayList();
        List<QueryInfo> processlistInfos = getQueryInfoFromProcesslist(conn);

        if (hasAdminPriv) {
            // For admins, currentQuery is again reset and later set only by a match in
            // current_queries or the statement list.
            processlistInfos.forEach(e -> e.setCurrentQuery(false));
            // try query current_queries
            try {
                List<QueryInfo> currentInfos = getQueryInfoFromCurrentQueries(conn);
                for (QueryInfo info : processlistInfos) {
                    String connectionId = info.getConnectionId();
                    // Matching is by connection id here, because the processlist query id may not
                    // line up with this source; the match supplies the query id itself.
                    currentInfos.stream()
                            .filter(Objects::nonNull)
                            .filter(e -> connectionId.equals(e.getConnectionId()))
                            .findAny()
                            .ifPresent(
                                    e ->
                                            info.setQueryId(e.getQueryId())
                                                    .setScanBytes(e.getScanBytes())
                                                    .setScanRows(e.getScanRows())
                                                    .setExecTime(e.getExecTime())
                                                    .setCurrentQuery(true));
                    result.add(info);
                }
            } catch (Exception ex) {
                // Only an "Unsupported operation" failure (matched case-insensitively by the
                // helper) switches to the statement-list fallback; any other error propagates to
                // the caller.
                if (!ExceptionUtil.messageContainsAllIgnoreCase(
                        ex, "Unsupported operation")) {
                    throw ex;
                }

                // The fallback matches by query id and copies only exec time, so scan bytes and
                // rows stay as the processlist left them.
                List<QueryInfo> currentStmtInfos = getQueryInfoFromCurrentQueryStmts(conn);
                for (QueryInfo info : processlistInfos) {
                    String queryId = info.getQueryId();
                    currentStmtInfos.stream()
                            .filter(e -> queryId.equals(e.getQueryId()))
                            .findAny()
                            .ifPresent(e -> info.setCurrentQuery(true).setExecTime(e.getExecTime()));
                    result.add(info);
                }
            }
        } else {
            // Non-admins keep currentQuery as derived from Command being "Query", and exec time as
            // Time times 1000.
            result = processlistInfos;
        }
        return result;
    }

    /**
     * SelectDB 4.0.0+ with active_queries uses the same merge as Doris 2.1.1+.
     */
    private List<QueryInfo> collectQueryInfoForSelectDBHigherEquals400(
            JdbcOpConnection conn, boolean hasAdminPriv) throws Exception {
        return collectQueryInfoForDorisHigherEquals210(conn, hasAdminPriv);
    }

    /**
     * SelectDB below 4.0.0, or without active_queries, uses the same logic as Doris below 2.1.1.
     */
    private List<QueryInfo> collectQueryInfoForSelectDBLower400(
            JdbcOpConnection conn, boolean hasAdminPriv) throws Exception {
        return collectQueryInfoForDorisLower210(conn, hasAdminPriv);
    }

    // common function for all
    private List<QueryInfo> getQueryInfoFromProcesslist(JdbcOpConnection conn) throws Exception {
        // The marker prefix makes this statement's text distinct, so the filter at the end can
        // drop the row for this monitoring query itself.
        String sql = "/* @webui:sm-query */" + QuerySql.getProcesslist();
        JdbcOpResultSet resultSet = jdbcOpProxy.executeQuery(conn, sql);
        return resultSet.getRows().stream()
                .map(
                        row -> {
                            // Id may arrive as a number or a string, so it is normalised to a
                            // string; a missing Id becomes "".
                            String connectionId =
                                    row.getOptional("Id")
                                            .map(
                                                    value ->
                                                            (value instanceof String)
                                                                    ? ((String) value)
                                                                    : String.valueOf(value))
                                            .orElse("");
                            // Only rows whose Command is exactly "Query" count as running queries;
                            // idle sessions get a null exec time.
                            boolean isQuery =
                                    row.typedGetOptional("Command", String.class)
                                            .map(commandValue -> "Query".equals(commandValue))
                                            .orElse(false);
                            // Time is taken as seconds and multiplied by 1000, so "12" becomes
                            // 12000, the same millisecond scale as QUERY_TIME_MS; a String value
                            // that is not numeric throws NumberFormatException.
                            Long execTime =
                                    isQuery
                                            ? row.getOptional("Time")
                                                    .map(
                                                            value -> {
                                                                if (value instanceof String) {
                                                                    return Long.parseLong(
                                                                            (String) value);
                                                                }
                                                                if (value instanceof Long) {
                                                                    return (Long) value;
                                                                }
                                                                if (value instanceof Integer) {
                                                                    return ((Integer) value)
                                                                            .longValue();
                                                                }
                                                                // Any other type maps to null, which empties the
                                                                // Optional and leaves exec time null.
                                                                return null;
                                                            })
                                                    .map(value -> value * 1000)
                                                    .orElse(null)
                                            : null;
                            // LoginTime stands in for start time, and Info supplies the SQL text;
                            // the active-query merge may later replace both.
                            return new QueryInfo()
                                    .setQueryId(row.typedGet("QueryId", String.class))
                                    .setConnectionId(connectionId)
                                    .setHost(row.get("Host"))
                                    .setCatalog(row.get("Catalog"))
                                    .setDb(row.get("Db"))
                                    .setUser(row.get("User"))
                                    .setStatus(row.get("State"))
                                    .setStartTime(row.get("LoginTime"))
                                    .setExecTime(execTime)
                                    .setCommand(row.get("Command"))
                                    .setSql(row.get("Info"))
                                    .setFeHost(row.get("FE"))
                                    .setCurrentQuery(isQuery);
                        })
                .filter(e -> !sql.equals(e.getSql())) // filter current sql
                .collect(Collectors.toList());
    }

    /**
     * Reads every active query and, for admins, resolves each query's BE id to a host:port address
     * through the backend list.
     */
    private List<QueryInfo> getQueryInfoFromActiveQueries(
            JdbcOpConnection conn, boolean hasAdminPriv) throws Exception {
        // Switches catalog again because this helper can run without the Cloud path's earlier
        // switch.
        jdbcOpProxy.switchCatalog(conn, "internal");
        JdbcOpResultSet resultSet = jdbcOpProxy.executeQuery(conn, QuerySql.getActiveQueries());
        List<Pair<QueryInfo, String>> resultWithBeId =
                resultSet.getRows().stream()
                        .map(
                                row -> {
                                    // QUERY_TIME_MS is already in milliseconds; a missing value
                                    // becomes 0, and a value that is neither String nor Long fails
                                    // the cast.
                                    long execTime =
                                            row.getOptional("QUERY_TIME_MS")
                                                    .map(
                                                            value ->
                                                                    (value instanceof String)
                                                                            ? Long.parseLong(
                                                                                    (String) value)
                                                                            : (Long) value)
                                                    .orElse(0L);
                                    // The BE id is kept next to each entry as a Pair so the
                                    // address can be filled in after the backend lookup.
                                    String beId =
                                            row.getOptional("BE_ID")
                                                    .map(
                                                            value ->
                                                                    (value instanceof String)
                                                                            ? ((String) value)
                                                                            : String.valueOf(value))
                                                    .orElse("");
                                    QueryInfo queryInfo =
                                            new QueryInfo()
                                                    .setQueryId(
                                                            row.typedGet(
                                                                    "QUERY_ID", String.class))
                                                    .setStartTime(
                                                            row.get("QUERY_START_TIME"))
                                                    .setExecTime(execTime)
                                                    .setResourceGroup(
                                                            row.get("WORKLOAD_GROUP_NAME"))
                                                    .setScanRows(row.get("SCAN_ROWS"))
                                                    .setScanBytes(row.get("SCAN_BYTES"))
                                                    .setSql(row.get("SQL"))
                                                    .setShuffleBytes(
                                                            row.get("SHUFFLE_SEND_BYTES"))
                                                    .setShuffleRows(
                                                            row.get("SHUFFLE_SEND_ROWS"))
                                                    .setMemory(
                                                            row.get(
                                                                    "CURRENT_USED_MEMORY_BYTES"))
                                                    .setFeHost(row.get("FE_HOST"))
                                                    .setCpu(row.get("TASK_CPU_TIME_MS"));
                                    return Pair.of(queryInfo, beId);
                                })
                        .collect(Collectors.toList());

        // Skips the backend query when there are no active queries; non-admins keep whatever BE
        // address a new QueryInfo starts with.
        if (hasAdminPriv && !resultWithBeId.isEmpty()) {
            // Maps BackendId to "host:port", for example id 10002 with Host be1 and BePort 9060
            // gives "be1:9060"; a duplicate BackendId makes toMap throw IllegalStateException.
            Map<String, String> beInfos =
                    jdbcOpProxy
                            .executeQuery(conn, UserPrivilegeSqls.showBackends())
                            .getRows()
                            .stream()
                            .map(
                                    row -> {
                                        String id = row.typedGet("BackendId", String.class);
                                        String port =
                                                row.typedGetOptional("BePort", String.class)
                                                        .orElse("");
                                        String host =
                                                row.typedGetOptional("Host", String.class)
                                                        .orElse("");
                                        return Pair.of(id, host + ":" + port);
                                    })
                            .collect(Collectors.toMap(Pair::getLeft, Pair::getRight));

            // A BE id missing from the backend list, including the "" used for an absent BE_ID,
            // yields an empty address.
            resultWithBeId.forEach(
                    e -> e.getLeft().setBeAddress(beInfos.getOrDefault(e.getRight(), "")));
        }

        return resultWithBeId.stream().map(Pair::getLeft).collect(Collectors.toList());
    }

    /**
     * Reads the older current_queries view; only connection id, query id, scan bytes, processed
     * rows and exec time are kept.
     */
    private List<QueryInfo> getQueryInfoFromCurrentQueries(JdbcOpConnection conn)
            throws Exception {
        JdbcOpResultSet resultSet = jdbcOpProxy.executeQuery(conn, QuerySql.getCurrentQueries());
        return resultSet.getRows().stream()
                .map(
                        row -> {
                            // A missing ExecTime stays null rather than 0, so a later merge writes
                            // null exec time for that session.
                            Long execMs =
                                    row.getOptional("ExecTime")
                                            .map(
                                                    value ->
                                                            (value instanceof String)
                                                                    ? Long.parseLong((String) value)
                                                                    : (Long) value)
                                            .orElse(null);
                            // ProcessRows fills the scan-rows field; the query id is looked up
                            // under both "QueryId" and "query_id".
                            return new QueryInfo()
                                    .setConnectionId(row.typedGet("ConnectionId", String.class))
                                    .setQueryId(
                                            row.typedGet("QueryId", "query_id", String.class))
                                    .setScanBytes(row.get("ScanBytes"))
                                    .setScanRows(row.get("ProcessRows"))
                                    .setExecTime(execMs);
                        })
                .collect(Collectors.toList());
    }

    /**
     * Fallback source for clusters where current_queries is unsupported; the caller uses only its
     * query id and exec time.
     */
    private List<QueryInfo> getQueryInfoFromCurrentQueryStmts(JdbcOpConnection conn)
            throws Exception {
        JdbcOpResultSet resultSet =
                jdbcOpProxy.executeQuery(conn, QuerySql.getCurrentQueryStmts());

        return resultSet.getRows().stream()
                .map(
                        row -> {
                            Long execMs =
                                    row.getOptional("ExecTime")
                                            .map(
                                                    value ->
                                                            (value instanceof String)
                                                                    ? Long.parseLong((String) value)
                                                                    : (Long) value)
                                            .orElse(null);
                            return new QueryInfo()
                                    .setQueryId(row.typedGet("QueryId", String.class))
                                    .setConnectionId(
                                            row.typedGet("ConnectionId", String.class))
                                    .setSql(row.typedGet("Statement", String.class))
                                    .setExecTime(execMs);
                        })
                .collect(Collectors.toList());
    }

    @Override
    public Boolean killRunningQuery(KillRunningQueryRequest request) throws Exception {
        // Connections are killed with the caller's own user, so the cluster's privileges decide
        // which kills succeed.
        final UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        // Only connection ids are used from the request; entries with null or empty ids are
        // dropped before any SQL runs.
        final List<String> connectionIds =
                request.getQueryList().stream()
                        .map(QueryInfo::getConnectionId)
                        .filter(StringUtils::isNotEmpty)
                        .collect(Collectors.toList());

        // connection id  -> fe host
        try (JdbcOpConnection conn = jdbcOpProxy.connect(userKey)) {
            // As in the running query list, the processlist of a SelectDB Cloud connection lists
            // every FE's connections only with show_all_fe_connection set.
            if (versionComponent.isSelectDBCloudConnection(conn)) {
                // Without this, connections opened on other FEs would be missing from the map
                // below and skipped as not found.
                jdbcOpProxy.execute(conn, "set show_all_fe_connection = true");
            }
            // A duplicate non-empty Id across FEs makes toMap throw IllegalStateException, and no
            // kill is attempted.
            Map<String, String> idFePairs =
                    jdbcOpProxy
                            .executeQuery(conn, QuerySql.getProcesslist())
                            .getRows()
                            .stream()
                            .map(
                                    row -> {
                                        String pairConnectionId =
                                                row.getOptional("Id")
                                                        .map(
                                                                value ->
                                                                        (value instanceof String)
                                                                                ? ((String) value)
                                                                                : String.valueOf(
                                                                                        value))
                                                        .orElse("");
                                        // A missing FE column gives "", which later prevents the
                                        // direct-to-FE fallback for that connection.
                                        String feHost =
                                                row.typedGetOptional("FE", String.class)
                                                        .orElse("");
                                        return Pair.of(pairConnectionId, feHost);
                                    })
                            .filter(pair -> !"".equals(pair.getLeft()))
                            .collect(Collectors.toMap(Pair::getLeft, Pair::getRight));

            for (String connectionId : connectionIds) {
                // Ids no longer in the processlist, for example connections that have already
                // ended, are logged and skipped rather than treated as errors.
                if (!idFePairs.containsKey(connectionId)) {
                    log.info("connection id {}) not found, skip killing connection", connectionId);
                    continue;
                }

                try {
                    // The first attempt always goes through the current FE.
                    jdbcOpProxy.execute(conn, QuerySql.killConnection(connectionId));
                } catch (Exception e) {
                    // retry: query unknown threadid (another fe) in current fe
                    if (ExceptionUtil.messageContainsAllIgnoreCase(e, "Unknown thread id")
                            && StringUtils.isNotEmpty(idFePairs.get(connectionId))) {
                        // A failed fallback is logged and thrown, like any other failed kill.
                        fallbackKillConnection(conn, connectionId, idFePairs.get(connectionId));
                    } else {
                        // Any other failure stops the loop, so ids after this one are not
                        // attempted and the caller gets the exception instead of true.
                        log.error("kill connection failed, connectionId={}", connectionId, e);
                        throw e;
                    }
                }
            }
        }
        // Returned only when every listed id was killed or skipped; failures surface as
        // exceptions.
        return true;
    }

    // connect to the target fe & kill the target connection
    private void fallbackKillConnection(JdbcOpConnection conn, String connectionId, String feHost) throws Exception {
        // recreate connection to fe host
        try {
            // Reuses the JDBC port and user of the current connection, which assumes each FE
            // listens on the same port as the one already reached.
            int feJdbcPort = conn.connKey().getJdbcPort();
            String username = conn.connKey().getUserName();
            // The cached password is needed because the new connection is opened directly rather
            // than through the proxy.
            String password = userSpaceManager.getPasswordCache(conn.userKey());

            // The bare connection and statement are closed by try-with-resources after the single
            // KILL, whether or not it succeeds.
            try (Connection connection =
                            JdbcUtil.createBareJdbcConnection(feHost, feJdbcPort, username, password);
                    Statement stmt = connection.createStatement()) {
                stmt.execute(QuerySql.killConnection(connectionId));
            }
        } catch (Exception e) {
            // The FE host is logged with the id so a failed kill on another FE can be told apart
            // from one on the current FE; the exception is rethrown and ends the caller's loop.
            log.error(
                    "kill connection at another FE({}) failed , connectionId={}",
                    feHost,
                    connectionId,
                    e);
            throw e;
        }
    }
}
