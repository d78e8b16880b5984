/*
 * Base for JDBC proxies that turns a JDBC ResultSet into a JdbcResultSet of column descriptors
 * plus row lists, and closes statements and connections. Subclasses run the query and pass the
 * live ResultSet here. Both parse methods read it to the end or to a limit and then close it, but
 * leave its statement open for closeConnection. The size-limited variant also records on the
 * response whether rows were cut short and whether the 1000-row cap was reached.
 */
package com.evratia.cloud.studio.common.porxy;

import com.evratia.cloud.studio.api.savesql.SqlExecuteResultTypeEnum;
import com.evratia.cloud.studio.api.sqlquery.response.SqlColumnInfoDTO;
import com.evratia.cloud.studio.api.sqlquery.response.SqlExecuteResponse;
import com.evratia.cloud.studio.common.connect.JdbcResultSet;
import com.evratia.cloud.studio.common.utils.JdbcUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractJdbcProxy implements JdbcProxy {

    private static final Logger log = LoggerFactory.getLogger(AbstractJdbcProxy.class);

    /**
     * in query execute, return result to cloud-studio with maximum line count is 1000.
     */
    public static final int MAXIMUM_RESULT_LINE_COUNT = 1000;

    /**
     * in query execute, return result to cloud-studio with maximum size limit, default 2MB.
     */
    public static final long MAXIMUM_RESULT_SIZE = 2 * 1024 * 1024L;

    @Override
    public JdbcResultSet parseResultSet(ResultSet resultSet, String timeZone) throws Exception {
        JdbcResultSet jdbcResultSet = new JdbcResultSet();
        ResultSetMetaData metaData;
        // If metadata cannot be read, the failure is logged with its cause and rethrown as a plain
        // Exception with only a fixed message, so callers see that text rather than the driver
        // error.
        try {
            metaData = resultSet.getMetaData();
        } catch (Exception e) {
            log.error("Get ResultSet error.", e);
            throw new Exception("Query ResultSet Empty Error: sql format error or sql type error.");
        }
        int columnCount = metaData.getColumnCount();

        List<SqlColumnInfoDTO> columns = new ArrayList<>();
        // JDBC columns are 1-based, and the label is taken so an alias such as SELECT id AS k
        // yields k.
        for (int i = 1; i <= columnCount; i++) {
            SqlColumnInfoDTO sqlcolumnInfoDTO = new SqlColumnInfoDTO();
            sqlcolumnInfoDTO.setColumnName(metaData.getColumnLabel(i));
            sqlcolumnInfoDTO.setColumnType(metaData.getColumnTypeName(i));
            columns.add(sqlcolumnInfoDTO);
        }
        List<List<Object>> datas = new ArrayList<>();
        while (resultSet.next()) {
            List<Object> data = JdbcUtil.parseJdbcRowData(resultSet, columns, timeZone);
            datas.add(data);
        }
        jdbcResultSet.setColumns(columns);
        jdbcResultSet.setDatas(datas);
        resultSet.close();
        return jdbcResultSet;
    }

    @Override
    public JdbcResultSet parseResultSetWithSizeLimit(SqlExecuteResponse response, ResultSet resultSet, String timeZone)
            throws Exception {
        JdbcResultSet jdbcResultSet = new JdbcResultSet();
        List<SqlColumnInfoDTO> columns = JdbcUtil.extractColumnInfo(resultSet);
        int resultLineCount = 0;
        long resultSizeInBytes = 0;
        List<List<Object>> datas = new ArrayList<>();
        while (resultSet.next()) {
            List<Object> data = JdbcUtil.parseJdbcRowData(resultSet, columns, timeZone);
            datas.add(data);
            // A row's size is the sum of JdbcUtil.getCellValueSize over its cells. It is added
            // before the check, so the row that reaches the limit is still kept in datas.
            resultSizeInBytes += data.stream().map(JdbcUtil::getCellValueSize).reduce(0L, Long::sum);

            resultLineCount++;
            // Reading stops at 1000 rows or once the running size reaches 2 MB, whichever comes
            // first. For example, with 10,240-byte rows the size test trips at row 205 (2,099,200
            // ≥ 2,097,152).
            if (resultLineCount >= MAXIMUM_RESULT_LINE_COUNT || resultSizeInBytes >= MAXIMUM_RESULT_SIZE) {
                log.warn("jdbc result size is too large, stop returning remaining results.");
                break;
            }
        }

        // One extra next() checks whether rows remain, and that row is never added. The four
        // result types cross "rows remain" with "count reached 1000". For example, a 1000-row
        // result breaks at row 1000, the extra next() finds nothing, and the type is
        // ONE_THOUSAND_WITH_ALL_DATA.
        if (resultSet.next()) {
            response.setResultType(resultLineCount >= MAXIMUM_RESULT_LINE_COUNT
                    ? SqlExecuteResultTypeEnum.ONE_THOUSAND_WITH_PART_DATA.getCode()
                    : SqlExecuteResultTypeEnum.LESS_THAN_ONE_THOUSAND_WITH_PART_DATA.getCode());
        } else {
            response.setResultType(resultLineCount >= MAXIMUM_RESULT_LINE_COUNT
                    ? SqlExecuteResultTypeEnum.ONE_THOUSAND_WITH_ALL_DATA.getCode()
                    : SqlExecuteResultTypeEnum.LESS_THAN_ONE_THOUSAND_WITH_ALL_DATA.getCode());
        }

        jdbcResultSet.setColumns(columns);
        jdbcResultSet.setDatas(datas);
        resultSet.close();
        return jdbcResultSet;
    }

    /**
     * The statement is closed before its connection, and nulls are skipped. Each close failure is
     * only logged, so a failed statement close still lets the connection close, and nothing is
     * thrown into the caller's finally block.
     */
    @Override
    public void closeConnection(Connection connection, Statement statement) {
        if (Objects.nonNull(statement)) {
            try {
                statement.close();
            } catch (Exception e) {
                log.warn("Close statement error.", e);
            }
        }
        if (Objects.nonNull(connection)) {
            try {
                connection.close();
            } catch (Exception e) {
                log.warn("Close connection error.", e);
            }
        }
    }
}
