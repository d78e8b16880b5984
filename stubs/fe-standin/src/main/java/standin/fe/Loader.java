package standin.fe;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Loads delimited text into a table, as stream load and COPY INTO do: every row must have the
 * table's column count (no row may be filtered), "\N" is NULL, and all rows go in one transaction.
 */
final class Loader {
    private Loader() {
    }

    /** A load that Doris would refuse, with Doris's message. */
    static final class LoadException extends Exception {
        LoadException(String message) {
            super(message);
        }
    }

    static long load(Connection connection, String db, String table, String text, String separator)
            throws SQLException, LoadException {
        int columns;
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT COUNT(*) FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?")) {
            ps.setString(1, db);
            ps.setString(2, table);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                columns = rs.getInt(1);
            }
        }
        if (columns == 0) {
            throw new LoadException("[ANALYSIS_ERROR]errCode = 2, detailMessage = Unknown table '" + table + "'");
        }
        List<String[]> rows = new ArrayList<>();
        for (String line : text.split("\r?\n")) {
            if (line.isEmpty()) {
                continue;
            }
            String[] fields = line.split(Pattern.quote(separator), -1);
            if (fields.length != columns) {
                throw new LoadException("[DATA_QUALITY_ERROR]too many filtered rows");
            }
            rows.add(fields);
        }
        StringBuilder insert = new StringBuilder("INSERT INTO `" + db.replace("`", "``") + "`.`" + table.replace("`", "``")
                + "` VALUES (");
        for (int i = 0; i < columns; i++) {
            insert.append(i == 0 ? "?" : ", ?");
        }
        boolean autoCommit = connection.getAutoCommit();
        connection.setAutoCommit(false);
        try (PreparedStatement ps = connection.prepareStatement(insert.append(')').toString())) {
            for (String[] row : rows) {
                for (int i = 0; i < columns; i++) {
                    ps.setString(i + 1, "\\N".equals(row[i]) ? null : row[i]);
                }
                ps.addBatch();
            }
            ps.executeBatch();
            connection.commit();
        } catch (SQLException e) {
            connection.rollback();
            throw new LoadException("[DATA_QUALITY_ERROR]" + e.getMessage());
        } finally {
            connection.setAutoCommit(autoCommit);
        }
        return rows.size();
    }
}
