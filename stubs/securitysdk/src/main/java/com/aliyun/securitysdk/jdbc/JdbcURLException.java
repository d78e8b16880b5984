package com.aliyun.securitysdk.jdbc;

/**
 * Stand-in (see SecurityUtil): thrown when a JDBC URL is refused.
 */
public class JdbcURLException extends Exception {
    public JdbcURLException(String message) {
        super(message);
    }
}
