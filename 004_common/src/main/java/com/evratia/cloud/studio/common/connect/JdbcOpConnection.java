/*
 * Bundles the user, connection key, Statement and Connection of one SQL execution, and on close
 * releases them, statement first and then connection.
 */
package com.evratia.cloud.studio.common.connect;

import java.sql.Connection;
import java.sql.Statement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 记录 Doris 连接信息，表示一个 SQL 执行的上下文：用户、连接、连接状态等
 */
@Data
@AllArgsConstructor
@Accessors(fluent = true)
public class JdbcOpConnection implements AutoCloseable {
    private UserSpaceUserKey userKey;
    private ConnectionKey connKey;
    private Statement stmt;
    private Connection conn;

    @Override
    public void close() throws Exception {
        Exception err = null;
        try {
            if (stmt != null) {
                stmt.close();
            }
        } catch (Exception e) {
            err = e;
        }

        try {
            if (conn != null) {
                conn.close();
            }
        } catch (Exception e) {
            // Both closes are attempted; the statement's error is thrown with the connection's
            // attached as suppressed, or the connection's alone when the statement closed cleanly.
            if (err == null) {
                err = e;
            } else {
                err.addSuppressed(e);
            }
        }

        if (err != null) {
            throw err;
        }
    }
}
