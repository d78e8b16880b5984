/*
 * Declares a session-based SQL service. A caller creates a session and gets back its id, keeps it
 * alive with heartbeats, runs statements in it and downloads results as streamed HTTP bodies.
 * Sessions can be closed one at a time, for the current user, for a given user, or all at once.
 */
package com.evratia.cloud.studio.server;

import com.evratia.cloud.studio.api.sqlquery.request.CreateSqlSessionRequest;
import com.evratia.cloud.studio.api.sqlquery.request.ExecSessionSqlRequest;
import com.evratia.cloud.studio.api.sqlquery.request.SqlExecuteDownloadRequest;
import com.evratia.cloud.studio.api.sqlquery.response.ExecSessionSqlResponse;
import com.evratia.cloud.studio.common.connect.UserSpaceUserKey;

import org.springframework.http.ResponseEntity;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

/**
 * The session id returned by createSession is the key that closeSession, heartbeatSession and
 * downloadSqlExecuteRsData take; downloadSqlExecuteRsData also needs an execution id.
 */
public interface UserSqlExecSessionService {
    // 创建用户SQL会话，返回sessionId
    String createSession(CreateSqlSessionRequest request) throws Exception;

    // 关闭SQL执行连接
    Boolean closeSession(String sessionId);

    // 关闭当前用户SQL执行连接
    Boolean closeCurrentUserSessions();

    // 关闭指定用户SQL执行连接
    Boolean closeSpecialUserSessions(UserSpaceUserKey userSpaceUser);

    // 关闭所有SQL执行连接
    Boolean closeAllSessions();

    // 更新、保持用户SQL执行连接有效
    Boolean heartbeatSession(String sessionId);

    // 指定的会话执行SQL
    ExecSessionSqlResponse executeSql(ExecSessionSqlRequest sqlExecReq) throws Exception;

    // 下载SQL执行结果
    ResponseEntity<StreamingResponseBody> downloadSqlExecuteRsData(String sessionId, String execId) throws Exception;

    // 下载批量SQL脚本执行结果
    ResponseEntity<StreamingResponseBody> downloadBatchSqlScriptExecutionResult(SqlExecuteDownloadRequest sqlExecuteDownloadRequest)
            throws Exception;

}
