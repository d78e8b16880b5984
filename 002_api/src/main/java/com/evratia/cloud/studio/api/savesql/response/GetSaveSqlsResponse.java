/*
 * Saved SQL grouped into named lists, where each SampleDataSqls pairs a group name with its
 * SaveSqlInfoDTO entries.
 */
package com.evratia.cloud.studio.api.savesql.response;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class GetSaveSqlsResponse implements Serializable {

    private List<SampleDataSqls> sqls;

    /**
     * The all-args constructor takes name, then sqlList, in field order.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class SampleDataSqls implements Serializable {
        private String name;
        private List<SaveSqlInfoDTO> sqlList;
    }
}
