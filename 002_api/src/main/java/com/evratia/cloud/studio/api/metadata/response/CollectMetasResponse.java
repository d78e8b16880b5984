/*
 * Wraps the list of metadata collection records returned to the caller; each CollectMetaInfo
 * carries one record's id, target catalog, database, table, type and creation time.
 */
package com.evratia.cloud.studio.api.metadata.response;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class CollectMetasResponse implements Serializable {

    /**
     * The all-args constructor takes the list directly; the no-args form leaves it null.
     */
    private List<CollectMetaInfo> collectMetas;

    /** Filled from CollectMetaEntity by property name. */
    @Data
    @NoArgsConstructor
    public static class CollectMetaInfo implements Serializable {
        private Long id;
        private String catalog;
        private String dbName;
        private String tableName;
        private String type;
        private Date createTime;
    }
}
