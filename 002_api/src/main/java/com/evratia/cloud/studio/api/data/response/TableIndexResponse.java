/*
 * Describes one index of a table: name, column, type, nullability, comment, data size and hit
 * rate, each typed as Object, with Lombok accessors.
 */
package com.evratia.cloud.studio.api.data.response;

import java.io.Serializable;

import lombok.Data;

@Data
public class TableIndexResponse implements Serializable {
    // 索引名称
    private Object keyName ;

    // 索引列名
    private Object columnName ;

    // 索引类型
    private Object indexType ;

    // 	是否允许为NULL
    private Object isNull ;

    // 注释
    private Object comment ;

    // 指定数据区占用大小
    private Object dataSize ;

    // 缓存命中率
    private Object hitRate  ;
}
