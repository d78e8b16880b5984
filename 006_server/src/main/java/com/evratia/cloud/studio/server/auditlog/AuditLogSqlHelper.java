/*
 * Builds MySQL-dialect SQL text for reading an audit log table of executed queries, for two kinds
 * of request. RetrieveHistoryQueryRequest goes through jOOQ. There, genWhereClause supplies the
 * filter shared by the paged select, the unpaged select and the count, and genOrderByClause
 * supplies the sort for the two selects. HistoryQueryRequest goes through hand-joined
 * StringBuilder text: a shared predicate step, then an order step that only the selects add. All
 * methods are static and keep no state besides the DSL_CTX renderer and the default constants, and
 * they return text for the caller to run.
 */
package com.evratia.cloud.studio.server.auditlog;

import static io.vavr.API.$;
import static io.vavr.API.Case;
import static io.vavr.API.Match;
import static org.jooq.impl.DSL.field;
import static org.jooq.impl.DSL.trueCondition;

import com.google.common.collect.Lists;
import com.evratia.cloud.studio.api.sqlquery.QueryStatusEnum;
import com.evratia.cloud.studio.api.sqlquery.request.HistoryQueryRequest;
import com.evratia.cloud.studio.api.sqlquery.request.RetrieveHistoryQueryRequest;
import com.evratia.cloud.studio.api.sqlquery.request.RetrieveHistoryQueryRequest.SortField;
import com.evratia.cloud.studio.api.sqlquery.request.RetrieveHistoryQueryRequest.SortOrder;
import com.evratia.cloud.studio.api.sqlquery.request.RetrieveHistoryQueryRequest.Sorter;

import io.vavr.control.Option;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.OrderField;
import org.jooq.SQLDialect;
import org.jooq.conf.RenderFormatting;
import org.jooq.conf.Settings;
import org.jooq.impl.DSL;

/**
 * 审计日志 sql 工具类
 *
 */
public class AuditLogSqlHelper {

    // 关闭 jooq 的 logo 和提示打印
    static {
        // Static initialisers run in textual order, so these properties are set before DSL_CTX
        // below first touches jOOQ.
        System.setProperty("org.jooq.no-tips", "true");
        System.setProperty("org.jooq.no-logo", "true");
    }

    /**
     * A newline of one space and empty indentation make toString() give single-line SQL; every
     * jOOQ builder here renders through this context.
     */
    public static final DSLContext DSL_CTX = DSL.using(SQLDialect.MYSQL, new Settings()
            .withRenderFormatting(new RenderFormatting().withNewline(" ").withIndentation("")));

    public static final int DEFAULT_PAGE_SIZE = 10;
    /**
     * Together with DEFAULT_SORT_ORDER this fills a missing sort field or order, and builds the
     * whole sorter when the request has none.
     */
    public static final SortField DEFAULT_SORT_FIELD = SortField.startTime;
    public static final SortOrder DEFAULT_SORT_ORDER = SortOrder.DESC;
    public static final int MAX_PAGE_SIZE = 1000;
    /**
     * Appended as the row cap by getHistoryQueryLimit.
     */
    public static final int HISTORY_QUERY_LIMIT_SIZE = 5000;

    /**
     * Gives the newest time value: descending order with limit 1 returns at most one row.
     */
    public static String getAuditLogLastTimeSql(String auditLogDb, String auditLogTable) {
        return String.format("select time from %s.%s order by time desc limit 1", auditLogDb, auditLogTable);
    }

    /**
     * One row per distinct value of the named column.
     */
    public static String getDistinctColumnValuesSql(String auditLogDb, String auditLogTable, String colName) {
        return String.format("select distinct(%s) from %s.%s", colName, auditLogDb, auditLogTable);
    }

