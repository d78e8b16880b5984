/*
 * Serves audit-log queries, configuration and on/off switching from the database's built-in audit
 * log in the `__internal_schema.audit_log` table. The feature counts as enabled when the
 * `enable_audit_plugin` global variable parses as true, and switching on or off just sets that
 * variable. Each history entry point checks first that the feature is on and the table exists,
 * then passes the fixed schema and table to inherited `AuditLogHandler` helpers. Slow-query
 * filtering uses the frontend `qe_slow_log_ms` config. The last value read is kept in
 * `preQeSlowLogMs`, which is shared across calls on this instance and is returned in its place
 * when reading the config fails for lack of admin privilege.
 */
package com.evratia.cloud.studio.server.auditlog;

import com.evratia.cloud.studio.api.sqlquery.QueryInfo;
import com.evratia.cloud.studio.api.sqlquery.request.AuditLogConfigSaveRequest;
import com.evratia.cloud.studio.api.sqlquery.request.HistoryQueryRequest;
import com.evratia.cloud.studio.api.sqlquery.request.RetrieveHistoryQueryRequest;
import com.evratia.cloud.studio.api.sqlquery.response.AuditLogInfoResponse;
import com.evratia.cloud.studio.api.sqlquery.response.HistoryQueryStatResponse;
import com.evratia.cloud.studio.api.sqlquery.response.QueryListResponse;
import com.evratia.cloud.studio.api.sqlquery.response.ValidAuditLogAccessResponse;
import com.evratia.cloud.studio.common.connect.JdbcOpConnection;
import com.evratia.cloud.studio.common.connect.JdbcOpResultSet;
import com.evratia.cloud.studio.common.exception.AduitLogDbNotExistException;
import com.evratia.cloud.studio.common.exception.AduitLogNoPrivException;
import com.evratia.cloud.studio.common.exception.BusinessException;
import com.evratia.cloud.studio.common.rest.PageDTO;
import com.evratia.cloud.studio.common.sqls.QuerySql;
import com.evratia.cloud.studio.common.utils.ExceptionUtil;

import io.vavr.control.Option;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Registered under an explicit bean name, so it can be looked up by that name rather than only by
 * type.
 */
