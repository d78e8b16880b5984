package standin.fe;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Turns the Doris-only statements, and those MariaDB answers otherwise, into MariaDB statements
 * over MariaDB's own data and the stand-in's tables; everything else passes unchanged.
 */
final class Rewriter {
    private static final String GRANTEE = "CONCAT('''', REPLACE(CURRENT_USER(), '@', '''@'''), '''')";
    private static final String NAME = "`?([^`\\s.@]+)`?";
    /** A workload group's name as Doris's lexer reads it: bare, letters, digits and _ only; in backquotes, any text. */
    private static final String GROUP_NAME = "`?((?<=`)[^`]+|\\w+)`?";
    private static final Pattern MV_INFOS = Pattern.compile("mv_infos\\(\\s*'database'\\s*=\\s*'([^']*)'\\s*\\)",
            Pattern.CASE_INSENSITIVE);
    /** Doris's catalog-qualified names in the internal catalog. */
    private static final Pattern INTERNAL_NAME = Pattern.compile("(?<![\\w.`'\"])internal\\.(?=`?\\w+`?\\.`?\\w)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern INFORMATION_SCHEMA = Pattern.compile(
            "information_schema\\.(tables|schemata|workload_groups|active_queries|backend_active_tasks)\\b",
            Pattern.CASE_INSENSITIVE);
    /** Doris sums BIGINT columns of its system tables to BIGINT; MariaDB to DECIMAL. */
    private static final Pattern SUM_OF_BIGINT = Pattern.compile("\\bsum\\(\\s*((?:\\w+\\.)?(?:CURRENT_USED_MEMORY_BYTES"
            + "|BE_PEAK_MEMORY_BYTES|SCAN_ROWS|SCAN_BYTES|SHUFFLE_SEND_BYTES|SHUFFLE_SEND_ROWS|TASK_CPU_TIME_MS))\\s*\\)",
            Pattern.CASE_INSENSITIVE);
    /** An INSERT's source that is Doris's S3 table function. */
    private static final Pattern S3_SOURCE = Pattern.compile("\\s*select\\s+\\*\\s+from\\s+s3\\s*\\((.*)\\)\\s*",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern S3_URI = Pattern.compile("s3://([^/]+)/(.+)");
    private final List<Rule> rules = new ArrayList<>();
    private final Store store;

    private static final class Rule {
        final Pattern pattern;
        final BiFunction<Matcher, Relay.Session, String> answer;

        Rule(String regex, BiFunction<Matcher, Relay.Session, String> answer) {
            this.pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            this.answer = answer;
        }
    }

    Rewriter(Store store) {
        this.store = store;
        // Settings the studio only sets: kept per connection where a later answer needs them.
        rule("switch\\s+" + NAME, (m, s) -> {
            s.catalog = m.group(1);
            return "internal".equalsIgnoreCase(m.group(1)) ? "DO 0"
                    : "CALL __internal_schema.standin_check_catalog(" + quote(m.group(1)) + ")";
        });
        // The current database, which later answers read.
        rule("use\\s+@" + NAME, (m, s) -> {
            s.cluster = m.group(1);
            return "DO 0";
        });
        rule("use\\s+" + NAME + "@" + NAME, (m, s) -> {
            s.database = m.group(1);
            s.cluster = m.group(2);
            return "use `" + m.group(1) + "`";
        });
        rule("use\\s+" + NAME, (m, s) -> {
            s.database = m.group(1);
            return m.group();
        });
        rule("set\\s+session_context\\s*=\\s*[\"']trace_id:([^\"']*)[\"']", (m, s) -> {
            s.traceId = m.group(1);
            return "DO 0";
        });
        // Variables: MariaDB's, with the stand-in's settings (version_comment) in their place.
        rule("show\\s+(global\\s+|session\\s+)?variables\\s+like\\s+[\"']([^\"']*)[\"']", (m, s) -> {
            String table = m.group(1) != null && m.group(1).trim().equalsIgnoreCase("global")
                    ? "GLOBAL_VARIABLES" : "SESSION_VARIABLES";
            String like = quote(m.group(2).toLowerCase());
            return "SELECT LOWER(VARIABLE_NAME) AS Variable_name, VARIABLE_VALUE AS Value FROM information_schema." + table
                    + " WHERE LOWER(VARIABLE_NAME) LIKE " + like + " AND LOWER(VARIABLE_NAME) NOT IN"
                    + " (SELECT name FROM __internal_schema.standin_settings) UNION ALL SELECT name, value"
                    + " FROM __internal_schema.standin_settings WHERE name LIKE " + like;
        });
        privilegeRules();
        // The stand-in is the cluster's only frontend and backend, at its own listen addresses.
        String httpPort = FeStandin.HTTP_PORTS.split(",")[0].trim();
        rule("show\\s+frontends", (m, s) -> {
            StringBuilder frontends = new StringBuilder();
            for (String host : FeStandin.HOSTS) {
                String master = frontends.length() == 0 ? "'true'" : "'false'";
                frontends.append(frontends.length() == 0 ? "SELECT " : " UNION ALL SELECT ").append("CONCAT(@@hostname, '_', ")
                        .append(quote(host.trim())).append(") AS Name, ").append(quote(host.trim())).append(" AS Host, ")
                        .append(quote(httpPort)).append(" AS HttpPort, ").append(quote(String.valueOf(FeStandin.JDBC_PORT)))
                        .append(" AS QueryPort, 'FOLLOWER' AS Role, ").append(master)
                        .append(" AS IsMaster, 'true' AS Alive, @@version AS Version");
            }
            return frontends.toString();
        });
        rule("show\\s+backends", (m, s) -> "SELECT CAST(@@server_id AS CHAR) AS BackendId, " + quote(FeStandin.HOSTS[0])
                + " AS Host, " + quote(String.valueOf(FeStandin.JDBC_PORT)) + " AS BePort, " + quote(httpPort)
                + " AS HttpPort, 'true' AS Alive, CONCAT('{\"location\" : \"', (SELECT value FROM"
                + " __internal_schema.standin_settings WHERE name = 'backend_tag_location'), '\"}') AS Tag");
        metadataRules();
        queryRules();
        loadRules();
        auditRules();
        integrationRules();
        // A kernel without compute groups answers as Doris does.
        rule("show\\s+compute\\s+groups", (m, s) -> cloudKernel() ? "SELECT name AS Name, " + isCurrent(s) + " AS IsCurrent,"
                + " cluster_id AS ClusterId FROM __internal_schema.standin_clusters ORDER BY name"
                : error("Syntax error in line 1: show compute groups"));
        rule("show\\s+clusters", (m, s) -> cloudKernel() ? "SELECT name AS cluster, " + isCurrent(s) + " AS is_current,"
                + " cluster_id AS cluster_id FROM __internal_schema.standin_clusters ORDER BY name"
                : error("Syntax error in line 1: show clusters"));
    }

    /** External catalogs and object storage stages: records, with dry runs that check their properties. */
    private void integrationRules() {
        rule("create\\s+catalog\\s+(if\\s+not\\s+exists\\s+)?" + NAME
                + "(?:\\s+comment\\s+['\"]([^'\"]*)['\"])?\\s+properties\\s*\\((.*)\\)", (m, s) -> {
                    Map<String, String> properties = properties(m.group(4));
                    String missing = missing(properties, "type");
                    if (missing == null && "hms".equalsIgnoreCase(properties.get("type"))) {
                        missing = missing(properties, "hive.metastore.uris");
                    }
                    if (missing != null) {
                        return error("Missing property " + missing);
                    }
                    if ("true".equalsIgnoreCase(properties.remove("dry_run"))) {
                        return "DO 0";
                    }
                    return "CALL __internal_schema.standin_create_catalog(" + quote(m.group(2)) + ", " + quote(properties.get("type"))
                            + ", " + quote(propertiesText(properties)) + ", " + quote(m.group(3) == null ? "" : m.group(3)) + ", "
                            + (m.group(1) != null) + ")";
                });
        rule("alter\\s+catalog\\s+" + NAME + "\\s+set\\s+properties\\s*\\((.*)\\)", (m, s) -> {
            try {
                String current = store.catalogProperties(m.group(1));
                if (current == null) {
                    return error("Unknown catalog '" + m.group(1) + "'");
                }
                Map<String, String> properties = properties(current);
                properties.putAll(properties(m.group(2)));
                properties.remove("dry_run");
                return "UPDATE __internal_schema.standin_catalogs SET properties = " + quote(propertiesText(properties))
                        + ", type = " + quote(properties.getOrDefault("type", "")) + " WHERE name = " + quote(m.group(1));
            } catch (Exception e) {
                return error(String.valueOf(e.getMessage()));
            }
        });
        rule("show\\s+create\\s+catalog\\s+" + NAME, (m, s) -> "SELECT name AS Catalog, CONCAT('CREATE CATALOG `', name, '`',"
                + " IF(comment = '', '', CONCAT(' COMMENT \"', comment, '\"')), ' PROPERTIES (\\n', properties, '\\n)') AS CreateCatalog"
                + " FROM __internal_schema.standin_catalogs WHERE name = " + quote(m.group(1)));
        rule("create\\s+stage\\s+(?:if\\s+not\\s+exists\\s+)?" + NAME + "\\s+properties\\s*\\((.*?)\\)"
                + "(?:\\s+comment\\s+['\"]([^'\"]*)['\"])?", (m, s) -> {
                    Map<String, String> properties = properties(m.group(2));
                    String missing = missing(properties, "endpoint", "bucket", "provider");
                    if (missing != null) {
                        return error("Missing property " + missing);
                    }
                    if ("true".equalsIgnoreCase(properties.get("dry_run"))) {
                        return "DO 0";
                    }
                    Map<String, String> defaults = new LinkedHashMap<>();
                    properties.forEach((key, value) -> {
                        if (key.startsWith("default.")) {
                            defaults.put(key, value);
                        }
                    });
                    StringBuilder call = new StringBuilder("CALL __internal_schema.standin_create_stage(").append(quote(m.group(1)));
                    for (String key : new String[] {"endpoint", "region", "bucket", "prefix", "ak", "sk", "provider", "access_type",
                        "role_name", "arn"}) {
                        call.append(", ").append(quote(properties.getOrDefault(key, "")));
                    }
                    return call.append(", ").append(quote(json(defaults))).append(", ")
                            .append(quote(m.group(3) == null ? properties.getOrDefault("comment", "") : m.group(3))).append(")").toString();
                });
        rule("drop\\s+stage\\s+" + NAME, (m, s) -> "CALL __internal_schema.standin_drop_stage(" + quote(m.group(1)) + ")");
        rule("show\\s+stages", (m, s) -> "SELECT name AS StageName, CAST(id AS CHAR) AS StageId, endpoint AS EndPoint,"
                + " region AS Region, bucket AS Bucket, prefix AS Prefix, ak AS AK, sk AS SK, provider AS Provider,"
                + " access_type AS AccessType, role_name AS RoleName, arn AS Arn, default_properties AS DefaultProperties,"
                + " comment AS Comment, DATE_FORMAT(create_time, '%Y-%m-%d %H:%i:%s') AS CreateTime"
                + " FROM __internal_schema.standin_stages ORDER BY id");
        rule("show\\s+copy", (m, s) -> "SELECT CAST(id AS CHAR) AS Id, label AS Label, state AS State, type AS Type,"
                + " message AS ErrorMsg, DATE_FORMAT(create_time, '%Y-%m-%d %H:%i:%s') AS CreateTime, tbl AS TableName"
                + " FROM __internal_schema.standin_loads WHERE type = 'COPY' AND db = DATABASE() ORDER BY id");
    }

    /** The first of the keys that the properties lack or leave empty, or null. */
    private static String missing(Map<String, String> properties, String... keys) {
        for (String key : keys) {
            if (properties.getOrDefault(key, "").trim().isEmpty()) {
                return key;
            }
        }
        return null;
    }

    /** Properties as Doris prints them: "k" = "v", one a line. */
    static String propertiesText(Map<String, String> properties) {
        StringBuilder text = new StringBuilder();
        properties.forEach((key, value) -> text.append(text.length() == 0 ? "" : ",\n").append('"').append(key).append("\" = \"")
                .append(value).append('"'));
        return text.toString();
    }

    /** Audit log settings, frontend configuration, plugins, profiles and Doris table properties. */
    private void auditRules() {
        rule("select\\s+\\*\\s+from\\s+internal\\." + NAME + "\\." + NAME + "\\s+limit\\s+(\\d+)", (m, s) ->
                "CALL __internal_schema.standin_probe_table(" + quote(m.group(1)) + ", " + quote(m.group(2)) + ", " + m.group(3) + ")");
        rule("set\\s+global\\s+enable_audit_plugin\\s*=\\s*['\"]?(true|false)['\"]?", (m, s) ->
                "UPDATE __internal_schema.standin_settings SET value = " + quote(m.group(1).toLowerCase())
                        + " WHERE name = 'enable_audit_plugin'");
        rule("admin\\s+show\\s+frontend\\s+config(?:\\s+like\\s+['\"]([^'\"]*)['\"])?", (m, s) -> "SELECT name AS `Key`,"
                + " value AS `Value`, 'long' AS Type, 'true' AS IsMutable, 'false' AS MasterOnly, '' AS Comment"
                + " FROM __internal_schema.standin_fe_config WHERE name LIKE " + quote(m.group(1) == null ? "%" : m.group(1)));
        rule("admin\\s+set\\s+frontend\\s+config\\s*\\((.*)\\)", (m, s) -> {
            Map<String, String> config = properties(m.group(1));
            if (config.size() != 1) {
                return error("Set one config at a time");
            }
            Map.Entry<String, String> entry = config.entrySet().iterator().next();
            return "UPDATE __internal_schema.standin_fe_config SET value = " + quote(entry.getValue()) + " WHERE name = "
                    + quote(entry.getKey());
        });
        rule("show\\s+plugins", (m, s) -> "SELECT name AS Name, type AS Type, description AS Description, version AS Version,"
                + " '1.8.31' AS JavaVersion, '' AS ClassName, '' AS SoName, source AS Sources, 'INSTALLED' AS Status,"
                + " '{}' AS Properties FROM __internal_schema.standin_plugins ORDER BY name");
        // INSTALL PLUGIN reads the plugin's zip on this machine, the frontend's host.
        rule("install\\s+plugin\\s+from\\s+['\"]([^'\"]+)['\"]", (m, s) -> {
            Path zip = Paths.get(m.group(1));
            if (!Files.isRegularFile(zip)) {
                return error("plugin zip file does not exist: " + m.group(1));
            }
            Properties plugin = new Properties();
            try (ZipFile file = new ZipFile(zip.toFile())) {
                ZipEntry entry = file.getEntry("plugin.properties");
                if (entry == null) {
                    return error("Missing plugin.properties in " + m.group(1));
                }
                try (InputStream in = file.getInputStream(entry)) {
                    plugin.load(in);
                }
            } catch (IOException e) {
                return error("Invalid plugin zip " + m.group(1) + ": " + e.getMessage());
            }
            return "CALL __internal_schema.standin_install_plugin(" + quote(plugin.getProperty("name", "")) + ", "
                    + quote(plugin.getProperty("type", "").toUpperCase()) + ", " + quote(plugin.getProperty("description", ""))
                    + ", " + quote(plugin.getProperty("version", "")) + ", " + quote(m.group(1)) + ")";
        });
        rule("uninstall\\s+plugin\\s+" + NAME, (m, s) -> "DELETE FROM __internal_schema.standin_plugins WHERE name = "
                + quote(m.group(1)));
        // Doris table properties go into the table comment, where SHOW CREATE TABLE shows them.
        rule("alter\\s+table\\s+((?:" + NAME + "\\.)?" + NAME + ")\\s+set\\s*\\((.*)\\)", (m, s) -> "ALTER TABLE "
                + m.group(1) + " COMMENT = " + quote("PROPERTIES (" + m.group(4).trim() + ")"));
        rule("set\\s+(enable_profile|is_report_success)\\s*=\\s*(\\w+)", (m, s) -> {
            s.profile = "true".equalsIgnoreCase(m.group(2));
            return "DO 0";
        });
        // The one fragment and instance of a recorded profile: the query on the frontend that ran it.
        rule("show\\s+query\\s+profile\\s+['\"]/([^/'\"]+)/(\\d+)['\"]", (m, s) -> "SELECT query_id AS Instances,"
                + " frontend AS Host, CONCAT(TIMESTAMPDIFF(MICROSECOND, start_time, end_time) DIV 1000, 'ms') AS ActiveTime"
                + " FROM __internal_schema.standin_profiles WHERE query_id = " + quote(m.group(1)) + " AND " + m.group(2) + " = 0");
    }

    /** Load jobs: INSERT jobs, stream loads and routine loads, kept in the stand-in's table. */
    private void loadRules() {
        String jobDb = "(?:" + NAME + "\\.)?" + NAME;
        rule("create\\s+routine\\s+load\\s+" + jobDb + "\\s+on\\s+" + NAME + "(.*?)(?:\\s+properties\\s*\\((.*?)\\))?"
                + "\\s+from\\s+(\\w+)\\s*\\((.*)\\)(?:\\s+comment\\s+['\"][^'\"]*['\"])?", (m, s) -> {
                    String db = m.group(1) != null ? m.group(1) : s.database;
                    if (db == null) {
                        return error("No database selected");
                    }
                    return "INSERT INTO __internal_schema.standin_loads (db, label, type, tbl, state, user, message,"
                            + " data_source_type, job_properties, data_source_properties) VALUES (" + quote(db) + ", "
                            + quote(m.group(2)) + ", 'ROUTINE', " + quote(m.group(3)) + ", 'RUNNING', " + quote(s.user) + ", '', "
                            + quote(m.group(6).toUpperCase()) + ", " + quote(json(properties(m.group(5) == null ? "" : m.group(5))))
                            + ", " + quote(json(properties(m.group(7)))) + ")";
                });
        rule("(pause|resume|stop)\\s+routine\\s+load\\s+for\\s+" + jobDb, (m, s) -> "CALL __internal_schema.standin_routine_load("
                + quote(m.group(1).toLowerCase()) + ", " + (m.group(2) != null ? quote(m.group(2)) : "DATABASE()") + ", "
                + quote(m.group(3)) + ")");
        rule("alter\\s+routine\\s+load\\s+for\\s+" + jobDb + "\\s*(?:properties\\s*\\((.*?)\\))?\\s*(?:from\\s+(\\w+)\\s*\\((.*)\\))?",
                (m, s) -> {
                    String db = m.group(1) != null ? m.group(1) : s.database;
                    try {
                        String[] current = store.routineLoadProperties(db, m.group(2));
                        if (current == null) {
                            return error("Routine load job [" + m.group(2) + "] is not found");
                        }
                        Map<String, String> job = properties(current[0]);
                        job.putAll(properties(m.group(3) == null ? "" : m.group(3)));
                        Map<String, String> source = properties(current[1]);
                        source.putAll(properties(m.group(5) == null ? "" : m.group(5)));
                        return "CALL __internal_schema.standin_alter_routine_load(" + quote(db) + ", " + quote(m.group(2)) + ", "
                                + quote(json(job)) + ", " + quote(m.group(4) == null ? "" : m.group(4)) + ", "
                                + quote(json(source)) + ")";
                    } catch (Exception e) {
                        return error(String.valueOf(e.getMessage()));
                    }
                });
        rule("show\\s+(all\\s+)?routine\\s+load(?:\\s+for\\s+" + jobDb + ")?(?:\\s+where\\s+name\\s*=\\s*['\"]([^'\"]*)['\"])?",
                (m, s) -> "SELECT CAST(id AS CHAR) AS Id, label AS Name, DATE_FORMAT(create_time, '%Y-%m-%d %H:%i:%s') AS CreateTime,"
                        + " COALESCE(DATE_FORMAT(pause_time, '%Y-%m-%d %H:%i:%s'), '') AS PauseTime,"
                        + " COALESCE(DATE_FORMAT(end_time, '%Y-%m-%d %H:%i:%s'), '') AS EndTime, db AS DbName, tbl AS TableName,"
                        + " 'false' AS IsMultiTable, state AS State, data_source_type AS DataSourceType, '0' AS CurrentTaskNum,"
                        + " job_properties AS JobProperties, data_source_properties AS DataSourceProperties,"
                        + " CONCAT('{\"loadedRows\":', loaded_rows, '}') AS Statistic, message AS ReasonOfStateChanged, user AS User,"
                        + " '' AS Comment FROM __internal_schema.standin_loads WHERE type = 'ROUTINE' AND db = "
                        + (m.group(2) != null ? quote(m.group(2)) : "DATABASE()")
                        + (m.group(1) == null ? " AND state NOT IN ('STOPPED', 'CANCELLED')" : "")
                        + (m.group(3) != null ? " AND label = " + quote(m.group(3)) : "")
                        + (m.group(4) != null ? " AND label = " + quote(m.group(4)) : "") + " ORDER BY id");
        rule("show\\s+load\\s+from\\s+" + NAME + "(?:\\s+where\\s+label\\s*=\\s*['\"]([^'\"]*)['\"])?", (m, s) ->
                "SELECT CAST(id AS CHAR) AS JobId, label AS Label, state AS State,"
                        + " IF(state = 'FINISHED', 'ETL:100%; LOAD:100%', 'ETL:N/A; LOAD:N/A') AS Progress, type AS Type,"
                        + " CONCAT('dpp.norm.ALL=', loaded_rows) AS EtlInfo, message AS ErrorMsg,"
                        + " DATE_FORMAT(create_time, '%Y-%m-%d %H:%i:%s') AS CreateTime,"
                        + " COALESCE(DATE_FORMAT(end_time, '%Y-%m-%d %H:%i:%s'), '') AS LoadFinishTime, tbl AS TableName,"
                        + " user AS User, '' AS Comment FROM __internal_schema.standin_loads WHERE type NOT IN ('ROUTINE', 'STREAM')"
                        + " AND db = " + quote(m.group(1)) + (m.group(2) != null ? " AND label = " + quote(m.group(2)) : "")
                        + " ORDER BY id");
        rule("show\\s+stream\\s+load\\s+from\\s+" + NAME + "(?:\\s+where\\s+label\\s*=\\s*['\"]([^'\"]*)['\"])?", (m, s) ->
                "SELECT label AS Label, db AS Db, tbl AS `Table`, state AS Status, message AS Message,"
                        + " CAST(loaded_rows AS CHAR) AS LoadedRows, DATE_FORMAT(create_time, '%Y-%m-%d %H:%i:%s') AS StartTime,"
                        + " COALESCE(DATE_FORMAT(end_time, '%Y-%m-%d %H:%i:%s'), '') AS FinishTime, user AS User"
                        + " FROM __internal_schema.standin_loads WHERE type = 'STREAM' AND db = " + quote(m.group(1))
                        + (m.group(2) != null ? " AND label = " + quote(m.group(2)) : "") + " ORDER BY id");
        // COPY INTO from the internal stage: the frontend loads the staged file and answers with the job's row.
        rule("copy\\s+into\\s+" + jobDb + "\\s+from\\s+@~\\(\\s*['\"]([^'\"]+)['\"]\\s*\\)\\s*(?:properties\\s*\\((.*)\\))?",
                (m, s) -> {
                    String db = m.group(1) != null ? m.group(1) : s.database;
                    Map<String, String> properties = properties(m.group(4) == null ? "" : m.group(4));
                    String separator = properties.getOrDefault("file.column_separator", ",").replace("\\t", "\t");
                    String label = "copy_" + s.running.queryId.replace("-", "");
                    String state = "FINISHED";
                    String message = "";
                    long rows = 0;
                    try {
                        String text = new String(Files.readAllBytes(HttpApi.stagedFile(m.group(3))), StandardCharsets.UTF_8);
                        rows = store.copyInto(db, m.group(2), text, separator);
                    } catch (IOException e) {
                        state = "CANCELLED";
                        message = "No file in the internal stage: " + m.group(3);
                    } catch (Exception e) {
                        state = "CANCELLED";
                        message = String.valueOf(e.getMessage());
                    }
                    try {
                        store.recordLoad(db, label, "COPY", m.group(2), state, s.user, message, rows);
                    } catch (Exception e) {
                        return error(String.valueOf(e.getMessage()));
                    }
                    return "SELECT " + quote(label) + " AS id, " + quote(state) + " AS state, 'COPY' AS type, " + quote(message)
                            + " AS msg, " + quote(String.valueOf(rows)) + " AS loadedRows, '0' AS filterRows, '0' AS unselectRows,"
                            + " '' AS url";
                });
        rule("cancel\\s+load\\s+from\\s+" + NAME + "\\s+where\\s+label\\s*=\\s*['\"]([^'\"]*)['\"]", (m, s) ->
                "CALL __internal_schema.standin_cancel_load(" + quote(m.group(1)) + ", " + quote(m.group(2)) + ")");
        // INSERT INTO is a load job, FINISHED or CANCELLED by how MariaDB answers it; its label is given or made.
        rule("insert\\s+into\\s+" + jobDb + "(\\s+with\\s+label\\s+" + NAME + ")?(\\s.*)", (m, s) -> {
            String db = m.group(1) != null ? m.group(1) : s.database;
            Relay.Statement statement = s.running;
            if (db != null && statement != null) {
                String label = m.group(4) != null ? m.group(4) : "insert_" + statement.queryId.replace("-", "");
                String user = s.user;
                statement.onEnd = ended -> {
                    try {
                        store.recordLoad(db, label, "INSERT", m.group(2), ended.failed ? "CANCELLED" : "FINISHED", user,
                                ended.error, ended.rows);
                    } catch (Exception e) {
                        System.err.println("stand-in store: " + e.getMessage());
                    }
                };
            }
            String source = m.group(5);
            Matcher s3 = S3_SOURCE.matcher(source);
            if (s3.matches()) {
                try {
                    source = " VALUES " + objectRows(properties(s3.group(1)));
                } catch (IOException e) {
                    return error("Can not get first file, please check uri.");
                }
            }
            return "INSERT INTO " + (m.group(1) != null ? "`" + m.group(1) + "`." : "") + "`" + m.group(2) + "`" + source;
        });
        // Doris's key, distribution and properties clauses of CREATE TABLE, which MariaDB has no use for.
        rule("(create\\s+table\\s+.*?\\))\\s*(?:(?:duplicate|unique|aggregate)\\s+key\\s*\\([^)]*\\)\\s*)?distributed\\s+by\\s+"
                + "(?:hash\\s*\\([^)]*\\)|random)(?:\\s+buckets\\s+(?:\\d+|auto))?(?:\\s+properties\\s*\\(.*\\))?", (m, s) -> m.group(1));
    }

    /**
     * The rows of an S3 table function's object, as VALUES: s3://bucket/path is the file path under the bucket's
     * folder in FE_STANDIN_OBJECTS, which stands in for the object store; "\N" is NULL.
     */
    private static String objectRows(Map<String, String> properties) throws IOException {
        Matcher uri = S3_URI.matcher(properties.getOrDefault("uri", ""));
        if (!uri.matches()) {
            throw new IOException("no object");
        }
        String separator = properties.getOrDefault("column_separator", "\t").replace("\\t", "\t");
        StringBuilder rows = new StringBuilder();
        for (String line : Files.readAllLines(Paths.get(FeStandin.OBJECTS, uri.group(1), uri.group(2)))) {
            if (line.isEmpty()) {
                continue;
            }
            rows.append(rows.length() == 0 ? "(" : ", (");
            String[] fields = line.split(Pattern.quote(separator), -1);
            for (int i = 0; i < fields.length; i++) {
                rows.append(i == 0 ? "" : ", ").append("\\N".equals(fields[i]) ? "NULL" : quote(fields[i]));
            }
            rows.append(')');
        }
        return rows.toString();
    }

    /** A flat JSON object of text values. */
    static String json(Map<String, String> values) {
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, String> entry : values.entrySet()) {
            json.append(json.length() == 1 ? "" : ",").append(HttpApi.json(entry.getKey())).append(':')
                    .append(HttpApi.json(entry.getValue()));
        }
        return json.append('}').toString();
    }

