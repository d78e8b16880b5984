/*
 * Produces SQL text for inspecting and controlling data loads: listing stream, routine and
 * ordinary loads, finding one by label or name, cancelling a load, stopping, pausing and resuming
 * routine loads, and altering a routine load's settings. Label and name values inside quotes pass
 * through escapeLiteral, while database and job identifiers are formatted in directly.
 * updateRoutine returns a vavr Option so a caller can tell when there is nothing to change.
 */
package com.evratia.cloud.studio.common.sqls;

import io.vavr.control.Option;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class LoadSql {

    public static String showStreamLoad(String db) {
        return String.format("show stream load from %s", db);
    }

    public static String showRoutineLoad() {
        return "show routine load";
    }

    public static String showLoad(String db) {
        return String.format("show load from %s", db);
    }

    public static String getLoadByLabel(String db, String label) {
        return String.format("show load from %s where Label = '%s' ", db, escapeLiteral(label));
    }

    /**
     * Doubles backslashes before escaping quotes, so the backslashes added for quotes are not
     * doubled again. Null stays null and is formatted as the text null.
     */
    private static String escapeLiteral(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"");
    }

    public static String getRoutineLoadByName(String name) {
        return String.format("show routine load where Name= '%s' ", escapeLiteral(name));
    }

    public static String getStreamLoadByLabel(String db, String name) {
        return String.format("show stream load from %s where Label = '%s' ", db, escapeLiteral(name));
    }

    public static String cancelLoad(String db, String label) {
        return String.format("cancel load from %s where Label ='%s';", db, escapeLiteral(label));
    }

    public static String stopRoutineLoad(String db, String name) {
        // db and name are joined with a dot, so the statement addresses routine job name inside
        // database db.
        return String.format("stop routine load for %s.%s;", db, name);
    }

    public static String pauseRoutineLoad(String db, String name) {
        return String.format("pause routine load for %s.%s;", db, name);
    }

    public static String resumeRoutineLoad(String db, String name) {
        return String.format("resume routine load for %s.%s;", db, name);
    }

    /**
     * Null maps are treated as empty; when both are empty no statement is built and Option.none()
     * is returned.
     */
    public static Option<String> updateRoutine(String db, String name, String dsType, Map<String, String> properties, Map<String,String> dsProperties){
        properties = properties == null ? new HashMap<>() : properties;
        dsProperties = dsProperties == null ? new HashMap<>() : dsProperties;
        if(properties.isEmpty() && dsProperties.isEmpty()) return Option.none();
        // The trailing space lets the properties or from segment follow directly.
        String sql = String.format("alter routine load for %s.%s ", db, name);
        if(!properties.isEmpty()) {
            // Each entry becomes "key" = "value" with keys and values inserted as given. Entries
            // are joined by comma and space in the map's iteration order, so a HashMap gives no
            // fixed order.
            String propSeg = properties.entrySet().stream().map(e -> String.format("\"%s\" = \"%s\"", e.getKey(), e.getValue())).collect(Collectors.joining(", "));
            sql += String.format("properties ( %s ) ", propSeg);
        }
        if(!dsProperties.isEmpty()) {
            String dsPropSeg = dsProperties.entrySet().stream().map(e -> String.format("\"%s\" = \"%s\"", e.getKey(), e.getValue())).collect(Collectors.joining(", "));
            // For dsType src and one entry a=b the segment is from src ( "a" = "b" ), appended
            // after any properties clause.
            sql += String.format("from %s ( %s )", dsType, dsPropSeg);
        }
        return Option.of(sql);
    }

}