    /**
     * 构建用户查询的语句
     *
     * @param req          查询条件
     * @param auditLogDb   审计日志数据库名
     * @param auditLogTable 审计日志表名
     * @return sql 语句
     */
    public static String buildAuditLogSelectSql(RetrieveHistoryQueryRequest req, String auditLogDb, String auditLogTable) {
        // 需要处理下 页码、每页数量的默认值
        int limitNum = Option.of(req.getPageSize()).getOrElse(DEFAULT_PAGE_SIZE);
        // Pages are zero-based: with the default size 10, page 0 gives offset 0 and page 2 gives
        // offset 20, and a null page gives 0.
        int offsetNum = Option.of(req.getCurrentPage())
                .map(curPage -> curPage * limitNum)
                .getOrElse(0);
        // The table is passed as one plain string, so "db.table" reaches the SQL as written.
        return DSL_CTX.select()
                // 使用 库名.表名的形式
                .from(auditLogDb + "." + auditLogTable)
                .where(genWhereClause(req))
                .orderBy(genOrderByClause(req))
                .limit(limitNum).offset(offsetNum).toString();
    }

    /**
     * Same filter and sort as the paged version but with no limit or offset, so every matching row
     * comes back.
     */
    public static String buildAuditLogSelectSqlWithoutPageable(RetrieveHistoryQueryRequest req, String auditLogDb, String auditLogTable) {
        return DSL_CTX.select()
                // 使用 库名.表名的形式
                .from(auditLogDb + "." + auditLogTable)
                .where(genWhereClause(req))
                .orderBy(genOrderByClause(req)).toString();
    }

    /**
     * 构建查询历史查询的总数量 sql
     *
     * @param req           查询请求
     * @param auditLogDb    审计日志数据库名
     * @param auditLogTable 审计日志表名
     * @return sql 语句
     */
    public static String buildAuditLogCountSql(RetrieveHistoryQueryRequest req, String auditLogDb, String auditLogTable) {
        // Uses the same where clause as the selects and no ordering, so the count matches the rows
        // the paged select walks through.
        return DSL_CTX.selectCount()
                // 使用 库名.表名的形式
                .from(auditLogDb + "." + auditLogTable)
                .where(genWhereClause(req))
                .toString();
    }

    /**
     * 根据条件生成 where 子句
     *
     * @param req 查询请求
     * @return sql 语句
     */
    private static Condition genWhereClause(RetrieveHistoryQueryRequest req) {
        // Each filter field that is present adds one condition here, and all of them are ANDed at
        // the end.
        List<Condition> conds = new ArrayList<>();

        // A null filter adds nothing, so the query falls through to trueCondition and matches all
        // rows.
        Option.of(req.getFilter()).forEach(filter -> {
            Option.of(filter.getStatus())
                    .map(status -> {
                        // 处理下成功列表的情况
                        if (QueryStatusEnum.OK.equals(status)) {
                            // OK stands for a group of success states, so it becomes an IN over
                            // three values, while every other status compares its enum name
                            // exactly.
                            return field("state").in(Arrays.asList("OK", "EOF", "NOOP"));
                        } else {
                            return field("state").eq(status.name());
                        }
                    })
                    .forEach(conds::add);

            // The range applies only when both bounds are set; a single bound is ignored. BETWEEN
            // includes both ends, and the text is formatted in the JVM default time zone.
            if (filter.getMinStartTime() != null && filter.getMaxStartTime() != null) {
                SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                conds.add(field("time").between(
                        dt.format(filter.getMinStartTime()),
                        dt.format(filter.getMaxStartTime())
                ));
            }

            // Strictly greater than, and the value is used as given; the string-built path below
            // scales its value by 1000 instead.
            Option.of(filter.getMinExecTime())
                    .map(minExecTime -> field("query_time").gt(minExecTime))
                    .forEach(conds::add);

            // Substring match: a queryId of ab becomes LIKE '%ab%'. The user, catalog, db and host
            // filters below work the same way.
            Option.of(filter.getQueryId())
                    .map(queryId -> "%" + queryId + "%")
                    .map(queryId -> field("query_id").like(queryId))
                    .forEach(conds::add);

            Option.of(filter.getUser())
                    .map(user -> "%" + user + "%")
                    .map(user -> field("user").like(user))
                    .forEach(conds::add);

            // Lowering both the column and the pattern makes the statement search ignore case.
            Option.of(filter.getSql())
                    .map(sql -> "%" + sql + "%")
                    .map(sqlLike -> DSL.lower(field("stmt", String.class)).like(DSL.lower(sqlLike)))
                    .forEach(conds::add);

            Option.of(filter.getCatalog())
                    .map(catalog -> "%" + catalog + "%")
                    .map(catalog -> field("catalog").like(catalog))
                    .forEach(conds::add);

            Option.of(filter.getDb())
                    .map(db -> "%" + db + "%")
                    .map(db -> field("db").like(db))
                    .forEach(conds::add);

            Option.of(filter.getHost())
                    .map(host -> "%" + host + "%")
                    .map(host -> field("client_ip").like(host))
                    .forEach(conds::add);

        });

        return conds.isEmpty() ? trueCondition() : DSL.and(conds);
    }