    /** Running queries, kills and workload groups. */
    private void queryRules() {
        rule("set\\s+workload_group\\s*=\\s*['\"]?([^'\"\\s]+)['\"]?", (m, s) -> {
            s.workloadGroup = m.group(1);
            return "DO 0";
        });
        // The processlist of every frontend, with Doris's columns; each connection's statement and query id as relayed.
        rule("(/\\*.*?\\*/)?\\s*show\\s+(full\\s+)?processlist", (m, s) -> "SELECT IF(p.ID = CONNECTION_ID(), 'Yes', 'No')"
                + " AS CurrentConnected, p.ID AS Id, p.USER AS User, r.client_host AS Host, DATE_FORMAT(r.login_time, '%Y-%m-%d %H:%i:%s')"
                + " AS LoginTime, 'internal' AS Catalog, COALESCE(p.DB, '') AS Db, p.COMMAND AS Command, p.TIME AS Time,"
                + " COALESCE(p.STATE, '') AS State, r.query_id AS QueryId, IF(p.COMMAND = 'Query', r.stmt, '') AS Info,"
                + " r.frontend AS FE, '' AS CloudCluster FROM information_schema.PROCESSLIST p"
                + " JOIN __internal_schema.standin_running r ON r.conn_id = p.ID ORDER BY p.ID");
        // The running queries of every frontend, as before 2.1.1 (exec time in milliseconds).
        rule("show\\s+proc\\s+['\"]/current_queries['\"]", (m, s) -> "SELECT r.query_id AS QueryId, CAST(p.ID AS CHAR) AS ConnectionId,"
                + " 'internal' AS Catalog, COALESCE(p.DB, '') AS `Database`, p.USER AS User, CAST(p.TIME_MS DIV 1 AS CHAR) AS ExecTime,"
                + " '0' AS ScanBytes, '0' AS ProcessRows, r.stmt AS Statement FROM information_schema.PROCESSLIST p"
                + " JOIN __internal_schema.standin_running r ON r.conn_id = p.ID WHERE p.COMMAND = 'Query' AND p.ID <> CONNECTION_ID()"
                + " ORDER BY p.ID");
        // A frontend kills only its own connections.
        rule("kill\\s+(?:connection\\s+|query\\s+)?(\\d+)", (m, s) -> {
            try {
                String frontend = store.frontendOf(Long.parseLong(m.group(1)));
                if (frontend != null && !frontend.equals(s.frontend)) {
                    return error("Unknown thread id: " + m.group(1));
                }
            } catch (Exception e) {
                return error(String.valueOf(e.getMessage()));
            }
            return m.group();
        });
        rule("create\\s+workload\\s+group\\s+(?:if\\s+not\\s+exists\\s+)?" + GROUP_NAME + "\\s+properties\\s*\\((.*)\\)", (m, s) -> {
            StringBuilder columns = new StringBuilder("NAME");
            StringBuilder values = new StringBuilder(quote(m.group(1)));
            for (Map.Entry<String, String> property : properties(m.group(2)).entrySet()) {
                if (!WORKLOAD_GROUP_PROPERTIES.contains(property.getKey())) {
                    return error("Property " + property.getKey() + " is not supported.");
                }
                columns.append(", ").append(property.getKey().toUpperCase());
                values.append(", ").append(quote(property.getValue()));
            }
            return "INSERT INTO __internal_schema.standin_workload_groups (" + columns + ") VALUES (" + values + ")";
        });
        rule("alter\\s+workload\\s+group\\s+" + GROUP_NAME + "\\s+properties\\s*\\((.*)\\)", (m, s) -> {
            StringBuilder set = new StringBuilder();
            for (Map.Entry<String, String> property : properties(m.group(2)).entrySet()) {
                if (!WORKLOAD_GROUP_PROPERTIES.contains(property.getKey())) {
                    return error("Property " + property.getKey() + " is not supported.");
                }
                set.append(set.length() == 0 ? "" : ", ").append(property.getKey().toUpperCase()).append(" = ")
                        .append(quote(property.getValue()));
            }
            return set.length() == 0 ? "DO 0" : "UPDATE __internal_schema.standin_workload_groups SET " + set + " WHERE NAME = "
                    + quote(m.group(1));
        });
        rule("drop\\s+workload\\s+group\\s+(?:if\\s+exists\\s+)?" + GROUP_NAME, (m, s) -> "normal".equals(m.group(1))
                ? error("normal workload group can not be dropped")
                : "DELETE FROM __internal_schema.standin_workload_groups WHERE NAME = " + quote(m.group(1)));
    }

