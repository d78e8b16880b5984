/*
 * Detects which kernel flavor and version the connected cluster runs, and gates features on
 * minimum versions. The version text is the version_comment server variable. A regex extracts its
 * first dotted number, which is compared part by part with thresholds, and SelectDB constants are
 * chosen over Doris ones when the connection is a SelectDB Cloud kernel. Cloud-family space types
 * answer the kernel and storage-compute-separation questions without querying. Version lookup
 * failures are logged and turned into an empty string, which makes every minimum-version check
 * false. Enterprise separation detection probes "show compute groups" and registers an error
 * predicate on JdbcExecuteSign that is removed in finally.
 */
package com.evratia.cloud.studio.server.component;

import com.evratia.cloud.studio.api.sqlquery.response.SqlColumnInfoDTO;
import com.evratia.cloud.studio.common.conf.ConfOptions;
import com.evratia.cloud.studio.common.connect.ConnectionKey;
import com.evratia.cloud.studio.common.connect.JdbcExecuteSign;
import com.evratia.cloud.studio.common.connect.JdbcOpConnection;
import com.evratia.cloud.studio.common.connect.JdbcResultSet;
import com.evratia.cloud.studio.common.connect.UserSpaceUserKey;
import com.evratia.cloud.studio.common.constans.SpaceTypeEnum;
import com.evratia.cloud.studio.common.porxy.JdbcOpProxy;
import com.evratia.cloud.studio.common.porxy.JdbcProxy;
import com.evratia.cloud.studio.common.utils.ExceptionUtil;

