/*
 * Preview of table contents: column metadata, rows of values and a total count.
 */
package com.evratia.cloud.studio.api.data.response;

import java.io.Serializable;
import java.util.List;

import com.evratia.cloud.studio.api.sqlquery.response.SqlColumnInfoDTO;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class TablePreviewResponse implements Serializable {

    private List<SqlColumnInfoDTO> columns;
    /**
     * Outer list holds rows; each inner list holds one row's values.
     */
    private List<List<Object>> datas;
    private Object totalCount;
}