    private static final List<String> WORKLOAD_GROUP_PROPERTIES = List.of("cpu_share", "memory_limit",
            "enable_memory_overcommit", "max_concurrency", "max_queue_size", "queue_timeout", "cpu_hard_limit", "scan_thread_num",
            "max_remote_scan_thread_num", "min_remote_scan_thread_num", "tag");

    /** True while the stand-in's version_comment names a cloud kernel. */
    private boolean cloudKernel() {
        try {
            return store.versionComment().toLowerCase().contains("selectdb core");
        } catch (Exception e) {
            return false;
        }
    }

    /** The session's cluster, else the user's default_cloud_cluster property. */
    private static String isCurrent(Relay.Session s) {
        return "IF(name = " + (s.cluster != null ? quote(s.cluster) : "(SELECT value FROM __internal_schema.standin_user_properties"
                + " WHERE user = " + quote(s.user) + " AND name = 'default_cloud_cluster')") + ", 'TRUE', 'FALSE')";
    }

    /** Doris's grant columns for the grantees of a FROM clause that names each as g. */
    private String grantColumns(String comment, String password) {
        return "g AS UserIdentity, " + comment + " AS Comment, " + password + " AS Password, "
                + "__internal_schema.standin_roles(g) AS Roles" + privilegeColumns("g");
    }

