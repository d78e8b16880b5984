/*
 * Offers helpers used around JDBC SQL execution. They read cluster names out of a result set and
 * check that a requested cluster or compute group is one the server lists for the connection.
 * Other helpers sort SQL text into a numeric execution type by its leading keywords, detect
 * WITH…SELECT statements, add a row limit and detect SELECT COUNT. Classification is pure string
 * and regex matching on trimmed text, with no SQL parsing. The two validators run their listing
 * query on the caller's statement and throw BusinessException when the name is absent.
 */
package com.evratia.cloud.studio.server.component;

import com.alibaba.fastjson.util.BiFunction;
import com.google.common.collect.Sets;
import com.evratia.cloud.studio.api.sqlquery.response.SqlColumnInfoDTO;
import com.evratia.cloud.studio.common.connect.ConnectionKey;
import com.evratia.cloud.studio.common.connect.JdbcResultSet;
import com.evratia.cloud.studio.common.exception.BusinessException;
import com.evratia.cloud.studio.common.porxy.JdbcProxy;
import com.evratia.cloud.studio.common.sqls.ClusterSql;
import com.evratia.cloud.studio.common.sqls.SqlHelper;

import java.sql.Statement;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JdbcSqlExecuteHelper {
    private static final Logger log = LoggerFactory.getLogger(JdbcSqlExecuteHelper.class);

    @Autowired
    private JdbcProxy jdbcProxy;

    public Set<String> parseWarehouseClusters(JdbcResultSet clustersResult) throws Exception {
        // Every row is scanned and the value from the column named exactly "cluster" is cast to
        // String. Duplicates collapse in the set, and a result without that column gives an empty
        // set.
        Set<String> clusters = Sets.newHashSet();
        for (List<Object> clusterData : clustersResult.getDatas()) {
            for (int i = 0; i < clustersResult.getColumns().size(); i++) {
                SqlColumnInfoDTO column = clustersResult.getColumns().get(i);
                if ("cluster".equals(column.getColumnName())) {
                    clusters.add((String) clusterData.get(i));
                }
            }
        }
        return clusters;
    }

    /**
     * 检测集群
     */
    public void validCluster(ConnectionKey connKey, Statement stmt, String cluster) throws Exception {
        // A null or empty name means no cluster was requested, so no query is run.
        if (StringUtils.isEmpty(cluster)) {
            return;
        }
        List<String> clusterNames = jdbcProxy.executeQuery(connKey, stmt, ClusterSql.showClusters())
            .getRows()
            .stream()
            .map(row -> row.typedGet("cluster", String.class))
            .collect(Collectors.toList());

        // Membership is an exact, case-sensitive match against the "cluster" column of the
        // listing.
        if (!clusterNames.contains(cluster)) {
            throw new BusinessException("The cluster %s not exist or no have cluster permission.", cluster);
        }
    }

    /**
     * 检测计算组是否存在
     */
    public void validComputeGroup(ConnectionKey connKey, Statement stmt, String computeGroup) throws Exception {
        // A null or empty name skips the check, the same as in validCluster.
        if (StringUtils.isEmpty(computeGroup)) {
            return;
        }
        Set<String> computeGroupNames = jdbcProxy.executeQuery(connKey, stmt, ClusterSql.showComputeGroups())
            .getRows()
            .stream()
            .map(row -> row.typedGet("Name", String.class))
            .collect(Collectors.toSet());
        // Names are read from the "Name" column and compared exactly.
        if (!computeGroupNames.contains(computeGroup)) {
            throw new BusinessException(
                String.format("The compute group(%s) not exist or no have compute group permission.", computeGroup));
        }
    }

    /**
     * 根据 SQL 前缀判断执行类型
     */
    public int executeType(String sql) {
        // The term must be followed by a space, newline or carriage return. A bare keyword, one
        // followed by a tab, or a longer word such as "SELECTED" does not match.
        BiFunction<String, String, Boolean> isStartWithTerm = (sqlContent, term) -> sqlContent.startsWith(term + " ") ||
                sqlContent.startsWith(term + "\n") ||
                sqlContent.startsWith(term + "\r");

        BiFunction<String, String, Boolean> isContainsTerm = (sqlContent, term) -> {
            // The term must appear as a whole word bounded by whitespace or the text edges. The
            // term goes into the regex unescaped, and (?s) lets the surrounding .* span newlines.
            String regex = "(\\s|\\r|\\n|^)" + term + "(\\s|\\r|\\n|$)";
            return sqlContent.matches("(?s).*" + regex + ".*");
        };

        // Uppercasing once makes every keyword check below case-insensitive.
        String sqlTrim = sql.trim().toUpperCase();

        // EXPLAIN SQL
        if (isStartWithTerm.apply(sqlTrim, "EXPLAIN")) {
            return 2;
        }

        // SELECT SQL
        if (isStartWithTerm.apply(sqlTrim, "SELECT")) {
            // For example, "SELECT * FROM t INTO OUTFILE 'p'" returns 4, and "SELECT SLEEP(5)"
            // returns 2 because it contains " SLEEP(".
            if (isContainsTerm.apply(sqlTrim, "OUTFILE")) {
                return 4;
            }
            if (sqlTrim.contains(" SLEEP ") || sqlTrim.contains(" SLEEP(")) {
                return 2;
            }
            return 1;
        }

        // Catches "SELECT*" followed by whitespace, which the plain SELECT check misses because
        // "*" follows the keyword directly.
        if (isStartWithTerm.apply(sqlTrim, "SELECT*")) {
            return 1;
        }

        // SHOW, DESC, HELP
        if (isStartWithTerm.apply(sqlTrim, "SHOW") ||
                isStartWithTerm.apply(sqlTrim, "DESC") ||
                isStartWithTerm.apply(sqlTrim, "HELP")) {
            return 2;
        }

        // COPY INTO
        if (isStartWithTerm.apply(sqlTrim, "COPY")) {
            // Strips "COPY" and checks for INTO after any whitespace. Other COPY forms fall
            // through to the later checks and usually end as 5.
            String str = sqlTrim.substring(4);
            str = str.trim().toUpperCase();
            if (isStartWithTerm.apply(str, "INTO")) {
                return 2;
            }
        }

        // DDL SQL
        if (isStartWithTerm.apply(sqlTrim, "CREATE") ||
                isStartWithTerm.apply(sqlTrim, "DROP") ||
                isStartWithTerm.apply(sqlTrim, "TRUNCATE") ||
                isStartWithTerm.apply(sqlTrim, "ALTER") ||
                isStartWithTerm.apply(sqlTrim, "CANCEL") ||
                isStartWithTerm.apply(sqlTrim, "RESTORE") ||
                isStartWithTerm.apply(sqlTrim, "BACKUP")) {
            // DDL and the DML group below both map to 3.
            return 3;
        }

        // DML SQL
        if (isStartWithTerm.apply(sqlTrim, "INSERT") ||
                isStartWithTerm.apply(sqlTrim, "DELETE") ||
                isStartWithTerm.apply(sqlTrim, "UPDATE") ||
                isStartWithTerm.apply(sqlTrim, "EXPORT") ||
                isStartWithTerm.apply(sqlTrim, "PAUSE") ||
                isStartWithTerm.apply(sqlTrim, "RESUME") ||
                isStartWithTerm.apply(sqlTrim, "STOP") ||
                isStartWithTerm.apply(sqlTrim, "CLEAN") ||
                isStartWithTerm.apply(sqlTrim, "LOAD")) {
            return 3;
        }

        // ADMIN SQL
        if (isStartWithTerm.apply(sqlTrim, "SET") ||
                isStartWithTerm.apply(sqlTrim, "USE") ||
                isStartWithTerm.apply(sqlTrim, "REVOKE") ||
                isStartWithTerm.apply(sqlTrim, "GRANT") ||
                isStartWithTerm.apply(sqlTrim, "RECOVER") ||
                isStartWithTerm.apply(sqlTrim, "UNINSTALL") ||
                isStartWithTerm.apply(sqlTrim, "KILL") ||
                isStartWithTerm.apply(sqlTrim, "ENABLE") ||
                isStartWithTerm.apply(sqlTrim, "INSTALL") ||
                isStartWithTerm.apply(sqlTrim, "SWITCH") ||
                isStartWithTerm.apply(sqlTrim, "REFRESH") ||
                isStartWithTerm.apply(sqlTrim, "ANALYZE") ||
                isStartWithTerm.apply(sqlTrim, "WARM")) {
            return 4;
        }

        if (isStartWithTerm.apply(sqlTrim, "ADMIN")) {
            // Strips "ADMIN" and branches on the subcommand: SHOW, COPY and DIAGNOSE give 2; SET,
            // CLEAN, CHECK, REPAIR, CANCEL and REBALANCE give 4. Any other ADMIN form falls
            // through.
            String str = sqlTrim.substring(5);
            str = str.trim().toUpperCase();
            if (isStartWithTerm.apply(str, "SHOW")
                    || isStartWithTerm.apply(str, "COPY")
                    || isStartWithTerm.apply(str, "DIAGNOSE")) {
                return 2;
            }
            if (isStartWithTerm.apply(str, "SET") ||
                    isStartWithTerm.apply(str, "CLEAN") ||
                    isStartWithTerm.apply(str, "CHECK") ||
                    isStartWithTerm.apply(str, "REPAIR") ||
                    isStartWithTerm.apply(str, "CANCEL") ||
                    isStartWithTerm.apply(str, "REBALANCE")) {
                return 4;
            }
        }

        // BUILD SQL
        if (isStartWithTerm.apply(sqlTrim, "BUILD")) {
            return 4;
        }

        // A WITH…SELECT statement counts as a select (1) unless it writes an OUTFILE (4).
        if (isCteSelectSql(sqlTrim)) {
            if (isContainsTerm.apply(sqlTrim, "OUTFILE")) {
                return 4;
            }
            return 1;
        }

        // Anything unmatched, including empty text, returns 5.
        return 5;
    }

    /**
     * Lowercases so callers may pass any case. The pattern needs one word-character name, AS, a
     * parenthesised body and then SELECT, and it is anchored at the start. Because the lazy .*?
     * can extend past the first ")", "with a as (select 1), b as (select 2) select * from b" also
     * matches. "with recursive t as (...)" does not, because a second word stands before AS.
     */
    public boolean isCteSelectSql(String sql) {
        // 去除首尾空白并将 SQL 语句转换为小写
        String trimmedSql = sql.trim().toLowerCase();

        // 使用正则表达式来检查 CTE/SELECT 格式的 SQL
        String ctePattern = "^with\\s+\\w+\\s+as\\s*\\(.*?\\)\\s*select\\s+.*";

        // 检查 SQL 语句是否是 CTE/SELECT 格式的
        Pattern pattern = Pattern.compile(ctePattern, Pattern.DOTALL);
        Matcher matcher = pattern.matcher(trimmedSql);
        return matcher.find();
    }

    /**
     * sql limit
     */
    public String sqlLimit(String sql, int limit) {
        String sqlTrim = sql.trim();
        String lowerSqlTrim = sqlTrim.toLowerCase();
        // Only "explain " and "explain\n" prefixes are recognised here. Such statements are
        // returned as originally passed, untrimmed.
        if (lowerSqlTrim.startsWith("explain ") || lowerSqlTrim.startsWith("explain\n")) {
            return sql;
        }
        return SqlHelper.completeSelectSqlLimit(sql, limit);
    }

    public boolean isSelectCount(String sql) {
        String sqlTrim = sql.trim().toUpperCase();
        // Matches when the statement opens with SELECT COUNT( and later has a ")". "select
        // count(*) from t" is true, but "SELECT id, COUNT(*) FROM t" is false because COUNT must
        // come first.
        String pattern = "(?s)^SELECT\\s+COUNT\\s*\\(.*\\).*";
        return sqlTrim.matches(pattern);
    }
}
