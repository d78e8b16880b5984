/*
 * Exposes the SQL workbench REST API under the configured root path: one-shot and session-bound
 * SQL execution, result and profile downloads, query history, file upload and table import,
 * running-query management, and audit log control. Each handler delegates to one of four services.
 * Most handlers wrap the result in CommonDTO.buildSuccess, but paged endpoints return the
 * service's PageDTO as is. Download endpoints either return a streaming ResponseEntity or write
 * straight to the servlet response. The only state the controller changes itself is the thread
 * registry, which is filled and emptied around each non-session sql-execute call. Service
 * exceptions propagate out of the handlers unchanged.
 */
package com.evratia.cloud.studio.interfaces.controller;

import com.evratia.cloud.studio.api.sqlquery.QueryInfo;
import com.evratia.cloud.studio.api.sqlquery.request.AuditLogConfigSaveRequest;
import com.evratia.cloud.studio.api.sqlquery.request.CreateSqlSessionRequest;
import com.evratia.cloud.studio.api.sqlquery.request.ExecSessionSqlRequest;
import com.evratia.cloud.studio.api.sqlquery.request.GetQueryHistorySqlsRequest;
import com.evratia.cloud.studio.api.sqlquery.request.HistoryQueryRequest;
import com.evratia.cloud.studio.api.sqlquery.request.KillRunningQueryRequest;
import com.evratia.cloud.studio.api.sqlquery.request.RetrieveHistoryQueryRequest;
import com.evratia.cloud.studio.api.sqlquery.request.SqlExecuteDownloadRequest;
import com.evratia.cloud.studio.api.sqlquery.request.SqlExecuteRequest;
import com.evratia.cloud.studio.api.sqlquery.request.TableDataImportRequest;
import com.evratia.cloud.studio.api.sqlquery.response.AuditLogInfoResponse;
import com.evratia.cloud.studio.api.sqlquery.response.ExecSessionSqlResponse;
import com.evratia.cloud.studio.api.sqlquery.response.GetProfileFragmentInstancesResponse;
import com.evratia.cloud.studio.api.sqlquery.response.GetProfileFragmentsResponse;
import com.evratia.cloud.studio.api.sqlquery.response.HistoryQueryStatResponse;
import com.evratia.cloud.studio.api.sqlquery.response.QueryListResponse;
import com.evratia.cloud.studio.api.sqlquery.response.SqlExecuteResponse;
import com.evratia.cloud.studio.api.sqlquery.response.ValidAuditLogAccessResponse;
import com.evratia.cloud.studio.common.auth.TokenUtil;
import com.evratia.cloud.studio.common.connect.UserSpaceUserKey;
import com.evratia.cloud.studio.common.pojo.QueryHistoryEntity;
import com.evratia.cloud.studio.common.rest.CommonDTO;
import com.evratia.cloud.studio.common.rest.MessageSourceHandler;
import com.evratia.cloud.studio.common.rest.PageDTO;
import com.evratia.cloud.studio.server.AuditLogService;
import com.evratia.cloud.studio.server.SessionManageService;
import com.evratia.cloud.studio.server.SqlQueryService;
import com.evratia.cloud.studio.server.UserSqlExecSessionService;
import com.evratia.cloud.studio.server.component.UserSqlExecuteThreadManager;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Locale;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

@RestController
@RequestMapping("${studio.root-path}/api/sqlquery/")
@Api(tags = "sql query model")
public class SqlQueryManagementController {
    private static final Logger log = LoggerFactory.getLogger(SqlQueryManagementController.class);

    /**
     * Handles one-shot execution, discovery, history, profiles and upload/import.
     */
    @Autowired
    private SqlQueryService sqlQueryService;
    /**
     * Registry of request threads keyed by user id and request key. In this class it is written
     * only by sqlExecute.
     */
    @Autowired
    private UserSqlExecuteThreadManager sqlExecuteThreadManager;
    @Autowired
    private AuditLogService auditLogService;
    /**
     * Lists and kills running queries.
     */
    @Autowired
    private SessionManageService sessionManageService;
    /**
     * Owns long-lived execution sessions, their SQL runs and their result downloads.
     */
    @Autowired
    private UserSqlExecSessionService userSqlExecSessionService;
    /**
     * Supplies localized messages and the current request's locale.
     */
    @Autowired
    private MessageSourceHandler messageSourceHandler;

