/*
 * Name and type of one result column; TablePreviewResponse uses it to describe preview columns.
 */
package com.evratia.cloud.studio.api.sqlquery.response;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class SqlColumnInfoDTO implements Serializable {

    private String columnName;
    private String columnType;
}
