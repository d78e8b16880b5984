/*
 * Uses JSqlParser to rewrite a SELECT so its row limit does not exceed a cap, and provides
 * backtick quoting for identifiers. completeSelectSqlLimit returns its input unchanged when it
 * cannot parse it, when it is not a SELECT, or when the limit is not a plain number; otherwise it
 * returns text rendered from the parse tree, which can differ in formatting from the input.
 */
package com.evratia.cloud.studio.common.sqls;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.Limit;
import net.sf.jsqlparser.statement.select.Select;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlHelper {
    private static final Logger log = LoggerFactory.getLogger(SqlHelper.class);

    public static String completeSelectSqlLimit(String sql, int maxLimit) {
        Statement stmt;
        try {
            stmt = CCJSqlParserUtil.parse(sql);
        } catch (JSQLParserException e) {
            log.error("complete sql limit error: parse sql failed: {}", sql);
            return sql;
        }
        if (!(stmt instanceof Select)) {
            log.warn("complete sql limit error: sql is not select statement: {}", sql);
            return sql;
        }

        Select select = (Select) stmt;
        Limit limit = select.getLimit();
        // An existing numeric limit is lowered only when it is above maxLimit: with maxLimit 1000,
        // limit 5000 becomes 1000 and limit 10 stays 10.
        if (limit != null) {
            Expression rowCountExpr = limit.getRowCount();
            // A limit given as a parameter or an expression cannot be compared, so the input is
            // returned untouched.
            if (!(rowCountExpr instanceof LongValue)) {
                log.warn("complete sql limit error: rowCountExpr is not a simple expression: {}", sql);
                return sql;
            }
            long limitValue = ((LongValue) rowCountExpr).getValue();
            if (limitValue > maxLimit) {
                limit.setRowCount(new LongValue(maxLimit));
            }
        } else {
            // With no limit, one is added: select * from t with maxLimit 1000 gets a LIMIT 1000
            // clause.
            limit = new Limit();
            limit.setRowCount(new LongValue(maxLimit));
            select.setLimit(limit);
        }

        // The text comes from the parse tree, not the original string.
        return select.toString();
    }

    /**
     * Backtick-quotes an identifier, doubling any backtick inside.
     */
    public static String quoteName(String name) {
        // a`b becomes `a``b`; a null name throws NullPointerException.
        return "`" + name.replace("`", "``") + "`";
    }
}