    /**
     * Runs in one of two modes. If bindSession is TRUE, the compat request runs in an existing
     * session. If bindSession is null or false, the SQL runs on this request thread, which is
     * registered while it executes.
     */
    @PostMapping("sql-execute")
    @ResponseBody
    @ApiOperation(value = "sql execute", notes = "sql execute")
    public CommonDTO<SqlExecuteResponse> sqlExecute(@RequestBody SqlExecuteRequest request, HttpServletResponse response) throws Exception {
        // Only the user key's identify value is used, as the user part of the thread registry key.
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        // exec in session
        if (request.getBindSession() != null && request.getBindSession()) {
            // A bound-session call must carry its compat request; without one the call fails with
            // IllegalArgumentException and nothing runs.
            if (request.getCompatReq() == null) {
                throw new IllegalArgumentException("compact parameter is empty");
            }
            // The session path does not touch the thread registry, and sqlQueryService is not
            // called on this path.
            ExecSessionSqlResponse resp = userSqlExecSessionService.executeSql(request.getCompatReq());
            // The session result is carried in the compatRsp field of an otherwise empty
            // SqlExecuteResponse, so both modes return the same response type.
            SqlExecuteResponse  realResp = new SqlExecuteResponse();
            realResp.setCompatRsp(resp);
            return CommonDTO.buildSuccess(realResp);
        }
        String userId = userKey.getIdentify();
        try {
            // Registration happens before execution starts, so for the whole blocking call the
            // entry maps this user and request key to the thread running the query.
            sqlExecuteThreadManager.putThread(userId, request.getKey(), Thread.currentThread());
            // The servlet response is passed to the service along with the request.
            return CommonDTO.buildSuccess(sqlQueryService.sqlExecute(request, response));
        } finally {
            // Always unregisters, even when execution throws, so a finished request never leaves a
            // stale thread under the key. A second request with the same key at the same time
            // replaces that entry, and the first one's removal then leaves it in place.
            sqlExecuteThreadManager.removeThread(userId, request.getKey());
        }
    }

    @PostMapping("sql-interrupt")
    @ResponseBody
    @ApiOperation(value = "interrupt sql execution", notes = "interrupt sql execution via tab key")
    public CommonDTO<Boolean> sqlInterrupt(@RequestParam String key) throws Exception {
        return CommonDTO.buildSuccess(sqlQueryService.sqlInterrupt(key));
    }

    /**
     * Returns the new session's id as a string, which the close, heartbeat, execute and download
     * endpoints below take as sessionId.
     */
    @PostMapping("create-session")
    @ResponseBody
    @ApiOperation(value = "create sql execution session", notes = "create sql execution session")
    public CommonDTO<String> createSession(@RequestBody CreateSqlSessionRequest request) throws Exception {
        return CommonDTO.buildSuccess(userSqlExecSessionService.createSession(request));
    }

    @PostMapping("close-session")
    @ResponseBody
    @ApiOperation(value = "close sql execution session", notes = "close sql execution session")
    public CommonDTO<Boolean> closeSession(@RequestParam String sessionId) throws Exception {
        return CommonDTO.buildSuccess(userSqlExecSessionService.closeSession(sessionId));
    }

    /**
     * Needs no parameters; the service decides which sessions belong to the current user.
     */
    @PostMapping("close-all-session")
    @ResponseBody
    @ApiOperation(value = "close sql execution session for current user", notes = "close sql execution session for current user")
    public CommonDTO<Boolean> closeAllCurrentUserSessions() throws Exception {
        return CommonDTO.buildSuccess(userSqlExecSessionService.closeCurrentUserSessions());
    }

    @PostMapping("heartbeat-session")
    @ResponseBody
    @ApiOperation(value = "send heartbeat to session", notes = "send heartbeat to session")
    public CommonDTO<Boolean> heartbeatSession(@RequestParam String sessionId) throws Exception {
        return CommonDTO.buildSuccess(userSqlExecSessionService.heartbeatSession(sessionId));
    }

    @PostMapping("execute-session-sql")
    @ResponseBody
    @ApiOperation(value = "execute sql in session", notes = "execute sql in session")
    public CommonDTO<ExecSessionSqlResponse> executeSqlInSession(@RequestBody ExecSessionSqlRequest request) throws Exception {
        return CommonDTO.buildSuccess(userSqlExecSessionService.executeSql(request));
    }

