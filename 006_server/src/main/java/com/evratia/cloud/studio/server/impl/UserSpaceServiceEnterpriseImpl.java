/*
 * Connects callers to a cluster (a "user space"), reports on it and disconnects them, in the
 * Enterprise and EnterpriseClassic environments. connectUserSpace checks the request, finds or
 * saves the space record by trimmed address and ports, and probes JDBC with the password. It then
 * caches the user, registers a data source and returns a login token. getCurrentUserSpace,
 * getClusters and disConnect find the caller through TokenUtil.getCurrentUserKey, so they rely on
 * that earlier login and on the spaceManager and dataSourceManager state it filled. The advanced
 * connect and special disconnect always throw BusinessException.
 */
package com.evratia.cloud.studio.server.impl;

import com.evratia.cloud.studio.api.user.space.ConnectResponse;
import com.evratia.cloud.studio.api.user.space.ConnectUserSpaceRequest;
import com.evratia.cloud.studio.api.user.space.DisconnectSpecialUserSpaceRequest;
import com.evratia.cloud.studio.api.user.space.UserSpaceResponse;
import com.evratia.cloud.studio.api.user.space.desktop.AdvancedConnectUserSpaceRequest;
import com.evratia.cloud.studio.common.annotation.OnlyEnableBeanOnEnv;
import com.evratia.cloud.studio.common.auth.TokenUtil;
import com.evratia.cloud.studio.common.connect.ConnectionKey;
import com.evratia.cloud.studio.common.connect.JdbcOpConnection;
import com.evratia.cloud.studio.common.connect.UserSpaceUserKey;
import com.evratia.cloud.studio.common.constans.SpaceTypeEnum;
import com.evratia.cloud.studio.common.dao.UserSpaceRepository;
import com.evratia.cloud.studio.common.exception.BusinessException;
import com.evratia.cloud.studio.common.exception.LoginFailException;
import com.evratia.cloud.studio.common.exception.LoginFailExceptions;
import com.evratia.cloud.studio.common.exception.ParameterException;
import com.evratia.cloud.studio.common.pojo.UserSpaceEntity;
import com.evratia.cloud.studio.common.sqls.ClusterSql;
import com.evratia.cloud.studio.common.sqls.UserPrivilegeSqls;
import com.evratia.cloud.studio.common.utils.DorisValueTool;
import com.evratia.cloud.studio.common.utils.IdGenerator;
import com.evratia.cloud.studio.common.utils.JdbcUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@OnlyEnableBeanOnEnv({SpaceTypeEnum.Enterprise, SpaceTypeEnum.EnterpriseClassic})
@Primary
@Service
public class UserSpaceServiceEnterpriseImpl extends BaseUserSpaceService {

    /**
     * logger
     */
    private static final Logger log = LoggerFactory.getLogger(UserSpaceServiceEnterpriseImpl.class);

    /**
     * ID generator
     */
    @Autowired
    protected IdGenerator idGenerator;

    /**
     * user space repository
     */
    @Autowired
    protected UserSpaceRepository userSpaceRepository;

