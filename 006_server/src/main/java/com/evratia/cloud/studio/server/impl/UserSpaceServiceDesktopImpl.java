/*
 * Handles user-space login and logout for the Desktop space type, where the user names an FE host
 * and ports directly and may reach them through an SSH tunnel. A plain login request is converted
 * into an advanced one. That login looks up or creates a stored space row for the host and ports,
 * and saves the SSH settings on it. It then builds a connection key pointing at the host or at the
 * local tunnel end, probes JDBC, registers the user and returns a token. Logout, either for the
 * caller or for every login of a named user on an address, ends tokens, drops cache and
 * data-source entries, closes tunnels and closes the user's SQL sessions.
 */
package com.evratia.cloud.studio.server.impl;

import com.evratia.cloud.studio.api.user.space.ConnectResponse;
import com.evratia.cloud.studio.api.user.space.ConnectUserSpaceRequest;
import com.evratia.cloud.studio.api.user.space.DisconnectSpecialUserSpaceRequest;
import com.evratia.cloud.studio.api.user.space.UserSpaceResponse;
import com.evratia.cloud.studio.api.user.space.desktop.AdvancedConnectUserSpaceRequest;
import com.evratia.cloud.studio.api.user.space.desktop.ConnSSHInfo;
import com.evratia.cloud.studio.api.user.space.desktop.DorisConnInfo;
import com.evratia.cloud.studio.common.annotation.OnlyEnableBeanOnEnv;
import com.evratia.cloud.studio.common.auth.TokenUtil;
import com.evratia.cloud.studio.common.connect.ConnectionKey;
import com.evratia.cloud.studio.common.connect.DorisConnSSHTunnelManager;
import com.evratia.cloud.studio.common.connect.JdbcOpConnection;
import com.evratia.cloud.studio.common.connect.UserSpaceUserKey;
import com.evratia.cloud.studio.common.constans.SpaceTypeEnum;
import com.evratia.cloud.studio.common.dao.UserSpaceRepository;
import com.evratia.cloud.studio.common.exception.LoginFailException;
import com.evratia.cloud.studio.common.exception.LoginFailExceptions;
import com.evratia.cloud.studio.common.pojo.UserSpaceEntity;
import com.evratia.cloud.studio.common.utils.JdbcUtil;
import com.evratia.cloud.studio.server.UserSqlExecSessionService;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@OnlyEnableBeanOnEnv(SpaceTypeEnum.Desktop)
@Service
public class UserSpaceServiceDesktopImpl extends UserSpaceServiceEnterpriseImpl {
    private static final Logger log = LoggerFactory.getLogger(UserSpaceServiceDesktopImpl.class);

    @Autowired
    private UserSpaceRepository userSpaceRepository;
    /**
     * Tunnel calls take the user key, so each login's forwarded ports are looked up and closed per
     * login.
     */
    @Autowired
    private DorisConnSSHTunnelManager sshTunnelManager;
    @Autowired
    private UserSqlExecSessionService userSqlExecSessionService;