    /** The privilege columns; a cloud kernel adds those of clusters (compute groups) and stages. */
    private String privilegeColumns(String grantee) {
        StringBuilder columns = new StringBuilder();
        String[][] levels = {{"global", "GlobalPrivs"}, {"catalog", "CatalogPrivs"}, {"database", "DatabasePrivs"},
            {"table", "TablePrivs"}, {"resource", "ResourcePrivs"}, {"workload_group", "WorkloadGroupPrivs"},
            {"cluster", "CloudClusterPrivs"}, {"stage", "CloudStagePrivs"}};
        for (String[] level : cloudKernel() ? levels : Arrays.copyOf(levels, 6)) {
            columns.append(", __internal_schema.standin_privs(").append(grantee).append(", '").append(level[0]).append("') AS ")
                    .append(level[1]);
        }
        return columns.toString();
    }

    private static final Map<String, String> MARIADB_PRIVILEGES = Map.of("SELECT_PRIV", "SELECT",
            "LOAD_PRIV", "INSERT, UPDATE, DELETE", "ALTER_PRIV", "ALTER", "CREATE_PRIV", "CREATE", "DROP_PRIV", "DROP",
            "ADMIN_PRIV", "ALL PRIVILEGES", "NODE_PRIV", "RELOAD", "USAGE_PRIV", "USAGE", "SHOW_VIEW_PRIV", "SHOW VIEW");
    private static final String QUOTED = "['\"`]?([^'\"`@\\s]+)['\"`]?";
    private static final String HOST = "(?:@['\"`]?([^'\"`\\s]*)['\"`]?)?";

