/*
 * Holds column metadata and row values as plain lists in a Serializable form. Row-level access
 * goes through JdbcOpResultSet, which wraps these same lists.
 */
package com.evratia.cloud.studio.common.connect;

import com.evratia.cloud.studio.api.sqlquery.response.SqlColumnInfoDTO;

import java.io.Serializable;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Data;

/**
 * description: 用于序列化的resultSet
 */
@Data
public class JdbcResultSet implements Serializable {
    private List<SqlColumnInfoDTO> columns;
    private List<List<Object>> datas;

    public JdbcResultSet(List<SqlColumnInfoDTO> columns, List<List<Object>> datas) {
        this.columns = columns;
        this.datas = datas;
    }

    public JdbcResultSet() {}

    /**
     * Builds a new JdbcOpResultSet on each call; the rows share their lists with datas, so edits
     * made through them write through.
     */
    public List<JdbcOpResultSet.Row> getRows() {
        return JdbcOpResultSet.of(this).getRows();
    }
    /**
     * The function may filter, reorder or add rows; datas is replaced by the lists of the rows it
     * returns, while columns stay unchanged. For example, keeping two of three rows leaves datas
     * with two lists.
     */
    public void modifyRows(Function<List<JdbcOpResultSet.Row>, List<JdbcOpResultSet.Row>> fc) {
        List<JdbcOpResultSet.Row> rows = getRows();
        List<JdbcOpResultSet.Row> newRows = fc.apply(rows);
        this.datas = newRows.stream().map(JdbcOpResultSet.Row::getOriginalData).collect(Collectors.toList());
    }

}
