/*
 * Holds the audit-log logic that concrete handlers share. The abstract public operations take only
 * a connection, while the protected helpers also take the audit database and table names as
 * arguments. Helpers run their SQL through JdbcOpProxy, read the session time zone through
 * JdbcProxy, map audit rows to QueryInfo, and pass unpaged exports to SqlQueryService. Some
 * helpers first switch the connection to the internal catalog. The access check sorts a probe
 * query's failure by its error message.
 */
package com.evratia.cloud.studio.server.auditlog;

import com.evratia.cloud.studio.api.sqlquery.QueryInfo;
import com.evratia.cloud.studio.api.sqlquery.request.AuditLogConfigSaveRequest;
import com.evratia.cloud.studio.api.sqlquery.request.HistoryQueryRequest;
import com.evratia.cloud.studio.api.sqlquery.request.RetrieveHistoryQueryRequest;
import com.evratia.cloud.studio.api.sqlquery.request.SqlExecuteRequest;
import com.evratia.cloud.studio.api.sqlquery.response.AuditLogInfoResponse;
import com.evratia.cloud.studio.api.sqlquery.response.HistoryQueryStatResponse;
import com.evratia.cloud.studio.api.sqlquery.response.QueryListResponse;
import com.evratia.cloud.studio.api.sqlquery.response.SqlColumnInfoDTO;
import com.evratia.cloud.studio.api.sqlquery.response.ValidAuditLogAccessResponse;
import com.evratia.cloud.studio.common.connect.JdbcOpConnection;
import com.evratia.cloud.studio.common.connect.JdbcOpResultSet;
import com.evratia.cloud.studio.common.exception.AduitLogDbNotExistException;
import com.evratia.cloud.studio.common.porxy.JdbcOpProxy;
import com.evratia.cloud.studio.common.porxy.JdbcProxy;
import com.evratia.cloud.studio.common.rest.MessageSourceHandler;
import com.evratia.cloud.studio.common.rest.PageDTO;
import com.evratia.cloud.studio.common.sqls.QuerySql;
import com.evratia.cloud.studio.common.sqls.UserPrivilegeSqls;
import com.evratia.cloud.studio.common.utils.DorisValueTool;
import com.evratia.cloud.studio.common.utils.ExceptionUtil;
import com.evratia.cloud.studio.server.SqlQueryService;