    /**
     * Delegates with a null id; the overload below never reads the id and finds the space from
     * host and ports instead.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public ConnectResponse connectUserSpace(ConnectUserSpaceRequest request) throws LoginFailException {
        return connectUserSpace(null, request);
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public ConnectResponse connectUserSpace(
            String userSpaceId, ConnectUserSpaceRequest spaceRequest
    ) throws LoginFailException {
        // Copies the simple request into the general part of an advanced request with no SSH
        // section, so such logins never open a tunnel and set useSSH false on the stored space.
        final AdvancedConnectUserSpaceRequest req = new AdvancedConnectUserSpaceRequest()
                .setGeneral(
                        new DorisConnInfo()
                                .setHost(spaceRequest.getFeIp())
                                .setPort(spaceRequest.getJdbcPort())
                                .setHttpPort(spaceRequest.getHttpPort())
                                .setUser(spaceRequest.getUserName())
                                .setPassword(spaceRequest.getPassword())
                );
        return connectUserSpaceAdvanced(req);
    }

    /**
     * Runs in a transaction rolled back on any exception, so a space row saved below is not kept
     * when a later step fails and the exception propagates.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public ConnectResponse connectUserSpaceAdvanced(AdvancedConnectUserSpaceRequest request) throws LoginFailException {
        try {
            // Validation errors are reported as InternalError carrying the validator's message.
            request.validParam();
        } catch (Exception e) {
            throw new LoginFailExceptions.InternalError(e.getMessage(), e);
        }

        // The millisecond timestamp becomes the identify of the user key and tells logins of the
        // same user to the same space apart; two logins in the same millisecond get equal identify
        // values.
        final String timeStamp = String.valueOf(System.currentTimeMillis());
        final DorisConnInfo connInfo = request.getGeneral();
        final ConnSSHInfo sshInfo = request.getSsh();

        // 先查有没有，有的话直接更新SSH信息，并获取UserSpaceUserKey。
        // 如果没有，先插入的，记录用户连入信息，并获取UserSpaceUserKey。
        final List<UserSpaceEntity> spaceEntities = this.userSpaceRepository.getByAddressAndJdbcPort(
                connInfo.getHost(), connInfo.getPort(), connInfo.getHttpPort()
        );
        UserSpaceUserKey userKey;
        // Writes SSH settings onto an entity. A request without an SSH section clears useSSH but
        // leaves any previously stored SSH host and credentials on the row.
        Consumer<UserSpaceEntity> updateSSHInfoFc = (spaceEntity) -> {
            if (sshInfo != null) {
                spaceEntity
                        .setUseSSH(sshInfo.isUseSSH())
                        .setSshHost(sshInfo.getHost())
                        .setSshPort(sshInfo.getPort())
                        .setSshUsername(sshInfo.getUsername())
                        .setSshAuthMethod(sshInfo.getAuthMethod())
                        .setSshPassword(sshInfo.getPassword())
                        .setSshPrivateKey(sshInfo.getPrivateKey())
                        .setSshPassphrase(sshInfo.getPassphrase());
            } else {
                spaceEntity.setUseSSH(false);
            }
        };
        // With no row for this host, JDBC port and HTTP port, a new space with a snowflake id
        // prefixed "c" is saved. Otherwise the first match is reused and its SSH settings are
        // overwritten, so later logins to the same address share one space id.
        if (CollectionUtils.isEmpty(spaceEntities)) {
            final String newUserSpaceId = this.idGenerator.getSnowflakeStringId("c");
            final UserSpaceEntity newUserSpaceEntity = new UserSpaceEntity()
                    .setId(newUserSpaceId)
                    .setAddress(connInfo.getHost())
                    .setJdbcPort(connInfo.getPort())
                    .setHttpPort(connInfo.getHttpPort());
            updateSSHInfoFc.accept(newUserSpaceEntity);
            this.userSpaceRepository.save(newUserSpaceEntity);
            userKey = new UserSpaceUserKey(newUserSpaceId, connInfo.getUser(), timeStamp);
        } else {
            final UserSpaceEntity userSpaceEntity = spaceEntities.get(0);
            updateSSHInfoFc.accept(userSpaceEntity);
            this.userSpaceRepository.save(userSpaceEntity);
            userKey = new UserSpaceUserKey()
                    .setUserSpaceId(userSpaceEntity.getId())
                    .setUserName(connInfo.getUser())
                    .setIdentify(timeStamp);
        }

        // 创建连接信息
        final ConnectionKey connectionKey;
        if (sshInfo != null && sshInfo.isUseSSH()) {
            try {
                this.sshTunnelManager.tryConnectSSHTunnel(sshInfo);
            } catch (Exception e) {
                throw new LoginFailExceptions.SSHTunnelError(e);
            }

            this.sshTunnelManager.activateSSHTunnel(userKey, sshInfo, connInfo);
            int actualJdbcPort = this.sshTunnelManager.getForwardedJdbcPort(userKey);
            int actualHttpPort = this.sshTunnelManager.getForwardedHttpPort(userKey);

            connectionKey = new ConnectionKey()
                    .setAddress("127.0.0.1")
                    .setJdbcPort(actualJdbcPort)
                    .setHttpPort(actualHttpPort)
                    .setUserName(userKey.getUserName())
                    .setIdentify(userKey.getIdentify());
        } else {
            connectionKey = new ConnectionKey()
                    .setAddress(connInfo.getHost())
                    .setJdbcPort(connInfo.getPort())
                    .setHttpPort(connInfo.getHttpPort())
                    .setUserName(userKey.getUserName())
                    .setIdentify(userKey.getIdentify());
        }

        // 尝试连接
        try {
            // A failed probe closes the tunnel for this user key; the close is called even when no
            // tunnel was opened.
            JdbcUtil.tryConnectJdbc(
                    connectionKey.getAddress(), connectionKey.getJdbcPort(), connectionKey.getUserName(),
                    connInfo.getPassword(),
                    5000L);
        } catch (Exception e) {
            this.sshTunnelManager.closeSSHTunnel(userKey);
            resolveJdbcException(e);
        }

        // 记录连接关系
        try {
            // Unlike the cloud login, the cache entry is put without a connection key.
            this.spaceManager.putUserCache(userKey, connInfo.getPassword());
            this.dataSourceManager.registerDataSource(connectionKey, connInfo.getPassword());
        } catch (Exception e) {
            throw new LoginFailExceptions.InternalError(e.getMessage(), e);
        }

        // 连接初始化
        try (JdbcOpConnection conn = this.jdbcOpProxy.connect(connectionKey, userKey)) {
            // The default cloud cluster is reset only when isSelectDBCloudConnection reports true;
            // other clusters skip this step and still get a token.
            if (this.versionComponent.isSelectDBCloudConnection(conn)) {
                resetDefaultCloudClusterProperty(connectionKey, userKey, conn);
            }
        } catch (Exception e) {
            // Both the release and the tunnel close run here because the registration above has
            // already succeeded.
            releaseFailedLogin(userKey, connectionKey, e);
            this.sshTunnelManager.closeSSHTunnel(userKey);
            resolveJdbcException(e);
        }

        // Return TokenInfo
        TokenUtil.TokenInfo tokenInfo = TokenUtil.loginUserKey(userKey);
        ConnectResponse response = new ConnectResponse();
        response.setTokenName(tokenInfo.getTokenName());
        response.setTokenValue(tokenInfo.getTokenValue());
        return response;
    }

    @Override
    public Boolean disConnectSpecial(DisconnectSpecialUserSpaceRequest request) throws Exception {
        // Matches on FE ip, JDBC port and HTTP port, the same triple used at login; no match
        // returns false without logging anyone out.
        List<UserSpaceEntity> userSpaces = userSpaceRepository
                .getByAddressAndJdbcPort(request.getFeIp(), request.getJdbcPort(), request.getHttpPort());
        if (userSpaces.isEmpty()) {
            log.warn("User space not found: {}", request);
            return false;
        }

        // Only the first matching space is searched; if the user has no keys in it, nothing is
        // closed and true is still returned.
        UserSpaceEntity userSpaceEntity = userSpaces.get(0);
        // Every login of the user in this space (each with its own identify) is ended: its token,
        // cache entry, tunnel and SQL sessions are released.
        for (UserSpaceUserKey userKey : TokenUtil.searchUserKeys(userSpaceEntity.getId(), request.getUserName())) {
            TokenUtil.logoutUserKey(userKey);
            ConnectionKey connectionKey = this.spaceManager.getConnectionKeyByUserSpaceKey(userKey);
            this.spaceManager.removeUserCache(userKey);
            this.dataSourceManager.unregisterDataSource(connectionKey);
            this.sshTunnelManager.closeSSHTunnel(userKey);
            this.userSqlExecSessionService.closeSpecialUserSessions(userKey);
        }

        return true;
    }

    @Override
    public UserSpaceResponse getCurrentUserSpace() throws Exception {
        return super.getCurrentUserSpace();
    }

    /**
     * Follows the same order as the cloud logout: token, then key lookup, then cache removal and
     * data-source removal. It also closes the tunnel and the user's SQL sessions, and it has no
     * shared FE list step.
     */
    @Override
    public Boolean disConnect() throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();

        TokenUtil.logoutUserKey(userKey);
        ConnectionKey connectionKey = spaceManager.getConnectionKeyByUserSpaceKey(userKey);
        this.spaceManager.removeUserCache(userKey);
        this.dataSourceManager.unregisterDataSource(connectionKey);
        this.sshTunnelManager.closeSSHTunnel(userKey);
        this.userSqlExecSessionService.closeSpecialUserSessions(userKey);

        return true;
    }

    @Override
    public Set<String> getClusters() throws Exception {
        return super.getClusters();
    }
}
