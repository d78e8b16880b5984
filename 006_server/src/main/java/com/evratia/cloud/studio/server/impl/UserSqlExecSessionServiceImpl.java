/*
 * Runs users' SQL on long-lived JDBC sessions, one connection and one statement per session, kept
 * in an in-memory map keyed by session id. createSession opens the session, and executeSql runs
 * one statement at a time on a worker thread while the caller's thread polls a hook that
 * internalCloseSession can flag to cancel it. Select results are written to per-execution CSV
 * files named sessionId-execId.csv in the temp query directory and streamed back by
 * downloadSqlExecuteRsData. Batch downloads run a whole script on a throwaway session that is
 * closed after streaming. Two scheduled sweeps close sessions that are too old or have had no
 * heartbeat.
 */
package com.evratia.cloud.studio.server.impl;

import com.opencsv.CSVWriter;
import com.opencsv.CSVWriterBuilder;
import com.opencsv.ICSVWriter;
import com.evratia.cloud.studio.api.sqlquery.QueryHistoryType;
import com.evratia.cloud.studio.api.sqlquery.request.CreateSqlSessionRequest;
import com.evratia.cloud.studio.api.sqlquery.request.ExecSessionSqlRequest;
import com.evratia.cloud.studio.api.sqlquery.request.SqlExecuteDownloadRequest;
import com.evratia.cloud.studio.api.sqlquery.response.ExecSessionSqlResponse;
import com.evratia.cloud.studio.api.sqlquery.response.SqlColumnInfoDTO;
import com.evratia.cloud.studio.common.auth.TokenUtil;
import com.evratia.cloud.studio.common.conf.ConfOptions;
import com.evratia.cloud.studio.common.connect.ConnectionKey;
import com.evratia.cloud.studio.common.connect.UserSpaceManager;
import com.evratia.cloud.studio.common.connect.UserSpaceUserKey;
import com.evratia.cloud.studio.common.constans.SpaceTypeEnum;
import com.evratia.cloud.studio.common.dao.QueryHistoryRepository;
import com.evratia.cloud.studio.common.exception.BusinessException;
import com.evratia.cloud.studio.common.pojo.QueryHistoryEntity;
import com.evratia.cloud.studio.common.porxy.JdbcProxy;
import com.evratia.cloud.studio.common.sqls.SqlSplitter;
import com.evratia.cloud.studio.common.utils.IdGenerator;
import com.evratia.cloud.studio.common.utils.JdbcUtil;
import com.evratia.cloud.studio.common.utils.UuidUtil;
import com.evratia.cloud.studio.server.UserSqlExecSessionService;
import com.evratia.cloud.studio.server.component.ClusterVersionComponent;
import com.evratia.cloud.studio.server.component.HttpSqlExecteComponent;
import com.evratia.cloud.studio.server.component.JdbcSqlExecuteHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

@Slf4j
@Component
public class UserSqlExecSessionServiceImpl implements UserSqlExecSessionService {

    @Autowired
    private UserSpaceManager userSpaceManager;
    @Autowired
    private JdbcProxy jdbcProxy;
    @Autowired
    private ClusterVersionComponent clusterVersionComp;
    @Autowired
    private JdbcSqlExecuteHelper jdbcSqlExecuteHelper;
    @Autowired
    private HttpSqlExecteComponent httpSqlExecuteComp;
    @Autowired
    private IdGenerator idGenerator;
    @Autowired
    private QueryHistoryRepository queryHistoryRepository;


    /**
     * Live sessions by session id; every close path goes through internalCloseSession, which
     * removes the entry and releases its connection and files.
     */
    private ConcurrentMap<String, SessionContext> sessions = new ConcurrentHashMap<>();
    /**
     * Executions in progress, keyed by (sessionId, execId); an entry exists only while executeSql
     * runs, which is how idle cleanup tells a busy session from an idle one.
     */
    private ConcurrentMap<Pair<String, String>, ThreadHook> sqlThreadHooks = new ConcurrentHashMap<>();

