/*
 * Describes one query for list and detail views, with chained setters. queryId, connectionId,
 * execTime, beAddress, errorMessage and cloudCluster are typed; the rest keep whatever value the
 * source column gave.
 */
package com.evratia.cloud.studio.api.sqlquery;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/** One running or historical query; untyped fields carry raw JDBC values. */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class QueryInfo implements Serializable {

    private String queryId;
    private String connectionId;
    private Object host;
    private Object catalog;
    private Object db;
    private Object user;
    private Object status;
    private Object startTime;
    private Long execTime;
    private Object command;
    private Object sql;
    private Object sqlHash;
    private Object feHost;
    private String beAddress;
    private Object resourceGroup;
    private Object scanRows;
    private Object scanBytes;
    private Object returnRows;
    private Object shuffleBytes;
    private Object shuffleRows;
    private Object memory;
    private Object cpu;
    private String errorMessage;
    private String cloudCluster;
    /**
     * Primitive boolean, so it defaults to false; Lombok names its getter isCurrentQuery.
     */
    private boolean currentQuery;
    /**
     * Boxed, so it is null when not set; Lombok names its accessors getIsSystem and setIsSystem.
     */
    private Boolean isSystem;
}
