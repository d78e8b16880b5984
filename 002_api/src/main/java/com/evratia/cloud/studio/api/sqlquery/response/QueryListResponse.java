/*
 * Pairs a list of query entries with a flag saying a maximum was exceeded; Lombok provides empty
 * and all-field constructors.
 */
package com.evratia.cloud.studio.api.sqlquery.response;

import com.evratia.cloud.studio.api.sqlquery.QueryInfo;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class QueryListResponse {
    private List<QueryInfo> queryList;
    private boolean isExceedMax;
}