    /**
     * 根据条件生成 order by 子句
     *
     * @param req 查询请求
     * @return sql 语句
     */
    private static OrderField<?> genOrderByClause(RetrieveHistoryQueryRequest req) {
        // An existing sorter is changed in place, with only its missing field or order filled from
        // the defaults.
        Sorter sorter = Option.of(req.getSorter())
                .map(s -> s
                        .setField(Option.of(s.getField()).getOrElse(DEFAULT_SORT_FIELD))
                        .setOrder(Option.of(s.getOrder()).getOrElse(DEFAULT_SORT_ORDER))
                )
                .getOrElse(() -> new Sorter().setField(DEFAULT_SORT_FIELD).setOrder(DEFAULT_SORT_ORDER));

        // Maps each sort enum to its column, for example cpu to cpu_time_ms; any other value sorts
        // by time.
        String sortField = Match(sorter.getField()).of(
                Case($(SortField.startTime), "time"),
                Case($(SortField.execTime), "query_time"),
                Case($(SortField.cpu), "cpu_time_ms"),
                Case($(SortField.memory), "peak_memory_bytes"),
                Case($(SortField.scanRows), "scan_rows"),
                Case($(SortField.scanBytes), "scan_bytes"),
                Case($(SortField.returnRows), "return_rows"),
                Case($(), "time")
        );

        // Any order other than DESC, ASC included, sorts ascending.
        return SortOrder.DESC.equals(sorter.getOrder())
                ? field(sortField).desc()
                : field(sortField).asc();
    }

    /**
     * 获得历史查询sql，限定返回条数为5000
     *
     * @param auditLogDB    审计日志数据库名
     * @param auditLogTable 审计日志表名
     */
    public static String getHistoryQueryLimit(HistoryQueryRequest request,
                                              String auditLogDB,
                                              String auditLogTable) {

        // The limit goes after the order clause, so the cap keeps the first 5000 rows in sort
        // order; this variant also ends with a semicolon.
        StringBuilder sb = getHistoryQuerySql(request, auditLogDB, auditLogTable);
        sb.append(" limit ").append(HISTORY_QUERY_LIMIT_SIZE).append(";");

        return sb.toString();
    }

    /**
     * Same statement with no row cap and no trailing semicolon.
     */
    public static String getHistoryQuery(HistoryQueryRequest request,
                                         String auditLogDB,
                                         String auditLogTable) {

        StringBuilder sb = getHistoryQuerySql(request, auditLogDB, auditLogTable);

        return sb.toString();
    }


    /**
     * The predicate must come before the order clause, because WHERE precedes ORDER BY in the SQL.
     */
    private static StringBuilder getHistoryQuerySql(HistoryQueryRequest request,
                                                    String auditLogDB,
                                                    String auditLogTable) {

        StringBuilder sb = new StringBuilder();
        sb.append("select * from ");
        sb.append(String.format("%s.%s", auditLogDB, auditLogTable));

        sb = completeHistoryQuerySqlPredicate(sb, request);
        sb = completeHistoryQuerySqlOrderClause(sb, request);

        return sb;
    }

    /**
     * Uses the same predicate as the selects but leaves out the order clause, which a count does
     * not need.
     */
    public static String countHistoryQuerySql(HistoryQueryRequest request,
                                              String auditLogDB,
                                              String auditLogTable) {
        StringBuilder sb = new StringBuilder();
        sb.append("select count(*) from ");
        sb.append(String.format("%s.%s", auditLogDB, auditLogTable));
        sb = completeHistoryQuerySqlPredicate(sb, request);
        return sb.toString();
    }