    /** Users, roles, grants and user properties: MariaDB's own, and the stand-in's tables for the rest. */
    private void privilegeRules() {
        String current = "CONCAT('''', REPLACE(CURRENT_USER(), '@', '''@'''), '''')";
        rule("show\\s+grants", (m, s) -> "SELECT " + grantColumns("''", "'Yes'") + " FROM (SELECT " + current + " AS g) u");
        rule("show\\s+all\\s+grants", (m, s) -> "SELECT " + grantColumns("''",
                "IF(authentication_string = '' AND plugin IN ('', 'mysql_native_password'), 'No', 'Yes')")
                + " FROM (SELECT CONCAT('''', User, '''@''', Host, '''') AS g, authentication_string, plugin FROM mysql.user"
                + " WHERE is_role = 'N' AND User NOT IN ('', 'mariadb.sys', 'mysql')) u ORDER BY g");
        rule("show\\s+roles", (m, s) -> "SELECT r.User AS Name, '' AS Comment, COALESCE((SELECT GROUP_CONCAT(CONCAT('''',"
                + " m.User, '''@''', m.Host, '''') ORDER BY m.User) FROM mysql.roles_mapping m WHERE m.Role = r.User"
                + " AND m.Admin_option = 'N'), '') AS Users" + privilegeColumns("r.g") + " FROM (SELECT User,"
                + " CONCAT('''', User, '''@''''') AS g FROM mysql.user WHERE is_role = 'Y' AND User <> 'PUBLIC') r ORDER BY Name");
        // GRANT / REVOKE of privileges: MariaDB's for the internal catalog, the stand-in's table for the rest.
        rule("(grant|revoke)\\s+([\\w\\s,]+?)\\s+on\\s+(.+?)\\s+(to|from)\\s+(role\\s+)?" + QUOTED + HOST, (m, s) -> grant(m));
        rule("set\\s+property\\s+(?:for\\s+" + QUOTED + "\\s+)?['\"]([^'\"]+)['\"]\\s*=\\s*['\"]([^'\"]*)['\"]", (m, s) ->
                m.group(1) == null ? "CALL __internal_schema.standin_set_own_property(" + quote(m.group(2)) + ", " + quote(m.group(3)) + ")"
                        : "REPLACE INTO __internal_schema.standin_user_properties (user, name, value) VALUES ("
                        + quote(m.group(1)) + ", " + quote(m.group(2)) + ", " + quote(m.group(3)) + ")");
        // Connections of every frontend are already listed.
        rule("set\\s+show_all_fe_connection\\s*=\\s*\\w+", (m, s) -> "DO 0");
        rule("show\\s+property(?:\\s+for\\s+" + QUOTED + ")?(?:\\s+like\\s+['\"]([^'\"]*)['\"])?", (m, s) ->
                "SELECT name AS `Key`, value AS `Value` FROM __internal_schema.standin_user_properties WHERE user = "
                        + quote(m.group(1) != null ? m.group(1) : s.user) + " AND name LIKE "
                        + quote(m.group(2) == null ? "%" : m.group(2)) + " ORDER BY name");
        rule("drop\\s+user\\s+(?:if\\s+exists\\s+)?" + QUOTED + HOST, (m, s) -> "CALL __internal_schema.standin_drop_principal("
                + quote(grantee(m.group(1), m.group(2) == null ? "%" : m.group(2))) + ", " + quote(m.group(1)) + ", "
                + quote(m.group()) + ")");
        rule("drop\\s+role\\s+(?:if\\s+exists\\s+)?" + QUOTED, (m, s) -> "CALL __internal_schema.standin_drop_principal("
                + quote(grantee(m.group(1), "")) + ", '', " + quote(m.group()) + ")");
    }

