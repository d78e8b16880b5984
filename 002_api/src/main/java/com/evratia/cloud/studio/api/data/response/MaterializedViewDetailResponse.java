/*
 * Full description of one materialized view with chained setters. It holds every field of
 * MaterializedViewOverviewResponse plus the job name, refresh info, query SQL, properties,
 * partition info, schema-change detail and creation statement.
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
public class MaterializedViewDetailResponse implements Serializable {

    private String name;
    private String state;
    private String refreshState;
    private String jobName;
    private String refreshInfo;
    private String querySql;
    private String mvProperties;
    private String mvPartitionInfo;
    private String schemaChangeDetail;
    private String createSql;
    private String dataSize;
    private String replicaCount;
    /**
     * The only numeric field; a boxed Long, so an unset row count stays null rather than 0.
     */
    private Long rowCount;
    private String comment;
    private String createTime;
    private String updateTime;
}
