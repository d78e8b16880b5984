/*
 * Builds SQL text for browsing and managing metadata: keyword searches over information_schema,
 * listing catalogs, databases, tables, views, functions and materialized views, showing creation
 * statements and table status, previewing and counting rows, and creating, renaming or dropping
 * objects. Every method is static and returns one statement string, and the class cannot be
 * instantiated. Values placed inside single-quoted literals go through escapeLiteral, while
 * identifiers in backticks or left bare are inserted as given.
 */
package com.evratia.cloud.studio.common.sqls;

public class MetadataSql {

    /**
     * Row cap used by tablePreview; changing it changes how many rows every preview fetches.
     */
    public static final int DATA_PREVIEW_LIMIT = 100;

    private MetadataSql() {
        // Throwing here also blocks instantiation through reflection, not only through the private
        // modifier.
        throw new UnsupportedOperationException();
    }

    /**
     * Searches tables whose catalog, schema or table name contains the keyword, at most 200 rows.
     */
    public static String searchKeyword(String keyword) {
        // Builds the same '%keyword%' pattern that getLikeString returns; for keyword ord it is
        // '%ord%', and the one pattern is reused in all three like tests. A % or _ in the keyword
        // is left as is and acts as a LIKE wildcard.
        StringBuffer keyBuffer = new StringBuffer();
        keyBuffer.append("'%");
        keyBuffer.append(escapeLiteral(keyword));
        keyBuffer.append("%'");
        String keywordSearch = keyBuffer.toString();

        StringBuffer sqlBuffer = new StringBuffer();
        sqlBuffer.append("select TABLE_CATALOG, TABLE_SCHEMA, TABLE_NAME, TABLE_TYPE from information_schema.tables where TABLE_CATALOG like ");
        sqlBuffer.append(keywordSearch);
        sqlBuffer.append(" or TABLE_SCHEMA like ");
        sqlBuffer.append(keywordSearch);
        sqlBuffer.append(" or TABLE_NAME like ");
        sqlBuffer.append(keywordSearch);
        // Fixed cap of 200 rows, whereas the other search methods take the limit from the caller.
        sqlBuffer.append(" limit 200;");

        return sqlBuffer.toString();
    }

    public static String searchCatalog(String keyword, int limit) {
        String keywordSearch = getLikeString(keyword);

        StringBuffer sqlBuffer = new StringBuffer();
        // Matches on schemata rows, so a catalog with several matching schemas can appear more
        // than once, since no distinct is applied.
        sqlBuffer.append("select CATALOG_NAME from information_schema.schemata where CATALOG_NAME like ");
        sqlBuffer.append(keywordSearch);
        sqlBuffer.append(" limit ");
        // limit is appended as an int, so zero or a negative value goes into the text unchanged.
        sqlBuffer.append(limit);
        sqlBuffer.append(";");

        return sqlBuffer.toString();
    }

    public static String searchDb(String keyword, int limit) {
        String keywordSearch = getLikeString(keyword);

        StringBuffer sqlBuffer = new StringBuffer();
        sqlBuffer.append("select CATALOG_NAME, SCHEMA_NAME from information_schema.schemata where SCHEMA_NAME like ");
        sqlBuffer.append(keywordSearch);
        sqlBuffer.append(" limit ");
        sqlBuffer.append(limit);
        sqlBuffer.append(";");

        return sqlBuffer.toString();
    }

    public static String searchTable(String keyword, int limit) {
        String keywordSearch = getLikeString(keyword);

        StringBuffer sqlBuffer = new StringBuffer();
        sqlBuffer.append("select TABLE_CATALOG, TABLE_SCHEMA, TABLE_NAME, TABLE_TYPE from information_schema.tables where TABLE_NAME like ");
        sqlBuffer.append(keywordSearch);
        sqlBuffer.append(" limit ");
        sqlBuffer.append(limit);
        sqlBuffer.append(";");

        return sqlBuffer.toString();
    }

    /**
     * Wraps the escaped keyword in % wildcards and single quotes: ab becomes '%ab%'. A null
     * keyword gives '%null%', because StringBuffer appends a null String as the text null.
     */
    private static String getLikeString(String keyword) {
        StringBuffer keyBuffer = new StringBuffer();
        keyBuffer.append("'%");
        keyBuffer.append(escapeLiteral(keyword));
        keyBuffer.append("%'");
        return keyBuffer.toString();
    }