import java.sql.Statement;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ClusterVersionComponent
{
    private static final Logger log = LoggerFactory.getLogger(ClusterVersionComponent.class);
    /**
     * Doris thresholds apply to any kernel not detected as SelectDB Cloud, and the SELECTDB ones
     * apply to Cloud kernels.
     */
    public static final String DORIS_200_VERSION = "2.0.0";
    public static final String DORIS_210_VERSION = "2.1.0";
    public static final String DORIS_211_VERSION = "2.1.1";
    public static final String DORIS_CATALOG_SUPPORT_VERSION = "1.2.0";
    public static final String DORIS_USER_MUTI_ROLES_SUPPORT_VERSION = "2.0.0";
    public static final String DORIS_BUILD_IN_AUDIT_LOG_SUPPORT_VERSION = DORIS_210_VERSION;
    public static final String DORIS_STREAM_LOAD_SUPPORT_VERSION = "2.0.0";
    public static final String DORIS_ASYNC_MATERIALIZED_VIEW_SUPPORT_VERSION = "2.1.0";

    public static final String SELECTDB_4_0_0 = "4.0.0";
    public static final String SELECTDB_3_0_10 = "3.0.10";
    public static final String SELECTDB_USER_MUTI_ROLES_SUPPORT_VERSION = "3.0.0";
    public static final String SELECTDB_BUILD_IN_AUDIT_LOG_SUPPORT_VERSION = SELECTDB_4_0_0;
    public static final String SELECTDB_CLOUD_STREAM_LOAD_SUPPORT_VERSION = "3.0.9";
    public static final String SELECTDB_ASYNC_MATERIALIZED_VIEW_SUPPORT_VERSION = SELECTDB_4_0_0;

    @Autowired
    private JdbcProxy jdbcProxy;
    @Autowired
    private JdbcOpProxy jdbcOpProxy;

    public boolean isCurClusterSupportAsyncMaterializedView(JdbcOpConnection conn)
            throws Exception
    {
        return isCurClusterSupportAsyncMaterializedView(conn.userKey(), conn.connKey(), conn.stmt());
    }
    /**
     * For example, a SelectDB Cloud kernel needs at least 4.0.0 and any other kernel needs 2.1.0.
     * Outside cloud-family space types, the flavor check and the version check each run their own
     * version query.
     */
    public boolean isCurClusterSupportAsyncMaterializedView(
            UserSpaceUserKey userKey, ConnectionKey connKey, Statement statement)
            throws Exception
    {
        boolean isSelectDBCloud = isSelectDBCloudConnection(connKey, statement);
        String minSupportVersion = isSelectDBCloud ? SELECTDB_ASYNC_MATERIALIZED_VIEW_SUPPORT_VERSION : DORIS_ASYNC_MATERIALIZED_VIEW_SUPPORT_VERSION;
        return isCurClusterVerGreaterThanEqual(userKey, connKey, statement, minSupportVersion);
    }

    public boolean isSelectDBCloudConnection(JdbcOpConnection conn)
            throws Exception
    {
        return isSelectDBCloudConnection(conn.connKey(), conn.stmt());
    }

    /**
     * 判断连接的数据库是不是SelectDB-Cloud内核
     */
    public boolean isSelectDBCloudConnection(ConnectionKey connectionKey, Statement statement)
            throws Exception
    {
        // Cloud-family space types count as Cloud kernels without touching the database.
        SpaceTypeEnum spaceType = ConfOptions.SPACE_TYPE.value();
        if (spaceType.isCloudFamily()) {
            return true;
        }
        String versionStr = getSelectDBVersion(connectionKey, statement);
        return isCloudVerStr(versionStr);
    }

    private boolean isCloudVerStr(String versionStr)
    {
        // A case-insensitive substring test, so an empty string from a failed lookup counts as not
        // Cloud.
        return versionStr.toLowerCase().contains("selectdb core");
    }

    /**
     * 判断连接的数据库是不是 存算分离架构
     */
    public boolean isConnectionCSDArch(UserSpaceUserKey userKey)
            throws Exception
    {
        if (ConfOptions.SPACE_TYPE.value().isCloudFamily()) {
            return true;
        }
        // The connection is opened only for the non-cloud case and is closed by try-with-resources
        // after both checks.
        try (JdbcOpConnection conn = jdbcOpProxy.connect(userKey)) {
            // Because of the short-circuit, the compute-group probe runs only when the version
            // text does not mark a Cloud kernel.
            return isSelectDBCloudConnection(conn) || isSelectDBEnterpriseCSDArch(conn);
        }
    }

    /**
     * 是否是存算分离架构的企业版, 且支持计算组
     */
    public boolean isSelectDBEnterpriseCSDArch(JdbcOpConnection conn)
            throws Exception
    {
        return isSelectDBEnterpriseCSDArch(conn.connKey(), conn.stmt());
    }

    /**
     * 是否是存算分离架构的企业版, 且支持计算组
     */
    public boolean isSelectDBEnterpriseCSDArch(ConnectionKey connectionKey, Statement statement)
            throws Exception
    {
        SpaceTypeEnum spaceType = ConfOptions.SPACE_TYPE.value();
        if (!spaceType.isEnterpriseFamily()) {
            return false;
        }
        // SelectDB-Cloud内核不算企业版
        String versionStr = getSelectDBVersion(connectionKey, statement);
        if (isCloudVerStr(versionStr)) {
            return false;
        }
        // An error naming cloud-mode-only commands or a syntax error means the kernel has no
        // compute groups. Matching is case-insensitive.
        Function<Exception, Boolean> errMatchUnSupportComputeGroup = (e) -> {
            return ExceptionUtil.messageContainsAnyIgnoreCase(e,
                    "Command only support in cloud mode")
                    || ExceptionUtil.messageContainsAnyIgnoreCase(e, "Syntax error");
        };
        try {
            // 不支持计算组的内核执行show compute groups会报错, 此类错误不打印日志
            JdbcExecuteSign.SILENT_SQL_EXEC_ERR_LOG_PATTERN.set(errMatchUnSupportComputeGroup);
            jdbcProxy.executeQuery(connectionKey, statement, "show compute groups");
            // Success alone decides the answer, and the returned rows are ignored.
            return true;
        }
        catch (Exception e) {
            if (errMatchUnSupportComputeGroup.apply(e)) {
                return false;
            }
            // Errors that do not match the predicate propagate to the caller.
            throw e;
        }
        finally {
            JdbcExecuteSign.SILENT_SQL_EXEC_ERR_LOG_PATTERN.remove();
        }
    }

    public boolean isCurClusterVerGreaterThanEqual(JdbcOpConnection bareConn, String targetVersion)
    {
        return isCurClusterVerGreaterThanEqual(bareConn.userKey(), bareConn.connKey(), bareConn.stmt(), targetVersion);
    }

    /**
     * 对比当前连接的数据库version_comment是否大于等于targetVersion
     */
    public boolean isCurClusterVerGreaterThanEqual(
            UserSpaceUserKey userKey, ConnectionKey connKey, Statement statement, String targetVersion)
    {
        // The version text becomes the extracted number and then the comparison result. The
        // cluster id is used only in log messages.
        String versionStr = getSelectDBVersion(connKey, statement);
        String clusterId = userKey.getUserSpaceId();
        String version = extractVersion(versionStr, clusterId);
        log.debug("current doris version: {}", version);
        return isGreaterThanEqual(version, targetVersion);
    }

    public String getSelectDBVersion(JdbcOpConnection bareConn)
    {
        return getSelectDBVersion(bareConn.connKey(), bareConn.stmt());
    }
    public String getSelectDBVersion(ConnectionKey connectionKey, Statement statement)
    {
        try {
            JdbcResultSet versionResult = jdbcProxy.executeQuery(connectionKey, statement,
                    "show variables like \"%version_comment%\";");
            // Exactly one row is expected. Zero or several rows yield "", and so does a missing
            // Value column.
            if (versionResult.getDatas().size() != 1) {
                log.error("Get cluster {} version empty.", connectionKey.getAddress());
                return "";
            }
            List<Object> versionData = versionResult.getDatas().get(0);
            // 找到对应列名为 Value 的数据
            for (int i = 0; i < versionResult.getColumns().size(); i++) {
                if ("Value".equals(versionResult.getColumns().get(i).getColumnName())) {
                    return (String) versionData.get(i);
                }
            }
            return "";
        }
        catch (Exception e) {
            log.error("Get cluster {} version exception", connectionKey.getAddress(), e);
            return "";
        }
    }

    public boolean isVerGreaterThanEqual(String selectdbVersionStr, String clusterId, String targetVersion)
    {
        String version = extractVersion(selectdbVersionStr, clusterId);
        return isGreaterThanEqual(version, targetVersion);
    }

    private String extractVersion(String versionString, String clusterId)
    {
        // Finds the first number with at least two dotted parts. For example, "Doris version
        // 2.1.5-rc01" gives "2.1.5". Text without such a number logs a warning and returns "".
        Pattern pattern = Pattern.compile("\\d+\\.\\d+(\\.\\d+)*");
        Matcher matcher = pattern.matcher(versionString);
        if (matcher.find()) {
            return matcher.group();
        }
        log.warn("The cluster {} version string:{} error.", clusterId, versionString);
        return "";
    }

    /**
     * Compares numerically part by part, not as strings. For example, 2.1.10 against 2.1.9 returns
     * true since 10 > 9. An empty version1 returns false, and an empty version2 returns true. A
     * non-numeric or int-overflowing part throws NumberFormatException.
     */
    private boolean isGreaterThanEqual(String version1, String version2)
    {
        if (StringUtils.isEmpty(version1)) {
            return false;
        }
        if (StringUtils.isEmpty(version2)) {
            return true;
        }
        String[] parts1 = version1.split("\\.");
        String[] parts2 = version2.split("\\.");
        for (int i = 0; i < Math.min(parts1.length, parts2.length); i++) {
            int part1 = Integer.parseInt(parts1[i]);
            int part2 = Integer.parseInt(parts2[i]);
            if (part1 > part2) {
                return true;
            }
            else if (part1 < part2) {
                return false;
            }
        }
        // When all shared parts are equal, the longer or equal-length version wins. So "2.1.0" ≥
        // "2.1" is true, but "2.1" ≥ "2.1.0" is false.
        return parts1.length >= parts2.length;
    }
}