    /**
     * The StreamingResponseBody is written after this method returns, so the data is produced
     * while the response is being sent, not here.
     */
    @PostMapping("download-session-sql-rs")
    @ResponseBody
    @ApiOperation(value = "download sql in session execution result data as csv", notes = "download sql in session execution result data as csv")
    public ResponseEntity<StreamingResponseBody> downloadSqlInSessionRsData(@RequestParam String sessionId, @RequestParam String execId) throws Exception {
        return userSqlExecSessionService.downloadSqlExecuteRsData(sessionId, execId);
    }

    @PostMapping("sql-discover")
    @ResponseBody
    @ApiOperation(value = "sql discover", notes = "sql discover")
    public CommonDTO<SqlExecuteResponse> sqlDiscover(@RequestBody SqlExecuteRequest request) throws Exception {
        return CommonDTO.buildSuccess(sqlQueryService.sqlDiscover(request));
    }

    /**
     * Unlike sql-execute, this endpoint is served by the session service. It streams the result of
     * a batch script run, as the method names show.
     */
    @PostMapping("download-sql-execute")
    @ApiOperation(value = "download sql execute", notes = "download sql execute")
    public ResponseEntity<StreamingResponseBody> downloadSqlExecute(@RequestBody SqlExecuteDownloadRequest request) throws Exception {
        return userSqlExecSessionService.downloadBatchSqlScriptExecutionResult(request);
    }

    @GetMapping("history-sqls")
    @ResponseBody
    @ApiOperation(value = "get query history sqls", notes = "get query history sqls")
    public PageDTO<QueryHistoryEntity> getQueryHistorySqls(GetQueryHistorySqlsRequest request) throws Exception {
        return sqlQueryService.getQueryHistorySqls(request);
    }


    @PostMapping("download-query-profile")
    @ApiOperation(value = "download query profile", notes = "download query profile")
    public void downloadQueryProfile(@RequestParam(required = false) String queryId,
                                             @RequestParam(required = false) Long historySqlId,
                                             HttpServletResponse response) throws Exception {
        sqlQueryService.downloadQueryProfile(queryId, historySqlId, response);
    }

    /**
     * Profile lookups by path variables, kept for older clients.
     */
    @Deprecated
    @GetMapping("{queryId}/fragments")
    @ResponseBody
    @ApiOperation(value = "get profile fragments", notes = "get profile fragments")
    public CommonDTO<GetProfileFragmentsResponse> getProfileFragments(@PathVariable("queryId") String queryId) throws Exception {
        return CommonDTO.buildSuccess(sqlQueryService.getProfileFragments(queryId));
    }

    @Deprecated
    @GetMapping("{queryId}/graph")
    @ResponseBody
    @ApiOperation(value = "get profile graph", notes = "get profile graph")
    public CommonDTO<String> getProfileGraph(@PathVariable("queryId") String queryId) throws Exception {
        return CommonDTO.buildSuccess(sqlQueryService.getProfileGraph(queryId));
    }

    @Deprecated
    @GetMapping("{queryId}/{fragmentId}/{instanceId}/instance")
    @ResponseBody
    @ApiOperation(value = "get profile instance", notes = "get profile instance")
    public CommonDTO<String> getProfileInstanceInfo(@PathVariable("queryId") String queryId,
                                                    @PathVariable("fragmentId") String fragmentId,
                                                    @PathVariable("instanceId") String instanceId) throws Exception {
        return CommonDTO.buildSuccess(sqlQueryService.getProfileInstanceInfo(queryId, fragmentId, instanceId));
    }

    @Deprecated
    @GetMapping("{queryId}/{fragmentId}/instances")
    @ResponseBody
    @ApiOperation(value = "get profile fragment instances", notes = "get profile fragment instances")
    public CommonDTO<GetProfileFragmentInstancesResponse> getProfileFragmentInstances(@PathVariable("queryId") String queryId,
                                                                                      @PathVariable("fragmentId") String fragmentId) throws Exception {
        return CommonDTO.buildSuccess(sqlQueryService.getProfileFragmentInstances(queryId, fragmentId));
    }

    /**
     * data upload
     */
    @PostMapping(value = "data-upload", consumes = "*/*")
    @ResponseBody
    @ApiOperation(value = "import data upload", notes = "import data upload")
    public CommonDTO<String> dataUpload(MultipartFile multipartFile) throws Exception {
        return CommonDTO.buildSuccess(sqlQueryService.uploadFile(multipartFile));
    }
    
    @PostMapping("data-import")
    @ResponseBody
    @ApiOperation(value = "submit import data for table", notes = "submit import data for table")
    public CommonDTO<Boolean> dataImportForTable(@RequestBody TableDataImportRequest request) throws Exception {
        // Along with the import result, the success DTO carries a message looked up by code
        // through the message handler.
        return CommonDTO.buildSuccess(messageSourceHandler.getMessage("BPMANAGE04001"), sqlQueryService.dataImportForTable(request));
    }

