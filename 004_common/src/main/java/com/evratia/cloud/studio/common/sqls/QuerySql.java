/*
 * Returns SQL text for monitoring and administering the running system: listing active queries,
 * current queries and statements and the process list, killing queries or connections, reading and
 * setting global variables and frontend config, managing plugins, and inspecting or altering a
 * single table. The class cannot be instantiated. Only showGlobalVariables and getTableMetaSql
 * pass values through escapeLiteral; every other argument is formatted in as given.
 */
package com.evratia.cloud.studio.common.sqls;

public class QuerySql {

    private QuerySql() {
        throw new UnsupportedOperationException();
    }

    public static String getActiveQueries() {
        // Left joins keep a query that has no backend task or no matching workload group, with
        // null columns; a query with several backend task rows appears once per row.
        return "select a.*, b.*, c.NAME as WORKLOAD_GROUP_NAME from information_schema.active_queries a left join information_schema.backend_active_tasks b on a.QUERY_ID = b.QUERY_ID left join information_schema.workload_groups c on a.WORKLOAD_GROUP_ID = c.ID";
    }

    public static String getCurrentQueries() {
        return "show proc '/current_queries'";
    }

    public static String getCurrentQueryStmts() {
        return "show proc '/current_query_stmts'";
    }

    public static String getProcesslist() {
        return "show full processlist";
    }

    public static String getFrontendConfig() {
        return "admin show frontend config";
    }

    public static String killRunningQuery(String queryId) {
        // queryId is placed bare, so it must already be in the form the kill statement accepts.
        return "kill QUERY " + queryId + ";";
    }

    public static String killConnection(String connectionId) {
        return "kill connection " + connectionId + ";";
    }

    public static String setGlobalVariable(String key,String value) {
        // The value is not quoted, so a string value must arrive already quoted: key k and value
        // 'x' give set global k = 'x'.
        return String.format("set global %s = %s",key,value);
    }
    public static String showPlugins() {
        return "show plugins";
    }
    public static String installPlugin(String path) {
        return String.format("install plugin from \"%s\";", path);
    }

    public static String unInstallPlugin(String pluginName) {
        return String.format("uninstall plugin %s;", pluginName);
    }

    public static String setFrontendConfig(String key, String value) {
        // Both key and value are wrapped in double quotes, so a numeric value is also sent as a
        // quoted string.
        return String.format("admin set frontend config (\"%s\" = \"%s\")", key, value);
    }

    public static String showGlobalVariables(String key) {
        // The escaped key is a LIKE pattern, so % and _ in it act as wildcards.
        return String.format("show  global variables like '%s'", escapeLiteral(key));
    }

    private static String escapeLiteral(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"");
    }

    public static String truncateTable(String database, String table) {
        return String.format("truncate table `%s`.`%s`", database,table);
    }

    public static String showTableData(String database, String table) {
        // Database and table are joined by a dot without backticks.
        return String.format("show data from %s.%s", database,table);
    }

    public static String showDDL(String db, String table) {
        return String.format("show create table %s.%s",db,table);
    }

    public static String alterTableProperties(String db, String table, String key, String value) {
        // Database d, table t, key k and value v give alter table d.t set ("k" = "v").
        return String.format("alter table %s.%s set (\"%s\" = \"%s\")",db,table,key,value);
    }

    public static String getTableMetaSql(String catalog, String db, String table){

        return String.format("select * from information_schema.tables where TABLE_CATALOG = '%s'  and TABLE_SCHEMA = '%s' and TABLE_NAME = '%s'", escapeLiteral(catalog), escapeLiteral(db), escapeLiteral(table));
    }
}