    @Override
    public UserSpaceResponse getCurrentUserSpace() throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        // The space id comes from the caller's token; a record deleted since login turns into a
        // ParameterException here.
        UserSpaceEntity userSpaceEntity = userSpaceRepository.findById(userKey.getUserSpaceId()).orElseThrow(() -> {
            log.error("The cluster {} not exist.", userKey.getUserSpaceId());
            return new ParameterException("The cluster not exist.");
        });
        UserSpaceResponse response = new UserSpaceResponse();
        // copyProperties fills the response's same-named properties, and the entity id is then set
        // by hand as userSpaceId.
        BeanUtils.copyProperties(userSpaceEntity, response);
        response.setUserSpaceId(userSpaceEntity.getId());
        try (JdbcOpConnection conn = jdbcOpProxy.connect(userKey)) {
            String dorisVersion = versionComponent.getSelectDBVersion(conn);
            response.setVersion(dorisVersion);
            // Reads the GlobalPrivs column of the first grants row, splits it with
            // DorisValueTool.splitGrantsValue, then trims and upper-cases each part, so "
            // admin_priv" becomes "ADMIN_PRIV". No row or no column yields an empty list, so the
            // user is neither admin nor grant user.
            List<String> privs = jdbcOpProxy.executeQuery(conn, UserPrivilegeSqls.grants())
                    .getFirstRow()
                    .flatMap(row -> row.typedGetOptional("GlobalPrivs", String.class))
                    .map(privsStr -> Arrays.stream(DorisValueTool.splitGrantsValue(privsStr))
                            .map(priv -> priv.trim().toUpperCase())
                            .collect(Collectors.toList()))
                    .orElse(new ArrayList<>());
            boolean isAdminUser = privs.stream().anyMatch(grant -> "ADMIN_PRIV".equals(grant));
            // An admin user is reported as a grant user even without GRANT_PRIV.
            boolean isGrantUser = isAdminUser || privs.stream().anyMatch(grant -> "GRANT_PRIV".equals(grant));
            response.setAdminUser(isAdminUser);
            response.setGrantUser(isGrantUser);
            boolean isSupportComputeGroup = versionComponent.isSelectDBEnterpriseCSDArch(conn);
            response.setSupportComputeGroup(isSupportComputeGroup);
            return response;
        } catch (Exception e) {
            // The connection is already closed by try-with-resources when this runs; the error is
            // logged and rethrown unchanged.
            log.error("get space current info error.", e);
            throw e;
        }
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public ConnectResponse connectUserSpace(String userSpaceId, ConnectUserSpaceRequest request)
            throws LoginFailException {
        // The userSpaceId argument is ignored; the space is found again from the request's address
        // and ports.
        return this.connectUserSpace(request);
    }

    /**
     * connect user space with advanced info.
     * 
     * @throws LoginFailException login failed error
     */
    @Override
    public ConnectResponse connectUserSpaceAdvanced(AdvancedConnectUserSpaceRequest spaceRequest)
            throws LoginFailException {
        // Always throws, whatever the request holds.
        throw new BusinessException("Not support connect user space with advanced request.");
    }

    /**
     * connect the cluster
     * 
     * @param request connect cluster request
     * @return login response
     * @throws LoginFailException login failed error
     */
    @Transactional(rollbackFor = Exception.class)
    public ConnectResponse connectUserSpace(ConnectUserSpaceRequest request) throws LoginFailException {
        // Only the address, user name and a negative JDBC port are rejected, so a port of 0 passes
        // and the HTTP port is not checked.
        if (StringUtils.isEmpty(request.getFeIp())
                || StringUtils.isEmpty(request.getUserName())
                || request.getJdbcPort() < 0) {
            throw new LoginFailExceptions.InternalError("The cluster login request parm error.", null);
        }
        // The login time in milliseconds becomes the key's identify value, so each login by the
        // same user name gets its own key.
        String timeStamp = String.valueOf(System.currentTimeMillis());
        UserSpaceUserKey userSpaceUserKey;
        // Lookup uses the trimmed address with both ports; if several spaces match, the first one
        // returned is used.
        List<UserSpaceEntity> spaceEntities =
                userSpaceRepository.getByAddressAndJdbcPort(request.getFeIp().trim(), request.getJdbcPort(),
                        request.getHttpPort());
        if (CollectionUtils.isEmpty(spaceEntities)) {
            // A new space gets a snowflake id with prefix "c".
            String newUserSpaceId = idGenerator.getSnowflakeStringId("c");
            userSpaceUserKey = new UserSpaceUserKey(newUserSpaceId, request.getUserName(), timeStamp);
            UserSpaceEntity newUserSpaceEntity = new UserSpaceEntity();
            newUserSpaceEntity.setId(newUserSpaceId);
            newUserSpaceEntity.setAddress(request.getFeIp().trim());
            newUserSpaceEntity.setHttpPort(request.getHttpPort());
            newUserSpaceEntity.setJdbcPort(request.getJdbcPort());
            // The save is part of this transaction, which rolls back on any exception, so a login
            // that fails later does not leave a new space behind.
            userSpaceRepository.save(newUserSpaceEntity);
        } else {
            UserSpaceEntity userSpaceEntity = spaceEntities.get(0);
            userSpaceUserKey = new UserSpaceUserKey().setUserSpaceId(userSpaceEntity.getId())
                    .setUserName(request.getUserName())
                    .setIdentify(timeStamp);
        }

        // The address is trimmed here as in the repository lookup and the saved entity, so a
        // padded IP finds the same space.
        ConnectionKey connectionKey = new ConnectionKey().setAddress(request.getFeIp().trim())
                .setJdbcPort(request.getJdbcPort())
                .setHttpPort(request.getHttpPort())
                .setUserName(userSpaceUserKey.getUserName())
                .setIdentify(userSpaceUserKey.getIdentify());
        try {
            // Probes the cluster with a 5000 ms limit before anything is cached, so a bad password
            // or an unreachable host is handled by resolveJdbcException before any cache or data
            // source state is touched.
            JdbcUtil.tryConnectJdbc(connectionKey.getAddress(), connectionKey.getJdbcPort(),
                    connectionKey.getUserName(), request.getPassword(), 5000L);
        } catch (Exception e) {
            resolveJdbcException(e);
        }
        try {
            // The password is kept both in the user cache and in the data source registration;
            // jdbcOpProxy.connect below needs these to open a connection.
            spaceManager.putUserCache(userSpaceUserKey, request.getPassword());
            dataSourceManager.registerDataSource(connectionKey, request.getPassword());
        } catch (Exception e) {
            // Any failure while caching or registering becomes a LoginFailExceptions.InternalError
            // with the same message and cause.
            throw new LoginFailExceptions.InternalError(e.getMessage(), e);
        }
        // For cloud clusters, reset the user's default cloud cluster property
        try (JdbcOpConnection conn = jdbcOpProxy.connect(connectionKey, userSpaceUserKey)) {
            if (versionComponent.isSelectDBCloudConnection(conn)) {
                this.resetDefaultCloudClusterProperty(connectionKey, userSpaceUserKey, conn);
            }
        } catch (Exception e) {
            // releaseFailedLogin gets both keys and the error, so the cache entry and data source
            // set up above can be undone before the error is resolved.
            releaseFailedLogin(userSpaceUserKey, connectionKey, e);
            resolveJdbcException(e);
        }
        // The token is issued only after the probe, registration and cloud property reset have all
        // completed.
        TokenUtil.TokenInfo tokenInfo = TokenUtil.loginUserKey(userSpaceUserKey);
        ConnectResponse response = new ConnectResponse();
        response.setTokenName(tokenInfo.getTokenName());
        response.setTokenValue(tokenInfo.getTokenValue());
        return response;
    }

