/*
 * Builds the list of frontend nodes (host, JDBC port, HTTP port) for the cluster behind a
 * connection, and picks the source by the configured space type. For the enterprise family, the
 * list comes from show frontends for admin users and is empty for everyone else. For Cloud, the
 * hosts come from the FE list CloudFeConnectManager records for the user space id. For CloudLocal,
 * admins get show frontends and other users get the configured host list. In the Cloud case and
 * the CloudLocal non-admin case, every host reuses the current connection's ports. Any other space
 * type raises an exception.
 */
package com.evratia.cloud.studio.server.component;

import com.evratia.cloud.studio.common.conf.ConfOptions;
import com.evratia.cloud.studio.common.connect.CloudFeConnectManager;
import com.evratia.cloud.studio.common.connect.JdbcOpConnection;
import com.evratia.cloud.studio.common.constans.SpaceTypeEnum;
import com.evratia.cloud.studio.common.porxy.JdbcOpProxy;
import com.evratia.cloud.studio.common.sqls.ClusterSql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ClusterLayoutComponent
{
    private static final Logger log = LoggerFactory.getLogger(ClusterLayoutComponent.class);
    @Autowired
    private JdbcOpProxy jdbcOpProxy;
    @Autowired
    private CloudFeConnectManager cloudFeConnectManager;

    /**
     * Fluent setters return this, so host(...).jdbcPort(...).httpPort(...) chains. Either port may
     * be null when a show frontends row lacks it.
     */
    @EqualsAndHashCode(callSuper = false)
    @Data
    @Accessors(fluent = true, chain = true)
    public static class FeInfo
    {
        private String host;
        private Integer jdbcPort;
        private Integer httpPort;
    }

    /**
     * The enterprise-family test runs before the equality checks, so it wins for any space type it
     * accepts.
     */
    public List<FeInfo> fetchClusterFEs(JdbcOpConnection conn)
            throws Exception
    {
        SpaceTypeEnum spaceType = ConfOptions.SPACE_TYPE.value();
        if (spaceType.isEnterpriseFamily()) {
            return fetchFesForEnterpriseEnv(conn);
        } else if (spaceType == SpaceTypeEnum.Cloud) {
            return fetchFesForCloudEnv(conn);
        } else if (spaceType == SpaceTypeEnum.CloudLocal) {
            return fetchFesForCloudLocalEnv(conn);
        }
        throw new Exception("Unsupported space type: " + spaceType);
    }

    private List<FeInfo> fetchFesForEnterpriseEnv(JdbcOpConnection conn)
            throws Exception
    {
        // show frontends需要管理员权限
        boolean isAdmin = jdbcOpProxy.isCurUserHasAdminPriv(conn);
        // Non-admins get an empty list instead of an error, because show frontends needs admin
        // privilege.
        if (isAdmin) {
            return fetchFesViaShowFrontends(conn);
        } else {
            // 非管理员用户不查询集群的FE信息
            return new ArrayList<>();
        }
    }

    private List<FeInfo> fetchFesForCloudEnv(JdbcOpConnection conn)
            throws Exception
    {
        // 从记录的warehouse FE列表获取, 端口沿用当前连接的端口
        String warehouseId = conn.userKey().getUserSpaceId();
        List<String> feIps = cloudFeConnectManager.getWarehouseFeList(warehouseId);
        // Every recorded warehouse IP gets the same JDBC and HTTP port as the current connection,
        // so the result assumes all FEs listen on identical ports.
        return feIps.stream()
                .map(ip -> new FeInfo().host(ip)
                        .jdbcPort(Integer.valueOf(conn.connKey().getJdbcPort()))
                        .httpPort(Integer.valueOf(conn.connKey().getHttpPort())))
                .collect(Collectors.toList());
    }

    private List<FeInfo> fetchFesForCloudLocalEnv(JdbcOpConnection conn)
            throws Exception
    {
        // 如果是admin则使用show frontends获取
        // 如果不是admin, 则从配置文件中获取FE Hosts, 端口沿用当前连接的端口
        boolean isAdmin = jdbcOpProxy.isCurUserHasAdminPriv(conn);
        if (isAdmin) {
            return fetchFesViaShowFrontends(conn);
        } else {
            return Arrays.stream(ConfOptions.BYOC_FE_HOSTS.value().split(","))
                    .map(String::trim).map(ip ->
                            new FeInfo().host(ip)
                                    .jdbcPort(Integer.valueOf(conn.connKey().getJdbcPort()))
                                    .httpPort(Integer.valueOf(conn.connKey().getHttpPort())))
                    .collect(Collectors.toList());
        }
    }

    private List<FeInfo> fetchFesViaShowFrontends(JdbcOpConnection conn)
            throws Exception
    {
        return jdbcOpProxy.executeQuery(conn, ClusterSql.showFrontends()).getRows()
                .stream().map(row -> {
                    // Host is read as required. QueryPort and HttpPort are optional strings parsed
                    // to int, so a missing column gives a null port and a non-numeric value throws
                    // NumberFormatException.
                    String host = row.typedGet("Host", String.class);
                    Integer jdbcPort = row.typedGetOptional("QueryPort", String.class).map(Integer::parseInt).orElse(null);
                    Integer httpPort = row.typedGetOptional("HttpPort", String.class).map(Integer::parseInt).orElse(null);
                    return new FeInfo().host(host).jdbcPort(jdbcPort).httpPort(httpPort);
                }).collect(Collectors.toList());
    }
}
