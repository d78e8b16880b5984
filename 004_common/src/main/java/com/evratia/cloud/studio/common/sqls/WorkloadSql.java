/*
 * Builds SQL text for workload groups: listing them and their names, fetching one by name,
 * counting running and queued queries and summing running memory per group, and creating, altering
 * and dropping groups. Group names in DDL are backtick-quoted through SqlHelper.quoteName, and
 * property keys, values and lookup names pass through escapeLiteral. The three statistics queries
 * are each grouped by WORKLOAD_GROUP_ID.
 */
package com.evratia.cloud.studio.common.sqls;

import static com.evratia.cloud.studio.common.sqls.SqlHelper.quoteName;

import java.util.Map;

public class WorkloadSql {

    public static String listWorkloadGroups() {
        return "select * from information_schema.workload_groups";
    }

    public static String listWorkloadGroupNames() {
        return "select NAME from information_schema.workload_groups";
    }

    public static String getWorkloadGroup(String name) {
        return String.format("select * from information_schema.workload_groups where NAME = '%s'; ", escapeLiteral(name));
    }

    /**
     * Backslashes are doubled first, then quotes escaped; null stays null.
     */
    private static String escapeLiteral(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"");
    }

    public static String listRunningQueries() {
        // The leading comment marker is matched by the not like filter, so this statement leaves
        // itself out of the running count when it appears in active_queries.
        return "/* @webui:wg-query */ select WORKLOAD_GROUP_ID, count(*) as RUNNING_QUERIES from information_schema.active_queries where QUERY_STATUS= 'RUNNING'  and `SQL` not like '%/* @webui:wg-query */%'" +
                "group by WORKLOAD_GROUP_ID;";
    }

    public static String listQueuedQueries() {
        // Counts only queries in QUEUED state; groups with no queued query produce no row.
        return "select WORKLOAD_GROUP_ID, count(*) as QUEUED_QUERIES from information_schema.active_queries where QUERY_STATUS= 'QUEUED' group by WORKLOAD_GROUP_ID;";
    }

    public static String listWorkloadGroupMemUsed() {
        // Sums the memory of each running query's backend tasks per group; a query with no backend
        // task contributes null, which sum ignores.
        return "select a.WORKLOAD_GROUP_ID, sum(b.CURRENT_USED_MEMORY_BYTES) as MEMORY_USED from information_schema.active_queries a left join information_schema.backend_active_tasks b on a.QUERY_ID = b.QUERY_ID where a.QUERY_STATUS = 'RUNNING' group by  WORKLOAD_GROUP_ID;";
    }

    public static String createWorkloadGroup(String name, Map<String,String> properties) {
        // Each entry becomes 'key'='value' after escaping, joined by comma and space; key k and
        // value 1 give 'k'='1'. An empty map gives an empty string, leaving empty parentheses.
        String propPart = properties.entrySet().stream().map(entry -> String.format("'%s'='%s'", escapeLiteral(entry.getKey()), escapeLiteral(entry.getValue()))).reduce((a, b) -> a + ", " + b).orElse("");
        // quoteName throws on a null name, so a group name is required.
        return String.format("create workload group %s properties ( %s );", quoteName(name), propPart);
    }

    public static String alterWorkloadGroup(String name , Map<String,String> properties) {
        // Builds the property list the same way as createWorkloadGroup, so an empty map again
        // leaves the parentheses empty.
        String propPart = properties.entrySet().stream().map(entry -> String.format("'%s'='%s'", escapeLiteral(entry.getKey()), escapeLiteral(entry.getValue()))).reduce((a, b) -> a + ", " + b).orElse("");
        return String.format("alter workload group %s properties  ( %s );", quoteName(name), propPart);
    }

    public static String dropWorkloadGroup(String name) {
        return String.format("drop workload group %s;", quoteName(name));
    }
}
