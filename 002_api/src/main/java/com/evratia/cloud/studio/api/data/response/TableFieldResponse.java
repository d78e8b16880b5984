/*
 * Describes a table and its columns: table-level name, type, size and creation time, then one
 * FieldInfo per column.
 */
package com.evratia.cloud.studio.api.data.response;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/** Untyped fields carry raw JDBC values. */
@Data
@NoArgsConstructor
public class TableFieldResponse implements Serializable {

    private String tableName;
    private String tableType;
    private String tableSize;
    private Object createTime;
    /**
     * Null until set; the no-args constructor creates no list.
     */
    private List<FieldInfo> fields;

    /**
     * One column; its attributes stay Object, so the response is not tied to particular Java
     * types.
     */
    @Data
    @NoArgsConstructor
    public static class FieldInfo implements Serializable {
        private Object field;
        private Object type;
        private Object isNull;
        private Object key;
        private Object isDefault;
        private Object extra;
        private Object visible;
    }
}
