/*
 * Implements the user-space service for cloud and cloud-local deployments, where a login names a
 * warehouse by id rather than by host. Login resolves a connection key from the warehouse id and
 * the request password. It then probes JDBC, registers the user in the shared space cache and
 * data-source registry, picks the FE HTTP port from the cluster version, resets the default cloud
 * cluster and issues a token. Later calls read the current user key from the token and reuse the
 * cached connection key. Logout reverses the registration and drops the warehouse FE list once no
 * stored session of that warehouse is left.
 */
package com.evratia.cloud.studio.server.impl;

import com.evratia.cloud.studio.api.user.space.ConnectResponse;
import com.evratia.cloud.studio.api.user.space.ConnectUserSpaceRequest;
import com.evratia.cloud.studio.api.user.space.DisconnectSpecialUserSpaceRequest;
import com.evratia.cloud.studio.api.user.space.UserSpaceResponse;
import com.evratia.cloud.studio.api.user.space.desktop.AdvancedConnectUserSpaceRequest;
import com.evratia.cloud.studio.common.annotation.OnlyEnableBeanOnEnv;
import com.evratia.cloud.studio.common.auth.TokenUtil;
import com.evratia.cloud.studio.common.conf.ConfOptions;
import com.evratia.cloud.studio.common.connect.CloudFeConnectManager;
import com.evratia.cloud.studio.common.connect.ConnectionKey;
import com.evratia.cloud.studio.common.connect.JdbcOpConnection;
import com.evratia.cloud.studio.common.connect.JdbcOpResultSet;
import com.evratia.cloud.studio.common.connect.JdbcResultSet;
import com.evratia.cloud.studio.common.connect.UserSpaceCloudManager;
import com.evratia.cloud.studio.common.connect.UserSpaceUserKey;
import com.evratia.cloud.studio.common.constans.SpaceTypeEnum;
import com.evratia.cloud.studio.common.dao.UserSpaceSessionRepository;
import com.evratia.cloud.studio.common.exception.BusinessException;
import com.evratia.cloud.studio.common.exception.LoginFailException;
import com.evratia.cloud.studio.common.exception.LoginFailExceptions;
import com.evratia.cloud.studio.common.exception.ParameterException;
import com.evratia.cloud.studio.common.pojo.UserSpaceSessionEntity;
import com.evratia.cloud.studio.common.porxy.DorisJdbcProxy;
import com.evratia.cloud.studio.common.sqls.ClusterSql;
import com.evratia.cloud.studio.common.sqls.UserPrivilegeSqls;
import com.evratia.cloud.studio.common.utils.ExceptionUtil;
import com.evratia.cloud.studio.common.utils.JdbcUtil;
import com.evratia.cloud.studio.common.utils.UuidUtil;
import com.evratia.cloud.studio.server.component.ClusterVersionComponent;
import com.evratia.cloud.studio.server.component.JdbcSqlExecuteHelper;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@OnlyEnableBeanOnEnv({SpaceTypeEnum.Cloud, SpaceTypeEnum.CloudLocal})
@Service
public class UserSpaceServiceCloudImpl extends BaseUserSpaceService {

    private static final Logger log = LoggerFactory.getLogger(UserSpaceServiceCloudImpl.class);

    // FE HTTP ports chosen by getSelectdbCloudHttpPort: 8080 for clusters at or above 4.0.0, 8030
    // below that, and 8080 for the CloudLocal Yaochi case, where the version is never queried.
    private static final int SELECTDB_4_X_FE_HTTP_PORT = 8080;
    private static final int SELECTDB_3_X_FE_HTTP_PORT = 8030;
    private static final int YAOCHI_FE_HTTP_PORT = 8080;

    @Autowired
    private DorisJdbcProxy jdbcProxy;
    @Autowired
    private UserSpaceSessionRepository sessionRepository;
    @Autowired
    private CloudFeConnectManager cloudFeConnectManager;
    @Autowired
    private JdbcSqlExecuteHelper jdbcSqlExecuteHelper;

