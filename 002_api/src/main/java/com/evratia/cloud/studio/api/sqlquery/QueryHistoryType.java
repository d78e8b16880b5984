package com.evratia.cloud.studio.api.sqlquery;

// 执行类型，区分是在哪里执行的
public enum QueryHistoryType {

    /**
     * SqlEditor-> sql-editor execute
     * Discover-> discover execute
     */
    SqlEditor,
    /**
     * Tells where a query ran: the SQL editor or the discover view.
     */
    Discover
}
