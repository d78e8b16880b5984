/*
 * Summary of one table: name, size, replicas, comment, lineNumber, times, data model and
 * partitioning.
 */
package com.evratia.cloud.studio.api.data.response;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/** Untyped fields carry raw JDBC values. */
@Data
@NoArgsConstructor
public class TableOverviewResponse implements Serializable {

    private Object name;
    /**
     * dataSize, dataModel and partitionWay are typed as String, unlike the other fields.
     */
    private String dataSize;
    private Object replicas;
    private Object comment;
    private Object lineNumber;
    private Object createTime;
    private Object updateTime;
    private String dataModel;
    private String partitionWay;
}
