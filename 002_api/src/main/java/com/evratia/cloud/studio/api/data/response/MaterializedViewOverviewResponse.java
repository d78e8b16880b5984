/*
 * List-level summary of a materialized view with chained setters; its fields are a subset of
 * MaterializedViewDetailResponse's.
 */
package com.evratia.cloud.studio.api.data.response;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/** Times are formatted as yyyy-MM-dd HH:mm:ss. */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class MaterializedViewOverviewResponse implements Serializable {

    private String name;
    private String state;
    private String refreshState;
    private String dataSize;
    private String replicaCount;
    /**
     * Boxed Long, so a missing row count is null rather than zero.
     */
    private Long rowCount;
    private String comment;
    private String createTime;
    private String updateTime;
}
