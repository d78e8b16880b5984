/*
 * Paged audit-log query made of a Filter and a Sorter; the SortField and SortOrder enums limit
 * which columns can be sorted and in which direction.
 */
package com.evratia.cloud.studio.api.sqlquery.request;

import java.io.Serializable;

import com.evratia.cloud.studio.api.sqlquery.QueryStatusEnum;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/** JSON body for paged audit-log retrieval; currentPage is zero-based. */
@Data
@NoArgsConstructor
public class RetrieveHistoryQueryRequest implements Serializable {

    /**
     * Boxed paging fields arrive as null when omitted; no defaults are applied here.
     */
    private Integer pageSize;
    private Integer currentPage;
    /**
     * Boxed Boolean, unlike HistoryQueryRequest's primitive flag, so an omitted value is null
     * rather than false.
     */
    private Boolean onlySlowQuery;
    private Filter filter;
    private Sorter sorter;

    /** Start times are epoch milliseconds; minExecTime is in milliseconds. */
    @Data
    @NoArgsConstructor
    @Accessors(chain = true)
    public static class Filter implements Serializable {
        /**
         * Every filter field is a reference type, so each is null when not given.
         */
        private QueryStatusEnum status;
        private Long minStartTime;
        private Long maxStartTime;
        private Long minExecTime;
        private String queryId;
        private String user;
        private String sql;
        private String catalog;
        private String db;
        private String host;
    }

    @Data
    @NoArgsConstructor
    @Accessors(chain = true)
    public static class Sorter implements Serializable {
        private SortField field;
        private SortOrder order;
    }

    /**
     * Constants are spelled like the QueryInfo properties they name, for example execTime and
     * scanRows.
     */
    public enum SortField {
        startTime, execTime, cpu, memory, scanRows, scanBytes, returnRows
    }

    /**
     * Upper case, unlike SortField, so name() gives ASC or DESC.
     */
    public enum SortOrder {
        ASC, DESC
    }
}
