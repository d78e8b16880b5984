/*
 * Request to run SQL in a session; checkParam rejects incomplete input and getHandledLimit turns
 * the optional limit into the row cap used.
 */
package com.evratia.cloud.studio.api.sqlquery.request;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.commons.lang3.StringUtils;

/** Runs one SQL statement in an existing session. */
@Data
@NoArgsConstructor
public class ExecSessionSqlRequest implements Serializable {

    /** Same row cap as the non-session select path (JdbcSqlExecuteComponent.DEFAULT_SQLMAX_LIMIT). */
    public static final int DEFAULT_LIMIT = 1001;

    private String sessionId;
    private String sql;
    /**
     * Boxed, so an omitted limit can be told apart from a given one.
     */
    private Integer limit;

    /**
     * sessionId need only be non-empty, but sql must hold a non-whitespace character, so a sql
     * made only of spaces fails.
     */
    public void checkParam() throws Exception {
        if (StringUtils.isEmpty(sessionId)) {
            throw new IllegalArgumentException("sessionId is empty");
        }
        if (StringUtils.isBlank(sql)) {
            throw new IllegalArgumentException("sql is empty");
        }
    }

    public int getHandledLimit() {
        // Null, zero or negative limits fall back to DEFAULT_LIMIT: limit -5 gives 1001 and limit
        // 50 gives 50.
        return (limit == null || limit <= 0) ? DEFAULT_LIMIT : limit;
    }
}
