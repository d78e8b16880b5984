/*
 * Handles the audit log for a setup where logging is done by an installed `AuditLoader` plugin of
 * type AUDIT. That plugin writes full records to `doris_audit_log_tbl__` and slow ones to
 * `doris_slow_log_tbl__` in `__internal_schema`. The feature counts as enabled when `SHOW PLUGINS`
 * lists that plugin as INSTALLED. Switching installs it from a zip, trying a second path if the
 * first zip is missing, or uninstalls it by name. Slow-only requests are answered by choosing the
 * slow table rather than by changing the filter. Clearing and retention config cover both tables,
 * and a failure on the slow table during save is only logged.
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
import com.evratia.cloud.studio.common.conf.ConfOptions;
import com.evratia.cloud.studio.common.connect.JdbcOpConnection;
import com.evratia.cloud.studio.common.connect.JdbcOpResultSet;
import com.evratia.cloud.studio.common.exception.AduitLogNoPrivException;
import com.evratia.cloud.studio.common.rest.PageDTO;
import com.evratia.cloud.studio.common.sqls.QuerySql;

import io.vavr.control.Option;

import java.util.Optional;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class Selectdb3xxAuditLogHandler
        extends AuditLogHandler {

    private static final Logger log = LoggerFactory.getLogger(Selectdb3xxAuditLogHandler.class);

    public static final String AUDIT_LOG_DB = "__internal_schema";

    /**
     * History, info, statistics and timestamp calls use this table unless a request asks for slow
     * queries only.
     */
    public static final String AUDIT_LOG_TABLE = "doris_audit_log_tbl__";

    // 慢审计日志表
    public static final String SLOW_LOG_TABLE = "doris_slow_log_tbl__";

    /**
     * 审计日志插件 zip 路径，依次尝试
     */
    public static final String AUDIT_PLUGIN_PATH_FALLBACK_1 = "/selectdb/data/plugins/auditloader.zip";
    /**
     * Tried only after an install from the first path fails with a "zip file does not exist"
     * message.
     */
    public static final String AUDIT_PLUGIN_PATH_FALLBACK_2 = "/opt/selectdb/fe/plugins/auditloader.zip";

    @Override
    public ValidAuditLogAccessResponse validAuditLogAccessible(
            JdbcOpConnection conn,
            boolean isEnLang)
            throws Exception {
        // Access depends on the table check alone, and the plugin state is not consulted here.
        AccessTableResult accessRs = this.canAccessAuditLogTable(
                conn,
                AUDIT_LOG_DB,
                AUDIT_LOG_TABLE);
        boolean canAccess = AccessTableResult.Pass == accessRs;
        boolean canEnable = this.isCurUserHasAdminPriv(conn);
        String alertMsg = null;
        // An admin and a missing table both get the same "not properly enabled" text. A missing
        // grant tells the user that admin privilege is required.
        if (!canAccess) {
            if (canEnable) {
                alertMsg =
                        isEnLang
                                ? "The audit log feature is not properly enabled."
                                : "审计日志功能未正确开启";
            } else if (AccessTableResult.NoExist == accessRs) {
                alertMsg =
                        isEnLang
                                ? "The audit log feature is not properly enabled."
                                : "审计日志功能未正确开启";
            } else if (AccessTableResult.NoPriv == accessRs) {
                alertMsg =
                        isEnLang
                                ? "No permission to access the audit log, Only users with admin privileges can access."
                                : "无权限访问审计日志，仅拥有 admin 权限用户可访问";
            } else {
                alertMsg =
                        isEnLang
                                ? "Unable to access the audit log"
                                : "无法访问审计日志";
            }
        }

        // `alertMessage` is null only when the table check returned `Pass`.
        return new ValidAuditLogAccessResponse()
                .setCanAccessAuditLog(canAccess)
                .setCanEnableAuditLog(canEnable)
                .setAlertMessage(alertMsg);
    }

    @Override
    public boolean isAuditLogEnable(JdbcOpConnection conn)
            throws Exception {
        // Enabled means at least one plugin row meets all three conditions in
        // `getEnableAuditPluginName`.
        Optional<String> auditPluginName = getEnableAuditPluginName(conn);
        return auditPluginName.isPresent();
    }

    @Override
    public boolean switchAuditLog(JdbcOpConnection conn, boolean enable)
            throws Exception {
        // The plugin state is read before acting. The method returns true only when it installed
        // or uninstalled the plugin, and false when the state already matched.
        Optional<String> auditPluginName = getEnableAuditPluginName(conn);
        boolean isPluginEnabled = auditPluginName.isPresent();

        if(enable && !isPluginEnabled) {
            // enabling while the plugin is not installed: install it
            jdbcOpProxy.switchInternalCatalog(conn);
            this.tryInstallAuditLogPlugin(conn);
            return true;
        }
        if (!enable && isPluginEnabled) {
            // disabling while the plugin is installed: uninstall it
            jdbcOpProxy.switchInternalCatalog(conn);
            // Uninstalls by the name found in the plugin list, which is always "AuditLoader" given
            // that lookup's filter.
            jdbcOpProxy.execute(conn, QuerySql.unInstallPlugin(auditPluginName.get()));
            return true;
        }

        // already in the requested state, nothing to do
        return false;
    }

    /**
     * Installs from the configured `EXTERNAL_AUDIT_LOG_PLUGIN_PATH` when one is set, and otherwise
     * from the first fallback. Only an error whose message contains "zip file does not exist"
     * leads to one retry, with the second fallback, and this happens even when the first attempt
     * used the configured path. An error with a null message, any other error, or a failed retry
     * is thrown to the caller.
     */
    private void tryInstallAuditLogPlugin(JdbcOpConnection conn) throws Exception {
        String auditLogPluginPath = ConfOptions.EXTERNAL_AUDIT_LOG_PLUGIN_PATH.valueOptional()
                .orElse(AUDIT_PLUGIN_PATH_FALLBACK_1);
        try {
            jdbcOpProxy.execute(conn, QuerySql.installPlugin(auditLogPluginPath));
        } catch (Exception err) {
            // if the zip file is not found at the first path, try the fallback path
            if (err.getMessage() != null && err.getMessage().contains("zip file does not exist")) {
                auditLogPluginPath = AUDIT_PLUGIN_PATH_FALLBACK_2;
                jdbcOpProxy.execute(conn, QuerySql.installPlugin(auditLogPluginPath));
            } else {
                // other errors, throw the original exception
                throw err;
            }
        }
    }

    @Override
    public boolean clearAuditLog(JdbcOpConnection conn)
            throws Exception {
        // Each table is truncated only if it exists, so a missing slow table is skipped. The
        // method returns true even when neither table exists.
        jdbcOpProxy.switchInternalCatalog(conn);
        if (existAuditLogTable(conn)) {
            jdbcOpProxy.execute(conn, QuerySql.truncateTable(AUDIT_LOG_DB, AUDIT_LOG_TABLE));
        }
        if (existSlowLogTable(conn)) {
            jdbcOpProxy.execute(conn, QuerySql.truncateTable(AUDIT_LOG_DB, SLOW_LOG_TABLE));
        }

        return true;
    }

    @Override
    public AuditLogInfoResponse getAuditLogInfo(JdbcOpConnection conn)
            throws Exception {
        // Reports info for the full table only, with no slow-log threshold laid over it.
        return this.getAuditLogInfo(conn, AUDIT_LOG_DB, AUDIT_LOG_TABLE);
    }

    @Override
    public boolean saveAuditLogConfig(
            JdbcOpConnection conn,
            AuditLogConfigSaveRequest request)
            throws Exception {
        // The caller receives only the full table's result. Errors from the slow table are caught
        // below and logged.
        boolean rs = saveAuditLogConfig(conn, request, AUDIT_LOG_DB, AUDIT_LOG_TABLE);


        try {
            // The same request settings are applied to the slow table.
            saveAuditLogConfig(conn, request, AUDIT_LOG_DB, SLOW_LOG_TABLE);
        } catch (Exception err) {
            // 慢审计单独过期时间，不抛错给前端
            log.error("save slow audit log config failed", err);
        }

        return rs;
    }

    @Override
    public QueryListResponse getHistoryQuery(JdbcOpConnection conn, HistoryQueryRequest request)
            throws Exception {
        // A slow-only request reads the separate slow table, and the request itself is left
        // unchanged.
        String logTable = request.isOnlySlowQuery() ? SLOW_LOG_TABLE : AUDIT_LOG_TABLE;
        validAuditLogDataSourceCanBeAccessed(conn, logTable);
        return getHistoryQuery(conn, request, AUDIT_LOG_DB, logTable);
    }

    @Override
    public PageDTO<QueryInfo> retrieveHistoryQuery(JdbcOpConnection conn, RetrieveHistoryQueryRequest request) throws Exception {
        // A null flag counts as false, which selects the full table.
        final boolean onlySlowQuery = Option.of(request.getOnlySlowQuery()).getOrElse(false);
        final String logTable = onlySlowQuery ? SLOW_LOG_TABLE : AUDIT_LOG_TABLE;
        this.validAuditLogDataSourceCanBeAccessed(conn, logTable);
        return retrieveHistoryQuery(conn, request, AUDIT_LOG_DB, logTable);
    }

    @Override
    public void downloadHistoryQuery(JdbcOpConnection conn, RetrieveHistoryQueryRequest request, HttpServletResponse response) throws Exception {
        final boolean onlySlowQuery = Option.of(request.getOnlySlowQuery()).getOrElse(false);
        final String logTable = onlySlowQuery ? SLOW_LOG_TABLE : AUDIT_LOG_TABLE;
        this.validAuditLogDataSourceCanBeAccessed(conn, logTable);
        // The table is chosen as in `retrieveHistoryQuery`, so a download covers the same source
        // as the listing. The download helper is given no connection.
        downloadHistoryQuery(request, response, AUDIT_LOG_DB, logTable);
    }

    @Override
    public Optional<Long> getAuditLogTableLastUpdateTimestamp(JdbcOpConnection conn) throws Exception {
        return getAuditLogTableLastUpdateTimestamp(conn, AUDIT_LOG_DB, AUDIT_LOG_TABLE);
    }

    @Override
    public HistoryQueryStatResponse getHistoryQueryStat(JdbcOpConnection conn) throws Exception {
        // Statistics are based on the full table only. If that table is missing, an empty
        // statistic is returned.
        if (!existAuditLogTable(conn)) {
            return HistoryQueryStatResponse.empty();
        }
        return getHistoryQueryStat(conn, AUDIT_LOG_DB, AUDIT_LOG_TABLE);
    }

    /**
     * Only the existence of the chosen table is checked. When it is missing,
     * `AduitLogNoPrivException` is thrown with the message for key BPMANAGE06002.
     */
    private void validAuditLogDataSourceCanBeAccessed(JdbcOpConnection conn, String targetTable)
            throws Exception {
        // 当前用户是否有审计日志读权限
        boolean existAuditTable = jdbcOpProxy.existsInternalTable(conn, AUDIT_LOG_DB, targetTable);
        if (!existAuditTable) {
            // 权限未开通
            throw new AduitLogNoPrivException(messageSourceHandler.getMessage("BPMANAGE06002"));
        }

    }

    /**
     * 返回启用的审计插件名
     */
    private Optional<String> getEnableAuditPluginName(JdbcOpConnection conn)
        throws Exception {
        // Returns the name of the first plugin row whose Type is AUDIT, whose Status is INSTALLED
        // and whose Name is AuditLoader. The result is empty when no row matches, so a plugin that
        // is listed but not INSTALLED counts as disabled.
        JdbcOpResultSet resultSet = jdbcOpProxy.executeQuery(conn, QuerySql.showPlugins());

        return resultSet.getRows()
                .stream()
                .filter(row -> "AUDIT".equals(row.typedGet("Type", String.class)) &&
                        "INSTALLED".equals(row.typedGet("Status", String.class)) &&
                        // 审计插件名为 AuditLoader
                        "AuditLoader".equals(row.typedGet("Name", String.class))
                )
                .map(row -> row.typedGet("Name", String.class))
                .findFirst();
    }

    private boolean existAuditLogTable(JdbcOpConnection conn)
            throws Exception {
        return jdbcOpProxy.existsInternalTable(conn, AUDIT_LOG_DB, AUDIT_LOG_TABLE);
    }

    /**
     * 慢审计日志表可能不存在
     */
    private boolean existSlowLogTable(JdbcOpConnection conn)
            throws Exception {
        return jdbcOpProxy.existsInternalTable(conn, AUDIT_LOG_DB, SLOW_LOG_TABLE);
    }
}