    /**
     * Per-session state; the fluent accessors return the context itself, which lets createSession
     * chain setters and lets computeIfPresent callbacks return the updated context.
     */
    @Data
    @Accessors(fluent = true)
    private class SessionContext {
        private UserSpaceUserKey userKey;
        private CreateSqlSessionRequest spec;
        private AtomicReference<Connection> connection;
        private AtomicReference<Statement> statement;
        private boolean isSelectDBCloud;
        private boolean isSelectDBEnterpriseCSDA;
        private String timeZone;
        /**
         * Epoch milliseconds of the last create, execute, download or heartbeat call; compared
         * against the idle limit every five seconds.
         */
        private long lastHeartbeatTs;
        /**
         * Epoch milliseconds when the session was created; this, not the heartbeat, decides the
         * hourly lifetime sweep.
         */
        private long createTs;
        /**
         * Set only for batch download sessions, so the idle sweep leaves them open while the
         * script runs and streams.
         */
        private boolean skipHeartBeat = false;
        // when sql execution in batch mode, the trace id and queryId is not needed.
        private boolean shouldFetchQueryId;
    }

    /**
     * Cancellation flag for one execution; internalCloseSession sets shouldInterrupt and the
     * polling loop in executeSql reads it.
     */
    @Data
    private static class ThreadHook {
        private Thread thread;
        private boolean shouldInterrupt = false;

        public ThreadHook(Thread thread) {
            this.thread = thread;
        }
    }

    /**
     * Deletes and recreates the temp query directory at startup, so result files from an earlier
     * run cannot be downloaded or mixed with new ones.
     */
    @PostConstruct
    public void init() throws IOException {
        log.info("clear temp query file dir: {}", ConfOptions.TEMP_QUERY_FILE_DIR.value());
        File tmpDir = new File(ConfOptions.TEMP_QUERY_FILE_DIR.value());
        FileUtils.deleteDirectory(tmpDir);
        FileUtils.forceMkdir(tmpDir);
    }

    /**
     * On shutdown every session is closed, which also flags its running executions and deletes its
     * temp files.
     */
    @PreDestroy
    public void close() {
        sessions.keySet().forEach(this::internalCloseSession);
    }

    // 间隔 1 小时扫描 session 过期情况
    @Scheduled(fixedDelay = 3600 * 1000)
    public void clearExpiredSession() {
        // Cutoff in milliseconds; with a configured lifetime of 3600 seconds, any session created
        // more than 3,600,000 ms ago is closed, even if it is busy or heartbeating.
        long expiredTs = System.currentTimeMillis() - ConfOptions.SQL_QUERY_SESSION_EXPIRED_SEC.value() * 1000;
        List<String> expireSessionIds = sessions.entrySet().stream()
                .filter(e -> e.getValue().createTs() < expiredTs)
                .map(Map.Entry::getKey).collect(Collectors.toList());
        if (expireSessionIds.isEmpty()) {
            return;
        }
        log.info("clear expired session ids: {}", String.join(",", expireSessionIds));
        expireSessionIds.forEach(this::internalCloseSession);
    }

    // 间隔 5 秒扫描 session 闲置情况
    @Scheduled(fixedDelay = 5 * 1000)
    public void clearIdleSession() {
        // Same cutoff scheme with the idle limit; sessions marked skipHeartBeat are never selected
        // here.
        long expiredTs = System.currentTimeMillis() - ConfOptions.SQL_QUERY_SESSION_IDLE_SEC.value() * 1000;
        List<String> expiredSessionIds = sessions.entrySet().stream()
                .filter(e -> !e.getValue().skipHeartBeat())
                .filter(e -> e.getValue().lastHeartbeatTs() < expiredTs)
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
        Set<String> inRunningSessionIds = sqlThreadHooks.keySet().stream()
                .map(Pair::getLeft).collect(Collectors.toSet());
        // Sessions with a statement still running are spared even if the client stopped
        // heartbeating; they become eligible again once executeSql removes their hook.
        expiredSessionIds.removeAll(inRunningSessionIds);
        if (expiredSessionIds.isEmpty()) {
            return;
        }
        log.info("clear expired idled session ids: {}", String.join(",", expiredSessionIds));
        expiredSessionIds.forEach(this::internalCloseSession);
    }