    /**
     * disconnect user space
     * 
     * @throws Exception ex
     */
    @Override
    public Boolean disConnect() throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        // Logout runs first, so the token stops working even if cleanup below fails.
        TokenUtil.logoutUserKey(userKey);

        // The connection key is looked up before removeUserCache, because it is needed afterwards
        // to unregister the data source.
        ConnectionKey connectionKey = spaceManager.getConnectionKeyByUserSpaceKey(userKey);
        spaceManager.removeUserCache(userKey);
        dataSourceManager.unregisterDataSource(connectionKey);
        return true;
    }

    /**
     * disconnect special user space
     * 
     * @param request param request
     * @return boolean or exception
     * @throws Exception ex
     */
    @Override
    public Boolean disConnectSpecial(DisconnectSpecialUserSpaceRequest request) throws Exception {
        // Always throws.
        throw new BusinessException("Not support disconnect special userspace.");
    }
    
    @Override
    public Set<String> getClusters() throws Exception {
        // Lists compute clusters visible to the caller; duplicate names collapse because the rows
        // are collected into a set.
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        try (JdbcOpConnection conn = jdbcOpProxy.connect(userKey)) {
            boolean isSelectDBCloud = versionComponent.isSelectDBCloudConnection(conn);
            boolean isSelectDBEnterpriseCSDA = versionComponent.isSelectDBEnterpriseCSDArch(conn);
            // The cloud check wins if both checks are true; cloud clusters come from the "cluster"
            // column of the cluster listing.
            if (isSelectDBCloud) {
                return jdbcOpProxy
                    .executeQuery(conn, ClusterSql.showClusters())
                    .getRows()
                    .stream()
                    .map(row -> row.typedGet("cluster", String.class))
                    .collect(Collectors.toSet());
            } else if (isSelectDBEnterpriseCSDA) {
                // Compute-group architecture reads names from the "Name" column of the compute
                // group listing.
                return jdbcOpProxy
                    .executeQuery(conn, ClusterSql.showComputeGroups())
                    .getRows()
                    .stream()
                    .map(row -> row.typedGet("Name", String.class))
                    .collect(Collectors.toSet());
            } else {
                // Other architectures have no compute clusters, so an empty set is returned rather
                // than null.
                return new HashSet<>();
            }
        }
    }
}
