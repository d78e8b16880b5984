/*
 * Builds an in-memory table of column metadata plus row values, either by reading a live JDBC
 * ResultSet to the end or by wrapping the column and data lists of a JdbcResultSet. Each Row is an
 * inner instance that reads the enclosing object's columns, so the value at index i of a row
 * belongs to the column at index i. Rows look up values by column name, cast them to a requested
 * type, convert them, or rewrite them in place.
 */
package com.evratia.cloud.studio.common.connect;

import com.evratia.cloud.studio.api.sqlquery.response.SqlColumnInfoDTO;
import com.evratia.cloud.studio.common.utils.JdbcUtil;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

@Data
@Slf4j
public class JdbcOpResultSet {
    /**
     * Column order fixes the position of every value in each Row's data list, so the two must stay
     * aligned.
     */
    private List<SqlColumnInfoDTO> columns;
    private List<Row> rows;

    /**
     * Reads every remaining row eagerly, then closes the ResultSet, so the caller must not read
     * from it afterwards.
     */
    public static JdbcOpResultSet of(ResultSet rs) throws Exception {
        JdbcOpResultSet opRs = new JdbcOpResultSet();
        List<SqlColumnInfoDTO> rsCols = JdbcUtil.extractColumnInfo(rs);
        int colCount = rsCols.size();
        List<Row> rsRows = new ArrayList<>();
        while (rs.next()) {
            List<Object> rowData = new ArrayList<>();
            // JDBC column indexes start at 1, so column 1 lands at index 0 of rowData, matching
            // index 0 of rsCols.
            for (int i = 1; i <= colCount; i++) {
                rowData.add(rs.getObject(i));
            }
            // Row is an inner class, so it is created through opRs to bind it to this result's
            // columns.
            rsRows.add(opRs.new Row(rowData));
        }
        opRs.setColumns(rsCols);
        opRs.setRows(rsRows);
        rs.close();
        return opRs;
    }

    public static JdbcOpResultSet of(JdbcResultSet rs) {
        JdbcOpResultSet opRs = new JdbcOpResultSet();
        // A null column list becomes an empty one, so name lookups on rows find nothing instead of
        // failing.
        List<SqlColumnInfoDTO> rsCols = rs.getColumns() != null ? rs.getColumns() : new ArrayList<>();
        List<Row> rsRows;
        if(rs.getDatas() == null) {
            rsRows = new ArrayList<>();
        } else {
            // Each Row wraps the same inner list held in the JdbcResultSet rather than a new one,
            // so modifyColValue on these rows changes the source data as well.
            rsRows = rs.getDatas().stream().map(e -> opRs.new Row(e)).collect(Collectors.toList());
        }
        opRs.setColumns(rsCols);
        opRs.setRows(rsRows);
        return opRs;
    }

    /**
     * Empty rows give an empty Optional; otherwise the row at index 0.
     */
    public Optional<Row> getFirstRow() {
        if (rows.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(rows.get(0));
    }


    /**
     * description: 行数据包装类
     */
    public class Row {
        private final List<Object> data;

        public Row(List<Object> data) {
            this.data = data;
        }

        public List<Object> getOriginalData(){
            return data;
        }

        /**
         * Only the first column whose name matches exactly (case-sensitive) is changed; an unknown
         * name leaves the row untouched. For example, with columns [id, name] and data [7, "a"],
         * modifyColValue("name", v -> v + "!") sets data to [7, "a!"]. It returns this so calls
         * can be chained.
         */
        public Row modifyColValue(final String colName, Function<Object, Object> modifyFc) {
            for (int i = 0; i < columns.size(); i++) {
                if(columns.get(i).getColumnName().equals(colName)) {
                    data.set(i, modifyFc.apply(data.get(i)));
                    break;
                }
            }
            return this;
        }

        /**
         * Returns null both when no column has this name and when the stored value is null;
         * getOptional does not tell these apart either.
         */
        public Object get(String colName) {
            for (int i = 0; i < columns.size(); i++) {
                if(columns.get(i).getColumnName().equals(colName)) {
                    return data.get(i);
                }
            }
            return null;
        }

        public Optional<Object> getOptional(String colName) {
            for (int i = 0; i < columns.size(); i++) {
                if(columns.get(i).getColumnName().equals(colName)) {
                    return Optional.ofNullable(data.get(i));
                }
            }
            return Optional.empty();
        }

        /**
         * Class.cast throws ClassCastException when the value is not of the requested type; null
         * passes through as null.
         */
        public <T> T typedGet(String colName, Class<T> clz) {
            Object value =  get(colName);
            if (value == null) {
                return null;
            } else {
                return clz.cast(value);
            }
        }

        /**
         * The fallback column is read only when the first lookup gives null, e.g. a null "alias"
         * with "name" = "x" returns "x".
         */
        public <T> T typedGet(String colName, String fallbackColName, Class<T> clz) {
            Object value =  get(colName);
            if(value == null) {
                value = get(fallbackColName);
            }
            if (value == null) {
                return null;
            } else {
                return clz.cast(value);
            }
        }

        public <T> Optional<T> typedGetOptional(String colName, Class<T> clz) {
            return Optional.ofNullable(typedGet(colName, clz));
        }

        /**
         * Reads by position, not by name, so it works without any column metadata, e.g. for a
         * single-value query.
         */
        public <T> T typedGetFirst(Class<T> clz) {
            if(data == null || data.isEmpty()) {
                return null;
            } else {
                Object value = data.get(0);
                if (value == null) {
                    return null;
                } else {
                    return clz.cast(value);
                }
            }
        }

        /**
         * convertFc is applied only to a non-null value, so it never receives null.
         */
        public <A, B> B typedGetConvert(String colName, Class<A> clzOri, Function<A, B> convertFc) {
            A oriValue = typedGet(colName, clzOri);
            if (oriValue == null) {
                return null;
            } else {
                return convertFc.apply(oriValue);
            }
        }


        /**
         * Only the first occurrence of a duplicated column name is looked up, so such names give a
         * single entry.
         */
        public Map<String, Object> asMap() {
            HashMap<String, Object> rs = new HashMap<>(columns.size());
            columns.stream().map(SqlColumnInfoDTO::getColumnName).forEach(col -> {
                rs.put(col, get(col));
            });
            return rs;
        }
    }

}