    @Override
    public String createSession(CreateSqlSessionRequest request) throws Exception {
        // Parameters are checked before any connection is taken, so bad requests open nothing.
        request.validParams();
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        ConnectionKey connKey = userSpaceManager.getConnectionKeyByUserSpaceKey(userKey);

        Connection connection = null;
        Statement statement = null;
        // New sessions always fetch trace and query ids; batch download sessions switch this off
        // right after creation.
        boolean shouldFetchQueryId = true;
        boolean isSelectDBCloud;
        boolean isSelectDBEnterpriseCSDA;
        String timeZone;
        try {
            // The pooled connection is closed by try-with-resources once a copy has been made with
            // the user's name and cached password, so the session owns a connection of its own.
            try (Connection tmpConnection = jdbcProxy.getConnection(connKey, userKey)) {
                String password = userSpaceManager.getPasswordCache(userKey);
                connection = JdbcUtil.copyConnection(tmpConnection, userKey.getUserName(), password);
            }
            // A forward-only, read-only statement is created once and reused for every statement
            // this session runs, including cancellation.
            statement = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            statement.setFetchSize(Integer.MIN_VALUE);

            // The two cluster-type flags are probed on the new statement and decide both the
            // validation and the form of useDatabaseAndProfile below.
            isSelectDBCloud = clusterVersionComp.isSelectDBCloudConnection(connKey, statement);
            isSelectDBEnterpriseCSDA = clusterVersionComp.isSelectDBEnterpriseCSDArch(connKey, statement);
            timeZone = jdbcProxy.getTimeZone(statement);

            if (isSelectDBCloud) {
                jdbcSqlExecuteHelper.validCluster(connKey, statement, request.getCluster());
            }
            if (isSelectDBEnterpriseCSDA) {
                jdbcSqlExecuteHelper.validComputeGroup(connKey, statement, request.getCluster());
            }
            // The catalog is switched before the database is selected, so the database name is
            // resolved within the requested catalog.
            jdbcProxy.switchCatalog(connKey, statement, request.getCatalog());
            if (!isSelectDBCloud && !isSelectDBEnterpriseCSDA) {
                jdbcProxy.useDatabaseAndProfile(connKey, statement, request.getDatabase());
            } else {
                jdbcProxy.useDatabaseAndProfile(connKey, statement, request.getDatabase(), request.getCluster());
            }
        } catch (Exception e) {
            log.error("Fail to create sql execution session, request={}", request, e);
            // connection and statement may still be null if the failure came early; whatever was
            // opened is released before the error is rethrown.
            jdbcProxy.closeConnection(connection, statement);
            throw new BusinessException("Fail to create sql execution session: %s", e.getMessage());
        }

        // A caller-supplied session id is kept as is; otherwise a new UUID is used.
        String sessionId = Optional.ofNullable(request.getSessionId()).orElse(UuidUtil.newUuidString());
        SessionContext context = new SessionContext()
                .userKey(userKey)
                .spec(request)
                .connection(new AtomicReference<>(connection))
                .statement(new AtomicReference<>(statement))
                .isSelectDBCloud(isSelectDBCloud)
                .isSelectDBEnterpriseCSDA(isSelectDBEnterpriseCSDA)
                .shouldFetchQueryId(shouldFetchQueryId)
                .timeZone(timeZone)
                .lastHeartbeatTs(System.currentTimeMillis())
                .createTs(System.currentTimeMillis());
        // Reusing an existing id replaces that session, and the replaced session's connection and
        // statement are closed here.
        Optional.ofNullable(sessions.put(sessionId, context))
                .ifPresent(old -> jdbcProxy.closeConnection(old.connection().get(), old.statement().get()));
        log.info("create sql execute session: {}", request);
        return sessionId;
    }

