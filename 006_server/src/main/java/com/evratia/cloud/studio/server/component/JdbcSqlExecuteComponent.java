/*
 * Runs a user's SQL script over a pooled JDBC connection and turns the last statement's outcome
 * into one of three things: a SqlExecuteResponse, a file download, or a JSON body streamed
 * straight into the HTTP response. executeSql and executeSqlInterruptibly both lead into
 * internalExecuteSql. It opens a connection, validates the cluster or compute group, selects
 * catalog and database, runs the leading statements, and then routes the final one to a select
 * path or the generic execute path. The current Statement is shared through an AtomicReference, so
 * a polling caller can cancel it from another thread. Streamed selects use a forward-only
 * statement, and in the finally block the driver's streaming row source is marked finished before
 * the connection is closed.
 */
package com.evratia.cloud.studio.server.component;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.mysql.cj.protocol.a.result.NativeResultset;
import com.mysql.cj.protocol.a.result.ResultsetRowsStreaming;
import com.evratia.cloud.studio.api.savesql.SqlExecuteResultTypeEnum;
import com.evratia.cloud.studio.api.sqlquery.response.GetProfileFragmentInstancesResponse;
import com.evratia.cloud.studio.api.sqlquery.response.ProfileFragmentInstanceInfoDTO;
import com.evratia.cloud.studio.api.sqlquery.response.SqlColumnInfoDTO;
import com.evratia.cloud.studio.api.sqlquery.response.SqlExecuteResponse;
import com.evratia.cloud.studio.common.conf.ConfOptions;
import com.evratia.cloud.studio.common.connect.ConnectionKey;
import com.evratia.cloud.studio.common.connect.JdbcExecuteSign;
import com.evratia.cloud.studio.common.connect.JdbcResultSet;
import com.evratia.cloud.studio.common.connect.UfdJdbcResult;
import com.evratia.cloud.studio.common.connect.UserSpaceManager;
import com.evratia.cloud.studio.common.connect.UserSpaceUserKey;
import com.evratia.cloud.studio.common.porxy.DorisJdbcOpProxy;
import com.evratia.cloud.studio.common.porxy.DorisJdbcProxy;
import com.evratia.cloud.studio.common.sqls.SqlSplitter;
import com.evratia.cloud.studio.common.utils.ExceptionUtil;
import com.evratia.cloud.studio.common.utils.JdbcUtil;
import com.evratia.cloud.studio.server.util.SqlQueryDownloadTool;
import com.zaxxer.hikari.pool.ProxyResultSet;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.http.HttpServletResponse;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.time.StopWatch;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class JdbcSqlExecuteComponent {
    /**
     * Row cap for normal selects, passed to jdbcSqlExecuteHelper.sqlLimit unless the query is a
     * count. The streaming reader stops at 1000 rows and then probes next(), so a cap one higher
     * lets it tell a complete 1000-row result from a cut one.
     */
    private static final int DEFAULT_SQLMAX_LIMIT = 1001;
    /**
     * Row cap used instead of 1001 when the request is a preview; preview results are tagged
     * PREVIEW_MODE and never probed for further rows.
     */
    private static final int DEFAULT_PREVIEW_SQLMAX_LIMIT = 10;
    @Autowired
    private DorisJdbcProxy jdbcProxy;
    @Autowired
    private DorisJdbcOpProxy jdbcOpProxy;
    @Autowired
    private HttpSqlExecteComponent httpSqlExecteComponent;
    @Autowired
    private UserSpaceManager userSpaceManager;
    @Autowired
    private JdbcSqlExecuteHelper jdbcSqlExecuteHelper;
    @Autowired
    private ClusterVersionComponent clusterVersionComponent;

    @Autowired
    private UserSqlExecuteThreadManager userSqlExecuteThreadManager;
    /**
     * Runs a show query profile statement with the path "/queryId/fragmentId" and maps each result
     * row into a ProfileFragmentInstanceInfoDTO.
     */
    public GetProfileFragmentInstancesResponse getProfileFragmentInstances(final UserSpaceUserKey userKey,
            final String queryId, final String fragmentId) throws Exception {
        try {
            // Both ids are escaped so a quote or backslash in them cannot end the double-quoted
            // path early; a null id is concatenated as the text null.
            final String sql = "show query profile \"/" + escapeStringLiteral(queryId) + "/"
                    + escapeStringLiteral(fragmentId) + "\";";
            // 获取instances
            final JdbcResultSet rs = jdbcProxy.executeQueryWithoutDatabase(userKey, sql, null);
            final GetProfileFragmentInstancesResponse response = new GetProfileFragmentInstancesResponse();
            final List<ProfileFragmentInstanceInfoDTO> instances = new ArrayList<>();
            for (final List<Object> datas : rs.getDatas()) {
                final ProfileFragmentInstanceInfoDTO dto = new ProfileFragmentInstanceInfoDTO();
                // Columns are matched by name rather than position, so column order does not
                // matter. A row with none of the three names still yields a DTO with null fields,
                // and a non-string cell in a matched column fails the cast.
                for (int i = 0; i < rs.getColumns().size(); i++) {
                    final SqlColumnInfoDTO column = rs.getColumns().get(i);
                    if ("Instances".equals(column.getColumnName())) {
                        dto.setInstanceId((String) datas.get(i));
                    }
                    if ("Host".equals(column.getColumnName())) {
                        dto.setHost((String) datas.get(i));
                    }
                    if ("ActiveTime".equals(column.getColumnName())) {
                        dto.setTime((String) datas.get(i));
                    }
                }
                instances.add(dto);
            }
            response.setInstances(instances);
            return response;
        } catch (Exception e) {
            // Logged with the fragment id, then rethrown unchanged to the caller.
            log.error("获取instance出现异常，fragmentId:{},e:", fragmentId, e);
            throw e;
        }
    }

    /**
     * Backslashes are doubled before quotes are escaped, because otherwise the backslash added in
     * front of each quote would itself be doubled; for example a"b\ becomes a\"b\\.
     */
    private static String escapeStringLiteral(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Settings for one execution; the enclosing class reads the fields directly, while callers use
     * the chained setters Lombok generates.
     */
    @Data
    @Accessors(chain = true)
    public static class ExecuteSqlParam{
        private UserSpaceUserKey userKey;
        private String cluster;
        private String catalog;
        private String database;
        private String sql;
        /**
         * When true, a select's raw result set goes to the download writer and servletResponse
         * receives the file.
         */
        private boolean isDownload;
        /**
         * Non-null without isDownload makes a select stream its JSON result into this response
         * instead of filling the rows of the returned SqlExecuteResponse.
         */
        private HttpServletResponse servletResponse;
        private String downType;
        private boolean preview;
        /**
         * Echoed as the first field of a streamed JSON body.
         */
        private String key;
    }

    /**
     * Runs the script on a worker thread and polls every 300 ms whether
     * userSqlExecuteThreadManager wants this user's tab stopped. If so, the future is cancelled,
     * the statement currently in stmtHook is cancelled and closed, and an InterruptedException is
     * thrown. Errors from the worker come back from submit.get() wrapped in an ExecutionException.
     */
    public SqlExecuteResponse executeSqlInterruptibly(ExecuteSqlParam param, String userId, String tabKey) throws Exception {
        // Shared with the worker, so this thread always sees the latest statement, including the
        // replacement created for streaming.
        AtomicReference<Statement> stmtHook = new AtomicReference<>();
        // A new single-thread executor is created on each call and shut down once the task is in, so its
        // thread ends with the task.
        ExecutorService exec = Executors.newSingleThreadExecutor();
        Future<SqlExecuteResponse> submit = exec.submit(() -> internalExecuteSql(param, stmtHook));
        exec.shutdown();

        while (!submit.isDone()) {
            if (userSqlExecuteThreadManager.isThreadShouldInterrupt(userId, tabKey)) {
                // cancel(true) interrupts the worker thread, but a driver call blocked on the
                // network may not react to an interrupt, which is why the statement itself is
                // cancelled as well.
                submit.cancel(true);
                if (stmtHook.get() != null) {
                    Statement statement = stmtHook.get();
                    statement.cancel();
                    statement.close();
                }
                throw new InterruptedException("Thread has been interrupted.");
            }
            Thread.sleep(300);
        }

        return submit.get();
    }

    /**
     * Same execution on the calling thread; the fresh hook is never read, so nothing can cancel
     * this path from outside.
     */
    public SqlExecuteResponse executeSql(ExecuteSqlParam param) throws Exception {
        return internalExecuteSql(param, new AtomicReference<>());
    }

    /**
     * Splits the script and prepares the session, runs every statement but the last for its side
     * effects only, then routes the last one by its type and by the download and response settings
     * of the param.
     */
    private SqlExecuteResponse internalExecuteSql(ExecuteSqlParam param, AtomicReference<Statement> stmtHook) throws Exception {
        // Reset before any statement of this call runs.
        JdbcExecuteSign.ENABLE_FALLBACK_COMPUTE_GROUP.set(false);
        // The split must yield at least one statement, since the last one is read with get(size -
        // 1) and an empty list makes that call throw.
        List<String> sqlList = SqlSplitter.splitSqlScript(param.sql);
        ConnectionKey connectionKey = userSpaceManager.getConnectionKeyByUserSpaceKey(param.userKey);

        SqlExecuteResponse response = new SqlExecuteResponse();
        StopWatch sw = StopWatch.createStarted();
        Connection connection = null;
        ResultSet resultSet = null;
        // 标记当前创建的 statement 是否使用流式查询
        boolean useStreamRsNow = false;
        try {
            connection = jdbcProxy.getConnection(connectionKey, param.userKey);
            // This first statement carries the version probes, validation and session setup, and
            // each of those calls receives it.
            stmtHook.set(connection.createStatement());
            boolean isSelectDBCloud = clusterVersionComponent.isSelectDBCloudConnection(connectionKey, stmtHook.get());
            boolean isSelectDBEnterpriseCSDA = clusterVersionComponent.isSelectDBEnterpriseCSDArch(connectionKey, stmtHook.get());
            boolean shouldFetchQueryId = true;
            // On that cloud connection type the query id is fetched only when the cluster version
            // is at least SELECTDB_4_0_0; on all other connections it is always fetched.
            if (isSelectDBCloud) {
                shouldFetchQueryId = clusterVersionComponent.isCurClusterVerGreaterThanEqual(param.getUserKey(), connectionKey, stmtHook.get(), ClusterVersionComponent.SELECTDB_4_0_0);
            }
            if (isSelectDBCloud) {
                jdbcSqlExecuteHelper.validCluster(connectionKey, stmtHook.get(), param.cluster);
            }
            if (isSelectDBEnterpriseCSDA) {
                jdbcSqlExecuteHelper.validComputeGroup(connectionKey, stmtHook.get(), param.cluster);
            }

            jdbcProxy.switchCatalog(connectionKey, stmtHook.get(), param.catalog);
            if (isSelectDBCloud || isSelectDBEnterpriseCSDA) {
                jdbcProxy.useDatabaseAndProfile(connectionKey, stmtHook.get(), param.database, param.cluster);
            } else {
                jdbcProxy.useDatabaseAndProfile(connectionKey, stmtHook.get(), param.database);
            }

            // Leading statements run in order on the same statement and their results are
            // discarded; only the last statement shapes the response.
            if (sqlList.size() > 1) {
                for (int i = 0; i < sqlList.size() - 1; i++) {
                    final String sqlValue = sqlList.get(i);
                    jdbcProxy.unifiedExecuteWithFetchResultSet(connectionKey, stmtHook.get(), sqlValue);
                }
            }

            // 判断当前sql是否为查询语句
            final String sqlValue = sqlList.get(sqlList.size() - 1);
            final int execType = jdbcSqlExecuteHelper.executeType(sqlValue);
            final boolean isSelectSql = execType == 1;
            // Only selects that are downloaded or streamed need a row-by-row cursor. For them the
            // timezone is read before the current statement is closed, and a forward-only,
            // read-only statement with fetch size Integer.MIN_VALUE is created, which is how the
            // MySQL Connector/J driver streams rows instead of buffering the whole result.
            boolean shouldSwitchToStreamRs = isSelectSql && (param.isDownload || param.servletResponse != null);
            String timeZone = null;
            // 如果是流式查询相关逻辑，则重新设置 statement
            if (shouldSwitchToStreamRs) {
                // 先保存timezone
                timeZone = jdbcProxy.getTimeZone(stmtHook.get());
                // 关闭之前查询的statement
                stmtHook.get().close();
                // 创建支持下载的statement
                stmtHook.set(connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY));
                // 避免大结果集 OOM
                stmtHook.get().setFetchSize(Integer.MIN_VALUE);
                // 流式查询-中需要再切一次
                jdbcProxy.switchCatalog(connectionKey, stmtHook.get(), param.catalog);
                if (isSelectDBCloud || isSelectDBEnterpriseCSDA) {
                    jdbcProxy.useDatabaseAndProfile(connectionKey, stmtHook.get(), param.database, param.cluster);
                } else {
                    jdbcProxy.useDatabaseAndProfile(connectionKey, stmtHook.get(), param.database);
                }
            }
            // 如果是可下载的select语句，执行查询并返回查询结果
            if (isSelectSql) {
                if (param.isDownload) {
                    // Flagged before the query runs, so the finally block still handles the stream
                    // when the query or the download fails.
                    useStreamRsNow = true;
                    resultSet = jdbcProxy.executeQueryWithoutParsing(connectionKey, stmtHook.get(), sqlValue);
                } else if (param.servletResponse != null) {
                    useStreamRsNow = true;
                    // resultSetHook starts as null; executeSelectSqlStreaming assigns the opened
                    // result set to the param so it can be read back here even on failure.
                    StreamingExecSelectSqlParam streamParam = new StreamingExecSelectSqlParam()
                            .setKey(param.key)
                            .setSql(sqlValue)
                            .setPreview(param.preview)
                            .setUserKey(param.userKey)
                            .setResponse(param.servletResponse)
                            .setSw(sw)
                            .setTimeZone(timeZone)
                            .setExecResponse(response)
                            .setResultSetHook(resultSet)
                            .setStatement(stmtHook.get())
                            .setShouldFetchQueryId(shouldFetchQueryId);
                    try {
                        executeSelectSqlStreaming(streamParam);
                    } finally {
                        // The streamed result set, so that the finally below keeps its unread rows from being drained.
                        resultSet = streamParam.getResultSetHook();
                    }
                } else {
                    // With neither a download nor a servlet response, the select runs with a row
                    // cap and its parsed rows stay in response.
                    executeSelectSql(response, param.userKey, sqlValue, stmtHook.get(), execType, param.preview, shouldFetchQueryId);
                }
            } else {
                unifiedExecuteSqlAndFillResponse(stmtHook.get(), sqlValue, execType, response, connectionKey);
            }
            // A download select writes its raw streamed result set; any other statement downloads
            // the columns and rows already stored in response, if any. The file name part is the
            // current epoch milliseconds.
            if (param.isDownload) {
                SqlQueryDownloadTool.ResultSetOp resultSetOp;
                if (resultSet != null) {
                    resultSetOp = new SqlQueryDownloadTool.OriginResultSetOp(resultSet, timeZone);
                } else {
                    // Without a raw result set, build the download data from the response.
                    JdbcResultSet rs = new JdbcResultSet();
                    rs.setColumns(response.getColumns());
                    rs.setDatas(response.getDatas());
                    resultSetOp = new SqlQueryDownloadTool.JdbcResultSetOp(rs);
                }
                SqlQueryDownloadTool.doDownloadSqlQuery(param.servletResponse, resultSetOp,
                        String.valueOf(System.currentTimeMillis()), param.downType,
                        ConfOptions.QUERY_DOWNLOAD_FILE_SIZE_LIMIT.value());
            }
        } catch (Exception e) {
            // Cancellation by the user surfaces as InterruptedException and is rethrown without an
            // error log.
            if (!(e instanceof InterruptedException)) {
                log.error("执行 sql 出现异常，sql:{} {}:", param.sql, e.getMessage());
            }
            throw e;
        } finally {
            // This has to run before closeConnection, so that closing the streaming result set
            // does not first read through its remaining rows.
            if (useStreamRsNow) {
                // 将流式查询相关字段数据置为完全同步，避免被长时间占用 OOM
                hackInterruptStreamResultSet(resultSet);
            }
            // Closes the statement the hook holds last; the one replaced for streaming was already
            // closed when it was swapped out.
            jdbcProxy.closeConnection(connection, stmtHook.get());
        }
        // Reached only on success; the streaming writer reports its own elapsed time from this
        // same watch while it is still running.
        sw.stop();
        response.setTimeConsuming(sw.getTime() + "ms");
        return response;
    }

    /**
     * MySQL 流式查询-查询结果可能很大，需要在关闭当前流式查询结果集的同时将流式查询相关字段设置为完全同步状态，
     * 降低 socket buffer 堆积，避免堆内内存 OOM。
     */
    private void hackInterruptStreamResultSet(ResultSet rs) throws NoSuchFieldException, IllegalAccessException {
        // Unwraps the HikariCP proxy and then, by reflection on driver-internal fields, sets
        // noMoreRows on a Connector/J streaming row source so a later close treats the stream as
        // fully read. Each check returns early when the object is not of the expected type.
        if (rs == null) {
            return;
        }
        if (rs instanceof ProxyResultSet) {
            // 解开 HikariCP 代理
            Field delegateField = ProxyResultSet.class.getDeclaredField("delegate");
            delegateField.setAccessible(true);
            rs = (ResultSet) delegateField.get(rs);
        }
        if (!(rs instanceof NativeResultset)) {
            return;
        }
        Field rowDataField = NativeResultset.class.getDeclaredField("rowData");
        rowDataField.setAccessible(true);
        Object rowData = rowDataField.get(rs);
        if (!(rowData instanceof ResultsetRowsStreaming)) {
            return;
        }
        Field noMoreRowsField = ResultsetRowsStreaming.class.getDeclaredField("noMoreRows");
        noMoreRowsField.setAccessible(true);
        noMoreRowsField.set(rowData, true);
    }

    private void unifiedExecuteSqlAndFillResponse(Statement stmt, String execSql, int execType, SqlExecuteResponse rsp, ConnectionKey connKey) throws Exception {
        // 先保存timezone
        String timeZone = jdbcProxy.getTimeZone(stmt);
        UfdJdbcResult execRs = jdbcProxy.unifiedExecute(connKey, stmt, execSql);
        // A query result fills columns and datas; anything else fills only the affected-row count,
        // so exactly one of the two parts is set.
        rsp.setExecuteResult(execRs.isQuery());
        rsp.setExecteType(execType);
        if (execRs.isQuery()){
            JdbcResultSet resultSet = execRs.jdbcResultSet(jdbcProxy, timeZone);
            rsp.setColumns(resultSet.getColumns());
            rsp.setDatas(resultSet.getDatas());
        } else {
            rsp.setAffectedRows(execRs.getUpdateCount());
        }
    }

    private void executeSelectSql(SqlExecuteResponse response, UserSpaceUserKey userKey, String execSql,
            Statement statement, Integer executeType, boolean isPreview, boolean shouldFetchQueryId) throws Exception {
        // select语句，填充查询返回结果
        final String limitSql = jdbcSqlExecuteHelper.isSelectCount(execSql) ? execSql :
                jdbcSqlExecuteHelper.sqlLimit(execSql, isPreview ? DEFAULT_PREVIEW_SQLMAX_LIMIT : DEFAULT_SQLMAX_LIMIT);
        // The statement becomes the limited query: count queries run as written, and every other
        // select goes through sqlLimit with 10 rows for preview or 1001 otherwise.
        final String uuid = UUID.randomUUID().toString();
        // A fresh UUID goes into the session context as a trace id before the query runs on the
        // same statement. It is returned as sqlSessionId and later handed to
        // httpSqlExecteComponent to look up the server-side query id.
        final String sessionContext = "set session_context=\"trace_id:" + uuid + "\";";
        response.setSqlSessionId(uuid);
        statement.execute(sessionContext);
        // 先保存timezone
        String timeZone = jdbcProxy.getTimeZone(statement);
        log.info("execute limit sql {}.", limitSql);
        final ResultSet resultSet = statement.executeQuery(limitSql);
        final JdbcResultSet jdbcResultSet = jdbcProxy.parseResultSetWithSizeLimit(response, resultSet, timeZone);
        response.setColumns(jdbcResultSet.getColumns());
        response.setDatas(jdbcResultSet.getDatas());
        if (isPreview) {
            response.setResultType(SqlExecuteResultTypeEnum.PREVIEW_MODE.getCode());
        }
        //获取queryId
        if (shouldFetchQueryId) {
            // A failure here is logged and swallowed; the response is still returned, only without
            // a query id.
            try {
                final String queryId = httpSqlExecteComponent.getQueryId(userKey, uuid);
                log.info("get queryId:{}, sql:{}, seesionContext:{}", queryId, execSql, sessionContext);
                response.setQueryId(queryId);
            } catch (Exception e) {
                log.error("get queryId error, trace_id=,{} sql= {}", uuid, execSql, e);
            }
        } else {
            log.info("skipping getting for sql: {}", execSql);
        }

        response.setExecteType(executeType);
    }

    @Data
    @Accessors(chain = true)
    static class StreamingExecSelectSqlParam {
        private String key;
        private String sql;
        private boolean preview;
        private UserSpaceUserKey userKey;
        private SqlExecuteResponse execResponse;
        /**
         * Started by the caller and still running; its current time is written as timeConsuming.
         */
        private StopWatch sw;
        private String timeZone;
        private HttpServletResponse response;
        private ResultSet resultSetHook;
        private Statement statement;
        private boolean shouldFetchQueryId;
    }

    // 流式查询，将结果逐步写入 HTTP 响应
    private void executeSelectSqlStreaming(StreamingExecSelectSqlParam param) throws Exception {
        // Builds the same limited query as executeSelectSql. It then writes the body in the order
        // the writer's open JSON objects require: key, sqlSessionId, columns, datas, resultType,
        // timeConsuming and queryId, then code and message.
        final String limitSql = jdbcSqlExecuteHelper.isSelectCount(param.sql) ? param.sql :
                jdbcSqlExecuteHelper.sqlLimit(param.sql, param.preview ? DEFAULT_PREVIEW_SQLMAX_LIMIT : DEFAULT_SQLMAX_LIMIT);

        // The writer resets the servlet response and opens the root and data objects, so nothing
        // may have been written to the response before this point.
        SelectSqlResultHttpStreamWriter writer = new SelectSqlResultHttpStreamWriter(param.response);
        try {
            writer.writeKey(param.key);

            final String uuid = UUID.randomUUID().toString();
            final String sessionContext = "set session_context=\"trace_id:" + uuid + "\";";
            // 设置 session context
            param.statement.execute(sessionContext);
            param.execResponse.setSqlSessionId(uuid);
            writer.writeSessionId(uuid);

            log.info("execute limit query sql: {}.", limitSql);
            // Stored on the param at once, so the caller sees the result set even if reading fails
            // afterwards.
            param.resultSetHook = param.statement.executeQuery(limitSql);
            List<SqlColumnInfoDTO> columns = JdbcUtil.extractColumnInfo(param.resultSetHook);
            int columnCount = columns.size();
            param.execResponse.setColumns(columns);
            writer.writeColumns(columns);
            // Column metadata is flushed before any row is read, so the client receives it first.
            writer.flush();

            int flushLineCount = 0;
            int resultLineCount = 0;
            // Sums the byte length of each non-null cell text in the platform default charset;
            // JSON quotes and escapes are not counted.
            long resultSizeInBytes = 0;
            writer.json.writeArrayFieldStart("datas");
            List<String> row = new ArrayList<>();
            // 写出数据行
            try {
                while (param.resultSetHook.next()) {
                    row.clear();
                    for (int i = 1; i <= columnCount; i++) {
                        String columnType = columns.get(i - 1).getColumnType();
                        Object value = JdbcUtil.safeGetObjectFromResultSet(param.resultSetHook, i, columnType);
                        Object formatResult = JdbcUtil.formatJdbcCellValue(columnType, value, param.timeZone);
                        String stringValue = formatResult == null ? null : formatResult.toString();
                        row.add(stringValue);
                        resultSizeInBytes += (stringValue == null ? 0 : stringValue.getBytes().length);
                    }
                    writer.writeResultSetRow(row);
                    flushLineCount++; // 控制 Flush 频率
                    resultLineCount++; // 控制结果集行数和字节数
                    // Flush 条件：累计行数达到 10
                    if (flushLineCount >= 10) {
                        writer.flush();
                    }
                    // 判断是否需要停止接收数据
                    if (resultLineCount >= 1000 || resultSizeInBytes >= 2 * 1024 * 1024) {
                        // Reading stops after 1000 rows or once the cell bytes reach 2 MiB
                        // (2097152). With cells totalling 3000 bytes per row, the check still
                        // passes after 699 rows (2097000 bytes) and stops after row 700 (2100000
                        // bytes).
                        log.warn("jdbc result size is too large, stop returning remaining results.");
                        break;
                    }
                }
            } finally {
                // Closes the datas array even when reading a row throws, so the generator is back
                // inside the data object when failEnd closes it.
                writer.json.writeEndArray();
            }
            writer.flush();

            Integer resultType;
            if (param.preview) {
                resultType = SqlExecuteResultTypeEnum.PREVIEW_MODE.getCode();
            } else {
                // For non-preview results one more row is probed, and a further row means a limit
                // cut the output. Assuming sqlLimit applies the 1001 cap: exactly 1000 rows gives
                // ONE_THOUSAND_WITH_ALL_DATA, and 1001 rows gives ONE_THOUSAND_WITH_PART_DATA. A
                // byte stop at row 700 with rows left gives LESS_THAN_ONE_THOUSAND_WITH_PART_DATA.
                if (param.resultSetHook.next()) {
                    resultType = resultLineCount >= 1000 ?
                            SqlExecuteResultTypeEnum.ONE_THOUSAND_WITH_PART_DATA.getCode()
                            : SqlExecuteResultTypeEnum.LESS_THAN_ONE_THOUSAND_WITH_PART_DATA.getCode();
                } else {
                    resultType = resultLineCount >= 1000 ?
                            SqlExecuteResultTypeEnum.ONE_THOUSAND_WITH_ALL_DATA.getCode()
                            : SqlExecuteResultTypeEnum.LESS_THAN_ONE_THOUSAND_WITH_ALL_DATA.getCode();
                }
            }

            param.execResponse.setResultType(resultType);
            writer.writeResultType(resultType);
            writer.writeTimeConsuming(param.sw.getTime());

            // Lookup failures are only logged, so the body still ends with code 1 and the query id
            // left null.
            String queryId = null;
            if (param.shouldFetchQueryId) {
                try {
                    queryId = httpSqlExecteComponent.getQueryId(param.userKey, uuid);
                    log.info("get queryId:{}, sql:{}, sessionContext:{}", queryId, param.sql, sessionContext);
                } catch (Exception e) {
                    log.error("get queryId error trace_id={},  sql= {}", uuid, param.sql, e);
                }
            } else {
                log.info("skipping getting for sql: {}", param.sql);
            }

            param.execResponse.setQueryId(queryId);
            writer.writeQueryId(queryId);
            writer.successEnd();
        } catch (Exception ex) {
            // The exception's message becomes the body's message with code 0, and the exception is
            // still rethrown to internalExecuteSql.
            writer.failEnd(ex);
            throw ex;
        } finally {
            // Runs on success and failure alike, closing the generator and the servlet output
            // stream.
            writer.close();
        }
    }

    private Object safeGetObjectFromResultSet(ResultSet rs, int idx, String columnType) throws Exception {
        try {
            return rs.getObject(idx);
        } catch (SQLException ex) {
            if ("DATE".equals(columnType) && ex.getMessage() != null && "YEAR".equals(ex.getMessage())) {
                return rs.getString(idx);
            } else if ("TIME".equalsIgnoreCase(columnType) &&
                    ExceptionUtil.messageContainsAllIgnoreCase(ex, "invalid TIME value")) {
                return rs.getString(idx);
            } else {
                throw ex;
            }
        } catch (NumberFormatException ex) {
            if (ExceptionUtil.messageContainsAllIgnoreCase(ex, "For input string: \"inf")) {
                return "inf";
            } else if (ExceptionUtil.messageContainsAllIgnoreCase(ex, "For input string: \"-inf")) {
                return "-inf";
            } else {
                return ex.getMessage();
            }
        }
    }

    /**
     * Writes one JSON object, {"data":{...},"code":...,"message":...}, into the servlet output
     * stream piece by piece. Callers must write the data fields between the constructor and
     * successEnd or failEnd, since those two close the data object first.
     */
    class SelectSqlResultHttpStreamWriter {
        private HttpServletResponse response;
        private OutputStream out;
        private JsonGenerator json;

        SelectSqlResultHttpStreamWriter(HttpServletResponse response) throws IOException {
            this.response = response;
            // Under the servlet API, reset clears any buffered body, status and headers already
            // set, and throws IllegalStateException if the response is already committed.
            response.reset();
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");
            out = response.getOutputStream();
            json = new JsonFactory().createGenerator(out, JsonEncoding.UTF8);
            // 开始接口返回数据主体
            json.writeStartObject();
            json.writeObjectFieldStart("data");
        }

        void writeKey(String key) throws IOException {
            json.writeStringField("key", key);
        }

        void writeSessionId(String sessionId) throws IOException {
            json.writeStringField("sqlSessionId", sessionId);
        }

        void writeResultType(Integer resultType) throws IOException {
            json.writeNumberField("resultType", resultType);
        }

        void writeTimeConsuming(long ms) throws IOException {
            json.writeStringField("timeConsuming", ms + "ms");
        }

        void writeQueryId(String queryId) throws IOException {
            json.writeStringField("queryId", queryId);
        }

        void writeColumns(List<SqlColumnInfoDTO> columns) throws IOException {
            json.writeArrayFieldStart("columns");
            try {
                for (SqlColumnInfoDTO column : columns) {
                    json.writeStartObject();
                    try {
                        json.writeStringField("columnName", column.getColumnName());
                        json.writeStringField("columnType", column.getColumnType());
                    } finally {
                        json.writeEndObject();
                    }
                }
            } finally {
                json.writeEndArray();
            }
        }

        /**
         * Each cell is written as a JSON string, or as JSON null when the cell is null.
         */
        void writeResultSetRow(List<String> rows) throws IOException {
            json.writeStartArray();
            try {
                for (String cell : rows) {
                    json.writeString(cell);
                }
            } finally {
                json.writeEndArray();
            }
        }

        /**
         * Closes data, adds code 1 and message SUCCESS, then closes the root object.
         */
        void successEnd() throws IOException {
            json.writeEndObject();
            json.writeNumberField("code", 1);
            json.writeStringField("message", "SUCCESS");
            json.writeEndObject();
        }

        void failEnd(Exception ex) throws IOException {
            json.writeEndObject();
            json.writeNumberField("code", 0);
            json.writeStringField("message", ex.getMessage());
            json.writeEndObject();
        }

        /**
         * The generator buffers its own output, so it is flushed into the stream before the stream
         * is flushed to the client.
         */
        void flush() throws IOException {
            json.flush();
            out.flush();
        }

        /**
         * Flushes first so buffered rows reach the client, then closes the generator and the
         * stream.
         */
        void close() throws IOException {
            flush();
            json.close();
            out.close();
        }
    }
}
