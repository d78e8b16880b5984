/*
 * Uses the built-in Doris audit-log handling, but points audit-log info and config saving at the
 * audit_log table in __internal_schema. Every other operation keeps the inherited behaviour, and
 * the explicit bean name lets this variant be picked by name.
 */
package com.evratia.cloud.studio.server.auditlog;

import com.evratia.cloud.studio.api.sqlquery.request.AuditLogConfigSaveRequest;
import com.evratia.cloud.studio.api.sqlquery.response.AuditLogInfoResponse;
import com.evratia.cloud.studio.common.connect.JdbcOpConnection;

import org.springframework.stereotype.Component;

@Component("selectdb4xxAuditLogHandler")
public class Selectdb4xxAuditLogHandler extends DorisBuildInAuditLogHandler {
    @Override
    public AuditLogInfoResponse getAuditLogInfo(JdbcOpConnection conn) throws Exception {
        return getAuditLogInfo(conn, "__internal_schema", "audit_log");
    }

    @Override
    public boolean saveAuditLogConfig(JdbcOpConnection conn, AuditLogConfigSaveRequest request) throws Exception {
        return saveAuditLogConfig(conn, request, "__internal_schema", "audit_log");
    }
}
