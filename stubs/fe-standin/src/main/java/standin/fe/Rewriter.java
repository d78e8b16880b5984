package standin.fe;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the Doris-only statements, and those MariaDB answers otherwise, into MariaDB statements
 * over MariaDB's own data and the stand-in's tables; everything else passes unchanged.
 */
final class Rewriter {
    private static final String GRANTEE = "CONCAT('''', REPLACE(CURRENT_USER(), '@', '''@'''), '''')";
    private final List<Rule> rules = new ArrayList<>();

    private static final class Rule {
        final Pattern pattern;
        final BiFunction<Matcher, Relay.Session, String> answer;

        Rule(String regex, BiFunction<Matcher, Relay.Session, String> answer) {
            this.pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            this.answer = answer;
        }
    }

    Rewriter() {
        // Settings the studio only sets: kept per connection where a later answer needs them.
        rule("switch\\s+`?([^`\\s]+)`?", (m, s) -> {
            if (!"internal".equalsIgnoreCase(m.group(1))) {
                return error("Unknown catalog '" + m.group(1) + "'");
            }
            s.catalog = "internal";
            return "DO 0";
        });
        rule("set\\s+(enable_profile|is_report_success)\\s*=\\s*\\w+", (m, s) -> "DO 0");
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
        // SHOW GRANTS in Doris's columns, from the current user's MariaDB privileges.
        rule("show\\s+grants", (m, s) -> "SELECT CONCAT('''', REPLACE(CURRENT_USER(), '@', '''@'''), '''') AS UserIdentity,"
                + " '' AS Comment, 'Yes' AS Password,"
                + " COALESCE((SELECT GROUP_CONCAT(ROLE_NAME) FROM information_schema.APPLICABLE_ROLES WHERE GRANTEE = "
                + GRANTEE + "), '') AS Roles,"
                + " COALESCE((SELECT GROUP_CONCAT(DISTINCT p ORDER BY p) FROM (SELECT CASE PRIVILEGE_TYPE"
                + " WHEN 'SUPER' THEN 'Admin_priv' WHEN 'SELECT' THEN 'Select_priv' WHEN 'INSERT' THEN 'Load_priv'"
                + " WHEN 'ALTER' THEN 'Alter_priv' WHEN 'CREATE' THEN 'Create_priv' WHEN 'DROP' THEN 'Drop_priv'"
                + " WHEN 'SHOW DATABASES' THEN 'Show_view_priv' END AS p FROM information_schema.USER_PRIVILEGES WHERE GRANTEE = "
                + GRANTEE + " UNION SELECT 'Grant_priv' FROM information_schema.USER_PRIVILEGES WHERE GRANTEE = "
                + GRANTEE + " AND IS_GRANTABLE = 'YES') g), '') AS GlobalPrivs,"
                + " COALESCE((SELECT GROUP_CONCAT(DISTINCT CONCAT('internal.', TABLE_SCHEMA, ': ', PRIVILEGE_TYPE))"
                + " FROM information_schema.SCHEMA_PRIVILEGES WHERE GRANTEE = " + GRANTEE + "), '') AS DatabasePrivs");
        // The stand-in is the cluster's only frontend and backend, at its own listen addresses.
        String httpPort = FeStandin.HTTP_PORTS.split(",")[0].trim();
        rule("show\\s+frontends", (m, s) -> "SELECT @@hostname AS Name, " + quote(FeStandin.HOST) + " AS Host, "
                + quote(httpPort) + " AS HttpPort, " + quote(String.valueOf(FeStandin.JDBC_PORT)) + " AS QueryPort,"
                + " 'FOLLOWER' AS Role, 'true' AS IsMaster, 'true' AS Alive, @@version AS Version");
        rule("show\\s+backends", (m, s) -> "SELECT CAST(@@server_id AS CHAR) AS BackendId, " + quote(FeStandin.HOST)
                + " AS Host, " + quote(String.valueOf(FeStandin.JDBC_PORT)) + " AS BePort, " + quote(httpPort)
                + " AS HttpPort, 'true' AS Alive");
        // A kernel without compute groups answers as Doris does.
        rule("show\\s+compute\\s+groups", (m, s) -> error("Syntax error in line 1: show compute groups"));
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
        return sql;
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
