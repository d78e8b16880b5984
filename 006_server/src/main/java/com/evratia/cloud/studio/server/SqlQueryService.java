/*
 * Declares the SQL query operations of the studio server: running, interrupting and discovering
 * statements, writing results and query profiles to an HTTP response, paging query history,
 * reading profile fragments and instances, and uploading a file for table import. AuditLogHandler
 * uses downloadSqlExecute to export audit-log rows, passing a request that sets the catalog,
 * database and statement.
 */
package com.evratia.cloud.studio.server;

import com.evratia.cloud.studio.api.sqlquery.request.GetQueryHistorySqlsRequest;
import com.evratia.cloud.studio.api.sqlquery.request.SqlExecuteRequest;
import com.evratia.cloud.studio.api.sqlquery.request.TableDataImportRequest;
import com.evratia.cloud.studio.api.sqlquery.response.GetProfileFragmentInstancesResponse;
import com.evratia.cloud.studio.api.sqlquery.response.GetProfileFragmentsResponse;
import com.evratia.cloud.studio.api.sqlquery.response.SqlExecuteResponse;
import com.evratia.cloud.studio.common.pojo.QueryHistoryEntity;
import com.evratia.cloud.studio.common.rest.PageDTO;

import javax.servlet.http.HttpServletResponse;

import org.springframework.web.multipart.MultipartFile;

public interface SqlQueryService {
    // sql 执行
    SqlExecuteResponse sqlExecute(SqlExecuteRequest sqlExecReq, HttpServletResponse resp) throws Exception;

    // sql 中断或者关闭
    Boolean sqlInterrupt(String key) throws Exception;

    /**
     * Takes the same request type as sqlExecute but no servlet response, so its result comes back
     * only in the returned object.
     */
    SqlExecuteResponse sqlDiscover(SqlExecuteRequest sqlExecReq) throws Exception;

    /**
     * Returns nothing, so the result of the request's statement reaches the caller only through
     * resp.
     */
    void downloadSqlExecute(SqlExecuteRequest sqlExecReq, HttpServletResponse resp) throws Exception;

    /**
     * Needs both a query id and a history record id, and writes its output to resp.
     */
    void downloadQueryProfile(String queryId, Long historySqlId, HttpServletResponse resp) throws Exception;

    PageDTO<QueryHistoryEntity> getQueryHistorySqls(GetQueryHistorySqlsRequest request) ;

    // 查询查询分析fragment列表
    GetProfileFragmentsResponse getProfileFragments(String queryId) throws Exception;

    // 查询查询分析图
    String getProfileGraph(String queryId) throws Exception;

    // 查询查询分析指定fragment+instance的信息
    String getProfileInstanceInfo(String queryId, String fragmentId, String instanceId) throws Exception;

    // 查询查询分析指定fragment的instance列表信息
    GetProfileFragmentInstancesResponse getProfileFragmentInstances(String queryId, String fragmentId) throws Exception;

    // 上传文件
    String uploadFile(MultipartFile multipartFile) throws Exception;

    Boolean dataImportForTable(TableDataImportRequest importReq) throws Exception;
}
