/*
 * Request listing the QueryInfo entries to kill. Lombok's no-argument constructor leaves the list
 * null.
 */
package com.evratia.cloud.studio.api.sqlquery.request;

import com.evratia.cloud.studio.api.sqlquery.QueryInfo;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@NoArgsConstructor
@Data
public class KillRunningQueryRequest {

    private List<QueryInfo> queryList;

}
