/*
 * Streams a query result to an HTTP response as an xlsx, JSON or CSV attachment, and sends a plain
 * string as a raw file. Each download method resets the response and sets a content type and a
 * URL-encoded Content-Disposition filename. It then pulls rows through the ResultSetOp cursor:
 * getColumns for headers, then next and getRowData for each row. One cursor reads a live JDBC
 * ResultSet and converts values by column type; the other walks rows already held by a
 * JdbcResultSet. The JSON and CSV paths stop once their byte count reaches the limit, and the
 * stream is closed in finally whether or not writing fails.
 */
package com.evratia.cloud.studio.server.util;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.write.builder.ExcelWriterBuilder;
import com.alibaba.excel.write.builder.ExcelWriterSheetBuilder;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.alibaba.excel.write.metadata.style.WriteCellStyle;
import com.alibaba.excel.write.metadata.style.WriteFont;
import com.alibaba.excel.write.style.HorizontalCellStyleStrategy;
import com.alibaba.excel.write.style.column.LongestMatchColumnWidthStyleStrategy;
import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.evratia.cloud.studio.api.sqlquery.response.SqlColumnInfoDTO;
import com.evratia.cloud.studio.common.connect.JdbcResultSet;
import com.evratia.cloud.studio.common.constans.Constants;
import com.evratia.cloud.studio.common.utils.DateUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlQueryDownloadTool {

    private static final Logger log = LoggerFactory.getLogger(SqlQueryDownloadTool.class);

    /**
     * Picks the writer by matching the type string exactly and case-sensitively, and appends "."
     * plus type to the name. Any type other than xlsx or json, such as "txt" or "CSV", is written
     * as CSV but keeps its own extension, e.g. report.txt. Only the JSON and CSV paths receive
     * fileBytesLimit.
     */
    public static void doDownloadSqlQuery(HttpServletResponse response, ResultSetOp resultSet, String fileName, String type, long fileBytesLimit)
            throws Exception {

        if (Objects.equals("xlsx", type)) {
            doDownloadSqlQueryByExcel(response, resultSet, fileName + "." + type);
        } else if (Objects.equals("json", type)) {
            doDownloadSqlQueryByJson(response, resultSet, fileName + "." + type, fileBytesLimit);
        } else if (Objects.equals("csv", type)) {
            doDownloadSqlQueryByCsv(response, resultSet, fileName + "." + type, fileBytesLimit);
        } else {
            doDownloadSqlQueryByCsv(response, resultSet, fileName + "." + type, fileBytesLimit);
        }

    }

    /**
     * Sends profile as UTF-8 bytes under the given attachment name with a generic binary content
     * type, and closes the stream even if the write throws.
     */
    public static void doDownloadProfile(HttpServletResponse response, String profile, String fileName)
            throws IOException {

        OutputStream outputStream = null;
        try {
            // reset clears any status, headers and buffered body already set, so it must run
            // before the headers below; the servlet API rejects it once the response is committed.
            response.reset();
            response.setContentType("application/octet-stream");
            response.setCharacterEncoding("utf-8");
            try {
                // If the encoding were rejected, the failure is only logged and the file goes out
                // without a Content-Disposition header.
                response.setHeader("Content-Disposition", "attachment;filename=" + URLEncoder.encode(fileName, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                log.info("不支持的编码", e);
            }
            response.setCharacterEncoding("UTF-8");
            outputStream = response.getOutputStream();
            outputStream.write(profile.getBytes(StandardCharsets.UTF_8));
        } finally {
            if (Objects.nonNull(outputStream)) {
                outputStream.close();
            }
        }
    }

    /**
     * Writes one sheet named sql with a header row of column labels, then one row per cursor step,
     * using bold 14-point headers and centered 14-point cells.
     */
    public static void doDownloadSqlQueryByExcel(HttpServletResponse response, ResultSetOp resultSet, String fileName)
            throws Exception {

        OutputStream outputStream = null;
        try {
            response.reset();
            response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            response.setCharacterEncoding("utf-8");
            try {
                response.setHeader("Content-Disposition", "attachment;filename=" + URLEncoder.encode(fileName, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                log.info("不支持的编码", e);
            }
            response.setCharacterEncoding("UTF-8");

            WriteCellStyle headWriteCellStyle = new WriteCellStyle();
            WriteFont headWriteFont = new WriteFont();
            headWriteFont.setFontHeightInPoints((short) 14);
            headWriteFont.setBold(Boolean.TRUE);
            headWriteCellStyle.setWriteFont(headWriteFont);
            WriteCellStyle contentWriteCellStyle = new WriteCellStyle();
            WriteFont contentWriteFont = new WriteFont();
            contentWriteFont.setFontHeightInPoints((short) 14);
            contentWriteCellStyle.setWriteFont(contentWriteFont);

            contentWriteCellStyle.setHorizontalAlignment(HorizontalAlignment.CENTER);
            contentWriteCellStyle.setVerticalAlignment(VerticalAlignment.CENTER);

            // Applies the head style to the header row and the content style to every data row.
            HorizontalCellStyleStrategy horizontalCellStyleStrategy =
                    new HorizontalCellStyleStrategy(headWriteCellStyle, contentWriteCellStyle);

            // EasyExcel takes a head as a list of columns, each a list of header levels. Wrapping
            // each name in its own one-element list gives a single header row, e.g. columns id and
            // name become [[id],[name]].
            List<List<String>> heads = resultSet.getColumns().stream()
                    .map(SqlColumnInfoDTO::getColumnName)
                    .map(column -> Lists.newArrayList(column))
                    .collect(Collectors.toList());

            outputStream = response.getOutputStream();
            // The two converters turn Timestamp and java.sql.Date values into text, and the width
            // strategy sizes each column to its longest content.
            WriteSheet writeSheet =
                    EasyExcel.writerSheet("sql")
                            .registerWriteHandler(horizontalCellStyleStrategy)
                            .registerConverter(new TimestampConverter())
                            .registerConverter(new DateConverter())
                            .registerWriteHandler(new LongestMatchColumnWidthStyleStrategy()).build();
            ExcelWriter excelWriter = EasyExcel.write(outputStream).head(heads).build();
            // flushLine counts rows since the last flush. The test is > 10, so the stream is
            // flushed after every 11th row, e.g. rows 11, 22 and 33.
            int flushLine = 0;
            while (resultSet.next()) {
                flushLine++;
                List<List<Object>> datas = new ArrayList<>();

                List<Object> data = resultSet.getRowData();

                datas.add(data);
                // Each row is passed alone as a one-row list, so only the current row's values are
                // taken from the cursor at a time.
                excelWriter.write(datas, writeSheet);

                if (flushLine > 10) {
                    outputStream.flush();
                    flushLine = 0;
                }
            }

            // finish completes the workbook. It is skipped when an exception is thrown, but the
            // stream is still closed in finally.
            excelWriter.finish();

        } catch (Exception e) {
            // Logs the failure and rethrows it unchanged, so the caller still sees it.
            log.error("doDownloadSqlQueryByExcel error", e);
            throw e;
        } finally {
            if (Objects.nonNull(outputStream)) {
                outputStream.close();
            }
        }
    }

    /**
     * Writes one JSON object of the form {"columns":[...],"datas":[[...],...]}, where columns is
     * the serialized column list and each datas entry is one row array. The object is assembled by
     * hand around fastjson-serialized pieces, so rows stream out one by one instead of as a whole
     * document.
     */
    public static void doDownloadSqlQueryByJson(HttpServletResponse response, ResultSetOp resultSetOp, String fileName,
            long fileBytesLimit) throws Exception {

        OutputStreamWrapper outputStream = null;
        try {
            response.reset();
            response.setContentType("application/octet-stream");
            response.setCharacterEncoding("utf-8");
            try {
                response.setHeader("Content-Disposition", "attachment;filename=" + URLEncoder.encode(fileName, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                log.info("不支持的编码", e);
            }
            response.setCharacterEncoding("UTF-8");
            // The wrapper counts every byte written, and the limit check below reads that count.
            outputStream = new OutputStreamWrapper(response.getOutputStream());

            outputStream.write("{".getBytes(StandardCharsets.UTF_8));
            outputStream.write("\"columns\":".getBytes(StandardCharsets.UTF_8));
            List<SqlColumnInfoDTO> heads = resultSetOp.getColumns();
            outputStream.write(JSON.toJSONString(heads).getBytes(StandardCharsets.UTF_8));

            outputStream.write(",\"datas\":[".getBytes(StandardCharsets.UTF_8));

            // The opening brace and the columns part also count toward the limit, because the
            // wrapper counts from the first byte.
            while (resultSetOp.next()) {
                List<Object> data = resultSetOp.getRowData();
                outputStream.write(JSON.toJSONString(data).getBytes(StandardCharsets.UTF_8));
                // The check follows the write, so the output can pass the limit by up to one row.
                // With limit 1000, 980 bytes already sent and a 50-byte row, 1030 bytes go out
                // before the break. Breaking here, before the comma, leaves no dangling separator.
                if (outputStream.wroteBytes >= fileBytesLimit) {
                    break;
                }
                // A comma is written only when another row follows, so the array never ends with a
                // trailing comma.
                if (!resultSetOp.isLast()) {
                    outputStream.write(",".getBytes(StandardCharsets.UTF_8));
                }
            }
            // Closes the array and object even after a break for the size limit, so a truncated
            // download is still valid JSON. It is not reached when an exception is thrown, which is
            // passed on to the caller.
            outputStream.write("]}".getBytes(StandardCharsets.UTF_8));

        } catch (Exception e) {
            log.error("doDownloadSqlQueryByJson error", e);
            throw e;
        } finally {
            if (outputStream != null) {
                outputStream.close();
            }
        }
    }

    /**
     * Counts bytes sent to the servlet stream and flushes the stream each time 16384 bytes have
     * built up since the last flush.
     */
    private static class OutputStreamWrapper {
        ServletOutputStream delegate;
        /**
         * Running total read by the JSON limit check; it is never reset.
         */
        long wroteBytes = 0;
        /**
         * Bytes written since the last flush.
         */
        private long curBuffer = 0L;
        private final int bufferSize = 16384;

        public OutputStreamWrapper(ServletOutputStream out) {
            this.delegate = out;
        }

        public void write(byte[] b) throws IOException {
            delegate.write(b);
            wroteBytes += b.length;
            curBuffer += b.length;
            // With writes of 10000 and then 7000 bytes, curBuffer reaches 17000, which is at least
            // 16384, so the stream is flushed and the count drops to 0.
            if (curBuffer >= bufferSize) {
                delegate.flush();
                curBuffer = 0;
            }
        }

        /**
         * Flushes first so that bytes written since the last threshold flush are sent before the
         * stream closes.
         */
        public void close() throws IOException {
            delegate.flush();
            delegate.close();
        }
    }

    /**
     * Writes an RFC 4180 CSV whose header record holds the column labels, then one record per row
     * until the cursor ends or the estimated size reaches fileBytesLimit.
     */
    public static void doDownloadSqlQueryByCsv(HttpServletResponse response, ResultSetOp resultSetOp, String fileName,
            long fileBytesLimit) throws Exception {
        CSVPrinter csvPrinter = null;

        try {
            response.reset();
            response.setContentType("text/csv;charset=UTF-8");
            response.setCharacterEncoding("utf-8");
            try {
                response.setHeader("Content-Disposition", "attachment;filename=" + URLEncoder.encode(fileName, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                log.info("不支持的编码", e);
            }

            response.setCharacterEncoding("UTF-8");

            // 获取列信息
            OutputStreamWriter writer = new OutputStreamWriter(response.getOutputStream(), StandardCharsets.UTF_8);
            // Because the format has a header, CSVPrinter prints the column names as the first
            // record when it is created.
            CSVFormat csvFormat = CSVFormat.RFC4180
                    .withHeader(resultSetOp.getColumns().stream().map(SqlColumnInfoDTO::getColumnName).toArray(String[]::new));

            csvPrinter = new CSVPrinter(writer, csvFormat);

            // Write data to CSV file
            long totalBytesWritten = 0;
            while (resultSetOp.next()) {
                List<Object> data = resultSetOp.getRowData();

                // Null values become empty strings, so a null and an empty string look the same in
                // the file; all other values use toString.
                String[] rowData = data.stream().map(e -> Optional.ofNullable(e).map(Object::toString).orElse(""))
                        .toArray(String[]::new);
                csvPrinter.printRecord((Object[]) rowData);
                // Flushing after each record sends the row to the client right away.
                csvPrinter.flush();

                // The size is an estimate: the fields joined by commas plus one byte per line. It
                // leaves out the header, any quoting the printer adds and the second byte of the
                // CRLF separator. For fields a and bc it counts 4 + 1 = 5.
                totalBytesWritten += String.join(",", rowData).getBytes(StandardCharsets.UTF_8).length + 1;
                // The check follows the write, so the row that crosses the limit is still in the
                // file.
                if (totalBytesWritten >= fileBytesLimit) {
                    break;
                }
            }
        } catch (Exception e) {
            log.error("doDownloadSqlQueryByCsv error", e);
            throw e;
        } finally {
            // Closing the printer also flushes and closes the writer and the servlet stream
            // beneath it.
            if (csvPrinter != null) {
                csvPrinter.close();
            }
        }
    }

    /**
     * Turns date types into the given time zone via DateUtil. Complex numeric types become
     * strings. Non-null string-compatible values are wrapped in double quotes from the raw value,
     * not the converted one; null stays null.
     */
    private static Object getResultObject(Object obj, String columnTypeName, String timeZone){
        Object object = DateUtil.dateTypeProcess(obj, columnTypeName, timeZone);
        // The complex-number check runs first, so a type found in both lists returns unquoted
        // text.
        if (Constants.dorisComplexNumberTypeList.contains(columnTypeName) && Objects.nonNull(object)) {
            return object.toString();
        }

        // The quotes become part of the value itself, e.g. abc turns into "abc" with the quote
        // characters included in every output format.
        if (Constants.dorisStringCompatTypeList.contains(columnTypeName) && Objects.nonNull(obj)) {
            return String.format("\"%s\"", obj);
        }

        return object;
    }

    /**
     * A forward-only cursor over query output. Call getColumns for headers, then next before each
     * getRowData; isLast tells whether the current row is the final one.
     */
    public interface ResultSetOp {
        public List<SqlColumnInfoDTO> getColumns() throws Exception;

        public boolean next() throws Exception;

        public boolean isLast() throws Exception;

        public List<Object> getRowData() throws Exception;

    }


    /**
     * Reads straight from a live JDBC ResultSet and converts each value by its column type name
     * and the given time zone.
     */
    public static class OriginResultSetOp implements ResultSetOp {

        private final ResultSet resultSet;
        private final ResultSetMetaData metadata;
        private final int columnCount;
        private final String timeZone;

        public OriginResultSetOp(ResultSet resultSet, String timeZone) throws SQLException {
            this.resultSet = resultSet;
            this.timeZone = timeZone;
            // The metadata and the column count are read once here and reused for every row.
            this.metadata = resultSet.getMetaData();
            this.columnCount = metadata.getColumnCount();
        }

        @Override
        public List<SqlColumnInfoDTO> getColumns() throws SQLException {
            List<SqlColumnInfoDTO> meta = new ArrayList<>();
            int count = metadata.getColumnCount();

            for (int i = 1; i <= count; i++) {
                SqlColumnInfoDTO info = new SqlColumnInfoDTO();
                // The column label is used, so a column selected under an alias appears under that
                // alias.
                info.setColumnName(metadata.getColumnLabel(i));
                info.setColumnType(metadata.getColumnTypeName(i));
                meta.add(info);
            }

            return meta;
        }

        @Override
        public boolean next() throws SQLException {
            return resultSet.next();
        }

        @Override
        public boolean isLast() throws SQLException {
            return resultSet.isLast();
        }

        @Override
        public List<Object> getRowData() throws SQLException {
            List<Object> row = new ArrayList<>();
            // JDBC numbers columns from 1, so the loop runs from 1 to columnCount inclusive.
            for (int i = 1; i <= columnCount; i++) {
                Object value = getResultObject(resultSet.getObject(i), metadata.getColumnTypeName(i), timeZone);
                row.add(value);
            }
            return row;
        }
    }

    /**
     * Walks rows already held in memory by a JdbcResultSet and returns values as stored, without
     * the per-type conversion the JDBC cursor applies.
     */
    public static class JdbcResultSetOp implements ResultSetOp {

        private final JdbcResultSet resultSet;

        /**
         * -1 means before the first row; each successful next moves the index forward by one.
         */
        private int curIndex = -1;

        public JdbcResultSetOp(JdbcResultSet resultSet) {
            this.resultSet = resultSet;
        }

        @Override
        public List<SqlColumnInfoDTO> getColumns() throws Exception {
            return resultSet.getColumns();
        }

        @Override
        public boolean next() throws Exception {
            // Advances only while another row exists, so past the end curIndex stays on the last
            // row. With 3 rows, next returns true at indexes 0, 1 and 2, then false.
            boolean hasNext = curIndex + 1 < resultSet.getDatas().size();
            if (hasNext) {
                curIndex += 1;
            }
            return hasNext;
        }

        @Override
        public boolean isLast() throws Exception {
            // Compares the index with size - 1, so with 3 rows this is true at index 2.
            return curIndex == resultSet.getDatas().size() - 1;
        }

        @Override
        public List<Object> getRowData() throws Exception {
            // Needs a prior next that returned true; it returns the stored row list itself, not a
            // converted copy.
            return resultSet.getDatas().get(curIndex);
        }
    }
}
