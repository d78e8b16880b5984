/*
 * Shared base for user space services. It supplies the injected proxy, managers and version
 * component, plus three helpers that subclasses call around a login. One helper aligns the
 * session's default cloud cluster with the current one. Another undoes the cache entry and data
 * source reference a failed login registered. The third turns a JDBC connection exception into a
 * typed login failure and always throws.
 */
package com.evratia.cloud.studio.server.impl;

import com.evratia.cloud.studio.common.connect.ConnectionKey;
import com.evratia.cloud.studio.common.connect.DataSourceManager;
import com.evratia.cloud.studio.common.connect.JdbcOpConnection;
import com.evratia.cloud.studio.common.connect.JdbcOpResultSet;
import com.evratia.cloud.studio.common.connect.UserSpaceManager;
import com.evratia.cloud.studio.common.connect.UserSpaceUserKey;
import com.evratia.cloud.studio.common.exception.LoginFailException;
import com.evratia.cloud.studio.common.exception.LoginFailExceptions;
import com.evratia.cloud.studio.common.porxy.JdbcOpProxy;
import com.evratia.cloud.studio.common.sqls.ClusterSql;
import com.evratia.cloud.studio.common.utils.ExceptionUtil;
import com.evratia.cloud.studio.server.UserSpaceService;
import com.evratia.cloud.studio.server.component.ClusterVersionComponent;

import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public abstract class BaseUserSpaceService implements UserSpaceService {

    @Autowired
    protected JdbcOpProxy jdbcOpProxy;

    @Autowired
    protected UserSpaceManager spaceManager;

    @Autowired
    protected DataSourceManager dataSourceManager;

    @Autowired
    protected ClusterVersionComponent versionComponent;

    /**
     * Reads the cluster list and the default cluster setting, then writes a new default only when
     * needed. If the default is unset, it writes the current cluster, or the first listed one when
     * none is current. If no cluster is current, it writes the first listed one. If both are known
     * but differ, it writes the current one. If they match, nothing is written.
     */
    protected void resetDefaultCloudClusterProperty(ConnectionKey connKey, UserSpaceUserKey userKey, JdbcOpConnection conn) throws Exception {
        List<JdbcOpResultSet.Row> clusters = jdbcOpProxy.executeQuery(conn, ClusterSql.showClusters()).getRows();
        // Returning here issues no statement and also keeps clusters.get(0) below from failing on
        // an empty list.
        if (clusters.isEmpty()) {
            log.warn("No cluster found for user space: userSpaceId={}, address={}, jdbcPort={}, userName={}",
                    userKey.getUserSpaceId(), connKey.getAddress(), connKey.getJdbcPort(), userKey.getUserName());
            return;
        }
        // The current cluster is the first row whose is_current column equals TRUE, compared
        // case-insensitively.
        Optional<String> curCluster = clusters
                .stream()
                .filter(row -> "TRUE".equalsIgnoreCase(row.typedGet("is_current", String.class)))
                .map(row -> row.typedGet("cluster", String.class))
                .findFirst();
        String fallbackCluster = clusters.get(0).typedGet("cluster", String.class);
        // Empty when the query returns no row or the first row yields no Value.
        Optional<String> curDefaultCluster = jdbcOpProxy.executeQuery(conn, ClusterSql.getDefaultCluster())
                .getFirstRow()
                .flatMap(row -> row.typedGetOptional("Value", String.class));
        Optional<String> resetCluster = Optional.empty();
        // Example: clusters a (not current) and b (current) with no default set gives b. With a
        // default of a and b current, b is written. With a default of a and nothing current, a is
        // written again even though it already matches.
        if (!curDefaultCluster.isPresent()) {
            resetCluster = Optional.of(curCluster.orElse(fallbackCluster));
        } else if (!curCluster.isPresent()) {
            resetCluster = Optional.of(fallbackCluster);
        } else if (!curDefaultCluster.get().equals(curCluster.get())) {
            resetCluster = Optional.of(curCluster.get());
        }
        if (resetCluster.isPresent()) {
            jdbcOpProxy.execute(conn, ClusterSql.setDefaultCluster(resetCluster.get()));
            log.info("Reset default cloud cluster property, cluster={}, userSpaceId={}, address={}, jdbcPort={}, userName={}",
                    resetCluster.get(), userKey.getUserSpaceId(), connKey.getAddress(), connKey.getJdbcPort(), userKey.getUserName());
        }
    }

    /**
     * Removes the user cache entry and the data source reference that a login registered, when a
     * later step of that login fails; a failure here is kept on the login's exception.
     */
    protected void releaseFailedLogin(UserSpaceUserKey userKey, ConnectionKey connKey, Exception cause) {
        try {
            spaceManager.removeUserCache(userKey);
            // This is reached only if removeUserCache returned normally; an exception there skips
            // the unregister and becomes suppressed on cause.
            dataSourceManager.unregisterDataSource(connKey);
        } catch (Exception e) {
            cause.addSuppressed(e);
        }
    }

    /**
     * The checks run in order and the first match wins, so a message with both "Access denied" and
     * the connection-limit phrases maps to a wrong password. The limit case needs all three
     * phrases. Anything unmatched ends in InternalConnectFail, so this method never returns
     * normally.
     */
    protected void resolveJdbcException(Exception e) throws LoginFailException {
        // 用户名或密码错误
        if (ExceptionUtil.messageContainsAnyIgnoreCase(e, true, "Access denied")) {
            throw new LoginFailExceptions.UserPasswordIncorrect(e);
        }
        // 连接数超过限制
        if (ExceptionUtil.messageContainsAllIgnoreCase(e, true, "already has more than", "max_user_connections", "active connections")) {
            throw new LoginFailExceptions.UserConnectLimit(e);
        }

        // 网络连接异常
        if (ExceptionUtil.messageContainsAnyIgnoreCase(e, true, "Communications link failure")) {
            throw new LoginFailExceptions.ConnectLinkFail(e);
        }
        // 无法连接,兜底
        throw new LoginFailExceptions.InternalConnectFail(e);
    }
}