    @Override
    public Boolean closeSession(String sessionId) {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        SessionContext context = sessions.get(sessionId);
        // A session owned by another user is reported like a missing one, returning false without
        // closing it.
        if (context == null || !context.userKey().equals(userKey)) {
            return false;
        }
        return internalCloseSession(sessionId);
    }

    private boolean internalCloseSession(String sessionId) {
        // Running executions of this session are flagged first; their polling loops then cancel
        // the statement and end with an error response.
        sqlThreadHooks.keySet().stream()
                .filter(key -> key.getLeft().equals(sessionId))
                .forEach(key ->
                        sqlThreadHooks.computeIfPresent(key, (k, v) -> {
                            log.info("interrupt sql execution thread, sessionId={}, execId={}", key.getLeft(),
                                    key.getRight());
                            v.shouldInterrupt = true;
                            return v;
                        })
                );

        // remove is atomic, so when two callers close the same id only one gets the context and
        // releases the connection; the other gets false.
        SessionContext context = sessions.remove(sessionId);
        if (context == null) {
            return false;
        }
        log.info("close sql execute session: {}", sessionId);
        Connection connection = context.connection().get();
        Statement statement = context.statement().get();
        jdbcProxy.closeConnection(connection, statement);
        log.info("clear temp query file for sessionId:  {}", sessionId);
        // Result files are matched by the sessionId plus hyphen prefix, which removes every
        // execution's CSV from this session; a failed delete is logged and the rest continue.
        Path tempDir = Paths.get(ConfOptions.TEMP_QUERY_FILE_DIR.value());
        if (Files.exists(tempDir) && Files.isDirectory(tempDir)) {
            try (Stream<Path> stream = Files.list(tempDir)) {
                stream
                        .filter(file -> Files.isRegularFile(file))
                        .filter(path -> path.getFileName().toString().startsWith(sessionId + "-"))
                        .forEach(path -> {
                            try {
                                Files.delete(path);
                            } catch (IOException e) {
                                log.warn("Fail to delete temp query file for sessionId: {}, file: {}, error: {}",
                                        sessionId, path, e.getMessage());
                            }
                        });
            } catch (IOException e) {
                log.warn("Fail to delete temp query files for sessionId: {}, error: {}", sessionId, e.getMessage());
            }
        }
        return true;
    }

    @Override
    public Boolean closeCurrentUserSessions() {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        return closeSpecialUserSessions(userKey);
    }

    @Override
    public Boolean closeSpecialUserSessions(UserSpaceUserKey userKey) {
        // Ids are collected first and closed afterwards, so the map is not changed while it is
        // being streamed.
        Set<String> shouldCloseSessionIds = sessions.entrySet().stream()
                .filter(e -> e.getValue().userKey().equals(userKey))
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
        if (!shouldCloseSessionIds.isEmpty()) {
            log.info("close all current user({}) sessions: [{}]", userKey, String.join(",", shouldCloseSessionIds));
            shouldCloseSessionIds.forEach(this::internalCloseSession);
        }
        return true;
    }

    @Override
    public Boolean closeAllSessions() {
        log.info("close all sql execute sessions");
        sessions.keySet().forEach(this::internalCloseSession);
        return true;
    }

    @Override
    public Boolean heartbeatSession(String sessionId) {
        // Returns true even when the id is unknown, since updateSessionHeartbeat does nothing for
        // a missing session.
        updateSessionHeartbeat(sessionId);
        return true;
    }

    private void updateSessionHeartbeat(String sessionId) {
        // computeIfPresent refreshes the timestamp atomically and never recreates a session
        // removed by a concurrent close.
        sessions.computeIfPresent(sessionId, (k, v) -> v.lastHeartbeatTs(System.currentTimeMillis()));
    }

    private String getTempQueryRsFilePath(String sessionId, String execId) {
        // The name is sessionId-execId.csv; internalCloseSession relies on this prefix to delete a
        // session's files.
        return Paths.get(ConfOptions.TEMP_QUERY_FILE_DIR.value(), sessionId + "-" + execId + ".csv").toString();
    }

