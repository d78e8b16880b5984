/*
 * Assembles SQL text for stages, COPY jobs and catalogs: listing them, showing a catalog's
 * creation statement, creating, altering and dropping them, and loading a staged object file into
 * a table. Arguments are concatenated as given, so callers supply the names and an already
 * formatted properties list. None of the methods escapes its input; only the drop methods wrap the
 * name in backticks.
 */
package com.evratia.cloud.studio.common.sqls;

public class IntegrationSql {
    public static String showStages() {
        return "show stages;";
    }

    public static String showCopy() {
        return "show copy;";
    }

    public static String showCatalogs() {
        return "show catalogs;";
    }

    public static String showCreateCatalog(String catalogName) {
        return "show create catalog " + catalogName + ";";
    }

    /**
     * propertiesStr is inserted verbatim between the parentheses, so it must already be a
     * comma-separated key-value list; unlike createCatalog, the result has no trailing semicolon.
     */
    public static String createStage(String name, String propertiesStr) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("CREATE STAGE ");
        buffer.append(name);
        buffer.append(" PROPERTIES (");
        buffer.append(propertiesStr);
        buffer.append(")");
        return buffer.toString();
    }

    public static String dropStage(String name) {
        return "DROP STAGE `" + name + "`;";
    }

    public static String createCatalog(String name, String propertiesStr) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("CREATE CATALOG ");
        buffer.append(name);
        buffer.append(" PROPERTIES (");
        buffer.append(propertiesStr);
        buffer.append(");");
        return buffer.toString();
    }

    public static String alterCatalog(String name, String propertiesStr) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("ALTER CATALOG ");
        buffer.append(name);
        buffer.append(" SET PROPERTIES (");
        buffer.append(propertiesStr);
        buffer.append(");");
        return buffer.toString();
    }

    public static String dropCatalog(String name) {
        return "DROP CATALOG `" + name + "`;";
    }

    /**
     * For db sales, table orders, file a.csv and properties "k"="v" the text is copy into
     * sales.orders from @~("a.csv") properties("k"="v"), with no trailing semicolon.
     */
    public static String baseCopyInto(String db, String table, String objectFile, String properties) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("copy into ");
        buffer.append(db);
        buffer.append('.');
        buffer.append(table);
        buffer.append(" from @~(\"");
        buffer.append(objectFile);
        buffer.append("\") properties(");
        buffer.append(properties);
        buffer.append(")");


        return buffer.toString();
    }
}
