/*
 * Reports whether audit logs may be viewed or enabled, plus an alert message; chained setters
 * return the object.
 */
package com.evratia.cloud.studio.api.sqlquery.response;

import lombok.Data;
import lombok.experimental.Accessors;

@Accessors(chain = true)
@Data
public class ValidAuditLogAccessResponse {
    private boolean canAccessAuditLog;
    private boolean canEnableAuditLog;
    private String alertMessage;
}