    @Override
    public ExecSessionSqlResponse executeSql(ExecSessionSqlRequest request) throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        request.checkParam();

        SessionContext context = sessions.get(request.getSessionId());
        if (context == null || !context.userKey().equals(userKey)) {
            throw new BusinessException("Sql execution session not exist or is expired");
        }
        updateSessionHeartbeat(request.getSessionId());
        List<String> sqls = SqlSplitter.splitSqlScript(request.getSql());
        // Exactly one statement is accepted per call; a script that splits into zero or several
        // statements is rejected before anything runs.
        if (sqls.size() != 1) {
            throw new BusinessException("Request contains more than one sql");
        }

        String execId = UuidUtil.newUuidString();
        Pair<String, String> threadKey = Pair.of(request.getSessionId(), execId);
        // The hook is registered before the worker starts, so a close arriving at any moment can
        // flag this execution.
        sqlThreadHooks.put(threadKey, new ThreadHook(Thread.currentThread()));

        ExecSessionSqlResponse rsp;
        try {
            // A fresh single-thread executor per call; shutdown right after submit lets its thread
            // end once the task finishes, without blocking here.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            Future<ExecSessionSqlResponse> rspFuture = executor.submit(() -> {
                return this.internalExecuteSql(request, userKey, execId);
            });
            executor.shutdown();

            while (!rspFuture.isDone()) {
                // A missing hook is treated as an interrupt request, the same as a hook whose flag
                // was set.
                boolean isInterrupted = Optional.ofNullable(sqlThreadHooks.get(threadKey))
                        .map(hook -> hook.shouldInterrupt)
                        .orElse(true);
                if (isInterrupted) {
                    // Cancelling the future alone may not stop a blocking JDBC call, so the shared
                    // statement is also cancelled and closed; the thrown exception becomes a
                    // failed response in the catch below.
                    rspFuture.cancel(true);
                    if (context.statement.get() != null) {
                        Statement statement = context.statement.get();
                        statement.cancel();
                        statement.close();
                        log.info("[sessionId={}][execId={}] sql execution has been interrupted",
                                request.getSessionId(), execId);
                        throw new Exception("sql execution has been interrupted!");
                    }
                }
                // Polls every 300 ms, so a close request takes effect within roughly that delay.
                Thread.sleep(300);
            }
            rsp = rspFuture.get();
        } catch (Throwable e) {
            String errMsg;
            // Errors raised inside the worker arrive wrapped in ExecutionException; the cause's
            // message is reported so the user sees the database error.
            if (e instanceof ExecutionException && e.getCause() != null) {
                errMsg = e.getCause().getMessage();
            } else {
                errMsg = e.getMessage();
            }
            log.error("[sessionId={}][execId={}] execute sql fail, sql: {}", request.getSessionId(), execId,
                    request.getSql(), e);
            rsp = new ExecSessionSqlResponse().setSuccess(false).setErrMsg(errMsg);
        } finally {
            // Removing the hook in every outcome lets the idle sweep consider this session again.
            sqlThreadHooks.remove(threadKey);
        }
        // Only successful selects count as having a profile; a failure gets the SqlExecuteFail
        // reason, and a successful non-select, or a select whose flag is unset, gets
        // UnSupportedSql.
        boolean hasProfile = rsp.isSuccess() && rsp.getIsSelectSql() != null && rsp.getIsSelectSql();
        String noProfileReason = "";
        if (!hasProfile) {
            noProfileReason = !rsp.isSuccess() ? "NoProfile.SqlExecuteFail" : "NoProfile.UnSupportedSql";
        }
        // A history row is saved for every execution, failed or interrupted ones included; the
        // trace id, null when none was set, fills the session id column.
        QueryHistoryEntity queryHistoryEntity = new QueryHistoryEntity()
                .setId(idGenerator.snowflakeId())
                .setQueryId(rsp.getQueryId())
                .setSessionId(rsp.getTraceId())
                .setUserId(userKey.getUserName())
                .setSqlDatabase(context.spec().getDatabase())
                .setSqlRows(rsp.getRowCount())
                .setSqlStatement(request.getSql())
                .setTimeConsuming(Optional.ofNullable(rsp.getExecCostMs()).map(cost -> cost + "ms").orElse(""))
                .setStatus(rsp.isSuccess() ? 1 : 0)
                .setErrorMessage(rsp.getErrMsg())
                .setType(QueryHistoryType.SqlEditor.name())
                .setSubmitId(context.spec.getSubmitId())
                .setHasProfile(hasProfile ? 1 : 0)
                .setNoProfileReason(noProfileReason)
                .setStartTime(new Date());
        // In cloud-family spaces the user space is the warehouse and the requested cluster is the
        // cluster; otherwise the user space id is stored as the cluster.
        if (ConfOptions.SPACE_TYPE.value().isCloudFamily()) {
            queryHistoryEntity.setWarehouseId(userKey.getUserSpaceId());
            queryHistoryEntity.setClusterId(context.spec().getCluster());
        } else {
            queryHistoryEntity.setClusterId(userKey.getUserSpaceId());
        }
        queryHistoryRepository.save(queryHistoryEntity);
        // The heartbeat is refreshed again because a long statement could otherwise leave the
        // session looking idle once the hook is gone.
        updateSessionHeartbeat(request.getSessionId());
        rsp.setSubmitId(context.spec().getSubmitId());
        return rsp;
    }

    private ExecSessionSqlResponse internalExecuteSql(ExecSessionSqlRequest request, UserSpaceUserKey userKey,
            String execId) throws Exception {
        // Looked up again on the worker thread; if the session was closed in the meantime this
        // throws and the caller records a failed execution.
        SessionContext context = getSessionContext(request.getSessionId());
        ExecSessionSqlResponse rsp = new ExecSessionSqlResponse();
        rsp.setExecId(execId);
        String actSql = request.getSql();
        // Only an executeType result of 1 is treated as a select; count queries are left
        // untouched, and other selects get the request's limit applied.
        boolean isSelectSql = jdbcSqlExecuteHelper.executeType(actSql) == 1;
        if (isSelectSql) {
            actSql = jdbcSqlExecuteHelper.isSelectCount(actSql) ? actSql
                    : jdbcSqlExecuteHelper.sqlLimit(actSql, request.getHandledLimit());
        }
        log.info("[sessionId={}][execId={}]  execute user sql: {}", request.getSessionId(), execId, actSql);
        rsp.setIsSelectSql(isSelectSql);
        rsp.setActualSql(actSql);

        Statement stmt = context.statement().get();
        StopWatch sw = StopWatch.createStarted();
        // The watch is suspended while the trace id is set, so execCostMs covers only the user's
        // statement and reading its rows.
        sw.suspend();
        // 设置 traceId
        if (context.shouldFetchQueryId && isSelectSql) {
            String traceId = UuidUtil.newUuid();
            String setTraceIdSql = String.format("set session_context=\"trace_id:%s\";", traceId);
            log.info("[sessionId={}][execId={}] execute set trace id sql: {}", request.getSessionId(), execId,
                    setTraceIdSql);
            stmt.execute(setTraceIdSql);
            rsp.setTraceId(traceId);
        }
        sw.resume();
        boolean hasResult = stmt.execute(actSql);
        ResultSet resultSet = stmt.getResultSet();
        rsp.setHasExecResult(hasResult);
        List<SqlColumnInfoDTO> columns = JdbcUtil.extractColumnInfo(resultSet);
        rsp.setColumns(columns);
        // Three outcomes: no result set gives only the update count; a result from a non-select,
        // such as a show command, is returned in memory; a select is streamed to the CSV file
        // instead.
        if (!hasResult) {
            int updateCount = stmt.getUpdateCount();
            rsp.setAffectedRows(updateCount);
            rsp.setRowCount(0);
            rsp.setExecCostMs(sw.getTime());
        } else if (!isSelectSql) {
            List<List<Object>> datas = new ArrayList<>();
            while (resultSet.next()) {
                List<Object> data = JdbcUtil.parseJdbcRowData(resultSet, columns, context.timeZone());
                datas.add(data);
            }
            rsp.setDatas(datas);
            rsp.setRowCount(datas.size());
            rsp.setExecCostMs(sw.getTime());
        } else {
            // Rows go to disk without a header, so the response carries only the count and
            // columns; the file is fetched later with this execId.
            String tmpRsFile = getTempQueryRsFilePath(request.getSessionId(), execId);
            int rowCount = 0;
            try (CSVWriter writer = new CSVWriter(new OutputStreamWriter(new BufferedOutputStream(
                    Files.newOutputStream(Paths.get(tmpRsFile))), StandardCharsets.UTF_8))) {
                while (resultSet.next()) {
                    rowCount++;
                    String[] data = JdbcUtil.parseJdbcRowDataAsString(resultSet, columns, context.timeZone())
                            .toArray(new String[0]);
                    writer.writeNext(data);
                }
            }
            rsp.setRowCount(rowCount);
            rsp.setExecCostMs(sw.getTime());

            // A failed query id lookup is only logged; the execution still reports success with no
            // query id.
            if (rsp.getTraceId() != null) {
                try {
                    String queryId = httpSqlExecuteComp.getQueryId(userKey, rsp.getTraceId());
                    rsp.setQueryId(queryId);
                    log.info("[sessionId={}][execId={}] get query id: {}", request.getSessionId(), execId, queryId);
                } catch (Exception e) {
                    log.error("[sessionId={}][execId={}] fail to get queryId for traceId: {}", request.getSessionId(),
                            execId, rsp.getTraceId());
                }
            }
        }
        rsp.setSuccess(true);
        return rsp;
    }

    @Override
    public ResponseEntity<StreamingResponseBody> downloadSqlExecuteRsData(String sessionId, String execId)
            throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        SessionContext context = sessions.get(sessionId);
        if (context == null || !context.userKey().equals(userKey)) {
            throw new BusinessException("Sql execution session not exist or is expired");
        }
        updateSessionHeartbeat(sessionId);
        // The file exists only for successful selects, since other statements write no CSV.
        File tmpFile = new File(getTempQueryRsFilePath(sessionId, execId));
        if (!tmpFile.exists()) {
            throw new BusinessException("Sql execution result file not exist");
        }
        String fileName = tmpFile.getName();
        // The file is opened only when Spring writes the response body, in 1 KB chunks.
        StreamingResponseBody stream = out -> {
            try (InputStream inputStream = Files.newInputStream(tmpFile.toPath())) {
                byte[] buffer = new byte[1024];
                int length;
                while ((length = inputStream.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                }
            }
        };
        return ResponseEntity.ok()
                .contentType(MediaType.APPLICATION_OCTET_STREAM)
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=" + fileName)
                .body(stream);
    }

    /**
     * Unlike the public entry points this does no user check and throws a plain Exception when the
     * session is gone.
     */
    private SessionContext getSessionContext(String sessionId) throws Exception {
        SessionContext context = sessions.get(sessionId);
        if (context == null) {
            throw new Exception(String.format("sql execution session(%s) has been close", sessionId));
        }
        return context;
    }

    @Override
    public ResponseEntity<StreamingResponseBody> downloadBatchSqlScriptExecutionResult(
            SqlExecuteDownloadRequest request) throws Exception {
        TokenUtil.getCurrentUserKey();
        request.validParams();
        List<String> sqlList = SqlSplitter.splitSqlScript(request.getSqlStatement());
        // Reusing a submit id gives the same session id, so createSession replaces and closes any
        // earlier download session with that id.
        String sessionId = "download-exec-" + Optional.ofNullable(request.getSubmitId()).orElse(
                UuidUtil.newUuidString());
        this.createSession(request.genCreateSqlSessionRequest(sessionId));
        // 下载结果的 session 不参与心跳超时清理，也不获取 queryId
        sessions.computeIfPresent(sessionId, (id, ctx) -> ctx.skipHeartBeat(true).shouldFetchQueryId(false));
        log.info("download sqls batch execution result at session: {}, req: {}", sessionId, request);
        String execId = UuidUtil.newUuidString();
        String tmpRsFile = getTempQueryRsFilePath(sessionId, execId);
        try {
            // Every statement but the last runs only for its effects; a three-statement script
            // runs the first two and writes the third's result. An empty script makes the index
            // -1, and that exception goes through the catch below.
            if (sqlList.size() > 1) {
                for (int i = 0; i < sqlList.size() - 1; i++) {
                    String sql = sqlList.get(i);
                    log.info("[sessionId={}] execute sql that don't fetch result: {}", sessionId, sql);
                    getSessionContext(sessionId).statement().get().execute(sql);
                }
            }
            String lastSql = sqlList.get(sqlList.size() - 1);
            log.info("[sessionId={}] execute last sql that fetch result into {} , sql:  {}, ", sessionId, tmpRsFile,
                    lastSql);
            SessionContext context = sessions.get(sessionId);
            Statement stmt = context.statement().get();
            boolean hasResult = stmt.execute(lastSql);
            // CRLF line ends are set explicitly; the byte estimate below adds four bytes per line
            // on the basis of this setting.
            try (ICSVWriter writer = new CSVWriterBuilder(new OutputStreamWriter(new BufferedOutputStream(
                    Files.newOutputStream(Paths.get(tmpRsFile))), StandardCharsets.UTF_8)).withLineEnd("\r\n").build()) {
                if (hasResult) {
                    ResultSet resultSet = stmt.getResultSet();
                    List<SqlColumnInfoDTO> columns = JdbcUtil.extractColumnInfo(resultSet);
                    String[] header = columns.stream().map(SqlColumnInfoDTO::getColumnName).toArray(String[]::new);
                    writer.writeNext(header);
                    writer.flush();
                    long totalBytesWritten = 0;
                    // A limit of zero or less disables the size check.
                    long fileLimit = ConfOptions.QUERY_DOWNLOAD_FILE_SIZE_LIMIT.value();
                    while (resultSet.next()) {
                        String[] data = JdbcUtil.parseJdbcRowDataAsString(resultSet, columns, context.timeZone())
                                .toArray(new String[0]);
                        writer.writeNext(data);
                        // Each field is written quoted and each line ends in CRLF.
                        totalBytesWritten += (String.join("\",\"", data).getBytes(StandardCharsets.UTF_8).length + 4);
                        if (fileLimit > 0 && totalBytesWritten > fileLimit) {
                            log.warn("[sessionId={}]  download sql execution result reach file size limit bytes: {}, currentBytes: {}",
                                    sessionId, fileLimit, totalBytesWritten);
                            // The check runs after the row is written, so the file can pass the
                            // limit by at most one row.
                            break;
                        }
                    }
                } else {
                    // Statements without a result set still produce a file: a one-column CSV
                    // holding the update count.
                    String[] header = {"Affected Rows"};
                    String[] row = {String.valueOf(stmt.getUpdateCount())};
                    writer.writeNext(header);
                    writer.writeNext(row);
                }
            }
        } catch (Exception e) {
            // A failed statement closes the download's session here; a good download closes it once streamed.
            internalCloseSession(sessionId);
            throw e;
        }

        StreamingResponseBody stream = out -> {
            try (InputStream inputStream = Files.newInputStream(Paths.get(tmpRsFile))) {
                byte[] buffer = new byte[8192];
                int length;
                while ((length = inputStream.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                }
            } finally {
                // Closing the session here also deletes this temp file, since its name starts with
                // the session id and a hyphen; it runs after streaming ends, normally or by error.
                internalCloseSession(sessionId);
            }
        };
        return ResponseEntity.ok()
                .contentType(MediaType.APPLICATION_OCTET_STREAM)
                .header(HttpHeaders.CONTENT_DISPOSITION,
                        "attachment; filename=" + Paths.get(tmpRsFile).getFileName())
                .body(stream);
    }
}