@Component("dorisBuildInAuditLogHandler")
public class DorisBuildInAuditLogHandler
        extends AuditLogHandler {

    private static final Logger log = LoggerFactory.getLogger(DorisBuildInAuditLogHandler.class);

    /**
     * Each inherited helper call in this class receives this schema together with
     * `AUDIT_LOG_TABLE`.
     */
    public static final String AUDIT_LOG_DB = "__internal_schema";

    public static final String AUDIT_LOG_TABLE = "audit_log";

    /**
     * In seconds. It is the barrier `getHistoryQuery` sets for slow-only requests.
     */
    public static final long DEFAULT_SLOW_QUERY_TIME_SEC = 5L;

    /**
     * 5 × 1000 = 5000 ms. It is the fallback when the frontend config has no `qe_slow_log_ms` row,
     * and the starting value of the cache.
     */
    public static final long DEFAULT_SLOW_QUERY_TIME_MS = DEFAULT_SLOW_QUERY_TIME_SEC * 1000L;

    @Override
    public ValidAuditLogAccessResponse validAuditLogAccessible(
            JdbcOpConnection conn,
            boolean isEnLang)
            throws Exception {
        // The result is `Pass`, `NoExist`, `NoPriv` or something else. Only `Pass` counts as
        // accessible, and the other values pick the alert text below.
        AccessTableResult accessRs = this.canAccessAuditLogTable(
                conn,
                AUDIT_LOG_DB,
                AUDIT_LOG_TABLE);
        boolean canAccess = AccessTableResult.Pass == accessRs;
        // Admin privilege decides whether the alert tells the user to enable the log themselves or
        // to contact an administrator.
        boolean canEnable = this.isCurUserHasAdminPriv(conn);
        boolean isEnable = this.isAuditLogEnable(conn);
        String alertMsg = null;
        // A disabled feature takes priority over the table result: `canAccess` is forced to false
        // even when the table itself can be read.
        if (!isEnable) {
            if (canEnable) {
                alertMsg = isEnLang ? "The audit log feature is not enabled" : "审计日志功能未开启";
            } else {
                alertMsg =
                        isEnLang ? "The audit log feature is not enabled. Please contact the administrator to enable the audit log" :
                                "审计日志功能未开启，请联系管理员开启审计日志";
            }
            canAccess = false;
        } else if (!canAccess) {
            if (canEnable) {
                alertMsg =
                        isEnLang
                                ? "The audit log feature is not properly enabled. Please re-enable the audit log"
                                : "审计日志功能未正确开启，请重新开启审计日志";
            } else if (AccessTableResult.NoExist == accessRs) {
                alertMsg =
                        isEnLang
                                ? "The audit log feature is not properly enabled. Please contact the administrator to re-enable the audit log"
                                : "审计日志功能未正确开启，请联系管理员重新开启审计日志";
            } else if (AccessTableResult.NoPriv == accessRs) {
                alertMsg =
                        isEnLang
                                ? String.format(
                                        "No permission to access the audit log. Please contact the administrator to grant SELECT permission on the %s.%s table",
                                        AUDIT_LOG_DB,
                                        AUDIT_LOG_TABLE)
                                : String.format(
                                        "无权限访问审计日志，请联系管理员授权 %s.%s 表的 SELECT 权限",
                                        AUDIT_LOG_DB,
                                        AUDIT_LOG_TABLE);
            } else {
                alertMsg =
                        isEnLang
                                ? "Unable to access the audit log"
                                : "无法访问审计日志";
            }
        }

        // `alertMessage` stays null only when the feature is on and the table check passed.
        return new ValidAuditLogAccessResponse()
                .setCanAccessAuditLog(canAccess)
                .setCanEnableAuditLog(canEnable)
                .setAlertMessage(alertMsg);
    }

    @Override
    public boolean isAuditLogEnable(JdbcOpConnection conn)
            throws Exception {
        jdbcOpProxy.switchInternalCatalog(conn);
        JdbcOpResultSet rs = jdbcOpProxy.executeQuery(conn, QuerySql.showGlobalVariables("enable_audit_plugin"));
        // The `Value` of the first row goes through `Boolean.parseBoolean`, so "true" in any case
        // gives true and any other text, such as "1", gives false. No row or an empty value also
        // gives false.
        return rs.getFirstRow()
                        .map(row -> row.typedGet("Value", String.class))
                        .filter(StringUtils::isNotEmpty)
                        .map(Boolean::parseBoolean)
                        .orElse(false);
    }

    @Override
    public boolean switchAuditLog(JdbcOpConnection conn, boolean enable)
            throws Exception {
        jdbcOpProxy.switchInternalCatalog(conn);
        // The variable is set to "true" or "false". The method returns true unconditionally, so a
        // failure shows up only as an exception from `execute`.
        String sql = QuerySql.setGlobalVariable("enable_audit_plugin", String.valueOf(enable));
        jdbcOpProxy.execute(conn, sql);
        return true;
    }

    @Override
    public boolean clearAuditLog(JdbcOpConnection conn)
            throws Exception {
        // The admin check runs before any SQL, so a non-admin fails with `BusinessException`
        // without touching the catalog.
        if (!this.isCurUserHasAdminPriv(conn)) {
            throw new BusinessException("Non-admin users are not allowed to clear audit logs");
        }
        jdbcOpProxy.switchInternalCatalog(conn);
        // A missing table yields false instead of an error. Otherwise the result of the truncate
        // call is returned.
        if (!existAuditLogTable(conn)) {
            return false;
        }
        String sql = QuerySql.truncateTable(AUDIT_LOG_DB, AUDIT_LOG_TABLE);
        return jdbcOpProxy.execute(conn, sql);
    }

    @Override
    public AuditLogInfoResponse getAuditLogInfo(JdbcOpConnection conn)
            throws Exception {
        // The inherited info for the table is returned with the slow-log threshold laid over it.
        // On a permission error that threshold is the cached value, not a fresh read.
        AuditLogInfoResponse info = this.getAuditLogInfo(conn, AUDIT_LOG_DB, AUDIT_LOG_TABLE);
        long slowLogMs = this.getQeSlowLogMsFromFeConfig(conn);
        info.setQuerySlowLogMs(slowLogMs);
        return info;
    }

    @Override
    public boolean saveAuditLogConfig(
            JdbcOpConnection conn,
            AuditLogConfigSaveRequest request)
            throws Exception {
        // The result of the inherited save is not used, and this method returns true once no
        // exception has been thrown.
        saveAuditLogConfig(conn, request, AUDIT_LOG_DB, AUDIT_LOG_TABLE);

        // `qe_slow_log_ms` is written only when the request carries a value. A null leaves the
        // frontend config as it was.
        if (request.getQuerySlowLogMs() != null) {
            jdbcOpProxy.execute(conn,
                    QuerySql.setFrontendConfig("qe_slow_log_ms", String.valueOf(request.getQuerySlowLogMs())));
            log.info("save audit log qe_slow_log_ms to: {}", request.getQuerySlowLogMs());
        }

        return true;
    }

    @Override
    public QueryListResponse getHistoryQuery(JdbcOpConnection conn, HistoryQueryRequest request)
            throws Exception {
        // Throws before any query runs if the feature is off or the table is missing.
        validAuditLogDataSourceCanBeAccessed(conn);

        // 只看慢查询时，取耗时大于 5 秒的 sql 记录
        if (request.isOnlySlowQuery()){
            // This path uses the fixed 5 s barrier. The retrieve and download paths instead take
            // their threshold from `qe_slow_log_ms`.
            request.setSlowQueryTimeBarrier(DEFAULT_SLOW_QUERY_TIME_SEC);
        }
        return getHistoryQuery(conn, request, AUDIT_LOG_DB, AUDIT_LOG_TABLE);
    }

    @Override
    public PageDTO<QueryInfo> retrieveHistoryQuery(JdbcOpConnection conn, RetrieveHistoryQueryRequest request) throws Exception {
        validAuditLogDataSourceCanBeAccessed(conn);
        // Rewrites the request's filter in place, so the inherited query sees the raised minimum
        // execution time.
        switchOnlySlowQueryForRetrieveQueryRequest(conn, request);
        return retrieveHistoryQuery(conn, request, AUDIT_LOG_DB, AUDIT_LOG_TABLE);
    }

    /**
     * A null `onlySlowQuery` counts as false and leaves the request untouched. When it is true,
     * `minExecTime` becomes the larger of the requested value and `qe_slow_log_ms`. For example,
     * with a config of 5000, a request of 2000 becomes 5000, a request of 8000 stays 8000, and a
     * request with no filter gets a new filter set to 5000.
     */
    private void switchOnlySlowQueryForRetrieveQueryRequest(JdbcOpConnection conn, RetrieveHistoryQueryRequest request) throws Exception {
        // 只看慢查功能
        Boolean onlySlowQuery = Option.of(request.getOnlySlowQuery())
                .getOrElse(false);
        if (onlySlowQuery) {
            long sysQeSlowLogMs = this.getQeSlowLogMsFromFeConfig(conn);
            // An existing filter is changed through its fluent setter and reused. A null filter is
            // replaced by a new one carrying only the threshold.
            RetrieveHistoryQueryRequest.Filter finalFilter = Option.of(request.getFilter())
                    .map(filter -> {
                        Long minExecTime = Option.of(filter.getMinExecTime())
                                // 取请求中的最低耗时与 qe_slow_log_ms 的较大值
                                .map(execTime -> Math.max(execTime, sysQeSlowLogMs))
                                .getOrElse(sysQeSlowLogMs);
                        return filter.setMinExecTime(minExecTime);
                    })
                    .getOrElse(() -> new RetrieveHistoryQueryRequest.Filter().setMinExecTime(sysQeSlowLogMs));
            request.setFilter(finalFilter);
        }
    }

    @Override
    public void downloadHistoryQuery(JdbcOpConnection conn, RetrieveHistoryQueryRequest request, HttpServletResponse response) throws Exception {
        validAuditLogDataSourceCanBeAccessed(conn);
        // Applies the same slow-query rewrite as `retrieveHistoryQuery`, so a download covers the
        // same rows as the listing.
        switchOnlySlowQueryForRetrieveQueryRequest(conn, request);
        // Unlike the other delegations here, the download helper is given no connection.
        this.downloadHistoryQuery(request, response, AUDIT_LOG_DB, AUDIT_LOG_TABLE);
    }

    @Override
    public Optional<Long> getAuditLogTableLastUpdateTimestamp(JdbcOpConnection conn) throws Exception {
        return getAuditLogTableLastUpdateTimestamp(conn, AUDIT_LOG_DB, AUDIT_LOG_TABLE);
    }

    @Override
    public HistoryQueryStatResponse getHistoryQueryStat(JdbcOpConnection conn) throws Exception {
        // A missing table gives an empty statistic instead of an exception. The enable flag is not
        // checked on this path.
        if (!existAuditLogTable(conn)) {
            return HistoryQueryStatResponse.empty();
        }
        return getHistoryQueryStat(conn, AUDIT_LOG_DB, AUDIT_LOG_TABLE);
    }

    /**
     * Checks in order: first the enable flag, which on failure throws
     * `AduitLogDbNotExistException`, then whether the table exists, which on failure throws
     * `AduitLogNoPrivException`. Both messages come from `messageSourceHandler` by key.
     */
    private void validAuditLogDataSourceCanBeAccessed(JdbcOpConnection conn)
            throws Exception {
        // 审计日志是否开启
        boolean isEnableAuditLog = isAuditLogEnable(conn);
        if (!isEnableAuditLog) {
            // 审计日志数据库未创建或未开启
            throw new AduitLogDbNotExistException(messageSourceHandler.getMessage("BPMANAGE06001"));
        }

        // 当前用户是否有审计日志读权限
        boolean existAuditTable = jdbcOpProxy.existsInternalTable(conn, AUDIT_LOG_DB, AUDIT_LOG_TABLE);
        if (!existAuditTable) {
            // 权限未开通
            throw new AduitLogNoPrivException(messageSourceHandler.getMessage("BPMANAGE06002"));
        }
    }

    private boolean existAuditLogTable(JdbcOpConnection conn)
            throws Exception {
        return jdbcOpProxy.existsInternalTable(conn, AUDIT_LOG_DB, AUDIT_LOG_TABLE);
    }

    // 缓存上一次读取到的耗时
    protected final AtomicLong preQeSlowLogMs = new AtomicLong(DEFAULT_SLOW_QUERY_TIME_MS);

    /**
     * Reads every frontend config row, takes the first whose `Key` is `qe_slow_log_ms` and parses
     * its `Value` as a long, falling back to 5000 ms when there is no such row. A success
     * overwrites the `preQeSlowLogMs` cache. An exception whose message contains both "Access
     * denied" and "ADMIN privilege", ignoring case, returns the cached value instead: the last
     * successful read, or 5000 if there never was one. Any other exception is rethrown.
     */
    protected long getQeSlowLogMsFromFeConfig(JdbcOpConnection conn) throws Exception {
        try {
            JdbcOpResultSet rs = jdbcOpProxy.executeQuery(conn, QuerySql.getFrontendConfig());
            // A `Value` that is not numeric raises `NumberFormatException` inside the try. Its
            // message lacks the privilege phrases, so it is rethrown rather than replaced by the
            // cache.
            long result =  rs.getRows()
                    .stream()
                    .filter(row -> "qe_slow_log_ms".equals(row.get("Key")))
                    .findFirst()
                    .map(row -> row.typedGet("Value", String.class))
                    .map(Long::parseLong)
                    .orElse(DEFAULT_SLOW_QUERY_TIME_MS);
            // The cache is updated only after a successful parse, so a failed read never
            // overwrites it.
            this.preQeSlowLogMs.set(result);
            return result;
        } catch (Exception e) {
            // 权限错误时返回上一次缓存的值
            if (ExceptionUtil.messageContainsAllIgnoreCase(e, "Access denied", "ADMIN privilege")) {
                return preQeSlowLogMs.get();
            }
            throw e;
        }
    }
}