    static String grantee(String name, String host) {
        return "'" + name + "'@'" + host + "'";
    }

    /** One GRANT or REVOKE of Doris privileges on one object. */
    private static String grant(Matcher m) {
        boolean grant = m.group(1).equalsIgnoreCase("grant");
        boolean role = m.group(5) != null;
        String name = m.group(6);
        String who = role ? grantee(name, "") : grantee(name, m.group(7) == null ? "%" : m.group(7));
        List<String> privileges = new ArrayList<>();
        for (String privilege : m.group(2).split(",")) {
            String upper = privilege.trim().toUpperCase();
            if (!upper.endsWith("_PRIV")) {
                return error("Unknown privilege " + privilege.trim());
            }
            privileges.add(upper);
        }
        String level;
        String object;
        Matcher named = Pattern.compile("(resource|workload\\s+group|cluster|compute\\s+group|stage)\\s+['\"`]?([^'\"`]+)['\"`]?",
                Pattern.CASE_INSENSITIVE).matcher(m.group(3).trim());
        if (named.matches()) {
            String kind = named.group(1).toLowerCase().replaceAll("\\s+", " ");
            level = kind.equals("workload group") ? "workload_group" : kind.equals("compute group") ? "cluster" : kind;
            object = named.group(2);
        } else {
            String[] parts = m.group(3).replace("`", "").trim().split("\\.");
            if (parts.length == 2) {
                parts = new String[] {"internal", parts[0], parts[1]};
            }
            if (parts.length != 3) {
                return error("Invalid grant object " + m.group(3));
            }
            if (parts[0].equalsIgnoreCase("internal") || parts[0].equals("*")) {
                return mariadbGrant(grant, privileges, "*".equals(parts[1]) ? "*" : "`" + parts[1] + "`",
                        "*".equals(parts[2]) ? "*" : "`" + parts[2] + "`", role ? quote(name) : who);
            }
            level = "*".equals(parts[1]) ? "catalog" : "*".equals(parts[2]) ? "database" : "table";
            object = "*".equals(parts[1]) ? parts[0] : "*".equals(parts[2]) ? parts[0] + "." + parts[1] : String.join(".", parts);
        }
        StringBuilder values = new StringBuilder();
        for (String privilege : privileges) {
            String dorisName = privilege.charAt(0) + privilege.substring(1).toLowerCase();
            values.append(values.length() == 0 ? "" : grant ? ", " : " OR ");
            values.append(grant ? "(" + quote(who) + ", " + quote(level) + ", " + quote(object) + ", " + quote(dorisName) + ")"
                    : "priv = " + quote(dorisName));
        }
        return grant ? "INSERT IGNORE INTO __internal_schema.standin_grants (grantee, level, object, priv) VALUES " + values
                : "DELETE FROM __internal_schema.standin_grants WHERE grantee = " + quote(who) + " AND level = " + quote(level)
                        + " AND object = " + quote(object) + " AND (" + values + ")";
    }

    private static String mariadbGrant(boolean grant, List<String> privileges, String db, String table, String target) {
        List<String> mapped = new ArrayList<>();
        boolean grantOption = false;
        for (String privilege : privileges) {
            if (privilege.equals("GRANT_PRIV")) {
                grantOption = true;
            } else if (MARIADB_PRIVILEGES.containsKey(privilege)) {
                mapped.add(MARIADB_PRIVILEGES.get(privilege));
            } else {
                return error("Privilege " + privilege + " is not supported on the internal catalog");
            }
        }
        if (!grant && grantOption) {
            mapped.add("GRANT OPTION");
        }
        String on = " ON " + db + "." + table;
        String list = mapped.isEmpty() ? "USAGE" : String.join(", ", mapped);
        return grant ? "GRANT " + list + on + " TO " + target + (grantOption ? " WITH GRANT OPTION" : "")
                : "REVOKE " + list + on + " FROM " + target;
    }

