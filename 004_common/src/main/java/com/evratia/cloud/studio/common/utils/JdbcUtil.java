/*
 * Reads JDBC query results and opens raw MySQL-protocol connections. A caller first takes column
 * labels and type names from a ResultSet's metadata. Then, for each row, every cell is fetched
 * through safeGetObjectFromResultSet and normalized by formatJdbcCellValue. That method hands
 * dates to DateUtil, turns BIT booleans into 0 or 1, and turns big-number types into plain
 * strings. getCellValueSize estimates a cell's byte size, and the connection helpers load
 * Connector/J and connect to a host and port without naming a database.
 */
package com.evratia.cloud.studio.common.utils;

import com.evratia.cloud.studio.api.sqlquery.response.SqlColumnInfoDTO;
import com.evratia.cloud.studio.common.constans.Constants;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JdbcUtil {

    private static final Logger log = LoggerFactory.getLogger(JdbcUtil.class);

    /**
     * 从 ResultSet 中提取列信息
     * @param resultSet
     * @return list of column info
     * @throws SQLException
     */
    public static List<SqlColumnInfoDTO> extractColumnInfo(ResultSet resultSet) throws SQLException {

        // A null ResultSet yields an empty list rather than an exception.
        if (resultSet == null) {
            return new ArrayList<>();
        }

        ResultSetMetaData metaData = resultSet.getMetaData();

        //总列数
        int columnCount = metaData.getColumnCount();

        List<SqlColumnInfoDTO> columns = new ArrayList<>();
        //遍历每一列
        for (int i = 1; i <= columnCount; i++) {
            SqlColumnInfoDTO sqlcolumnInfoDTO = new SqlColumnInfoDTO();
            // The label honors SQL aliases: SELECT a AS b gives b.
            String columnLabel = metaData.getColumnLabel(i);
            sqlcolumnInfoDTO.setColumnName(columnLabel);
            // The vendor type name, such as DATE, TIME or BIT, is the value the formatting code
            // matches on.
            String columnType = metaData.getColumnTypeName(i);
            sqlcolumnInfoDTO.setColumnType(columnType);
            columns.add(sqlcolumnInfoDTO);
        }
        return columns;
    }

    /**
     * 解析 ResultSet 中的 row 数据
     * @param resultSet
     * @param columns
     * @param timeZone
     * @return
     * @throws Exception
     */
    public static List<Object> parseJdbcRowData(ResultSet resultSet, List<SqlColumnInfoDTO> columns, String timeZone) throws Exception {

        List<Object> data = new ArrayList<>();
        //遍历所有查询出来的列
        for (int i = 1; i <= columns.size(); i++) {
            // Columns are paired by position with JDBC's 1-based index, so the list must come from
            // extractColumnInfo on this same ResultSet. The cursor must already sit on a row via
            // next().
            String columnType = columns.get(i-1).getColumnType();
            Object value = safeGetObjectFromResultSet(resultSet, i, columnType);
            Object formattedValue = formatJdbcCellValue(columnType, value, timeZone);
            data.add(formattedValue);
        }
        return data;
    }

    /**
     * 解析 ResultSet 中的 row 数据
     * 把所有的数据类型都转为 String
     * @param resultSet
     * @param columns
     * @param timeZone
     * @return
     * @throws Exception
     */
    public static List<String> parseJdbcRowDataAsString(ResultSet resultSet, List<SqlColumnInfoDTO> columns, String timeZone) throws Exception {
        List<String> data = new ArrayList<>();
        //遍历所有查询出来的列
        for (int i = 1; i <= columns.size(); i++) {
            String columnType = columns.get(i - 1).getColumnType();
            Object value = safeGetObjectFromResultSet(resultSet, i, columnType);
            Object formattedValue = formatJdbcCellValue(columnType, value, timeZone);
            // SQL NULL stays null rather than becoming the text "null". A BIT true becomes "1".
            String stringFormattedValue = formattedValue == null ? null : formattedValue.toString();
            data.add(stringFormattedValue);
        }
        return data;
    }


    /**
     * Reads a cell generically and recovers from some driver conversion failures. A DATE failing
     * with the exact message YEAR, or a TIME failing with an invalid TIME value message, is
     * re-read as a raw string. Every other SQLException is rethrown.
     */
    public static Object safeGetObjectFromResultSet(ResultSet rs, int index, String columnType) throws Exception {
        try {
            return rs.getObject(index);
        } catch (SQLException ex) {

            if("DATE".equals(columnType) && ex.getMessage() != null && "YEAR".equals(ex.getMessage())) {
                // 驱动无法转换该值时, 退回读取原始字符串
                return rs.getString(index);
            }
            if  ("TIME".equalsIgnoreCase(columnType) && ExceptionUtil.messageContainsAllIgnoreCase(ex, "invalid TIME value")) {
                return rs.getString(index);
            }
            throw ex;
        } catch  (NumberFormatException ex) {
            if  (ExceptionUtil.messageContainsAllIgnoreCase(ex, "For input string: \"inf")) {
                return "inf";
            }
            if  (ExceptionUtil.messageContainsAllIgnoreCase(ex, "For input string: \"-inf")) {
                return "-inf";
            }
            // Any other parse failure returns the exception message as the cell value instead of
            // failing the row.
            return ex.getMessage();
        }

    }

    public static Object formatJdbcCellValue(String columnType, Object cellValue, String timeZone) {

        if (cellValue == null) {
            return null;
        }

        // Date conversion runs first, so the checks below see its output.
        cellValue = DateUtil.dateTypeProcess(cellValue, columnType, timeZone);

        if  ("BIT".equalsIgnoreCase(columnType)) {
            if (cellValue instanceof Boolean) {
                // Only Boolean BIT values are mapped; other BIT representations pass through.
                return (Boolean) cellValue ? 1 : 0;
            }
        }

        // 将大数类型列转成字符串类型
        if  (Constants.dorisComplexNumberTypeList.contains(columnType)) {
            if (cellValue instanceof BigDecimal) {
                return ((BigDecimal) cellValue).toPlainString();
            } else if (cellValue instanceof Double) {
                double doubleValue = (double) cellValue;
                // A whole-valued Double prints without an exponent, so 1.0E10 becomes
                // "10000000000". The cast to long saturates, so 1.0E20 fails the equality and
                // falls through to "1.0E20". NaN also fails and gives "NaN".
                if (doubleValue == (long) doubleValue) {
                    // 长整数
                    return  String.valueOf((long) doubleValue);
                }
            } else if (cellValue instanceof Float) {
                // The Float is widened to double and follows the same rule, so 3.0f becomes "3".
                double doubleValue = (float) cellValue;
                if (doubleValue == (long) doubleValue) {
                    // 长整数
                    return  String.valueOf((long) doubleValue);
                }
            }
            // Fractional values and any other type in the list fall back to toString, so 2.5 gives
            // "2.5".
            return cellValue.toString();
        }

        return cellValue;
    }

    /**
     * Approximates a cell's size in bytes. Null counts as 0, a byte array by its length, and a
     * Timestamp as a fixed 8. Strings, decimals and anything else count by the byte length of
     * their text in the platform default charset, so "é" counts 2 under UTF-8.
     */
    public static long getCellValueSize(Object value) {

        if (value == null) {
            return 0;
        }

        if  (value instanceof String) {
            return ((String) value).getBytes().length;
        }

        if  (value instanceof byte[]) {
            return ((byte[]) value).length;
        }

        if  (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString().getBytes().length;
        }

        if  (value instanceof Timestamp) {
            return 8;
        }

        return value.toString().getBytes().length;
    }

    /**
     * Opens a connection and checks it with a validity probe that waits up to 1 second.
     * Try-with-resources closes the connection whether the check passes or throws.
     */
    public static void tryConnectJdbc(String ip, int port, String username, String password, long timeoutMs) throws Exception {
        try (Connection conn = createBareJdbcConnection(ip, port, username, password, timeoutMs)) {
            if (conn == null) {
                throw new Exception("Fail to find JDBC Driver");
            }
            boolean isValid = conn.isValid(1);
            if (!isValid) {
                throw new Exception("JDBC Connection is not valid");
            }
        }
    }

    public static Connection createBareJdbcConnection(String ip, int port, String username, String password) throws Exception {
        // The default connect timeout is 5000 ms.
        return createBareJdbcConnection(ip, port, username, password, 5000l);
    }

    public static Connection createBareJdbcConnection(String ip, int port, String username, String password, long timeoutMs) throws Exception {
        // The URL names no database, so the session starts with none selected. The connectTimeout
        // parameter takes timeoutMs in milliseconds.
        String jdbcUrl =
                String.format("jdbc:mysql://%s:%d?useUnicode=true&characterEncoding=utf8&useSSL=false&allowPublicKeyRetrieval=true&connectTimeout=%d", ip, port, timeoutMs);

        // Throws ClassNotFoundException if the Connector/J driver is not on the classpath.
        Class.forName("com.mysql.cj.jdbc.Driver");

        return DriverManager.getConnection(jdbcUrl, username, password);
    }

    public static Connection copyConnection(Connection originConnection, String username, String password) throws Exception {
        // Reuses the full URL of an existing connection, including any database and parameters it
        // holds, but logs in with other credentials. The original connection is not closed.
        String jdbcUrl = originConnection.getMetaData().getURL();
        Class.forName("com.mysql.cj.jdbc.Driver");
        return DriverManager.getConnection(jdbcUrl, username, password);
    }
}
