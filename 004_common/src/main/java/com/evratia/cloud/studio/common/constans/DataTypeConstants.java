/*
 * Lowercase name strings for four database kinds, kept as shared constants.
 */
package com.evratia.cloud.studio.common.constans;

public class DataTypeConstants {

    public static final String MYSQL = "mysql";
    public static final String H2 = "h2";
    public static final String POSTGRESQL = "postgresql";
    public static final String SQLITE = "sqlite";
}