    /** Catalogs, databases, tables, materialized views, resources and functions. */
    private void metadataRules() {
        rule("show\\s+catalogs", (m, s) -> "SELECT 0 AS CatalogId, 'internal' AS CatalogName, 'internal' AS Type,"
                + " IF(" + quote(s.catalog) + " = 'internal', 'Yes', '') AS IsCurrent, NULL AS CreateTime,"
                + " 'Doris internal catalog' AS Comment UNION ALL SELECT id, name, type, IF(name = " + quote(s.catalog)
                + ", 'Yes', ''), create_time, comment FROM __internal_schema.standin_catalogs");
        rule("drop\\s+catalog\\s+(if\\s+exists\\s+)?" + NAME, (m, s) -> m.group(1) != null
                ? "DELETE FROM __internal_schema.standin_catalogs WHERE name = " + quote(m.group(2))
                : "CALL __internal_schema.standin_drop_catalog(" + quote(m.group(2)) + ")");
        rule("alter\\s+catalog\\s+" + NAME + "\\s+rename\\s+" + NAME, (m, s) ->
                "CALL __internal_schema.standin_rename_catalog(" + quote(m.group(1)) + ", " + quote(m.group(2)) + ")");
        // An external catalog reaches no outside source here, so it holds no databases.
        rule("show\\s+databases", (m, s) -> "internal".equalsIgnoreCase(s.catalog) ? m.group()
                : "SELECT SCHEMA_NAME AS `Database` FROM information_schema.SCHEMATA WHERE FALSE");
        // A dropped database takes its load jobs and materialized views with it.
        rule("drop\\s+database\\s+(?:if\\s+exists\\s+)?" + NAME, (m, s) -> {
            Relay.Statement statement = s.running;
            if (statement != null) {
                statement.onEnd = ended -> {
                    if (!ended.failed) {
                        try {
                            store.forgetDatabase(m.group(1));
                        } catch (Exception e) {
                            System.err.println("stand-in store: " + e.getMessage());
                        }
                    }
                };
            }
            return m.group();
        });
        // Doris's rule for database names.
        rule("create\\s+database\\s+(?:if\\s+not\\s+exists\\s+)?`?([^`]*)`?", (m, s) ->
                m.group(1).matches("[a-zA-Z][a-zA-Z0-9_-]{0,63}") ? m.group()
                        : error("Incorrect database name '" + m.group(1) + "'"));
        rule("alter\\s+database\\s+" + NAME + "\\s+rename\\s+" + NAME, (m, s) ->
                "CALL __internal_schema.standin_rename_database(" + quote(m.group(1)) + ", " + quote(m.group(2)) + ")");
        // SHOW DATA: sizes from MariaDB's table statistics, one replica each (one backend).
        rule("show\\s+data", (m, s) -> "SELECT TABLE_NAME AS TableName, __internal_schema.standin_size(DATA_LENGTH + INDEX_LENGTH)"
                + " AS Size, '1' AS ReplicaCount FROM information_schema.TABLES WHERE TABLE_SCHEMA = DATABASE() AND"
                + " TABLE_TYPE = 'BASE TABLE' UNION ALL SELECT 'Total', __internal_schema.standin_size(SUM(DATA_LENGTH + INDEX_LENGTH)),"
                + " CAST(COUNT(*) AS CHAR) FROM information_schema.TABLES WHERE TABLE_SCHEMA = DATABASE() AND TABLE_TYPE = 'BASE TABLE'");
        rule("show\\s+data\\s+from\\s+(?:" + NAME + "\\.)?" + NAME, (m, s) -> {
            String where = " FROM information_schema.TABLES WHERE TABLE_SCHEMA = "
                    + (m.group(1) == null ? "DATABASE()" : quote(m.group(1))) + " AND TABLE_NAME = " + quote(m.group(2));
            return "SELECT TABLE_NAME AS TableName, TABLE_NAME AS IndexName, __internal_schema.standin_size(DATA_LENGTH"
                    + " + INDEX_LENGTH) AS Size, '1' AS ReplicaCount, CAST(TABLE_ROWS AS CHAR) AS RowCount" + where
                    + " UNION ALL SELECT '', 'Total', __internal_schema.standin_size(DATA_LENGTH + INDEX_LENGTH), '1',"
                    + " CAST(TABLE_ROWS AS CHAR)" + where;
        });
        // desc ... all: the table is its only index; a primary key makes it a unique-key table.
        rule("desc(?:ribe)?\\s+" + NAME + "\\s+all", (m, s) -> "SELECT IF(c.ORDINAL_POSITION = 1, c.TABLE_NAME, '') AS IndexName,"
                + " IF(c.ORDINAL_POSITION = 1, IF(EXISTS (SELECT 1 FROM information_schema.STATISTICS k WHERE"
                + " k.TABLE_SCHEMA = c.TABLE_SCHEMA AND k.TABLE_NAME = c.TABLE_NAME AND k.INDEX_NAME = 'PRIMARY'),"
                + " 'UNIQUE_KEYS', 'DUP_KEYS'), '') AS IndexKeysType, c.COLUMN_NAME AS Field, UPPER(c.COLUMN_TYPE) AS Type,"
                + " UPPER(c.DATA_TYPE) AS InternalType, IF(c.IS_NULLABLE = 'YES', 'Yes', 'No') AS `Null`,"
                + " IF(c.COLUMN_KEY = '', 'false', 'true') AS `Key`, c.COLUMN_DEFAULT AS `Default`, c.EXTRA AS Extra,"
                + " 'true' AS Visible, '' AS DefineExpr, '' AS WhereClause FROM information_schema.COLUMNS c"
                + " WHERE c.TABLE_SCHEMA = DATABASE() AND c.TABLE_NAME = " + quote(m.group(1)) + " ORDER BY c.ORDINAL_POSITION");
        // SHOW TABLE STATUS with Doris's signed row count.
        rule("show\\s+table\\s+status\\s+from\\s+" + NAME + "(?:\\s+like\\s+[\"']([^\"']*)[\"'])?", (m, s) ->
                "SELECT TABLE_NAME AS Name, ENGINE AS Engine, VERSION AS Version, ROW_FORMAT AS Row_format,"
                + " CAST(TABLE_ROWS AS SIGNED) AS `Rows`, CAST(AVG_ROW_LENGTH AS SIGNED) AS Avg_row_length,"
                + " CAST(DATA_LENGTH AS SIGNED) AS Data_length, CAST(MAX_DATA_LENGTH AS SIGNED) AS Max_data_length,"
                + " CAST(INDEX_LENGTH AS SIGNED) AS Index_length, CAST(DATA_FREE AS SIGNED) AS Data_free,"
                + " CAST(AUTO_INCREMENT AS SIGNED) AS Auto_increment, CREATE_TIME AS Create_time, UPDATE_TIME AS Update_time,"
                + " CHECK_TIME AS Check_time, TABLE_COLLATION AS Collation, CHECKSUM AS Checksum, CREATE_OPTIONS AS Create_options,"
                + " TABLE_COMMENT AS Comment FROM information_schema.TABLES WHERE TABLE_SCHEMA = " + quote(m.group(1))
                + (m.group(2) == null ? "" : " AND TABLE_NAME LIKE " + quote(m.group(2))) + " ORDER BY TABLE_NAME");
        rule("show\\s+views", (m, s) -> "SELECT TABLE_NAME AS Name FROM information_schema.TABLES"
                + " WHERE TABLE_SCHEMA = DATABASE() AND TABLE_TYPE = 'VIEW'");
        // Asynchronous materialized views: a table built from the query, with Doris's text recorded.
        rule("create\\s+materialized\\s+view\\s+(?:if\\s+not\\s+exists\\s+)?" + NAME + "(.*?)\\s+as\\s+(select\\b.*)",
                (m, s) -> {
                    if (s.database == null) {
                        return error("No database selected");
                    }
                    String clauses = m.group(2);
                    Matcher refresh = Pattern.compile("(build\\s+\\w+\\s+)?refresh\\s+\\w+(\\s+on\\s+\\w+(\\s+every\\s+\\d+\\s+\\w+)?)?",
                            Pattern.CASE_INSENSITIVE).matcher(clauses);
                    Matcher partition = Pattern.compile("partition\\s+by\\s*\\((.*?)\\)", Pattern.CASE_INSENSITIVE)
                            .matcher(clauses);
                    Matcher properties = Pattern.compile("properties\\s*\\((.*)\\)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL)
                            .matcher(clauses);
                    try {
                        store.recordMaterializedView(s.database, m.group(1), m.group(), m.group(3),
                                refresh.find() ? refresh.group().trim() : "BUILD IMMEDIATE REFRESH AUTO ON MANUAL",
                                properties.find() ? properties.group(1).trim() : "",
                                partition.find() ? partition.group(1).trim() : "");
                    } catch (Exception e) {
                        return error(String.valueOf(e.getMessage()));
                    }
                    return "CREATE TABLE `" + m.group(1) + "` AS " + m.group(3);
                });
        rule("show\\s+create\\s+materialized\\s+view\\s+" + NAME, (m, s) -> "SELECT name AS `Materialized View`,"
                + " create_sql AS `Create Materialized View` FROM __internal_schema.standin_mvs WHERE db = DATABASE() AND name = "
                + quote(m.group(1)));
        rule("drop\\s+materialized\\s+view\\s+(if\\s+exists\\s+)?" + NAME, (m, s) -> {
            try {
                if (s.database != null && store.forgetMaterializedView(s.database, m.group(2))) {
                    return "DROP TABLE `" + m.group(2) + "`";
                }
            } catch (Exception e) {
                return error(String.valueOf(e.getMessage()));
            }
            return m.group(1) != null ? "DO 0" : error("Unknown table '" + m.group(2) + "'");
        });
        // Resources, one row per property.
        rule("show\\s+resources", (m, s) -> "SELECT name AS Name, type AS ResourceType, item AS Item, value AS Value"
                + " FROM __internal_schema.standin_resources ORDER BY name, item");
        rule("create\\s+(?:external\\s+)?resource\\s+[\"'`]?([^\"'`\\s]+)[\"'`]?\\s+properties\\s*\\((.*)\\)", (m, s) -> {
            Map<String, String> properties = properties(m.group(2));
            StringBuilder insert = new StringBuilder("INSERT INTO __internal_schema.standin_resources (name, type, item, value) VALUES ");
            String separator = "";
            for (Map.Entry<String, String> property : properties.entrySet()) {
                insert.append(separator).append('(').append(quote(m.group(1))).append(", ")
                        .append(quote(properties.getOrDefault("type", ""))).append(", ").append(quote(property.getKey()))
                        .append(", ").append(quote(property.getValue())).append(')');
                separator = ", ";
            }
            return properties.isEmpty() ? error("Resource type is required") : insert.toString();
        });
        rule("drop\\s+resource\\s+[\"'`]?([^\"'`\\s]+)[\"'`]?", (m, s) ->
                "DELETE FROM __internal_schema.standin_resources WHERE name = " + quote(m.group(1)));
        // Functions: MariaDB's stored functions, named by signature as Doris names them.
        rule("show\\s+full\\s+functions\\s+(?:from|in)\\s+" + NAME, (m, s) -> "SELECT CONCAT(r.ROUTINE_NAME, '(',"
                + " COALESCE((SELECT GROUP_CONCAT(UPPER(p.DATA_TYPE) ORDER BY p.ORDINAL_POSITION SEPARATOR ', ')"
                + " FROM information_schema.PARAMETERS p WHERE p.SPECIFIC_SCHEMA = r.ROUTINE_SCHEMA"
                + " AND p.SPECIFIC_NAME = r.SPECIFIC_NAME AND p.ORDINAL_POSITION > 0), ''), ')') AS Signature,"
                + " UPPER(r.DATA_TYPE) AS `Return Type`, 'Scalar' AS `Function Type`, '' AS `Intermediate Type`,"
                + " CONCAT('{\"DETERMINISTIC\":\"', r.IS_DETERMINISTIC, '\",\"LANGUAGE\":\"', r.ROUTINE_BODY, '\"}') AS Properties"
                + " FROM information_schema.ROUTINES r WHERE r.ROUTINE_SCHEMA = " + quote(m.group(1))
                + " AND r.ROUTINE_TYPE = 'FUNCTION' ORDER BY r.ROUTINE_NAME");
        rule("show\\s+functions", (m, s) -> "SELECT ROUTINE_NAME AS `Function Name` FROM information_schema.ROUTINES"
                + " WHERE ROUTINE_SCHEMA = DATABASE() AND ROUTINE_TYPE = 'FUNCTION' ORDER BY ROUTINE_NAME");
        rule("(show\\s+create|drop)\\s+function\\s+`?([^`\\s(]+)`?\\s*(\\(.*\\))?", (m, s) ->
                "CALL __internal_schema.standin_function(" + quote(m.group(1).toLowerCase().startsWith("drop") ? "drop" : "show")
                        + ", DATABASE(), " + quote(m.group(2)) + ")");
    }

    /** The "key" = "value" pairs of a PROPERTIES clause, in order. */
    static Map<String, String> properties(String text) {
        Map<String, String> properties = new LinkedHashMap<>();
        Matcher pair = Pattern.compile("[\"']([^\"']*)[\"']\\s*[=:]\\s*[\"']([^\"']*)[\"']").matcher(text);
        while (pair.find()) {
            properties.put(pair.group(1), pair.group(2));
        }
        return properties;
    }

    private void rule(String regex, BiFunction<Matcher, Relay.Session, String> answer) {
        rules.add(new Rule("^" + regex + "$", answer));
    }

    String rewrite(String sql, Relay.Session session) {
        String statement = sql.trim();
        while (statement.endsWith(";")) {
            statement = statement.substring(0, statement.length() - 1).trim();
        }
        for (Rule rule : rules) {
            Matcher matcher = rule.pattern.matcher(statement);
            if (matcher.matches()) {
                return rule.answer.apply(matcher, session);
            }
        }
        // Doris's catalog name in information_schema, and mv_infos() from the recorded views.
        String rewritten = MV_INFOS.matcher(INTERNAL_NAME.matcher(sql).replaceAll("")).replaceAll(m -> Matcher.quoteReplacement("(SELECT m.id AS Id, m.name AS Name,"
                + " CONCAT('inner_mtmv_', m.id) AS JobName, 'NORMAL' AS State, '' AS SchemaChangeDetail,"
                + " 'SUCCESS' AS RefreshState, m.refresh_info AS RefreshInfo, m.query_sql AS QuerySql,"
                + " m.properties AS MvProperties, m.partition_info AS MvPartitionInfo, 'true' AS SyncWithBaseTables"
                + " FROM __internal_schema.standin_mvs m JOIN information_schema.TABLES t ON t.TABLE_SCHEMA = m.db"
                + " AND t.TABLE_NAME = m.name WHERE m.db = " + quote(m.group(1)) + ") mv_infos"));
        rewritten = INFORMATION_SCHEMA.matcher(rewritten).replaceAll(m -> "__internal_schema.standin_" + m.group(1).toLowerCase());
        return rewritten.contains("__internal_schema.standin_")
                ? SUM_OF_BIGINT.matcher(rewritten).replaceAll(m -> "CAST(SUM(" + m.group(1) + ") AS SIGNED)") : rewritten;
    }

    /** A Doris-worded error, raised by MariaDB. */
    static String error(String message) {
        return "SIGNAL SQLSTATE 'HY000' SET MESSAGE_TEXT = " + quote("errCode = 2, detailMessage = " + message);
    }

    static String quote(String value) {
        return "'" + value.replace("\\", "\\\\").replace("'", "''") + "'";
    }

    /** A query id in Doris's form: two 16-digit hex halves. */
    static String newQueryId() {
        UUID uuid = UUID.randomUUID();
        return String.format("%016x-%016x", uuid.getMostSignificantBits(), uuid.getLeastSignificantBits());
    }
}
