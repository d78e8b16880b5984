/*
 * Runs audit-log operations for a Doris cluster whose query history is written by the external
 * AuditLoader plugin into fixed database and table names. Each public operation picks either the
 * full audit table or the slow-query table. It checks where needed that the table exists, then
 * calls the same-named inherited helper with the database and table passed explicitly. Access
 * validation combines the table-access result, the admin privilege and the plugin's install state
 * to choose a localized alert. Turning the plugin on or off is refused, and only admins may clear
 * logs.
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
import com.evratia.cloud.studio.common.exception.AduitLogNoPrivException;
import com.evratia.cloud.studio.common.exception.BusinessException;
import com.evratia.cloud.studio.common.rest.PageDTO;
import com.evratia.cloud.studio.common.sqls.QuerySql;

import io.vavr.control.Option;

import java.util.Optional;

import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class DorisExternalAuditLogHandler extends AuditLogHandler {

    /**
     * Every query in this class targets this database, paired with one of the two table names
     * below.
     */
    public static final String AUDIT_LOG_DB = "doris_audit_db__";

    public static final String AUDIT_LOG_TABLE = "doris_audit_log_tbl__";

    public static final String SLOW_LOG_TABLE = "doris_slow_log_tbl__";

    @Override
    public ValidAuditLogAccessResponse validAuditLogAccessible(JdbcOpConnection conn, boolean isEnLang) throws Exception {
        // check exist and access priv
        var accessRs = canAccessAuditLogTable(conn, AUDIT_LOG_DB, AUDIT_LOG_TABLE);
        // Only Pass counts as accessible; NoExist, NoPriv and any other result lead to an alert
        // message.
        boolean canAccess = AccessTableResult.Pass == accessRs;
        boolean isAdmin = isCurUserHasAdminPriv(conn);
        String alertMsg = null;
        if (!canAccess) {
            // For admins the message depends on plugin state, not on the access result: if the
            // plugin is installed the table is reported as not created, otherwise the plugin as
            // not installed.
            if (isAdmin) {
                boolean isEnable = isAuditLogEnable(conn);
                if (isEnable) {
                    alertMsg = isEnLang ? "The Doris audit log table has not been created. Please refer to: https://doris.apache.org/zh-CN/docs/2.0/admin-manual/audit-plugin."
                            : "Doris 审计日志表未创建，请参考：https://doris.apache.org/zh-CN/docs/2.0/admin-manual/audit-plugin";
                } else {
                    alertMsg = isEnLang ? "The Doris audit log plugin is not installed. Please refer to: https://doris.apache.org/zh-CN/docs/2.0/admin-manual/audit-plugin."
                            : "Doris 审计日志插件未安装，请参考：https://doris.apache.org/zh-CN/docs/2.0/admin-manual/audit-plugin";
                }
            } else if (AccessTableResult.NoExist == accessRs) {
                alertMsg = isEnLang ? "The Doris audit log plugin is not installed. Please refer to: https://doris.apache.org/docs/2.0/admin-manual/audit-plugin."
                        : "Doris 审计日志插件未安装，请参考：https://doris.apache.org/zh-CN/docs/2.0/admin-manual/audit-plugin";
            } else if (AccessTableResult.NoPriv == accessRs) {
                // Names the table the grant is needed on, e.g.
                // doris_audit_db__.doris_audit_log_tbl__.
                alertMsg = isEnLang ? String.format("No permission to access the audit log. Please contact the administrator to grant SELECT permission on the %s.%s table.", AUDIT_LOG_DB, AUDIT_LOG_TABLE)
                        : String.format("无权限访问审计日志，请联系管理员授权 %s.%s 表的 SELECT 权限", AUDIT_LOG_DB, AUDIT_LOG_TABLE);
            } else {
                alertMsg = isEnLang ? "Unable to access the audit log" : "无法访问审计日志";
            }
        }
        // canEnableAuditLog is always false here, consistent with switchAuditLog rejecting every
        // call.
        return new ValidAuditLogAccessResponse()
                .setCanAccessAuditLog(canAccess)
                .setCanEnableAuditLog(false)
                .setAlertMessage(alertMsg);
    }

    @Override
    public boolean isAuditLogEnable(JdbcOpConnection conn) throws Exception {
        // True only when the plugin listing has an installed AUDIT plugin named AuditLoader; any
        // other installed audit plugin does not count.
        return getEnableAuditPluginName(conn).isPresent();
    }

    @Override
    public boolean switchAuditLog(JdbcOpConnection conn, boolean enable) throws Exception {
        // Always throws, whichever value enable has.
        throw new BusinessException("This operation is not supported by the external audit log plugin");
    }

    @Override
    public boolean clearAuditLog(JdbcOpConnection conn) throws Exception {
        // Checked before any SQL runs, so a non-admin never reaches a truncate.
        if (!isCurUserHasAdminPriv(conn)) {
            throw new BusinessException("Non-admin users are not allowed to clear audit logs");
        }
        // The log tables are looked up in the internal catalog, so the connection is switched
        // there before the truncates run.
        jdbcOpProxy.switchInternalCatalog(conn);
        // Each table is truncated only if it exists, so a missing slow-log table does not fail the
        // call; true is returned even when neither table exists.
        if (existAuditLogTable(conn)) {
            jdbcOpProxy.execute(conn, QuerySql.truncateTable(AUDIT_LOG_DB, AUDIT_LOG_TABLE));
        }
        if (existSlowLogTable(conn)) {
            jdbcOpProxy.execute(conn, QuerySql.truncateTable(AUDIT_LOG_DB, SLOW_LOG_TABLE));
        }
        return true;
    }

    @Override
    public AuditLogInfoResponse getAuditLogInfo(JdbcOpConnection conn) throws Exception {
        return getAuditLogInfo(conn, AUDIT_LOG_DB, AUDIT_LOG_TABLE);
    }

    @Override
    public boolean saveAuditLogConfig(JdbcOpConnection conn, AuditLogConfigSaveRequest request) throws Exception {
        // do not support modification of the slow query time configuration
        if (request.getQuerySlowLogMs() != null) {
            throw new BusinessException("External audit log do not support modification of the slow query time configuration");
        }
        return saveAuditLogConfig(conn, request, AUDIT_LOG_DB, AUDIT_LOG_TABLE);
    }

    @Override
    public QueryListResponse getHistoryQuery(JdbcOpConnection conn, HistoryQueryRequest request) throws Exception {
        // Slow-query requests read the separate slow-log table; all others read the full audit
        // table.
        String logTable = request.isOnlySlowQuery() ? SLOW_LOG_TABLE : AUDIT_LOG_TABLE;
        // Throws AduitLogNoPrivException when the chosen table is absent, before any history query
        // runs.
        validAuditLogDataSourceCanBeAccessed(conn, logTable);
        return getHistoryQuery(conn, request, AUDIT_LOG_DB, logTable);
    }

    @Override
    public PageDTO<QueryInfo> retrieveHistoryQuery(JdbcOpConnection conn, RetrieveHistoryQueryRequest request) throws Exception {
        // The flag is boxed here and may be null; null counts as false, so a request without it
        // reads doris_audit_log_tbl__.
        boolean onlySlowQuery = Option.of(request.getOnlySlowQuery()).getOrElse(false);
        String logTable = onlySlowQuery ? SLOW_LOG_TABLE : AUDIT_LOG_TABLE;
        validAuditLogDataSourceCanBeAccessed(conn, logTable);
        return retrieveHistoryQuery(conn, request, AUDIT_LOG_DB, logTable);
    }

    @Override
    public void downloadHistoryQuery(JdbcOpConnection conn, RetrieveHistoryQueryRequest request, HttpServletResponse response) throws Exception {
        boolean onlySlowQuery = Option.of(request.getOnlySlowQuery()).getOrElse(false);
        String logTable = onlySlowQuery ? SLOW_LOG_TABLE : AUDIT_LOG_TABLE;
        validAuditLogDataSourceCanBeAccessed(conn, logTable);
        // The connection serves only the existence check; the inherited download helper is not
        // given it.
        downloadHistoryQuery(request, response, AUDIT_LOG_DB, logTable);
    }

    @Override
    public Optional<Long> getAuditLogTableLastUpdateTimestamp(JdbcOpConnection conn) throws Exception {
        return getAuditLogTableLastUpdateTimestamp(conn, AUDIT_LOG_DB, AUDIT_LOG_TABLE);
    }

    @Override
    public HistoryQueryStatResponse getHistoryQueryStat(JdbcOpConnection conn) throws Exception {
        // A missing audit table yields an empty stat response rather than an exception, unlike the
        // history methods; the slow-log table is not checked.
        if (!existAuditLogTable(conn)) {
            return HistoryQueryStatResponse.empty();
        }
        return getHistoryQueryStat(conn, AUDIT_LOG_DB, AUDIT_LOG_TABLE);
    }

    /**
     * Filters the plugin listing by Type AUDIT, Status INSTALLED and Name AuditLoader, so the
     * result is either "AuditLoader" or empty.
     */
    private Optional<String> getEnableAuditPluginName(JdbcOpConnection conn) throws Exception {
        JdbcOpResultSet resultSet = jdbcOpProxy.executeQuery(conn, QuerySql.showPlugins());

        return resultSet.getRows().stream()
                .filter(row -> "AUDIT".equals(row.typedGet("Type", String.class)))
                .filter(row -> "INSTALLED".equals(row.typedGet("Status", String.class)))
                .filter(row -> "AuditLoader".equals(row.typedGet("Name", String.class)))
                .map(row -> row.typedGet("Name", String.class))
                .findFirst();
    }

    /**
     * Checks only that the table exists in the internal schema; the exception text comes from the
     * message source by key.
     */
    private void validAuditLogDataSourceCanBeAccessed(JdbcOpConnection conn, String targetTable) throws Exception {
        // check exist
        boolean existAuditTable = jdbcOpProxy.existsInternalTable(conn, AUDIT_LOG_DB, targetTable);
        if (!existAuditTable) {
            throw new AduitLogNoPrivException(messageSourceHandler.getMessage("BPMANAGE06002"));
        }
    }

    /**
     * Existence of the full audit table, used by clearAuditLog and getHistoryQueryStat.
     */
    private boolean existAuditLogTable(JdbcOpConnection conn) throws Exception {
        return jdbcOpProxy.existsInternalTable(conn, AUDIT_LOG_DB, AUDIT_LOG_TABLE);
    }

    /**
     * Existence of the slow-query table, used only by clearAuditLog.
     */
    private boolean existSlowLogTable(JdbcOpConnection conn) throws Exception {
        return jdbcOpProxy.existsInternalTable(conn, AUDIT_LOG_DB, SLOW_LOG_TABLE);
    }
}
