/*
 * Declares the contract for query history and audit log operations, and every method declares the
 * broad checked Exception, so callers must catch or rethrow it. Reads return response objects or a
 * PageDTO of QueryInfo, and the audit log changes return a boxed Boolean.
 */
package com.evratia.cloud.studio.server;

import com.evratia.cloud.studio.api.sqlquery.QueryInfo;
import com.evratia.cloud.studio.api.sqlquery.request.AuditLogConfigSaveRequest;
import com.evratia.cloud.studio.api.sqlquery.request.HistoryQueryRequest;
import com.evratia.cloud.studio.api.sqlquery.request.RetrieveHistoryQueryRequest;
import com.evratia.cloud.studio.api.sqlquery.response.AuditLogInfoResponse;
import com.evratia.cloud.studio.api.sqlquery.response.HistoryQueryStatResponse;
import com.evratia.cloud.studio.api.sqlquery.response.QueryListResponse;
import com.evratia.cloud.studio.api.sqlquery.response.ValidAuditLogAccessResponse;
import com.evratia.cloud.studio.common.rest.PageDTO;

import javax.servlet.http.HttpServletResponse;

public interface AuditLogService {

    ValidAuditLogAccessResponse validAuditAccessible(boolean isEnLang) throws Exception;

    QueryListResponse getHistoryQuery(HistoryQueryRequest request) throws Exception;

    /**
     * Paged form of the history lookup: results come back as a PageDTO of QueryInfo instead of the
     * QueryListResponse that getHistoryQuery returns.
     */
    PageDTO<QueryInfo> retrieveHistoryQuery(RetrieveHistoryQueryRequest request) throws Exception;

    /**
     * Returns void and receives the HttpServletResponse, so any content for the caller has to go
     * through that response; it takes the same request type as retrieveHistoryQuery.
     */
    void downloadHistoryQuery(RetrieveHistoryQueryRequest request, HttpServletResponse response) throws Exception;

    Boolean switchAuditLog(boolean enableLog) throws Exception;

    Boolean clearAuditLog() throws Exception;

    AuditLogInfoResponse getAuditLogInfo() throws Exception;

    Boolean saveAuditLogConfig(AuditLogConfigSaveRequest auditLogConfigSaveRequest) throws Exception;

    HistoryQueryStatResponse getHistoryQueryStat() throws Exception;
}
