/*
 * Declares listing running queries as a QueryListResponse and stopping one through a
 * KillRunningQueryRequest.
 */
package com.evratia.cloud.studio.server;

import com.evratia.cloud.studio.api.sqlquery.request.KillRunningQueryRequest;
import com.evratia.cloud.studio.api.sqlquery.response.QueryListResponse;

public interface SessionManageService {

    QueryListResponse getRunningQuery() throws Exception;

    Boolean killRunningQuery(KillRunningQueryRequest request) throws Exception;
}