import io.vavr.control.Option;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AuditLogHandler {
    private final static Logger log = LoggerFactory.getLogger(AuditLogHandler.class);

    /**
     * Runs every audit statement here, and also switches catalogs and checks whether tables exist.
     */
    @Autowired
    protected JdbcOpProxy jdbcOpProxy;

    /**
     * Used here only to read the session time zone from the connection's statement.
     */
    @Autowired
    protected JdbcProxy jdbcProxy;

    @Autowired
    protected MessageSourceHandler messageSourceHandler;

    /**
     * Used only by downloadHistoryQuery, which passes it the whole export.
     */
    @Autowired
    protected SqlQueryService sqlQueryService;

    //==============================================================================
    // 接口定义
    //==============================================================================

    public abstract ValidAuditLogAccessResponse validAuditLogAccessible(
            JdbcOpConnection conn, boolean isEnLang) throws Exception;

    /**
     * getAuditLogInfo below calls this after switching the connection to the internal catalog.
     */
    public abstract boolean isAuditLogEnable(JdbcOpConnection conn) throws Exception;

    public abstract boolean switchAuditLog(JdbcOpConnection conn, boolean enable) throws Exception;

    public abstract boolean clearAuditLog(JdbcOpConnection conn) throws Exception;

    public abstract AuditLogInfoResponse getAuditLogInfo(JdbcOpConnection conn) throws Exception;

    public abstract boolean saveAuditLogConfig(JdbcOpConnection conn, AuditLogConfigSaveRequest configSaveReq) throws Exception;

    public abstract QueryListResponse getHistoryQuery(JdbcOpConnection conn, HistoryQueryRequest historyQueryRequest) throws Exception;

    public abstract PageDTO<QueryInfo> retrieveHistoryQuery(JdbcOpConnection conn, RetrieveHistoryQueryRequest request) throws Exception;

    public abstract void downloadHistoryQuery(JdbcOpConnection conn, RetrieveHistoryQueryRequest request, HttpServletResponse resp) throws Exception;

    public abstract Optional<Long> getAuditLogTableLastUpdateTimestamp(JdbcOpConnection conn) throws Exception;

    public abstract HistoryQueryStatResponse getHistoryQueryStat(JdbcOpConnection conn) throws Exception;


    //==============================================================================
    // 通用辅助方法
    //==============================================================================

    /** 获取审计日志信息 */
    protected AuditLogInfoResponse getAuditLogInfo(JdbcOpConnection conn, String auditLogDb, String auditLogTable)
            throws Exception {

        // The enabled flag is always set. Size and retention are set only when the table exists;
        // otherwise they keep the response's defaults.
        AuditLogInfoResponse info = new AuditLogInfoResponse();
        // 切换到 internal catalog 查询审计日志库
        jdbcOpProxy.switchInternalCatalog(conn);
        // 是否启用审计日志
        boolean isEnable = isAuditLogEnable(conn);
        info.setEnabled(isEnable);

        boolean existTable = existTable(conn, auditLogDb, auditLogTable);
        if (existTable) {
            // 审计日志占用空间大小
            String logSize = getAuditLogSize(conn, auditLogDb, auditLogTable);
            // 日志保存时长
            Integer retainDays = getAuditLogRetainDays(conn, auditLogDb, auditLogTable);
            info.setLogSize(logSize);
            info.setRetainDays(retainDays);
        }
        return info;
    }

    /** 检查数据表是否存在 */
    protected boolean existTable(JdbcOpConnection conn, String db, String table) throws Exception {
        // One existence check on the internal catalog, shared by the info and last-update helpers.
        return jdbcOpProxy.existsInternalTable(conn, db, table);
    }

    /** 获取审计日志占用空间大小 */
    private String getAuditLogSize(JdbcOpConnection conn, String auditLogDb, String auditLogTable) throws Exception {
        // Reads the table-data summary and returns the Size column of the first row as text. An
        // empty result gives null.
        String sql = QuerySql.showTableData(auditLogDb, auditLogTable);
        JdbcOpResultSet rs = jdbcOpProxy.executeQuery(conn, sql) ;
        return rs.getFirstRow()
                .map(row -> row.typedGet("Size", String.class))
                .orElse(null);
    }

    /** 获取日志保存时长 */
    private final static Pattern DYNAMIC_PARTITION_START_PATTERN =
            Pattern.compile("\"dynamic_partition\\.start\"\\s*=\\s*\"(-?\\d+)\"");

    /**
     * Retention is read from the dynamic_partition.start property in the table's DDL, which holds
     * a negative day offset. For example, "dynamic_partition.start" = "-30" gives 30. Returns null
     * when there is no DDL row or no such property.
     */
    private Integer getAuditLogRetainDays(JdbcOpConnection conn, String auditLogDb, String auditLogTable) throws Exception {
        JdbcOpResultSet resultSet = jdbcOpProxy.executeQuery(conn, QuerySql.showDDL(auditLogDb, auditLogTable));
        String ddl = resultSet.getFirstRow()
                .map(row -> row.typedGet("Create Table", String.class))
                .orElse(null);

        if (ddl == null) {
            return null;
        }

        // find scans the whole DDL, so where the property sits among the others does not matter.
        // Only the first match is used.
        Matcher matcher = DYNAMIC_PARTITION_START_PATTERN.matcher(ddl);
        if (matcher.find()) {
            String numStr = matcher.group(1);
            // The pattern captures only an optional minus sign and digits, so parseInt fails only
            // if the number does not fit in an int.
            int num = Integer.parseInt(numStr);
            return Math.abs(num);      // 取绝对值
        }

        return null;
    }

    /** 保存审计日志配置 */
    protected boolean saveAuditLogConfig(
            JdbcOpConnection conn, AuditLogConfigSaveRequest request, String auditLogDb, String auditLogTable)
            throws Exception
    {
        // 只处理日志保存天数的设置
        if (request.getRetainDays() == null) {
            // Only the retention setting is applied. A request without retainDays changes nothing
            // and returns false.
            return false;
        }

        // 切换到 internal catalog 查询审计日志库
        jdbcOpProxy.switchInternalCatalog(conn);

        // 检查审计日志表是否存在
        boolean existAuditTable = jdbcOpProxy.existsInternalTable(conn, auditLogDb, auditLogTable);
        // A missing table raises an exception with the localized BPMANAGE06001 message instead of
        // returning false.
        if (!existAuditTable) {
            throw new AduitLogDbNotExistException(messageSourceHandler.getMessage("BPMANAGE06001"));
        }

        // 保存天数以负数写入 dynamic_partition.start
        int retainDayValue = -Math.abs(request.getRetainDays());

        // Taking Math.abs before negating accepts either sign: 7 and -7 both write -7.
        // getAuditLogRetainDays reads this back as 7.
        String updateRetainDaySql = QuerySql.alterTableProperties(
                auditLogDb, auditLogTable, "dynamic_partition.start", String.valueOf(retainDayValue));
        jdbcOpProxy.execute(conn, updateRetainDaySql);
        log.info("save dynamic_partition.start of table {}.{} to: {}",
                auditLogDb, auditLogTable, retainDayValue);
        return true;
    }

    /** 获取历史查询 */
    protected QueryListResponse getHistoryQuery(
            JdbcOpConnection conn, HistoryQueryRequest request,
            String auditLogDb, String auditLogTable)
            throws Exception
    {
        // Two statements are built from the same request: a capped list query and a count query.
        // The count decides exceedMax.
        String querySql = AuditLogSqlHelper.getHistoryQueryLimit(request, auditLogDb, auditLogTable);
        String countSql = AuditLogSqlHelper.countHistoryQuerySql(request, auditLogDb, auditLogTable);

        JdbcOpResultSet queryRs = jdbcOpProxy.executeQuery(conn, querySql);

        // Audit times are placed in the session's time zone and printed as yyyy-MM-dd HH:mm:ss.
        String timeZone = jdbcProxy.getTimeZone(conn.stmt());
        DateTimeFormatter dtFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

        // 列名: 查询集群名称
        Optional<String> clusterColName = queryRs.getColumns().stream()
                .map(SqlColumnInfoDTO::getColumnName)
                .filter(col -> "compute_group".equals(col) || "cloud_cluster".equals(col))
                .findFirst();

        // The cluster column is found once, from the result's column metadata, as compute_group or
        // cloud_cluster, whichever comes first. Every row then reads that column. If neither is
        // present, the cluster stays unset.
        List<QueryInfo> infos = queryRs.getRows().stream()
                .map(row -> convertAuditLogRow(row, timeZone, dtFormat, clusterColName))
                .collect(Collectors.toList());

        // 查询总数
        JdbcOpResultSet countRs = jdbcOpProxy.executeQuery(conn, countSql) ;
        // An empty count result counts as 0.
        long count = countRs.getFirstRow()
                .map(row -> row.typedGetFirst(Long.class))
                .orElse(0L);

        // True only when the count is strictly above HISTORY_QUERY_LIMIT_SIZE. A count equal to
        // the limit gives false.
        boolean exceedMax = count > AuditLogSqlHelper.HISTORY_QUERY_LIMIT_SIZE ;

        QueryListResponse rsp = new QueryListResponse();
        rsp.setQueryList(infos);
        rsp.setExceedMax(exceedMax);

        return rsp;
    }

    /**
     * Maps one audit row to QueryInfo. getHistoryQuery and retrieveHistoryQuery both use it, so
     * both return the same shape.
     */
    private QueryInfo convertAuditLogRow(
            JdbcOpResultSet.Row row,
            String timeZone,
            DateTimeFormatter dtFormat,
            Optional<String> clusterColName)
    {
        // The LocalDateTime is attached to the given zone, not converted from another one. A
        // missing time gives a null startTime. ZoneId.of throws if timeZone is not a valid zone
        // id.
        String startTime = row.typedGetOptional("time", LocalDateTime.class)
                .map(e -> e.atZone(ZoneId.of(timeZone)).format(dtFormat))
                .orElse(null) ;

        QueryInfo queryInfo = new QueryInfo()
                .setQueryId(row.typedGet("query_id" , String.class))
                .setDb(row.typedGet("db" , String.class))
                .setUser(row.get("user"))
                .setSqlHash(row.get("sql_hash"))
                .setSql(row.get("stmt"))
                .setStatus(row.get("state"))
                .setCpu(row.get("cpu_time_ms"))
                .setMemory(row.get("peak_memory_bytes"))
                .setScanRows(row.get("scan_rows"))
                .setScanBytes(row.get("scan_bytes"))
                .setReturnRows(row.get("return_rows"))
                .setHost(row.get("client_ip"))
                .setResourceGroup(row.get("workload_group"))
                .setShuffleBytes(row.get("shuffle_send_bytes"))
                .setShuffleRows(row.get("shuffle_send_rows"))
                .setErrorMessage(row.typedGet("error_message", String.class))
                .setExecTime(row.typedGet("query_time", Long.class))
                .setStartTime(startTime);

        // 查询集群名称
        clusterColName.ifPresent(col -> {
            queryInfo.setCloudCluster(row.typedGet(col, String.class));
        });

        // A row whose client ip is null, the text "null" or empty is marked as a system query.
        boolean isSys = queryInfo.getHost() == null
                || "null".equals(queryInfo.getHost())
                || "".equals(queryInfo.getHost());
        queryInfo.setIsSystem(isSys);

        // NOOP and EOF states are shown to the client as OK.
        if ("NOOP".equals(queryInfo.getStatus()) || "EOF".equals(queryInfo.getStatus())) {
            queryInfo.setStatus("OK");
        }

        return queryInfo ;
    }

    /** 分页检索历史查询 */
    protected PageDTO<QueryInfo> retrieveHistoryQuery(
            JdbcOpConnection conn, RetrieveHistoryQueryRequest request,
            String auditLogDb, String auditLogTable)
            throws Exception
    {
        // limit 1000
        int pageSize = Option.of(request.getPageSize())
                .map(size -> Math.min(size, AuditLogSqlHelper.MAX_PAGE_SIZE))
                .getOrElse(AuditLogSqlHelper.DEFAULT_PAGE_SIZE);
        // Page size is capped at MAX_PAGE_SIZE and falls back to DEFAULT_PAGE_SIZE when absent.
        // For example, with a cap of 1000, a request for 5000 gives 1000. The value is written
        // back so the SQL builders and the page count below use the same size.
        request.setPageSize(pageSize);

        String querySql = AuditLogSqlHelper.buildAuditLogSelectSql(request, auditLogDb, auditLogTable);
        String countSql = AuditLogSqlHelper.buildAuditLogCountSql(request, auditLogDb, auditLogTable);

        JdbcOpResultSet queryRs = jdbcOpProxy.executeQuery(conn, querySql);

        // Same zone, format and cluster-column setup as getHistoryQuery.
        String timeZone = jdbcProxy.getTimeZone(conn.stmt());
        DateTimeFormatter dtFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

        // 列名: 查询集群名称
        Optional<String> clusterColName = queryRs.getColumns().stream()
                .map(SqlColumnInfoDTO::getColumnName)
                .filter(col -> "compute_group".equals(col) || "cloud_cluster".equals(col))
                .findFirst();

        List<QueryInfo> infos = queryRs.getRows().stream()
                .map(row -> convertAuditLogRow(row, timeZone, dtFormat, clusterColName))
                .collect(Collectors.toList());

        // 查询总数
        long totalRows = jdbcOpProxy.executeQuery(conn, countSql)
                .getFirstRow()
                .map(row -> row.typedGetFirst(Long.class))
                .orElse(0L) ;

        PageDTO<QueryInfo> rs = new PageDTO<>();
        rs.setCode(1);
        rs.setList(infos);
        rs.setTotalRow(totalRows);
        // Rounds up. For example, 25 rows at page size 10 gives ceil(2.5) = 3 pages, and 0 rows
        // gives 0.
        rs.setTotalPage((int) Math.ceil(((double) totalRows) / request.getPageSize()));
        // The current page is copied from the request unchanged.
        rs.setCurrentPage(request.getCurrentPage());
        rs.setPageSize(request.getPageSize());

        return rs;
    }

    /** 下载历史查询 */
    protected void downloadHistoryQuery(
            RetrieveHistoryQueryRequest request, HttpServletResponse response,
            String auditLogDb, String auditLogTable)
            throws Exception
    {
        // query no pageable
        String querySql = AuditLogSqlHelper.buildAuditLogSelectSqlWithoutPageable(request, auditLogDb, auditLogTable);

        // No connection is used here. The unpaged statement is sent to SqlQueryService with the
        // internal catalog and the audit database set, and that service writes the output to the
        // response.
        SqlExecuteRequest sqlExecReq = new SqlExecuteRequest() ;
        sqlExecReq.setCatalog("internal");
        sqlExecReq.setSqlDatabase(auditLogDb);
        sqlExecReq.setSqlStatement(querySql);

        sqlQueryService.downloadSqlExecute(sqlExecReq, response);
    }

    /** 获取最新的审计日志时间 */
    protected Optional<Long> getAuditLogTableLastUpdateTimestamp(
            JdbcOpConnection conn, String auditLogDb, String auditLogTable)
            throws Exception
    {
        // Returns empty when the table is missing, when the query returns no row, or when its time
        // column is null.
        boolean existAuditLogTable = existTable(conn, auditLogDb, auditLogTable);
        if (!existAuditLogTable) {
            return Optional.empty();
        }

        String sql = AuditLogSqlHelper.getAuditLogLastTimeSql(auditLogDb, auditLogTable);
        JdbcOpResultSet rs = jdbcOpProxy.executeQuery(conn, sql);

        // Unlike convertAuditLogRow, this reads the time in the JVM default zone, not the session
        // zone, before turning it into epoch milliseconds.
        return rs.getFirstRow()
                .flatMap(row -> row.typedGetOptional("time", LocalDateTime.class))
                .map(time -> time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
    }

    /** 查询 host、user、db 的去重值集合 */
    protected HistoryQueryStatResponse getHistoryQueryStat(JdbcOpConnection conn, String auditLogDb, String auditLogTable)
            throws Exception
    {
        // Runs three separate distinct-value queries, one each for client_ip, user and db.
        List<String> hosts = collectDistinctAuditLogColValues(conn, auditLogDb, auditLogTable, "client_ip", String.class);
        List<String> users = collectDistinctAuditLogColValues(conn, auditLogDb, auditLogTable, "user", String.class);
        List<String> dbs = collectDistinctAuditLogColValues(conn, auditLogDb, auditLogTable, "db", String.class);

        return new HistoryQueryStatResponse()
                .setHosts(hosts)
                .setUsers(users)
                .setDbs(dbs);
    }

    private <T> List<T> collectDistinctAuditLogColValues(
            JdbcOpConnection conn, String auditLogDb, String auditLogTable, String colName, Class<T> colType)
            throws Exception
    {
        String sql = AuditLogSqlHelper.getDistinctColumnValuesSql(auditLogDb, auditLogTable, colName);
        // Takes the first column of each row and drops nulls, so no null value reaches the lists.
        return jdbcOpProxy.executeQuery(conn, sql)
                .getRows()
                .stream()
                .map(row -> row.typedGetFirst(colType))
                .filter(Objects::nonNull)
                .collect(Collectors.toList()) ;
    }

    //==============================================================================
    // 检查
    //==============================================================================

    protected enum AccessTableResult {
        // 表可以正常读取
        Pass,
        // 没有可用的表(catalog、数据库或者表不存在)
        NoExist,
        // 没有查询权限
        NoPriv,
    }

    /**
     * Probes the table with a one-row select on the internal catalog. Failures are sorted by
     * message text, ignoring case: an unknown catalog, database or table gives NoExist, "command
     * denied" gives NoPriv, and any other error is rethrown.
     */
    protected AccessTableResult canAccessAuditLogTable(JdbcOpConnection conn, String auditLogDb, String auditLogTbl)
            throws Exception
    {
        try {
            String sql = String.format("select * from internal.%s.%s limit 1", auditLogDb, auditLogTbl);
            jdbcOpProxy.executeQuery(conn, sql);
        } catch (Exception ex) {
            // Existence is tested first, so a message that matches both groups gives NoExist.
            if (ExceptionUtil.messageContainsAnyIgnoreCase(ex,
                    new String[]{"Unknown catalog", "Unknown database", "Unknown table"})) {
                return AccessTableResult.NoExist;
            }
            if (ExceptionUtil.messageContainsAnyIgnoreCase(ex, new String[]{"command denied"})) {
                return AccessTableResult.NoPriv;
            }
            throw ex;
        }

        return AccessTableResult.Pass;
    }

    /** 当前登录用户是否拥有 admin 全局权限 */
    protected boolean isCurUserHasAdminPriv(JdbcOpConnection conn) throws Exception {
        // Checks whether the GlobalPrivs column of the first grants row contains ADMIN_PRIV. No
        // row, or a null column, gives false.
        return jdbcOpProxy.executeQuery(conn, UserPrivilegeSqls.grants())
                .getFirstRow()
                .map(row -> row.typedGet("GlobalPrivs", String.class))
                .map(priv -> DorisValueTool.isGrantsValueContains(priv, "ADMIN_PRIV"))
                .orElse(false);
    }
}
