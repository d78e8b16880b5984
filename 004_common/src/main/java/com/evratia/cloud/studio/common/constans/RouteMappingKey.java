/*
 * Collects request path strings for the API. Module prefixes combine a root path placeholder,
 * "/api" and a module segment, while the bare constants are relative sub-paths joined onto a
 * prefix. The class exists only for its constants and cannot be instantiated.
 */
package com.evratia.cloud.studio.common.constans;

public class RouteMappingKey {
    /**
     * Throwing here makes even reflective instantiation fail.
     */
    private RouteMappingKey() {
        throw new UnsupportedOperationException();
    }

    /**
     * The placeholder stays literal in the string; it takes a value only where the path goes
     * through property placeholder resolution.
     */
    private static final String ROOT_PATH = "${studio.root-path}/api";
    /**
     * Prefixes ending in "/" join directly with a sub-path: for example, SQL_QUERY_MODEL plus
     * SQL_EXECUTE gives "${studio.root-path}/api/sqlquery/sql-execute".
     */
    public static final String USER_SPACE_MODEL = ROOT_PATH + "/user/space/";
    /**
     * This prefix and SQL_FOLDER_MODEL have no trailing slash, so anything appended to them needs
     * its own separator.
     */
    public static final String SAVE_SQL_MODEL = ROOT_PATH + "/save-sql";
    public static final String SQL_FOLDER_MODEL = ROOT_PATH + "/sql-folder";
    public static final String SQL_QUERY_MODEL = ROOT_PATH + "/sqlquery/";
    public static final String SQL_EXECUTE = "sql-execute";
    public static final String SQL_INTERRUPT = "sql-interrupt";
    public static final String SQL_DISCOVER = "sql-discover";
    public static final String DOWNLOAD_SQL_EXECUTE = "download-sql-execute";
    public static final String GET_QUERY_HISTORY_SQLS = "history-sqls";

    public static final String DOWNLOAD_QUERY_PROFILE = "download-query-profile";
    /**
     * Brace segments are path template variables filled from the request URL; GET_PROFILE_INSTANCE
     * binds three of them, queryId, fragmentId and instanceId.
     */
    public static final String GET_PROFILE_FRAGMENTS = "{queryId}/fragments";
    public static final String GET_PROFILE_GRAPH = "{queryId}/graph";
    public static final String GET_PROFILE_INSTANCE = "{queryId}/{fragmentId}/{instanceId}/instance";
    public static final String GET_PROFILE_FRAGMENT_INSTANCES = "{queryId}/{fragmentId}/instances";

    public static final String DATA_IMPORT = "data-import";
    public static final String DATA_UPLOAD = "data-upload";

    public static final String GET_RUNNING_QUERY = "running-query-list";
    public static final String KILL_RUNNING_QUERY = "kill-running-query";

    public static final String VALIDATE_AUDIT_LOG_ACCESS = "validate-audit-log-access";

    public static final String GET_HISTORY_QUERY = "history-query";
    public static final String RETRIEVE_HISTORY_QUERY = "retrieve-history-query";
    public static final String HISTORY_QUERY_STAT = "history-query-stat";
    public static final String DOWNLOAD_HISTORY_QUERY = "download-history-query";

    public static final String ENABLE_AUDIT_LOG = "enable-audit-log";
    public static final String CLEAR_AUDIT_LOG = "clear-audit-log";
    public static final String GET_AUDIT_LOG_INFO = "audit-log-info";
    public static final String SAVE_AUDIT_LOG_CONFIG = "save-audit-log-config";


    public static final String METADATA_MODEL = ROOT_PATH + "/metadata/";
    public static final String DATA_MODEL = ROOT_PATH + "/data/";
    public static final String PRIVILEGE_MODEL = ROOT_PATH + "/privilege/";
    public static final String INTEGRATION_MODEL = ROOT_PATH + "/integration/";
    public static final String SAMPLE_DATA_MODEL = ROOT_PATH + "/sampledata/";
    public static final String GET_QUERY_SQLS = "get-query-sqls";

    // workload
    public static final String WORKLOAD_MODEL = ROOT_PATH + "/workload/";
    public static final String WORKLOAD_SUPPORT = "support";
    public static final String LIST_WORKLOAD_GROUP = "list-group";
    public static final String GET_WORKLOAD_GROUP_DETAIL = "group-detail";
    public static final String LIST_WORKLOAD_GROUP_NAME = "list-group-name";
    public static final String CREATE_WORKLOAD_GROUP = "create-group";
    public static final String UPDATE_WORKLOAD_GROUP = "update-group";
    public static final String DELETE_WORKLOAD_GROUP = "delete-group";

    // load
    public static final String LOAD_MODEL = ROOT_PATH + "/load/";
    public static final String LIST_LOAD_TASK = "list";
    public static final String GET_LOAD_TASK_DETAIL = "detail";
    public static final String CANCEL_LOAD_TASK = "cancel";
    /**
     * The routine sub-paths add a nested segment: LOAD_MODEL plus this gives
     * "${studio.root-path}/api/load/routine/pause".
     */
    public static final String PAUSE_ROUTINE_LOAD_TASK = "routine/pause";
    public static final String RESUME_ROUTINE_LOAD_TASK = "routine/resume";
    public static final String UPDATE_ROUTINE_LOAD_TASK = "routine/update";
}