    // Builds the warehouse summary for the caller. Name and region come from the stored session
    // keyed by the user key's string form. Trial status, version and privilege flags come from
    // live queries over one statement, which the finally block closes whether the queries succeed
    // or fail.
    @Override
    public UserSpaceResponse getCurrentUserSpace() throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();

        // A missing session row fails the call with a ParameterException before any connection is
        // opened.
        UserSpaceSessionEntity sessionEntity = this.sessionRepository.findById(userKey.toString())
                .orElseThrow(() -> new ParameterException("The cluster not exist."));
        UserSpaceResponse response = new UserSpaceResponse();
        response.setUserSpaceId(userKey.getUserSpaceId());
        response.setWarehouse(sessionEntity.getName());
        response.setRegion(sessionEntity.getRegion());
        response.setProvider(ConfOptions.CLOUD_PROVIDER_NAME.value());

        Connection connection = null;
        Statement statement = null;
        try {
            ConnectionKey connectionKey = spaceManager
                    .getConnectionKeyByUserSpaceKey(userKey);
            connection = jdbcProxy.getConnection(connectionKey, userKey);
            statement = connection.createStatement();

            JdbcResultSet clustersResult = jdbcProxy.executeQuery(connectionKey, statement, ClusterSql.showClusters());
            Set<String> clusterNames = this.jdbcSqlExecuteHelper.parseWarehouseClusters(clustersResult);
            // True only when the warehouse has exactly one cluster and it is named Cluster_Trial;
            // a second cluster of any name makes this false.
            response.setTrialWarehouse(clusterNames.size() == 1 && clusterNames.contains("Cluster_Trial"));

            String dorisVersion = this.versionComponent.getSelectDBVersion(connectionKey, statement);
            response.setVersion(dorisVersion);

            // check is admin/grant user.
            JdbcResultSet resultSet = jdbcProxy.executeQuery(connectionKey, statement, UserPrivilegeSqls.grants());
            List<JdbcOpResultSet.Row> rows = resultSet.getRows();
            // Only the first grants row is read; when the query returns no rows, the admin and
            // grant flags are never set on the response.
            if (!rows.isEmpty()) {
                JdbcOpResultSet.Row row = rows.get(0);
                // GlobalPrivs is split on commas, then trimmed and upper-cased, so "Admin_priv,
                // Select_priv" becomes [ADMIN_PRIV, SELECT_PRIV]; a missing column gives an empty
                // list and both flags false.
                List<String> privs = row.typedGetOptional("GlobalPrivs", String.class)
                        .map(privsStr -> Arrays.stream(privsStr.split(","))
                                .map(priv -> priv.trim().toUpperCase()).collect(Collectors.toList()))
                        .orElse(new ArrayList<>());
                boolean isAdminUser = privs.stream().anyMatch(privilege -> "ADMIN_PRIV".equals(privilege));
                // Admin implies grant: a user with ADMIN_PRIV but no GRANT_PRIV still gets
                // grantUser true.
                boolean isGrantUser = isAdminUser || privs.stream().anyMatch(privilege -> "GRANT_PRIV".equals(privilege));
                response.setAdminUser(isAdminUser);
                response.setGrantUser(isGrantUser);
            }

            return response;
        } catch (Exception e) {
            log.error("get space current info error.", e);
            throw e;
        } finally {
            jdbcProxy.closeConnection(connection, statement);
        }
    }

    @Override
    public ConnectResponse connectUserSpaceAdvanced(AdvancedConnectUserSpaceRequest spaceRequest)
            throws LoginFailException {
        // Advanced requests are rejected outright here; cloud logins go through connectUserSpace
        // with a warehouse id.
        throw new BusinessException("Not support connect user space with advanced request.");
    }

    // Logs a user into a warehouse and returns the session token. Warehouse lookup errors become
    // WarehouseIncorrect or ConnectLinkFail, and registration errors become InternalError. Errors
    // from the JDBC probe, the port probe and the cluster reset are passed to
    // resolveJdbcException.
    @Override
    public ConnectResponse connectUserSpace(String userSpaceId, ConnectUserSpaceRequest spaceRequest)
            throws LoginFailException {
        // The path id takes precedence and the request body id is only a fallback; if both are
        // empty, the login fails before anything is registered.
        if (StringUtils.isEmpty(userSpaceId)) {
            userSpaceId = spaceRequest.getUserSpaceId();
        }
        if (StringUtils.isEmpty(userSpaceId)) {
            log.error("The user space id is empty.");
            throw new LoginFailExceptions.InternalError("The user space id is empty.", null);
        }
        // Ids are upper-cased, so "wh-abc" and "WH-ABC" build the same user space id.
        userSpaceId = userSpaceId.toUpperCase();

        // A fresh UUID per login gives two logins by the same user to the same warehouse different
        // user keys.
        String sessionUuid = UuidUtil.newUuidString();
        UserSpaceUserKey userSpaceUserKey = new UserSpaceUserKey(userSpaceId,
                spaceRequest.getUserName(), sessionUuid);

        // The password is placed in the thread-local before the connection-key lookup just below,
        // which runs on this same thread.
        UserSpaceCloudManager.JDBC_PASSWORD_THREAD_LOCAL_CONTEXT.set(spaceRequest.getPassword());

        ConnectionKey connectionKey = null;
        try {
            connectionKey = spaceManager.getConnectionKeyByUserSpaceKey(userSpaceUserKey);
        } catch (Exception e) {
            // Only a message containing the MS api warehouseId failure text counts as a wrong
            // warehouse id; any other lookup error is reported as a link failure.
            if (ExceptionUtil.messageContainsAllIgnoreCase(e, "fail to request MS api for warehouseId")) {
                throw new LoginFailExceptions.WarehouseIncorrect(e);
            } else {
                throw new LoginFailExceptions.ConnectLinkFail(e);
            }
        }

        // try connect by jdbc
        try {
            // Probes with a 5000 ms timeout using the request password before anything is cached,
            // so bad credentials or an unreachable FE stop the login here.
            JdbcUtil.tryConnectJdbc(
                    connectionKey.getAddress(), connectionKey.getJdbcPort(), connectionKey.getUserName(),
                    spaceRequest.getPassword(),
                    5000L);
        } catch (Exception e) {
            resolveJdbcException(e);
        }

        Integer feHttpPort = null;
        try {
            // The first registration runs before the port probe, which opens a connection through
            // jdbcOpProxy with this user key and connection key; the HTTP port is still unset at
            // this point.
            this.spaceManager.putUserCache(userSpaceUserKey, connectionKey, spaceRequest.getPassword());
            this.dataSourceManager.registerDataSource(connectionKey, spaceRequest.getPassword());
        } catch (Exception e) {
            throw new LoginFailExceptions.InternalError(e.getMessage(), e);
        }

        try {
            // On failure, the partial login registered above is released before the error is
            // resolved.
            feHttpPort = getSelectdbCloudHttpPort(connectionKey, userSpaceUserKey);
        } catch (Exception e) {
            releaseFailedLogin(userSpaceUserKey, connectionKey, e);
            resolveJdbcException(e);
        }

        connectionKey.setHttpPort(feHttpPort);
        log.info("connect user space, userSpaceId={}, userName={}, address={}, jdbcPort={}, httpPort={}",
                userSpaceId, spaceRequest.getUserName(), connectionKey.getAddress(), connectionKey.getJdbcPort(),
                connectionKey.getHttpPort());

        try {
            // Repeats the registration now that the connection key carries the resolved HTTP port.
            this.spaceManager.putUserCache(userSpaceUserKey, connectionKey, spaceRequest.getPassword());
            this.dataSourceManager.registerDataSource(connectionKey, spaceRequest.getPassword());
        } catch (Exception e) {
            throw new LoginFailExceptions.InternalError(e.getMessage(), e);
        }
        // reset the default cloud cluster of the connection
        try (JdbcOpConnection conn = this.jdbcOpProxy.connect(connectionKey, userSpaceUserKey)) {
            resetDefaultCloudClusterProperty(connectionKey, userSpaceUserKey, conn);
        } catch (Exception e) {
            releaseFailedLogin(userSpaceUserKey, connectionKey, e);
            resolveJdbcException(e);
        }

        // The token is created last, after registration and the cluster reset.
        TokenUtil.TokenInfo tokenInfo = TokenUtil.loginUserKey(userSpaceUserKey);
        ConnectResponse response = new ConnectResponse();
        response.setTokenName(tokenInfo.getTokenName());
        response.setTokenValue(tokenInfo.getTokenValue());
        return response;
    }

    // Example: a 3.x cluster compares below SELECTDB_4_0_0 and yields 8030, while a 4.x cluster
    // yields 8080. The shortcut needs both CloudLocal and the Yaochi flag; CloudLocal alone still
    // queries the version. The probe connection is closed by try-with-resources before the port is
    // returned.
    private int getSelectdbCloudHttpPort(ConnectionKey connKey, UserSpaceUserKey userKey) throws Exception {
        if (ConfOptions.SPACE_TYPE.value() == SpaceTypeEnum.CloudLocal
                && ConfOptions.IS_YAOCHI_ENV.value()) {
            return YAOCHI_FE_HTTP_PORT;
        }
        boolean isGreaterThanEqual400;

        try (JdbcOpConnection conn = jdbcOpProxy.connect(connKey, userKey)) {
            isGreaterThanEqual400 = this.versionComponent.isCurClusterVerGreaterThanEqual(conn, ClusterVersionComponent.SELECTDB_4_0_0);
        }
        return isGreaterThanEqual400 ? SELECTDB_4_X_FE_HTTP_PORT : SELECTDB_3_X_FE_HTTP_PORT;
    }

    // Ends the caller's session. The token is logged out first, and the connection key is read
    // before removeUserCache drops the user's entry from the same space manager, so the data
    // source can still be unregistered.
    @Override
    public Boolean disConnect() throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();

        TokenUtil.logoutUserKey(userKey);
        ConnectionKey connectionKey = spaceManager.getConnectionKeyByUserSpaceKey(userKey);
        this.spaceManager.removeUserCache(userKey);
        this.dataSourceManager.unregisterDataSource(connectionKey);
        // remove the warehouse FE list once no session of this warehouse remains.
        String warehouseId = userKey.getUserSpaceId();
        boolean shouldRemoveCloudFeList = this.sessionRepository.getByUserSpaceId(warehouseId).isEmpty();
        if (shouldRemoveCloudFeList) {
            log.info("Remove warehouse FE list, warehouseId={}", warehouseId);
            this.cloudFeConnectManager.removeWarehouseFeList(warehouseId);
        }
        return true;
    }

    @Override
    public Boolean disConnectSpecial(DisconnectSpecialUserSpaceRequest request) throws Exception {
        // Disconnecting by address is not offered on cloud; sessions end through disConnect with
        // the caller's token.
        throw new BusinessException("Not support disconnect special user space.");
    }

    // Lists the warehouse's cluster names with the same query and parser that the trial check in
    // getCurrentUserSpace uses, without selecting a database.
    @Override
    public Set<String> getClusters() throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();

        JdbcResultSet clustersResult = jdbcProxy.executeQueryWithoutDatabase(userKey, ClusterSql.showClusters(), null);
        return this.jdbcSqlExecuteHelper.parseWarehouseClusters(clustersResult);
    }
}