    /**
     * Same escaping order as in the other SQL builders: backslashes first, then single and double
     * quotes; null returns null.
     */
    private static String escapeLiteral(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"");
    }

    public static String getCatalogs() {
        return "show catalogs;";
    }

    public static String dropCatalog(String catalog) {
        return "DROP CATALOG `"+catalog+"`;";
    }

    public static String getDatabases() {
        return "show databases;";
    }

    public static String databaseCreateInfo(String db) {
        return "show create database `" + db + "`;";
    }

    public static String createDatabase(String name) {
        return "create database `"+ name +"`;";
    }

    public static String updateDatabase(String oldName,String newName){
        // Renames database oldName to newName; both names go inside backticks as given.
        return "ALTER DATABASE `" + oldName + "` RENAME `" + newName + "`;";
    }

    public static String updateCatalog(String oldName,String newName){
        return "ALTER CATALOG `" + oldName + "` RENAME `" + newName + "`;";
    }

    public static String dropDatabase(String db) {
        return  "drop database `" + db + "`;";
    }

    public static String getTables() {
        return "show tables;";
    }

    public static String getTables(String db) {
        // Filtering on TABLE_TYPE 'BASE TABLE' excludes views and system views; getViews and
        // getSystemTables differ only in this type value.
        return "select TABLE_NAME from information_schema.tables where TABLE_SCHEMA = '" + escapeLiteral(db) + "' and TABLE_TYPE = 'BASE TABLE';";
    }
    public static String getInformationSchemaTables() {
        // Unlike its neighbours, this statement has no trailing semicolon.
        return "select TABLE_NAME from information_schema.tables where TABLE_SCHEMA = 'information_schema'";
    }
    public static String getSystemTables(String db) {
        return "select TABLE_NAME from information_schema.tables where TABLE_SCHEMA = '" + escapeLiteral(db) + "' and TABLE_TYPE = 'SYSTEM VIEW';";
    }

    public static String getViews(String db) {
        return "select TABLE_NAME from information_schema.tables where TABLE_SCHEMA = '" + escapeLiteral(db) + "' and TABLE_TYPE = 'VIEW';";
    }

    public static String showViews() {
        return "show views";
    }

    public static String getViewDetails(String db) {
        return "select TABLE_NAME,CREATE_TIME,TABLE_COMMENT from information_schema.tables where TABLE_SCHEMA = '" + escapeLiteral(db) + "' and TABLE_TYPE = 'VIEW';";
    }

    public static String getViewDetail(String db,String view) {
        return "select TABLE_NAME,CREATE_TIME from information_schema.tables where TABLE_SCHEMA = '" + escapeLiteral(db) + "' and TABLE_TYPE = 'VIEW' and TABLE_NAME = '" + escapeLiteral(view) + "';";
    }

    public static String getAllTableStatus(String db) {
        // Lists status for every table in db, whereas tableStatus narrows the same statement with
        // a LIKE pattern.
        return "show table status from `" + db + "`;";
    }

    public static String getAllTableSize() {
        return "SHOW DATA;";
    }

    public static String getTableSize(String table) {
        return "SHOW DATA FROM `" + table + "`;";
    }

    public static String tableCreateInfo(String table) {
        return "show create table `"
            + table + "`;";
    }

    public static String materializedViewCreateInfo(String view) {
        return "show create materialized view `"
            + view + "`;";
    }

    public static String descTableOrView(String table
    ) {
        return "desc `" + table + "`;";
    }

    public static String descTableAll(String table
    ) {
        return "desc `" + table + "` all;";
    }

    public static String showTableIndex(String table
    ) {
        return "SHOW INDEX FROM `" + table + "`;";
    }

    public static String tableStatus(String db, String table) {
        // The table name sits between % wildcards, so this is a substring match: ord matches
        // orders and reorder. The literal is double-quoted, which is why escaping double quotes
        // matters here.
        return "show table status from `" + db + "` LIKE \"%" + escapeLiteral(table)
            + "%\";";
    }

    public static String tablePreview(String table
    ) {
        // With DATA_PREVIEW_LIMIT at 100, table t gives select * from `t` limit 100;.
        return "select * from `" + table + "` limit " + DATA_PREVIEW_LIMIT
            + ";";
    }

    public static String countTable(String table
    ) {
        return "select count(*) from `" + table + "`;";
    }

    public static String getTableCount(String catalog, String db, String table
    ) {
        // A null catalog drops the TABLE_CATALOG filter, so the same db and table name in several
        // catalogs can return several rows.
        if(catalog == null) {
            return "select TABLE_ROWS from information_schema.tables where TABLE_SCHEMA = '" + escapeLiteral(db) + "' and TABLE_NAME = '" + escapeLiteral(table) + "';";
        } else {
            return "select TABLE_ROWS from information_schema.tables where TABLE_CATALOG = '" + escapeLiteral(catalog) + "' and TABLE_SCHEMA = '" + escapeLiteral(db) + "' and TABLE_NAME = '" + escapeLiteral(table) + "';";
        }
    }

    public static String getInternalViews() {
        // Restricts to the internal catalog and returns both kinds of views; this statement has no
        // trailing semicolon.
        return "select * from information_schema.tables where TABLE_CATALOG='internal' and (TABLE_TYPE='VIEW' or  TABLE_TYPE = 'SYSTEM VIEW')";
    }

    public static String dropTable(String table) {
        return "drop table `" + table + "`;";
    }

    public static String dropView(String view) {
        return "drop view `" + view + "`;";
    }

    public static String getResources() {
        return "show resources;";
    }

    public static String showTableLike(String tableName) {
        return String.format("show tables like '%s';", escapeLiteral(tableName));
    }

    public static String listDatabaseNameFromMetadataNameIds(String catalog) {
        // distinct collapses the repeated database name that metadata_name_ids carries for each
        // table row.
        return String.format(
                "select distinct(database_name) from information_schema.metadata_name_ids where catalog_name='%s';",
                escapeLiteral(catalog)
        );
    }

    public static String listTableNameFromMetadataNameIds(String catalog, String db) {
        return String.format(
                "select table_name from information_schema.metadata_name_ids where catalog_name='%s' and database_name='%s';",
                escapeLiteral(catalog),
                escapeLiteral(db)
        );
    }

    public static String getTableMeta(String catalog, String db, String table) {
        return String.format(
                "select * from information_schema.tables where table_catalog='%s' and table_schema='%s' and table_name='%s';",
                escapeLiteral(catalog), escapeLiteral(db), escapeLiteral(table)
        );
    }

    public static String getViewMeta(String db, String view) {
        return String.format(
                "select * from information_schema.views where table_schema='%s' and table_name='%s';",
                escapeLiteral(db), escapeLiteral(view)
        );
    }

    public static String showFullFunction(String db) {
        return String.format(
                "show full functions from `%s`;",
                db
        );
    }

    public static String showFunction() {
        return "show functions";
    }

    public static String showCreateFunction(String name) {
        return String.format("show create function %s;", name);
    }

    public static String dropFunction(String name) {
        return String.format("drop function %s;", name);
    }

    public static String listMaterializedViewNames(String db) {
        // Passes the database to the mv_infos table function as a quoted named argument;
        // listMaterializedViewInfo and getMaterializedViewInfo use the same call.
        return String.format("SELECT Name FROM mv_infos('database'='%s');", escapeLiteral(db));
    }

    public static String listMaterializedViewInfo(String db) {
        return String.format("SELECT * FROM mv_infos('database'='%s');", escapeLiteral(db));
    }

    public static String getMaterializedViewInfo(String db, String name) {
        return String.format("SELECT * FROM mv_infos('database'='%s') where Name='%s';", escapeLiteral(db), escapeLiteral(name));
    }

    public static String getMaterializedViewCreateDDL(String name) {
        // Produces the same text as materializedViewCreateInfo.
        return String.format("show create materialized view `%s`;", name);
    }

    public static String dropMaterializedView(String name) {
        return String.format("drop materialized view `%s`;", name);
    }
}