    @GetMapping("running-query-list")
    @ResponseBody
    @ApiOperation(value = "get running query list", notes = "get running query list")
    public CommonDTO<QueryListResponse> getRunningQuery() throws Exception {
        return CommonDTO.buildSuccess(sessionManageService.getRunningQuery());
    }

    /**
     * The request body names the queries to kill; the Boolean result is returned as reported by
     * the service.
     */
    @PostMapping("kill-running-query")
    @ResponseBody
    @ApiOperation(value = "kill running query list", notes = "kill running query list")
    public CommonDTO<Boolean> killRunningQuery(@RequestBody KillRunningQueryRequest request) throws Exception {
        return CommonDTO.buildSuccess(sessionManageService.killRunningQuery(request));
    }

    @PostMapping("validate-audit-log-access")
    @ResponseBody
    @ApiOperation(value = "valid audit log accessible", notes = "valid audit log accessible")
    public CommonDTO<ValidAuditLogAccessResponse> validAuditLogAccessible() throws Exception {
        Locale locale = messageSourceHandler.getCurrentRequestLocale();
        // Every locale other than simplified Chinese counts as English. For example, en_US gives
        // true, zh_CN gives false, zh_TW gives true, and a null locale gives true because
        // equals(null) is false.
        boolean isEngLang = !Locale.SIMPLIFIED_CHINESE.equals(locale);
        return CommonDTO.buildSuccess(auditLogService.validAuditAccessible(isEngLang));
    }

    @Deprecated
    @GetMapping("history-query")
    @ResponseBody
    @ApiOperation(value = "get history query list", notes = "get history query list")
    public CommonDTO<QueryListResponse> getHistoryQuery(HistoryQueryRequest request) throws Exception {
        return CommonDTO.buildSuccess(auditLogService.getHistoryQuery(request));
    }

    @PostMapping("retrieve-history-query")
    @ResponseBody
    @ApiOperation(value = "paged retrieve history query list", notes = "paged retrieve history query")
    public PageDTO<QueryInfo> retrieveHistoryQuery(@RequestBody RetrieveHistoryQueryRequest request) throws Exception {
        return auditLogService.retrieveHistoryQuery(request);
    }

    @GetMapping("history-query-stat")
    @ResponseBody
    @ApiOperation(value = "get history query statistical information", notes = "get history query statistical information")
    public CommonDTO<HistoryQueryStatResponse> getHistoryQueryStat() throws Exception {
        return CommonDTO.buildSuccess(auditLogService.getHistoryQueryStat());
    }

    /**
     * Takes the same request type as retrieve-history-query, but the service writes the result to
     * the servlet response instead of returning a page.
     */
    @PostMapping("download-history-query")
    @ApiOperation(value = "download history query", notes = "download history query")
    public void downloadHistoryQuery(@RequestBody RetrieveHistoryQueryRequest request, HttpServletResponse response) throws Exception {
        auditLogService.downloadHistoryQuery(request, response);
    }

    @PostMapping("enable-audit-log")
    @ApiOperation(value = "enable audit log", notes = "enable audit log")
    public CommonDTO<Boolean> enableAuditLog(@RequestParam boolean action) throws Exception {
        return CommonDTO.buildSuccess(auditLogService.switchAuditLog(action));
    }

    @GetMapping("audit-log-info")
    @ApiOperation(value = "get audit log info", notes = "get audit log information")
    public CommonDTO<AuditLogInfoResponse> getAuditLogInfo() throws Exception {
        return CommonDTO.buildSuccess(auditLogService.getAuditLogInfo());
    }

    /**
     * Takes no parameters; the clear applies to whatever the service targets for the audit log.
     */
    @PostMapping("clear-audit-log")
    @ApiOperation(value = "clear audit log", notes = "clear audit log")
    public CommonDTO<Boolean> clearAuditLog() throws Exception {
        return CommonDTO.buildSuccess(auditLogService.clearAuditLog());
    }

    @PostMapping("save-audit-log-config")
    @ApiOperation(value = "save audit log config", notes = "save audit log config")
    public CommonDTO<Boolean> saveAuditLogInfo(@RequestBody AuditLogConfigSaveRequest request) throws Exception {
        return CommonDTO.buildSuccess(auditLogService.saveAuditLogConfig(request));
    }
}
