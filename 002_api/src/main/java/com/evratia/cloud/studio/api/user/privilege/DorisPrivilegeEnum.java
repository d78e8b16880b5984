/*
 * Eleven privilege-name constants; the privilege classes here store privileges as plain strings
 * instead.
 */
package com.evratia.cloud.studio.api.user.privilege;

public enum DorisPrivilegeEnum {
    ADMIN_PRIV,
    NODE_PRIV,
    GRANT_PRIV,
    SELECT_PRIV,
    LOAD_PRIV,
    ALTER_PRIV,
    CREATE_PRIV,
    DROP_PRIV,
    USAGE_PRIV,
    CLUSTER_USAGE_PRIV,
    STAGE_USAGE_PRIV
}