    private static StringBuilder completeHistoryQuerySqlPredicate(StringBuilder sql, HistoryQueryRequest request) {
        // Each entry is one complete condition; they are joined with and at the end.
        List<String> filters = Lists.newArrayList();

        if (StringUtils.isNotEmpty(request.getUser())) {
            StringBuffer userFilter = new StringBuffer();
            userFilter.append("user = '");
            // 转义反斜杠和单引号，避免拼接出非法语句
            userFilter.append(request.getUser().replace("\\", "\\\\").replace("'", "''"));
            userFilter.append("'");

            filters.add(userFilter.toString());
        }

        if (Objects.nonNull(request.getStatus())) {
            // Same OK grouping as the jOOQ path: three state values count as success.
            if (QueryStatusEnum.OK.equals(request.getStatus())) {// 这里是一个特殊情况，doris查出来的成功的状态不固定
                filters.add("state in ('OK', 'EOF', 'NOOP')");
            } else {
                StringBuffer statusFilter = new StringBuffer();
                statusFilter.append("state = '");
                statusFilter.append(request.getStatus().name());
                statusFilter.append("'");

                filters.add(statusFilter.toString());
            }
        }

        if (Objects.nonNull(request.getMiniExecTime())) {
            StringBuffer queryTimeFilter = new StringBuffer();
            queryTimeFilter.append("query_time > ");
            // Scaled by 1000 using a long literal, so the multiplication is done in long
            // arithmetic; an input of 3 renders query_time > 3000.
            queryTimeFilter.append(request.getMiniExecTime() * 1000L);

            filters.add(queryTimeFilter.toString());
        }

        // Only slow queries: those over the barrier, which is in seconds too.
        if (request.isOnlySlowQuery() && Objects.nonNull(request.getSlowQueryTimeBarrier())) {
            // This can be added next to the minimum exec time filter; both conditions are ANDed,
            // so the larger bound is the one that counts.
            filters.add("query_time > " + request.getSlowQueryTimeBarrier() * 1000L);
        }

        // Start and end are read as epoch milliseconds through Date(long), and both must be
        // present for the range to apply.
        if (Objects.nonNull(request.getStartTime()) && Objects.nonNull(request.getEndTime())) {
            StringBuffer timeFilter = new StringBuffer();
            Date startDate = new Date(request.getStartTime());
            Date endDate = new Date(request.getEndTime());
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

            timeFilter.append("time between '");
            timeFilter.append(fmt.format(startDate));
            timeFilter.append("' and '");
            timeFilter.append(fmt.format(endDate));
            timeFilter.append("'");
            filters.add(timeFilter.toString());
        }

        // The first condition follows where and each later one is preceded by and; with no
        // conditions, no where clause is written.
        if (CollectionUtils.isNotEmpty(filters)) {
            sql.append(" where ");
            sql.append(filters.get(0));
            for (int i = 1; i < filters.size(); i++) {
                sql.append(" and ");
                sql.append(filters.get(i));
            }
        }

        return sql;
    }

    private static StringBuilder completeHistoryQuerySqlOrderClause(StringBuilder sql, HistoryQueryRequest request) {
        // A null or empty sort column falls back to newest first.
        if (StringUtils.isEmpty(request.getSortColumn())) {
            sql.append(" order by time desc");
        } else {
            sql.append(" order by ");
            // DSL.name renders the column as a quoted identifier in the MySQL dialect, so
            // query_time becomes `query_time`.
            sql.append(DSL_CTX.render(DSL.name(request.getSortColumn())) + " ");
            // A null order turns into the string null, and any value other than desc, in any case,
            // sorts ascending.
            String sortOrder = StringUtils.trimToEmpty(String.valueOf(request.getSortOrder()));
            sql.append("desc".equalsIgnoreCase(sortOrder) ? "desc" : "asc");
        }

        return sql;
    }
}
